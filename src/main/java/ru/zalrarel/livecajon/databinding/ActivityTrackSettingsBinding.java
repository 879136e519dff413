/*
 * Declares the views of the track-settings screen: four NumberPickers, five labels, a toolbar and
 * a name field. It also holds the Track variable that ActivityTrackSettingsBindingImpl binds into
 * them. The constructor stores the views handed in by the subclass, and getTrack returns whatever
 * setTrack last stored.
 */
package ru.zalrarel.livecajon.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import ru.zalrarel.livecajon.model.Track;

public abstract class ActivityTrackSettingsBinding extends ViewDataBinding {
    public final NumberPicker bpmPicker;
    public final NumberPicker dimensionDownPicker;
    public final NumberPicker dimensionUpPicker;
    public final NumberPicker repeatPicker;
    public final TextView firstLabel;
    public final TextView secondLabel;
    public final TextView thirdLabel;
    public final TextView fourthLabel;
    public final TextView fifthLabel;
    public final Toolbar toolbar;
    public final EditText nameEdit;
    /**
     * Read by the subclass's executeBindings for bpm, both dimensions, the repetition count and
     * the name; it may be null.
     */
    protected Track mTrack;

    protected ActivityTrackSettingsBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
        NumberPicker bpmPicker, NumberPicker dimensionDownPicker, NumberPicker dimensionUpPicker,
        NumberPicker repeatPicker, TextView firstLabel, TextView secondLabel, TextView thirdLabel,
        TextView fourthLabel, TextView fifthLabel, Toolbar toolbar, EditText nameEdit) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bpmPicker = bpmPicker;
        this.dimensionDownPicker = dimensionDownPicker;
        this.dimensionUpPicker = dimensionUpPicker;
        this.repeatPicker = repeatPicker;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
        this.fourthLabel = fourthLabel;
        this.fifthLabel = fifthLabel;
        this.toolbar = toolbar;
        this.nameEdit = nameEdit;
    }

    public Track getTrack() {
        return mTrack;
    }

    /**
     * The implementation observes the given track, so the track's own change notifications trigger
     * a rebind without another setTrack call.
     */
    public abstract void setTrack(Track track);
}
