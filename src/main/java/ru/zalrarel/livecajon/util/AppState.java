/*
 * Process-wide singleton that the holder class creates lazily on the first getInstance call; it
 * holds a private list of items.
 */
package ru.zalrarel.livecajon.util;

import java.util.ArrayList;
import java.util.List;

public class AppState {
    private List<Object> items = new ArrayList<>();

    private AppState() {
    }

    public static AppState getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        static final AppState INSTANCE = new AppState();
    }

}
