/*
 * Wraps the loading layout, a single ProgressBar, and offers static inflate helpers. The
 * three-argument inflate passes on the default DataBindingComponent. The four-argument one
 * inflates R.layout.layout_loading through DataBindingUtil and casts the result; the mapper builds
 * that result as LayoutLoadingBindingImpl for the "layout/layout_loading_0" root tag.
 */
package ru.zalrarel.livecajon.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import ru.zalrarel.livecajon.free.R;

public abstract class LayoutLoadingBinding extends ViewDataBinding {
    public final ProgressBar progressBar;

    protected LayoutLoadingBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
        ProgressBar progressBar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.progressBar = progressBar;
    }

    public static LayoutLoadingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, parent, attachToParent, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static LayoutLoadingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent, android.databinding.DataBindingComponent bindingComponent) {
        return (LayoutLoadingBinding)android.databinding.DataBindingUtil.inflate(inflater, R.layout.layout_loading, parent, attachToParent, bindingComponent);
    }
}
