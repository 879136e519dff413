/*
 * Binds a Track to the track-settings screen. setTrack registers the track in observed slot 0,
 * stores it and marks bit 0x1, and invalidateAll marks 0x2. The Track's own change notifications
 * also mark 0x1 through onFieldChange. executeBindings then writes bpm, dimensionDown, dimensionUp
 * and numberOfRepetitions into the four NumberPickers and the name into nameEdit. Any dirty bit
 * rewrites all five widgets, because they share the single mask 0x3.
 */
package ru.zalrarel.livecajon.databinding;

import android.databinding.ViewDataBinding;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import ru.zalrarel.livecajon.free.R;

import ru.zalrarel.livecajon.model.Track;

public class ActivityTrackSettingsBindingImpl extends ActivityTrackSettingsBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views found by id fill slots 6 to 11 of the 12-slot array. Slots 0 to 5 are the root,
     * nameEdit, dimensionUpPicker, dimensionDownPicker, bpmPicker and repeatPicker.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.toolbar, 6);
        sViewsWithIds.put(ru.zalrarel.livecajon.free.R.id.textView2, 7);
        sViewsWithIds.put(ru.zalrarel.livecajon.free.R.id.textView3, 8);
        sViewsWithIds.put(ru.zalrarel.livecajon.free.R.id.textView4, 9);
        sViewsWithIds.put(ru.zalrarel.livecajon.free.R.id.textView5, 10);
        sViewsWithIds.put(ru.zalrarel.livecajon.free.R.id.textView6, 11);
    }
    // views
    private final CoordinatorLayout coordinatorLayout;

    public ActivityTrackSettingsBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ActivityTrackSettingsBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Parameter order does not follow slot order: bpmPicker is slot 4, repeatPicker is slot 5
        // and nameEdit is slot 1, so these indexes must move together with the id table.
        super(bindingComponent, root, 1
            , (NumberPicker) bindings[4]
            , (NumberPicker) bindings[3]
            , (NumberPicker) bindings[2]
            , (NumberPicker) bindings[5]
            , (TextView) bindings[7]
            , (TextView) bindings[8]
            , (TextView) bindings[9]
            , (TextView) bindings[10]
            , (TextView) bindings[11]
            , (Toolbar) bindings[6]
            , (EditText) bindings[1]
            );
        // Clears the tags that mapBindings used to locate the six views in slots 0 to 5.
        this.bpmPicker.setTag(null);
        this.dimensionDownPicker.setTag(null);
        this.dimensionUpPicker.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) bindings[0];
        this.coordinatorLayout.setTag(null);
        this.repeatPicker.setTag(null);
        this.nameEdit.setTag(null);
        setRootTag(root);
        // Overwrites the all-ones start value of dirtyFlags, so the first binding pass is the full
        // one requested by invalidateAll.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setTrack(Track Track) {
        // Observing the new track in slot 0 replaces any earlier track, so only this track's
        // notifications reach onChangeTrack.
        updateRegistration(0, Track);
        this.mTrack = Track;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only id 8 is handled, the same id that setTrack reports through notifyPropertyChanged.
        if (variableId != 8) return false;
        setTrack((Track) variable);
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeTrack((Track) object, fieldId);
        }
        return false;
    }
    /**
     * Field id 0 marks the whole track dirty; any other id leaves the flags unchanged and returns
     * false.
     */
    private boolean onChangeTrack(Track Track, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        dirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are swapped out under the lock, so a change made during binding is kept for the
        // next pass.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        int trackDimensionDown = 0;
        int trackDimensionUp = 0;
        int trackNumberOfRepetitions = 0;
        int trackBpm = 0;
        java.lang.String trackName = null;
        ru.zalrarel.livecajon.model.Track track = mTrack;

        // Example: a track change notification sets 0x1 and invalidateAll sets 0x2, and either
        // passes the 0x3 test; a null track writes 0 into every picker and null into the name.
        if ((dirtyFlags & 0x3L) != 0) {

                if (track != null) {
                    // read track.dimensionDown
                    trackDimensionDown = track.getDimensionDown();
                    // read track.dimensionUp
                    trackDimensionUp = track.getDimensionUp();
                    // read track.numberOfRepetitions
                    trackNumberOfRepetitions = track.getNumberOfRepetitions();
                    // read track.bpm
                    trackBpm = track.getBpm();
                    // read track.name
                    trackName = track.getName();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            android.databinding.adapters.NumberPickerBindingAdapter.setValue(this.bpmPicker, trackBpm);
            android.databinding.adapters.NumberPickerBindingAdapter.setValue(this.dimensionDownPicker, trackDimensionDown);
            android.databinding.adapters.NumberPickerBindingAdapter.setValue(this.dimensionUpPicker, trackDimensionUp);
            android.databinding.adapters.NumberPickerBindingAdapter.setValue(this.repeatPicker, trackNumberOfRepetitions);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.nameEdit, trackName);
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
