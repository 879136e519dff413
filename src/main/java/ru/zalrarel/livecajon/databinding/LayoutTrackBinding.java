/*
 * Declares the track-list item views, a FrameLayout, an action button and name and duration texts.
 * It also declares three variables: a Track, a separate track name string and a
 * TrackListAdapter.OnTrackTouchListener. The static inflate methods inflate R.layout.layout_track
 * through DataBindingUtil, using the default DataBindingComponent when none is given, and cast the
 * result to this type.
 */
package ru.zalrarel.livecajon.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.zalrarel.livecajon.free.R;
import ru.zalrarel.livecajon.model.Track;
import ru.zalrarel.livecajon.ui.adapter.TrackListAdapter;

public abstract class LayoutTrackBinding extends ViewDataBinding {
    protected Track mTrack;
    protected String mTrackName;
    protected TrackListAdapter.OnTrackTouchListener mClickHandler;
    public final FrameLayout frameLayout;
    public final ImageButton actionButton;
    public final TextView nameText;
    public final TextView durationText;

    protected LayoutTrackBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
        FrameLayout frameLayout, ImageButton actionButton, TextView nameText, TextView durationText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.frameLayout = frameLayout;
        this.actionButton = actionButton;
        this.nameText = nameText;
        this.durationText = durationText;
    }

    public static LayoutTrackBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, parent, attachToParent, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static LayoutTrackBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent, android.databinding.DataBindingComponent bindingComponent) {
        return (LayoutTrackBinding)android.databinding.DataBindingUtil.inflate(inflater, R.layout.layout_track, parent, attachToParent, bindingComponent);
    }

    /**
     * Subclasses store each value in its protected field; no getters are declared here, unlike the
     * other binding bases.
     */
    public abstract void setTrackName(String trackName);

    public abstract void setTrack(Track track);

    public abstract void setClickHandler(TrackListAdapter.OnTrackTouchListener handler);
}
