/*
 * Keeps a few app settings in one SharedPreferences file: a per-device first-startup flag, the
 * chosen theme style and the id of the last track. Most operations are RxJava Observables that do
 * their work only when subscribed, on the subscribing thread. Each emits one value and completes,
 * or logs the exception message and passes the exception to onError. Writes use commit, so a value
 * is stored before anything is emitted. getTheme, readLastTrackId and writeLastTrackId work
 * synchronously without an Observable.
 */
package ru.zalrarel.livecajon.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import rx.Observable;
import rx.Subscriber;

import ru.zalrarel.livecajon.free.R;

/**
 * All keys live in the "livecajon_prefs" file, opened with MODE_PRIVATE.
 */
public class PrefsStore {
    private static final String TAG = "PrefsStore";

    /**
     * Pairs with setFirstStartupDone: once that has stored false under the same device id, this
     * emits false.
     */
    public static Observable<Boolean> loadFirstStartup(final Context context) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> resultObserver) {
                SharedPreferences settings = context.getSharedPreferences("livecajon_prefs", Context.MODE_PRIVATE);
                try {
                    // The key is suffixed with the device id, so each id has its own flag. A
                    // missing key counts as a first startup (true). Errors, including those from
                    // DeviceId.getDeviceId, go to the observer instead of being thrown.
                    resultObserver.onNext(settings.getBoolean("FIRST_STARTUP_" + DeviceId.getDeviceId(context), true));
                    resultObserver.onCompleted();
                } catch (Exception ex) {
                    Log.d(TAG, String.valueOf(ex.getMessage()));
                    resultObserver.onError(ex);
                }
            }
        });
    }

    /**
     * Stores false under the key that loadFirstStartup reads. If DeviceId.getDeviceId throws,
     * nothing is put or committed and the error goes to onError.
     */
    public static Observable<Boolean> setFirstStartupDone(final Context context) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> resultObserver) {
                SharedPreferences settings = context.getSharedPreferences("livecajon_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                try {
                    editor.putBoolean("FIRST_STARTUP_" + DeviceId.getDeviceId(context), false);
                    // commit's boolean result is not checked; true is emitted whenever no
                    // exception was thrown.
                    editor.commit();
                    resultObserver.onNext(true);
                    resultObserver.onCompleted();
                } catch (Exception ex) {
                    Log.d(TAG, String.valueOf(ex.getMessage()));
                    resultObserver.onError(ex);
                }
            }
        });
    }

    /**
     * Synchronous, unlike setTheme; returns the stored style id, or R.style.AppTheme when none has
     * been saved.
     */
    public static int getTheme(Context context) {
        SharedPreferences settings = context.getSharedPreferences("livecajon_prefs", Context.MODE_PRIVATE);
        return settings.getInt("CURRENT_THEME", R.style.AppTheme);

    }

    /**
     * Stores any int without checking that it names a style; getTheme later returns it as is.
     */
    public static Observable<Boolean> setTheme(final Context context, final int theme) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> resultObserver) {
                SharedPreferences settings = context.getSharedPreferences("livecajon_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                try {
                    editor.putInt("CURRENT_THEME", theme);
                    editor.commit();

                    resultObserver.onNext(true);
                    resultObserver.onCompleted();
                } catch (Exception ex) {
                    Log.d(TAG, String.valueOf(ex.getMessage()));
                    resultObserver.onError(ex);
                }
            }
        });
    }

    /**
     * Wraps readLastTrackId and emits 0 when no id has been saved.
     */
    public static Observable<Long> loadLastTrackId(final Context context) {
        return Observable.create(new Observable.OnSubscribe<Long>() {
            @Override
            public void call(Subscriber<? super Long> resultObserver) {
                try {
                    resultObserver.onNext(readLastTrackId(context));
                    resultObserver.onCompleted();
                } catch (Exception ex) {
                    Log.d(TAG, String.valueOf(ex.getMessage()));
                    resultObserver.onError(ex);
                }
            }
        });
    }

    /**
     * Wraps writeLastTrackId; the id is committed before true is emitted.
     */
    public static Observable<Boolean> saveLastTrackId(final Context context, final long id) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> resultObserver) {
                try {
                    writeLastTrackId(context, id);
                    resultObserver.onNext(true);
                    resultObserver.onCompleted();
                } catch (Exception ex) {
                    Log.d(TAG, String.valueOf(ex.getMessage()));
                    resultObserver.onError(ex);
                }
            }
        });
    }

    public static long readLastTrackId(Context context) throws Exception {
        SharedPreferences settings = context.getSharedPreferences("livecajon_prefs", Context.MODE_PRIVATE);
        return settings.getLong("TRACK_ID", 0);
    }

    /**
     * Returns true whatever commit reports.
     */
    public static Boolean writeLastTrackId(Context context, long id) throws Exception {
        SharedPreferences settings = context.getSharedPreferences("livecajon_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("TRACK_ID", id);
        editor.commit();
        return true;
    }

}
