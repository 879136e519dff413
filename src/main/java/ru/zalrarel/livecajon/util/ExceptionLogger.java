/*
 * Reports a caught throwable to Crashlytics as a non-fatal exception.
 */
package ru.zalrarel.livecajon.util;

import com.crashlytics.android.Crashlytics;

public class ExceptionLogger {
    public static void logException(Throwable throwable) {
        Crashlytics.logException(throwable);
    }

}
