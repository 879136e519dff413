/*
 * Connects a TrackPage to the page-settings screen. setPage stores the page and marks bit 0x1
 * dirty, and invalidateAll marks bit 0x2. executeBindings then copies the page's dimensionUp,
 * dimensionDown and name into two NumberPickers and the name EditText. mapBindings locates the
 * views once in a 10-slot array. The page is not registered as observed, so later changes inside
 * the same TrackPage reach the screen only when setPage or invalidateAll is called again.
 */
package ru.zalrarel.livecajon.databinding;

import android.databinding.ViewDataBinding;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import ru.zalrarel.livecajon.free.R;

import ru.zalrarel.livecajon.model.TrackPage;

public class ActivityPageSettingsBindingImpl extends ActivityPageSettingsBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slots in the bindings array for views found by id; slots 0 to 3 are left
     * for the root, nameEdit, dimensionUpPicker and dimensionDownPicker.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.toolbar, 4);
        sViewsWithIds.put(ru.zalrarel.livecajon.free.R.id.textView2, 5);
        sViewsWithIds.put(ru.zalrarel.livecajon.free.R.id.textView7, 6);
        sViewsWithIds.put(ru.zalrarel.livecajon.free.R.id.colorSpinner, 7);
        sViewsWithIds.put(ru.zalrarel.livecajon.free.R.id.textView3, 8);
        sViewsWithIds.put(ru.zalrarel.livecajon.free.R.id.textView4, 9);
    }
    // views
    private final CoordinatorLayout coordinatorLayout;

    public ActivityPageSettingsBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ActivityPageSettingsBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order differs from parameter order: slot 3 becomes dimensionDownPicker, slot 2
        // becomes dimensionUpPicker, and the labels come from slots 5, 8, 9 and 6. Changing the id
        // table means changing these indexes too.
        super(bindingComponent, root, 0
            , (Spinner) bindings[7]
            , (NumberPicker) bindings[3]
            , (NumberPicker) bindings[2]
            , (EditText) bindings[1]
            , (TextView) bindings[5]
            , (TextView) bindings[8]
            , (TextView) bindings[9]
            , (TextView) bindings[6]
            , (Toolbar) bindings[4]
            );
        // Clears the tags on the four views in slots 0 to 3 once mapBindings has used them to fill
        // the array.
        this.dimensionDownPicker.setTag(null);
        this.dimensionUpPicker.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) bindings[0];
        this.coordinatorLayout.setTag(null);
        this.nameEdit.setTag(null);
        setRootTag(root);
        // Replaces the all-ones start value of dirtyFlags with 0x2, which lies inside the 0x3
        // mask, so the first executeBindings writes every widget.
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
    public void setPage(TrackPage Page) {
        this.mPage = Page;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only variable id 6, the same id setPage reports, is accepted; a value that is not a
        // TrackPage fails the cast with ClassCastException.
        if (variableId != 6) return false;
        setPage((TrackPage) variable);
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are taken and cleared under the lock and the widgets are written outside it, so a
        // setPage arriving during binding sets a fresh bit for the next pass.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        java.lang.String pageName = null;
        int pageDimensionUp = 0;
        int pageDimensionDown = 0;
        ru.zalrarel.livecajon.model.TrackPage page = mPage;

        // Both setPage (0x1) and invalidateAll (0x2) lead here; with a null page the pickers get 0
        // and the text gets null.
        if ((dirtyFlags & 0x3L) != 0) {

                if (page != null) {
                    // read page.dimensionUp
                    pageDimensionUp = page.getDimensionUp();
                    // read page.name
                    pageName = page.getName();
                    // read page.dimensionDown
                    pageDimensionDown = page.getDimensionDown();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            android.databinding.adapters.NumberPickerBindingAdapter.setValue(this.dimensionDownPicker, pageDimensionDown);
            android.databinding.adapters.NumberPickerBindingAdapter.setValue(this.dimensionUpPicker, pageDimensionUp);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.nameEdit, pageName);
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
