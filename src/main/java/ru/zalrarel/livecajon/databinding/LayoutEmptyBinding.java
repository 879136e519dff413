/*
 * Holds the two views of the empty-state layout, a LinearLayout named relativeLayout and a
 * TextView; it declares no variables, so nothing is bound into them.
 */
package ru.zalrarel.livecajon.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class LayoutEmptyBinding extends ViewDataBinding {
    public final LinearLayout relativeLayout;
    public final TextView textView;

    protected LayoutEmptyBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
        LinearLayout relativeLayout, TextView textView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.relativeLayout = relativeLayout;
        this.textView = textView;
    }
}
