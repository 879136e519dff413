package ru.zalrarel.livecajon.util;

import android.content.Context;
import android.provider.Settings;

/**
 * This device's id, which keys the first-start flags.
 */
public class DeviceId {
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
