/*
 * Binds a Track, a playing flag and a repeating flag to the track screen. Each setter stores its
 * value, sets its own bit in dirtyFlags (track 0x1, playing 0x2, repeating 0x4) and requests a
 * rebind; invalidateAll sets 0x8. executeBindings then updates only the views whose masks meet
 * those bits: the toolbar title for 0x9, progressBar for 0xa, and logoImage, trackInfoLayout and
 * repeatProgressBar for 0xc. The Track is also observed in slot 0, so its own change notifications
 * mark 0x1 through onFieldChange.
 */
package ru.zalrarel.livecajon.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zalrarel.livecajon.free.R;
import ru.zalrarel.livecajon.model.Track;
import ru.zalrarel.livecajon.ui.PageTimeLine;
import ru.zalrarel.livecajon.ui.TrackTimeLine;

public class ActivityTrackBindingImpl extends ActivityTrackBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views found by id take slots 6 to 16 of the 17-slot bindings array. Slots 0 to 5 hold the
     * root, toolbar, progressBar, trackInfoLayout, logoImage and repeatProgressBar.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.appBarLayout, 6);
        sViewsWithIds.put(R.id.track_time_line, 7);
        sViewsWithIds.put(R.id.addPageBtn, 8);
        sViewsWithIds.put(R.id.removePageBtn, 9);
        sViewsWithIds.put(R.id.repeatPageBtn, 10);
        sViewsWithIds.put(R.id.pageSettingsBtn, 11);
        sViewsWithIds.put(R.id.pageSaveBtn, 12);
        sViewsWithIds.put(R.id.pageNameTxt, 13);
        sViewsWithIds.put(R.id.page_time_line, 14);
        sViewsWithIds.put(R.id.repeatTxt, 15);
        sViewsWithIds.put(R.id.imageView, 16);
    }
    // views
    private final ConstraintLayout constraintLayout;
    private final LinearLayout trackInfoLayout;

    public ActivityTrackBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private ActivityTrackBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count of 1 reserves the one observed slot that setTrack fills through
        // updateRegistration(0, ...).
        super(bindingComponent, root, 1
            , (ImageButton) bindings[8]
            , (AppBarLayout) bindings[6]
            , (ImageView) bindings[16]
            , (ImageView) bindings[4]
            , (TextView) bindings[13]
            , (ImageButton) bindings[12]
            , (ImageButton) bindings[11]
            , (PageTimeLine) bindings[14]
            , (ProgressBar) bindings[2]
            , (ProgressBar) bindings[5]
            , (ImageButton) bindings[9]
            , (ImageButton) bindings[10]
            , (LinearLayout) bindings[15]
            , (Toolbar) bindings[1]
            , (TrackTimeLine) bindings[7]
            );
        // Clears the tags of the views taken from slots 0 to 5 once mapBindings has used them.
        this.logoImage.setTag(null);
        this.constraintLayout = (ConstraintLayout) bindings[0];
        this.constraintLayout.setTag(null);
        this.trackInfoLayout = (LinearLayout) bindings[3];
        this.trackInfoLayout.setTag(null);
        this.progressBar.setTag(null);
        this.repeatProgressBar.setTag(null);
        this.toolbar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is part of all three masks in executeBindings (0x9, 0xa, 0xc), so a full
                // invalidation rewrites the title and every visibility.
                dirtyFlags = 0x8L;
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
    public void setPlaying(boolean Playing) {
        this.mPlaying = Playing;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Override
    public void setTrack(Track Track) {
        // Swaps the observed object in slot 0 to the new track before storing it, so the binding
        // follows changes of this track rather than the previous one.
        updateRegistration(0, Track);
        this.mTrack = Track;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    @Override
    public void setRepeating(boolean Repeating) {
        this.mRepeating = Repeating;
        synchronized(this) {
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case 8: setTrack((Track) variable); return true;
            // The Boolean values are unboxed, so passing null for id 3 or 7 throws
            // NullPointerException; ids other than 8, 3 and 7 return false.
            case 3: setPlaying((Boolean) variable); return true;
            case 7: setRepeating((Boolean) variable); return true;
        }
        return false;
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
     * Only fieldId 0 marks the track bit dirty; other field ids leave the flags unchanged and
     * return false.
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
        // Copying and clearing under the lock means a setter that runs during binding sets a new
        // bit for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        int isPlayingProgressBarAndroidVisibleProgressBarGoneProgressBarVisible = 0;
        int repeatingLogoImageAndroidVisibleLogoImageGoneLogoImageVisibleTrackInfoLayoutAndroidVisibleTrackInfoLayoutGoneTrackInfoLayoutVisibleRepeatProgressBarAndroidVisibleRepeatProgressBarGoneRepeatProgressBarVisible = 0;
        boolean isPlaying = false;
        java.lang.String trackName = null;
        boolean repeating = false;
        ru.zalrarel.livecajon.model.Track track = mTrack;

        isPlaying = mPlaying;
        repeating = mRepeating;
        // Example: after setPlaying(true) alone the flags are 0x2, so this block runs (0x2 & 0xa)
        // while the title block (0x2 & 0x9) and the repeat block (0x2 & 0xc) are skipped.
        if ((dirtyFlags & 0xaL) != 0) {
            if ((dirtyFlags & 0xaL) != 0) {
                if (isPlaying) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }


                // read playing ? View.VISIBLE : View.GONE
                isPlayingProgressBarAndroidVisibleProgressBarGoneProgressBarVisible = ((isPlaying) ? (View.VISIBLE) : (View.GONE));
        }

        if ((dirtyFlags & 0x9L) != 0) {

                // A null track leaves trackName null, and that null is then passed as the toolbar
                // title.
                if (track != null) {
                    // read track.name
                    trackName = track.getName();
                }
        }
        // Repeating uses INVISIBLE rather than GONE, so the three repeat views keep their space in
        // the layout when hidden, unlike progressBar.
        if ((dirtyFlags & 0xcL) != 0) {
            if ((dirtyFlags & 0xcL) != 0) {
                if (repeating) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }


                // read repeating ? View.VISIBLE : View.INVISIBLE
                repeatingLogoImageAndroidVisibleLogoImageGoneLogoImageVisibleTrackInfoLayoutAndroidVisibleTrackInfoLayoutGoneTrackInfoLayoutVisibleRepeatProgressBarAndroidVisibleRepeatProgressBarGoneRepeatProgressBarVisible = ((repeating) ? (View.VISIBLE) : (View.INVISIBLE));
        }
        if ((dirtyFlags & 0xcL) != 0) {

            // logoImage, trackInfoLayout and repeatProgressBar always share one visibility value,
            // driven only by the repeating flag.
            this.logoImage.setVisibility(repeatingLogoImageAndroidVisibleLogoImageGoneLogoImageVisibleTrackInfoLayoutAndroidVisibleTrackInfoLayoutGoneTrackInfoLayoutVisibleRepeatProgressBarAndroidVisibleRepeatProgressBarGoneRepeatProgressBarVisible);
            this.trackInfoLayout.setVisibility(repeatingLogoImageAndroidVisibleLogoImageGoneLogoImageVisibleTrackInfoLayoutAndroidVisibleTrackInfoLayoutGoneTrackInfoLayoutVisibleRepeatProgressBarAndroidVisibleRepeatProgressBarGoneRepeatProgressBarVisible);
            this.repeatProgressBar.setVisibility(repeatingLogoImageAndroidVisibleLogoImageGoneLogoImageVisibleTrackInfoLayoutAndroidVisibleTrackInfoLayoutGoneTrackInfoLayoutVisibleRepeatProgressBarAndroidVisibleRepeatProgressBarGoneRepeatProgressBarVisible);
        }
        if ((dirtyFlags & 0xaL) != 0) {

            this.progressBar.setVisibility(isPlayingProgressBarAndroidVisibleProgressBarGoneProgressBarVisible);
        }
        if ((dirtyFlags & 0x9L) != 0) {

            this.toolbar.setTitle(trackName);
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
