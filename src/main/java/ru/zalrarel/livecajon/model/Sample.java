/*
 * Holds one instrument row of a page: a named list of on/off beats. Its length is dimensionUp
 * times dimensionDown. Each dimension setter resizes the list at once, keeping existing beats and
 * padding with false.
 */
package ru.zalrarel.livecajon.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Individual sample track
 */

public class Sample {
    @Expose
    private String name = "";
    @Expose
    private List<Boolean> music = new ArrayList<>();
    /**
     * Starts at 16, equal to the default 4 * 4, so the constructor's resetMusic sees no shrink and
     * grows the empty list to 16 false beats.
     */
    @Expose
    private int dimension = 16;
    @Expose
    private int dimensionUp = 4;
    @Expose
    private int dimensionDown = 4;

    public Sample(String name) {
        this.name = name;
        resetMusic();
    }

    public String getName() {
        return name;
    }

    public int getDimensionUp() {
        return dimensionUp;
    }

    public void setDimensionUp(int dimensionUp) {
        this.dimensionUp = dimensionUp;
        resetMusic();
    }

    public int getDimensionDown() {
        return dimensionDown;
    }

    public void setDimensionDown(int dimensionDown) {
        this.dimensionDown = dimensionDown;
        resetMusic();
    }

    /**
     * The new length is the product of the two dimensions. For example, going from 4x4 to
     * dimensionUp 3 gives 12, so beats 12 to 15 are dropped and beats 0 to 11 keep their values.
     */
    private void resetMusic() {
        int oldDimension = dimension;
        this.dimension = dimensionUp * dimensionDown;

        //remove items without break link
        if (oldDimension > dimension) {
            while (music.size() > dimension)
                music.remove(music.size() - 1);
        } else { //create new items with false value
            while (music.size() < dimension)
                music.add(false);
        }
    }

    /**
     * beat must be below getMusicCount(); otherwise the list throws IndexOutOfBoundsException.
     */
    public void setMusic(int beat, boolean value) {
        music.set(beat, value);
    }

    public boolean getMusic(int beat) {
        return music.get(beat);
    }

    public int getMusicCount() {
        return music.size();
    }
}
