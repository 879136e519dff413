package ru.zalrarel.livecajon.di;

import ru.zalrarel.livecajon.LiveCajonApplication;

public final class BusModule {
    private final LiveCajonApplication application;
    private final com.squareup.a.b_2 bus;

    /**
     * Each module creates exactly one bus, and getBus always returns it, so everything injected
     * from this module shares that bus.
     */
    public BusModule(final LiveCajonApplication application) {
        this.application = application;
        this.bus = new com.squareup.a.b_2();
    }

    public com.squareup.a.b_2 getBus() {
        return this.bus;
    }
}
