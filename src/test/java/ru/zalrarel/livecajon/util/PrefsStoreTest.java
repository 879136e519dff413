/*
 * Checks what PrefsStore keeps in the "livecajon_prefs" SharedPreferences file, reading and
 * writing through its Rx calls made synchronous with toBlocking().single(). The first-startup flag
 * is kept per device under a key built from ANDROID_ID, the last track id reads 0 until one is
 * saved, and the theme is R.style.AppTheme until another style is set.
 */
package ru.zalrarel.livecajon.util;

import android.app.Application;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zalrarel.livecajon.free.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** What the app keeps in "livecajon_prefs" between runs. */
@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        app.onTerminate();
    }

    @Test
    public void firstStartupHoldsUntilDoneForThisDeviceOnly() {
        // Fixing ANDROID_ID makes the key predictable: "device-a" gives "FIRST_STARTUP_device-a".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
        assertTrue(PrefsStore.loadFirstStartup(app).toBlocking().single());

        PrefsStore.setFirstStartupDone(app).toBlocking().single();

        // After setFirstStartupDone the key holds false; another device id reads a key never
        // written, which counts as a first startup again.
        assertFalse(PrefsStore.loadFirstStartup(app).toBlocking().single());
        assertFalse(app.getSharedPreferences("livecajon_prefs", 0).getBoolean("FIRST_STARTUP_device-a", true));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-b");
        assertTrue(PrefsStore.loadFirstStartup(app).toBlocking().single());
    }

    @Test
    public void lastTrackIdIsZeroUntilSaved() {
        // The Long is cast to long so the primitive assertEquals is used; nothing saved reads as
        // 0, and a saved 42 reads back as 42.
        assertEquals(0L, (long) PrefsStore.loadLastTrackId(app).toBlocking().single());

        PrefsStore.saveLastTrackId(app, 42).toBlocking().single();

        assertEquals(42L, (long) PrefsStore.loadLastTrackId(app).toBlocking().single());
    }

    @Test
    public void themeDefaultsToLightAndKeepsWhatWasSet() {
        assertEquals(R.style.AppTheme, PrefsStore.getTheme(app));

        // getTheme reads directly, while setTheme returns an observable; blocking on it makes the
        // write finish before the value is read.
        PrefsStore.setTheme(app, R.style.AppTheme_Dark).toBlocking().single();

        assertEquals(R.style.AppTheme_Dark, PrefsStore.getTheme(app));
    }
}
