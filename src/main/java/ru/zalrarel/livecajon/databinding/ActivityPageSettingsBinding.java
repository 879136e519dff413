/*
 * Declares the view handles and the TrackPage variable of the page-settings screen binding.
 * ActivityPageSettingsBindingImpl supplies the final view fields through the constructor and
 * implements setPage, and getPage returns the mPage it stores.
 */
package ru.zalrarel.livecajon.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import ru.zalrarel.livecajon.model.TrackPage;

public abstract class ActivityPageSettingsBinding extends ViewDataBinding {
    public final Spinner colorSpinner;
    public final NumberPicker dimensionDownPicker;
    public final NumberPicker dimensionUpPicker;
    public final EditText nameEdit;
    public final TextView firstLabel;
    public final TextView secondLabel;
    public final TextView thirdLabel;
    public final TextView fourthLabel;
    public final Toolbar toolbar;
    /**
     * Written by the subclass's setPage and read in its executeBindings; it may be null, which
     * leaves the bound widgets at 0 and null.
     */
    protected TrackPage mPage;

    protected ActivityPageSettingsBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
        Spinner colorSpinner, NumberPicker dimensionDownPicker, NumberPicker dimensionUpPicker,
        EditText nameEdit, TextView firstLabel, TextView secondLabel, TextView thirdLabel,
        TextView fourthLabel, Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.colorSpinner = colorSpinner;
        this.dimensionDownPicker = dimensionDownPicker;
        this.dimensionUpPicker = dimensionUpPicker;
        this.nameEdit = nameEdit;
        this.firstLabel = firstLabel;
        this.secondLabel = secondLabel;
        this.thirdLabel = thirdLabel;
        this.fourthLabel = fourthLabel;
        this.toolbar = toolbar;
    }

    public TrackPage getPage() {
        return mPage;
    }

    /**
     * The Impl stores the page in mPage, marks it dirty and requests a rebind, so the widgets
     * change on the next binding pass rather than at once.
     */
    public abstract void setPage(TrackPage page);
}
