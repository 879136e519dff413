/*
 * Represents one page of a track: six fixed sample rows sharing one beat grid of dimensionUp times
 * dimensionDown, plus a name, colour and bpm. Changing a dimension resizes every sample.
 * Track.addPage sets dimensions and bpm when a page joins a track, and Track.setMusic toggles
 * beats through setMusic(sample, beat).
 */
package ru.zalrarel.livecajon.model;

import android.graphics.Color;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class (virutual database) to represent Track page object
 * <p>
 */

public class TrackPage {
    @Expose
    private String name = "";

    @Expose
    private List<Sample> samples = new ArrayList<>();

    @Expose
    private int dimensionUp = 4;

    @Expose
    private int dimensionDown = 4;

    @Expose
    private int bpm = 120;

    @Expose
    private int color = Color.WHITE;

    private float bpmInSeconds;

    public TrackPage(String name) {
        this.name = name;

        initSamples();
    }

    /**
     * The order fixes the sample indexes used by setMusic and getMusic, running from 0 for bass to
     * 5 for jingle.
     */
    private void initSamples() {
        samples.add(new Sample("bass"));
        samples.add(new Sample("snare"));
        samples.add(new Sample("ghost"));
        samples.add(new Sample("alt1"));
        samples.add(new Sample("alt2"));
        samples.add(new Sample("jingle"));
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public List<Sample> getSamples() {
        return samples;
    }

    public int getDimension() {
        return dimensionUp * dimensionDown;
    }

    /**
     * Flips the beat's current value and ignores out-of-range sample or beat indexes.
     */
    public void setMusic(int sample, int beat) {
        if (sample < 0 || sample > getSamples().size() - 1) {
            return;
        }

        if (beat < 0 || beat > getSamples().get(sample).getMusicCount() - 1) {
            return;
        }

        boolean currentValue = getSamples().get(sample).getMusic(beat);

        setMusic(sample, beat, !currentValue);
    }

    /**
     * Has no range check of its own, so a bad sample or beat index throws from the list.
     */
    public void setMusic(int sample, int beat, boolean value) {
        getSamples().get(sample).setMusic(beat, value);
    }

    public int getDimensionUp() {
        return dimensionUp;
    }

    public void setDimensionUp(int dimensionUp) {
        this.dimensionUp = dimensionUp;
        resetDimension();
    }

    public int getDimensionDown() {
        return dimensionDown;
    }

    public void setDimensionDown(int dimensionDown) {
        this.dimensionDown = dimensionDown;
        resetDimension();
    }

    /**
     * Each sample is resized after each of the two calls. Going from 4x4 to dimensionUp 3, for
     * example, resizes every sample to 12 with dimensionDown still 4.
     */
    private void resetDimension() {
        int length = samples.size();

        for (int sample = 0; sample < length; sample++) {
            samples.get(sample).setDimensionUp(this.dimensionUp);
            samples.get(sample).setDimensionDown(this.dimensionDown);
        }
    }

    public int getLength() {
        return dimensionUp * dimensionDown;
    }

    /**
     * Multiplies beats by seconds per beat and truncates. For example, 16 beats at 0.5 s gives 8.
     */
    public int getLengthInSeconds() {
        return (int) (getLength() * bpmInSeconds);
    }

    public int getBpm() {
        return bpm;
    }

    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

    public void setBpmInSeconds(float bpmInS) {
        this.bpmInSeconds = bpmInS;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public int getSpeed() {
        return 1; // plays with normal duration
    }

    /**
     * An out-of-range sample index gives false, but an out-of-range beat throws from the sample's
     * list.
     */
    public boolean getMusic(int sampleNo, int beat) {
        if (sampleNo < 0 || sampleNo >= getSamples().size()) {
            return false;
        }

        return getSamples().get(sampleNo).getMusic(beat);
    }
}
