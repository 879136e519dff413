/*
 * Turns each phone call-state change into a PhoneStateChangedEvent on an Otto Bus. The event
 * carries whether the phone is ringing now. The bus is filled by the application's component
 * before every post, or can be assigned through PhoneListenerBus.
 */
package ru.zalrarel.livecajon.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.squareup.otto.Bus;

import ru.zalrarel.livecajon.LiveCajonApplication;
import ru.zalrarel.livecajon.service.phone.PhoneStateChangedEvent;

public final class CallStateListener extends PhoneStateListener {

    /**
     * Kept between callbacks, so a state outside the three handled cases posts the previous value
     * again.
     */
    private boolean ringing;

    public Bus bus;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {

        // Injection runs on every callback, before the bus field is used by the post below.
        LiveCajonApplication.Companion.getComponent().inject(this);
        switch (state) {

            case TelephonyManager.CALL_STATE_IDLE:
                Log.d("DEBUG", "IDLE");
                ringing = false;
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d("DEBUG", "OFFHOOK");
                ringing = false;
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                Log.d("DEBUG", "RINGING");
                ringing = true;
                break;
        }
        // Posts on every callback, not only when ringing changes, so subscribers may get the same
        // value twice in a row.
        bus.post(new PhoneStateChangedEvent(ringing));
    }
}
