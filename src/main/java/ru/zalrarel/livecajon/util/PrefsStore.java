package ru.zalrarel.livecajon.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import d.e_2;

import ru.zalrarel.livecajon.free.R;

/**
 * All keys live in the "livecajon_prefs" file, opened with mode 0 (MODE_PRIVATE).
 */
public class PrefsStore {
    private static final String TAG = "ru.zalrarel.livecajon.util.e";

    public static d.a_2<Boolean> loadFirstStartup(final Context context) {
        return d.a_2.a(new d.a_2.a_3<Boolean>() {
            @Override
            public void a(e_2<? super Boolean> resultObserver) {
                SharedPreferences settings = context.getSharedPreferences("livecajon_prefs", 0);
                SharedPreferences.Editor editor = settings.edit();
                try {
                    // The key is suffixed with the device id, so each id has its own flag. A
                    // missing key counts as a first startup (true). Errors, including those from
                    // DeviceId.get, go to the observer instead of being thrown.
                    resultObserver.a(settings.getBoolean("FIRST_STARTUP_" + DeviceId.get(context), true));
                    resultObserver.a();
                } catch (Exception ex) {
                    Log.d(TAG, ex.getMessage());
                    resultObserver.a(ex);
                }
            }
        });
    }

    public static d.a_2<Boolean> setFirstStartupDone(final Context context) {
        return d.a_2.a(new d.a_2.a_3<Boolean>() {
            @Override
            public void a(e_2<? super Boolean> resultObserver) {
                SharedPreferences settings = context.getSharedPreferences("livecajon_prefs", 0);
                SharedPreferences.Editor editor = settings.edit();
                try {
                    // Same key as loadFirstStartup; writing false marks startup as done for this
                    // device id. commit writes synchronously on the subscribing thread.
                    editor.putBoolean("FIRST_STARTUP_" + DeviceId.get(context), false);
                    editor.commit();
                    resultObserver.a(true);
                    resultObserver.a();
                } catch (Exception ex) {
                    Log.d(TAG, ex.getMessage());
                    resultObserver.a(ex);
                }
            }
        });
    }

    /**
     * Synchronous read that falls back to R.style.AppTheme when no theme is stored.
     */
    public static int getTheme(Context context) {
        SharedPreferences settings = context.getSharedPreferences("livecajon_prefs", 0);
        return settings.getInt("CURRENT_THEME", R.style.AppTheme);

    }

    /**
     * Stores the given id under the key that getTheme reads back, without checking it.
     */
    public static d.a_2<Boolean> setTheme(final Context context, final int theme) {
        return d.a_2.a(new d.a_2.a_3<Boolean>() {
            @Override
            public void a(e_2<? super Boolean> resultObserver) {
                SharedPreferences settings = context.getSharedPreferences("livecajon_prefs", 0);
                SharedPreferences.Editor editor = settings.edit();

                try {
                    editor.putInt("CURRENT_THEME", theme);
                    editor.commit();

                    resultObserver.a(true);
                    resultObserver.a();
                } catch (Exception ex) {
                    Log.d(TAG, ex.getMessage());
                    resultObserver.a(ex);
                }
            }
        });
    }

    /**
     * Wraps readLastTrackId so that its exceptions reach the observer instead of being thrown.
     */
    public static d.a_2<Long> loadLastTrackId(final Context context) {
        return d.a_2.a(new d.a_2.a_3<Long>() {
            @Override
            public void a(e_2<? super Long> resultObserver) {
                try {
                    resultObserver.a(readLastTrackId(context));
                    resultObserver.a();
                } catch (Exception ex) {
                    Log.d(TAG, ex.getMessage());
                    resultObserver.a(ex);
                }
            }
        });
    }

    /**
     * Wraps writeLastTrackId; true is reported once the write returns.
     */
    public static d.a_2<Boolean> saveLastTrackId(final Context context, final long id) {
        return d.a_2.a(new d.a_2.a_3<Boolean>() {
            @Override
            public void a(e_2<? super Boolean> resultObserver) {
                try {
                    writeLastTrackId(context, id);
                    resultObserver.a(true);
                    resultObserver.a();
                } catch (Exception ex) {
                    Log.d(TAG, ex.getMessage());
                    resultObserver.a(ex);
                }
            }
        });
    }

    public static long readLastTrackId(Context context) throws Exception {
        SharedPreferences settings = context.getSharedPreferences("livecajon_prefs", 0);
        // Returns 0 when nothing was saved, so a stored id of 0 cannot be told apart from no id.
        return settings.getLong("TRACK_ID", 0);
    }

    /**
     * Returns true after commit, whatever commit itself reports.
     */
    public static Boolean writeLastTrackId(Context context, long id) throws Exception {
        SharedPreferences settings = context.getSharedPreferences("livecajon_prefs", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("TRACK_ID", id);
        editor.commit();
        return true;
    }

}
