package ru.zalrarel.livecajon.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

class PhoneStateReceiver : BroadcastReceiver() {
    private lateinit var telephonyManager: TelephonyManager

    override fun onReceive(context: Context?, intent: Intent?) {
        val listener = CallStateListener()
        // Without a context no system service can be fetched, so the broadcast is ignored.
        context ?: return

        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // A new CallStateListener is registered for call-state changes on every broadcast
        // received.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
    }

}
