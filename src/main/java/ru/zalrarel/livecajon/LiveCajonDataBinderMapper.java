/*
 * Turns an inflated layout into its generated binding object for six layouts of the app. A static
 * SparseIntArray translates each R.layout id into a local code from 1 to 6. getDataBinder switches
 * on that code, checks that the root view carries the matching "layout/<name>_0" tag, and builds
 * the matching binding class. getLayoutId works the other way, from such a tag string back to the
 * R.layout id; layouts or tags outside the table give null or 0.
 */
package ru.zalrarel.livecajon;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import ru.zalrarel.livecajon.databinding.ActivityPageSettingsBindingImpl;
import ru.zalrarel.livecajon.databinding.ActivityTrackBindingImpl;
import ru.zalrarel.livecajon.databinding.ActivityTrackSettingsBindingImpl;
import ru.zalrarel.livecajon.databinding.LayoutEmptyBindingImpl;
import ru.zalrarel.livecajon.databinding.LayoutLoadingBindingImpl;
import ru.zalrarel.livecajon.databinding.TrackItemBinding;
import ru.zalrarel.livecajon.free.R;

public class LiveCajonDataBinderMapper extends DataBinderMapper {
    /**
     * Local codes start at 1 because SparseIntArray.get returns 0 for a missing key, which leaves
     * 0 to mean an unknown layout.
     */
    private final static int LAYOUT_ACTIVITYPAGESETTINGS = 1;

    private final static int LAYOUT_ACTIVITYTRACK = 2;

    private final static int LAYOUT_TRACKITEM = 3;

    private final static int LAYOUT_LAYOUTEMPTY = 4;

    private final static int LAYOUT_LAYOUTLOADING = 5;

    private final static int LAYOUT_ACTIVITYTRACKSETTINGS = 6;

    /**
     * Filled once in the static block below and only read afterwards; the capacity of 6 matches
     * the six entries put there.
     */
    private final static SparseIntArray layoutIds = new SparseIntArray(6);

    static {
        layoutIds.put(R.layout.activity_page_settings, LAYOUT_ACTIVITYPAGESETTINGS);
        layoutIds.put(R.layout.activity_track, LAYOUT_ACTIVITYTRACK);
        layoutIds.put(R.layout.layout_track, LAYOUT_TRACKITEM);
        layoutIds.put(R.layout.layout_empty, LAYOUT_LAYOUTEMPTY);
        layoutIds.put(R.layout.layout_loading, LAYOUT_LAYOUTLOADING);
        layoutIds.put(R.layout.activity_track_settings, LAYOUT_ACTIVITYTRACKSETTINGS);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // For example, R.layout.activity_track gives 2 and goes to the LAYOUT_ACTIVITYTRACK case,
        // while a layout id not in the table gives 0, skips the block and reaches the null return.
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            // A root with no tag cannot be matched to a layout, so this throws instead of
            // returning null.
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  LAYOUT_ACTIVITYPAGESETTINGS: {
                    // Each case accepts only the exact tag of its own layout; any other tag, such
                    // as one from a different layout, throws IllegalArgumentException that names
                    // the received tag.
                    if ("layout/activity_page_settings_0".equals(tag)) {
                        return new ActivityPageSettingsBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_page_settings is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYTRACK: {
                    if ("layout/activity_track_0".equals(tag)) {
                        return new ActivityTrackBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_track is invalid. Received: " + tag);
                }
                case  LAYOUT_TRACKITEM: {
                    // The layout_track resource is bound through TrackItemBinding, the one case
                    // that builds a class without the Impl suffix.
                    if ("layout/layout_track_0".equals(tag)) {
                        return new TrackItemBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for layout_track is invalid. Received: " + tag);
                }
                case  LAYOUT_LAYOUTEMPTY: {
                    if ("layout/layout_empty_0".equals(tag)) {
                        return new LayoutEmptyBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for layout_empty is invalid. Received: " + tag);
                }
                case  LAYOUT_LAYOUTLOADING: {
                    if ("layout/layout_loading_0".equals(tag)) {
                        return new LayoutLoadingBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for layout_loading is invalid. Received: " + tag);
                }
                case  LAYOUT_ACTIVITYTRACKSETTINGS: {
                    if ("layout/activity_track_settings_0".equals(tag)) {
                        return new ActivityTrackSettingsBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for activity_track_settings is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // A null or empty array yields null before any lookup; for a known layout only views[0] is
        // checked, and a missing tag throws RuntimeException.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag gives 0, the same result an unrecognised tag reaches through the default
        // branch.
        if(tag == null) {
            return 0;
        }
        // Each case is the exact tag that getDataBinder checks, so
        // getLayoutId("layout/layout_empty_0") returns R.layout.layout_empty for a view that
        // getDataBinder will then accept.
        switch (tag) {
            case "layout/activity_track_0":
                return R.layout.activity_track;
            case "layout/activity_track_settings_0":
                return R.layout.activity_track_settings;
            case "layout/activity_page_settings_0":
                return R.layout.activity_page_settings;
            case "layout/layout_loading_0":
                return R.layout.layout_loading;
            case "layout/layout_empty_0":
                return R.layout.layout_empty;
            case "layout/layout_track_0":
                return R.layout.layout_track;
            default:
                break;
        }
        return 0;
    }
}
