/*
 * Binds one track row layout to three variables (a touch handler, a Track and a name string) and
 * keeps a bit set of what changed, so a rebind touches only the affected views. Each setter stores
 * its value, sets its bit under the object lock (0x1 track, 0x2 handler, 0x4 name), notifies
 * observers and asks for a rebind. Changes reported by the observed Track also set 0x1, through
 * onFieldChange. executeBindings takes and clears the bits, then updates the row and button
 * listeners and the two text views whose bit, or the full-refresh bit 0x8, is set.
 */
package ru.zalrarel.livecajon.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zalrarel.livecajon.model.Track;
import ru.zalrarel.livecajon.ui.adapter.TrackListAdapter.OnTrackTouchListener;

public class TrackItemBinding extends LayoutTrackBinding  {

    /**
     * With no included layouts and no id map, mapBindings finds the views only through their
     * layout tags.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    private final LinearLayout rowLayout;
    /**
     * The three listener objects are created on first need and reused by every later rebind, with
     * only their handler swapped.
     */
    private RowClickListener rowClickListener;
    private RowLongClickListener rowLongClickListener;
    private ButtonClickListener buttonClickListener;

    public TrackItemBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings returns five views; the private constructor reads indexes 0 to 4 from that
        // array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private TrackItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (FrameLayout) bindings[0]
            , (ImageButton) bindings[4]
            , (TextView) bindings[3]
            , (TextView) bindings[2]
            );
        // Each view's tag is cleared once the view has been taken from the bindings array.
        this.frameLayout.setTag(null);
        this.rowLayout = (LinearLayout) bindings[1];
        this.rowLayout.setTag(null);
        this.actionButton.setTag(null);
        this.nameText.setTag(null);
        this.durationText.setTag(null);
        setRootTag(root);
        // This runs last so that the first pass through executeBindings() binds every view, not only those whose
        // setter was called.
        invalidateAll();
    }

    /**
     * This replaces the flags instead of ORing into them, because 0x8 already selects every branch
     * in executeBindings().
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x8L;
        }
        // Clearing any older bits is harmless here because a flag value of 0x8 passes all four
        // checks in executeBindings.
        requestRebind();
    }

    /**
     * Reports true while any change is still waiting for executeBindings().
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            // Only ids 1, 2 and 8 belong to this layout; any other id returns false so the caller
            // learns the variable was not applied.
            case 1: setClickHandler((OnTrackTouchListener) variable); return true;
            case 2: setTrackName((String) variable); return true;
            case 8: setTrack((Track) variable); return true;
        }
        return false;
    }

    @Override
    public void setClickHandler(OnTrackTouchListener ClickHandler) {
        this.mClickHandler = ClickHandler;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setTrack(Track Track) {
        // Registers the new track as observed field 0, so its later change notifications arrive in
        // onFieldChange with localFieldId 0.
        updateRegistration(0, Track);
        this.mTrack = Track;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
        super.requestRebind();
    }
    @Override
    public void setTrackName(String TrackName) {
        this.mTrackName = TrackName;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeTrack((Track) object, fieldId);
        }
        return false;
    }
    private boolean onChangeTrack(Track Track, int fieldId) {
        // Only fieldId 0 marks the track dirty; notifications for any other field id are ignored
        // and return false.
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and zeroed under the lock, so a setter running during this pass
        // sets bits for the next pass instead of losing them.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // variables
        OnTrackTouchListener clickHandler = mClickHandler;
        Track track = mTrack;
        String trackName = mTrackName;

        // listeners
        RowClickListener androidViewViewOnClickListener = null;
        RowLongClickListener androidViewViewOnLongClickListener = null;
        ButtonClickListener androidViewOnClickListener = null;
        String trackTitle = null;

        // 0xa is 0x8 | 0x2, so this branch runs for a full refresh or a new handler; with flags
        // 0x4 it is skipped.
        if ((dirtyFlags & 0xaL) != 0) {
            // With a null handler all three listeners stay null, and the later set calls remove
            // any listeners from the views.
            if (clickHandler != null) {

                // withHandler returns the cached listener itself when the handler is not null.
                androidViewViewOnClickListener = (rowClickListener == null) ? (rowClickListener = new RowClickListener()) : rowClickListener;
                androidViewViewOnClickListener = androidViewViewOnClickListener.withHandler(clickHandler);

                androidViewViewOnLongClickListener = (rowLongClickListener == null) ? (rowLongClickListener = new RowLongClickListener()) : rowLongClickListener;
                androidViewViewOnLongClickListener = androidViewViewOnLongClickListener.withHandler(clickHandler);

                androidViewOnClickListener = (buttonClickListener == null) ? (buttonClickListener = new ButtonClickListener()) : buttonClickListener;
                androidViewOnClickListener = androidViewOnClickListener.withHandler(clickHandler);
            }
        }

        // 0x9 is 0x8 | 0x1: a new or changed track, or a full refresh; a null track leaves
        // trackTitle null.
        if ((dirtyFlags & 0x9L) != 0) {
            if (track != null) {
                trackTitle = track.getName();
            }
        }
        if ((dirtyFlags & 0xaL) != 0) {

            this.rowLayout.setOnClickListener(androidViewViewOnClickListener);
            this.rowLayout.setOnLongClickListener(androidViewViewOnLongClickListener);
            this.actionButton.setOnClickListener(androidViewOnClickListener);
        }
        // 0xc is 0x8 | 0x4, so the name text is reset only when the name string or everything
        // changed.
        if ((dirtyFlags & 0xcL) != 0) {

                    TextViewBindingAdapter.setText(this.nameText, trackName);
        }
        if ((dirtyFlags & 0x9L) != 0) {

                    // durationText receives the value of track.getName() computed above.
                    TextViewBindingAdapter.setText(this.durationText, trackTitle);
        }
    }
    // Listener Stub Implementations
    public static class RowClickListener implements View.OnClickListener {
        private OnTrackTouchListener handler;

        public RowClickListener withHandler(OnTrackTouchListener handler) {
            this.handler = handler;
            // Returning null for a null handler lets executeBindings pass the result straight to
            // setOnClickListener to clear the listener.
            return (handler == null) ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.handler.onClick(arg0);
        }
    }
    public static class RowLongClickListener implements View.OnLongClickListener {
        private OnTrackTouchListener handler;

        public RowLongClickListener withHandler(OnTrackTouchListener handler) {
            this.handler = handler;
            return (handler == null) ? null : this;
        }

        @Override
        public boolean onLongClick(View arg0) {
            // The handler's return value decides whether the long press counts as consumed.
            return this.handler.onLongClick(arg0);
        }
    }
    public static class ButtonClickListener implements View.OnClickListener {
        private OnTrackTouchListener handler;

        public ButtonClickListener withHandler(OnTrackTouchListener handler) {
            this.handler = handler;
            return (handler == null) ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            // The action button routes plain clicks to the handler's onRelease rather than
            // onClick.
            this.handler.onRelease(arg0);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
