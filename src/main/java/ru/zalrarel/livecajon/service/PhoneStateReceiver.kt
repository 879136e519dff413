package ru.zalrarel.livecajon.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

class PhoneStateReceiver : BroadcastReceiver() {
    private lateinit var telephonyManager: TelephonyManager

    override fun onReceive(context: Context?, intent: Intent?) {
        // Without a context no system service can be fetched, so the broadcast is ignored.
        context ?: return

        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The one CallStateListener is registered on every broadcast received; listening again
        // with it replaces its registration, so events are not posted twice.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    companion object {
        private val listener = CallStateListener()
    }

}
