/*
 * Declares the views of the track screen and three variables that the generated subclass binds: a
 * Track, a playing flag and a repeating flag. The constructor only stores the view references
 * passed in by ActivityTrackBindingImpl. The getters return the last values the abstract setters
 * stored.
 */
package ru.zalrarel.livecajon.databinding;

import android.databinding.ViewDataBinding;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zalrarel.livecajon.model.Track;
import ru.zalrarel.livecajon.ui.PageTimeLine;
import ru.zalrarel.livecajon.ui.TrackTimeLine;

public abstract class ActivityTrackBinding extends ViewDataBinding {
    public final ImageButton addPageButton;
    public final AppBarLayout appBarLayout;
    public final ImageView imageView;
    public final ImageView logoImage;
    public final TextView pageNameText;
    public final ImageButton pageSaveButton;
    public final ImageButton pageSettingsButton;
    public final PageTimeLine pageTimeLine;
    public final ProgressBar progressBar;
    public final ProgressBar repeatProgressBar;
    public final ImageButton removePageButton;
    public final ImageButton repeatPageButton;
    public final LinearLayout repeatLayout;
    public final Toolbar toolbar;
    public final TrackTimeLine trackTimeLine;
    /**
     * In the subclass's executeBindings, mTrack supplies the toolbar title, mPlaying drives
     * progressBar visibility, and mRepeating drives logoImage, the track info layout and
     * repeatProgressBar.
     */
    protected Track mTrack;
    protected boolean mPlaying;
    protected boolean mRepeating;

    protected ActivityTrackBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
        ImageButton addPageButton, AppBarLayout appBarLayout, ImageView imageView, ImageView logoImage,
        TextView pageNameText, ImageButton pageSaveButton, ImageButton pageSettingsButton,
        PageTimeLine pageTimeLine, ProgressBar progressBar, ProgressBar repeatProgressBar,
        ImageButton removePageButton, ImageButton repeatPageButton, LinearLayout repeatLayout,
        Toolbar toolbar, TrackTimeLine trackTimeLine) {
        super(_bindingComponent, _root, _localFieldCount);
        this.addPageButton = addPageButton;
        this.appBarLayout = appBarLayout;
        this.imageView = imageView;
        this.logoImage = logoImage;
        this.pageNameText = pageNameText;
        this.pageSaveButton = pageSaveButton;
        this.pageSettingsButton = pageSettingsButton;
        this.pageTimeLine = pageTimeLine;
        this.progressBar = progressBar;
        this.repeatProgressBar = repeatProgressBar;
        this.removePageButton = removePageButton;
        this.repeatPageButton = repeatPageButton;
        this.repeatLayout = repeatLayout;
        this.toolbar = toolbar;
        this.trackTimeLine = trackTimeLine;
    }

    public Track getTrack() {
        return mTrack;
    }

    /**
     * Returns the stored flag, which stays false until setPlaying is first called.
     */
    public boolean getPlaying() {
        return mPlaying;
    }

    public boolean getRepeating() {
        return mRepeating;
    }

    /**
     * ActivityTrackBindingImpl also registers the track as observed, so a change reported by the
     * Track itself schedules a rebind without another setTrack call.
     */
    public abstract void setTrack(Track track);

    /**
     * The two flags are plain booleans and are not observed, so the screen follows them only
     * through these setters or invalidateAll.
     */
    public abstract void setPlaying(boolean playing);

    public abstract void setRepeating(boolean repeating);
}
