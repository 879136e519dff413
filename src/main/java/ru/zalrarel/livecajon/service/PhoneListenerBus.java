package ru.zalrarel.livecajon.service;

public final class PhoneListenerBus {

    /**
     * Writes the public field directly, replacing any earlier value.
     */
    public static void setBus(CallStateListener obj, com.squareup.a.b_2 bus)
    {
        obj.bus = bus;
    }
}
