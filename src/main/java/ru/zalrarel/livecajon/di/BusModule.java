/*
 * Creates one Otto event bus when the module is built and returns that same instance from every
 * getBus call.
 */
package ru.zalrarel.livecajon.di;

import com.squareup.otto.Bus;

import ru.zalrarel.livecajon.LiveCajonApplication;

public final class BusModule {
    private final LiveCajonApplication application;
    private final Bus bus;

    public BusModule(final LiveCajonApplication application) {
        this.application = application;
        this.bus = new Bus();
    }

    public Bus getBus() {
        return this.bus;
    }
}
