/*
 * Lets callers assign the bus a CallStateListener posts to.
 */
package ru.zalrarel.livecajon.service;

import com.squareup.otto.Bus;

public final class PhoneListenerBus {

    public static void setBus(CallStateListener listener, Bus bus)
    {
        listener.bus = bus;
    }
}
