package android.databinding;

import android.view.View;

import ru.zalrarel.livecajon.LiveCajonDataBinderMapper;

/**
 * The mapper that the data binding compiler of 1.3.1 writes into each app. DataBindingUtil creates
 * one itself, and it hands every lookup on to the app's LiveCajonDataBinderMapper.
 */
public class DataBinderMapper {
    /**
     * The manifest's minSdkVersion; ViewDataBinding reads it.
     */
    static final int TARGET_MIN_SDK = 16;

    /**
     * Variable names by the ids the bindings pass to notifyPropertyChanged.
     */
    private static final String[] BR_NAMES = {"_all", "clickHandler", "trackName", "playing", "name",
            "numberOfRepetitions", "page", "repeating", "track"};

    private final DataBinderMapper appMapper;

    public DataBinderMapper() {
        appMapper = getClass() == DataBinderMapper.class ? new LiveCajonDataBinderMapper() : null;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        return appMapper.getDataBinder(bindingComponent, view, layoutId);
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return appMapper.getDataBinder(bindingComponent, views, layoutId);
    }

    public int getLayoutId(String tag) {
        return appMapper.getLayoutId(tag);
    }

    public String convertBrIdToString(int id) {
        return id >= 0 && id < BR_NAMES.length ? BR_NAMES[id] : null;
    }
}
