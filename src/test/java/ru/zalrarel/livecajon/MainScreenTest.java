/*
 * Drives MainActivity under Robolectric through the jobs a user sees and the rules behind them.
 * Each test seeds the shared prefs with laterRun and the database with save, starts the screen
 * with startMain, then idles the main looper through AppStart.idleUntil until work done on io
 * threads shows up in the views. Rows are found by their texts, dialogs through ShadowDialog, and
 * a pull-to-refresh is made by calling the layout's private listener. Every controller started is
 * kept so tearDown can end it, close the track screen if one was opened, and terminate the app.
 */
package ru.zalrarel.livecajon;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.zalrarel.livecajon.db.DatabaseManager;
import ru.zalrarel.livecajon.db.TrackDao;
import ru.zalrarel.livecajon.free.R;
import ru.zalrarel.livecajon.model.Track;
import ru.zalrarel.livecajon.model.TrackPage;
import ru.zalrarel.livecajon.util.AppState;
import ru.zalrarel.livecajon.util.DeviceId;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zalrarel.livecajon.AppStart.idleUntil;

/** The main screen: start, first and later runs, the paged track list, delete and the free limits. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Robolectric creates the application named in the manifest, so the cast holds.
     */
    private final LiveCajonApplication app = (LiveCajonApplication) RuntimeEnvironment.getApplication();
    /**
     * Every activity startMain opened, in start order, so tearDown can pause, stop and destroy
     * each one.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Only the first-run test sets this; tearDown closes it after the main screens.
     */
    private AppStart.Screen trackScreen;

    @After
    public void tearDown() throws Exception {
        // Screens are ended before the application is terminated, and the track screen's player
        // only after its activity.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        if (trackScreen != null) trackScreen.close();
        app.onTerminate();
    }

    // ---- jobs ----

    @Test
    public void appStartInjectsTheActivityOpensTheDatabaseAndShowsTheList() throws Exception {
        // A later run with no last track, so the app neither creates the default track nor opens a
        // track screen.
        laterRun(0);
        MainActivity main = startMain(launcher());

        assertNotNull(LiveCajonApplication.getComponent());
        // The settings the activity was injected with are the AppState singleton itself.
        assertSame(AppState.getInstance(), main.getSettings());
        assertNotNull(main.getBus());
        assertNotNull(main.getTracker());
        // Nothing is saved by a start on a later run.
        assertEquals(0, DatabaseManager.getHelper().getTrackDao().countOf());
        assertTrue(main.findViewById(R.id.track_list).isShown());
    }

    @Test
    public void firstRunSavesListsAndOpensTheDefaultTrackWithTheOnboardingTutorial() throws Exception {
        // No laterRun here: the first-start flag is missing, so the app takes its first-run path.
        MainActivity main = startMain(launcher());
        RecyclerView list = main.findViewById(R.id.track_list);
        String name = app.getString(R.string.default_track_name);
        // Both the saved default row and the request to open it must appear before the checks can
        // run.
        idleUntil(() -> row(list, name) != null && shadowOf(main).peekNextStartedActivity() != null);

        List<Track> saved = dao().queryForAll();
        assertEquals(1, saved.size());
        Track track = dao().queryById(saved.get(0).getId()).get(0);
        assertEquals(name, track.getName());
        assertEquals(120, track.getBpm());
        assertEquals(4, track.getDimensionUp());
        assertEquals(4, track.getDimensionDown());
        assertEquals(1, track.getNumOfPages());
        TrackPage page = track.getPage(0);
        // The default page has 16 beats over 6 samples and exactly one sample per beat: beat % 8
        // == 0 gives sample 0 (beats 0 and 8), beat % 8 == 4 gives sample 1 (beats 4 and 12), and
        // every other beat gives sample 4. For beat 5, only sample 4 is set.
        for (int beat = 0; beat < 16; beat++) {
            int sample = beat % 8 == 0 ? 0 : beat % 8 == 4 ? 1 : 4;
            for (int s = 0; s < 6; s++) assertEquals("sample " + s + " beat " + beat, s == sample, page.getMusic(s, beat));
        }
        // On page 0, repetitions 0 to 3 are active and repetition 4 is not.
        for (int r = 0; r < 5; r++) assertEquals(r < 4, track.isActiveRepetitions(0, r));

        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TrackActivity.class.getName(), open.getComponent().getClassName());
        // The -1 default makes a missing TRACK_ID extra fail the comparison.
        assertEquals(track.getId(), open.getLongExtra("TRACK_ID", -1));

        // The track screen is created with PlayerService bound as Android would do it; on a first
        // run it then asks for the tutorial in onboarding mode.
        trackScreen = AppStart.startWithPlayer(open);
        Intent tutorial = shadowOf(trackScreen.activity.get()).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertTrue(tutorial.getBooleanExtra("ON_BOARDING", false));
    }

    @Test
    public void laterRunOpensTheLastTrack() throws Exception {
        // Saved first so that its generated id can be stored as the last track.
        Track last = save("Last");
        laterRun(last.getId());
        MainActivity main = startMain(launcher());
        // Only the open request is awaited; the count check below shows that no default track was
        // added.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TrackActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(last.getId(), open.getLongExtra("TRACK_ID", -1));
        // The later run opened the stored track and saved nothing new.
        assertEquals(1, dao().countOf());
    }

    @Test
    public void laterRunWithIntentDataShowsTheUpgradePromptInsteadOfTheLastTrack() throws Exception {
        laterRun(save("Last").getId());
        // A start carrying intent data takes the upgrade-prompt path instead of reopening the last
        // track.
        MainActivity main = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("https://livecajon.example/track")));
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        // The extra 300 ms give a delayed track open time to happen, so the null check below means
        // it really did not.
        idleUntil(() -> false, 300);

        assertEquals(app.getString(R.string.info_dialog_title), title(latestDialog()));
        assertNull(shadowOf(main).getNextStartedActivity());

        controllers.remove(0).pause().stop().destroy();                 // the prompt closes with the screen
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void trackListLoadsTwoPagesBehindTheFooterAndReloadsOnPull() throws Exception {
        List<Track> saved = new ArrayList<>();
        // %02d makes the names "Track 01" to "Track 25".
        for (int i = 1; i <= 25; i++) saved.add(save(String.format("Track %02d", i)));
        laterRun(0);
        MainActivity main = startMain(launcher());
        RecyclerView list = main.findViewById(R.id.track_list);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // The first page holds 20 rows; the wait also needs the first row bound and attached.
        idleUntil(() -> adapter.getItemCount() == 20 && row(list, "Track 01") != null);
        // Real rows have a stable id, unlike the loading footer's -1.
        assertNotEquals(-1, adapter.getItemId(19));

        // Scrolling to the end adds the loading footer right away: 20 rows + 1 footer = 21, with
        // the footer at position 20.
        list.scrollBy(0, 100000);
        assertEquals(21, adapter.getItemCount());
        assertEquals("loading footer", -1, adapter.getItemId(20));
        // The second page brings the remaining 5 tracks, so 20 + 5 = 25 rows.
        idleUntil(() -> adapter.getItemCount() == 25);
        list.scrollBy(0, 100000);
        // The second scroll brings the last row into view, which shows loading has stopped with 25
        // items and no footer.
        idleUntil(() -> row(list, "Track 25") != null);
        assertEquals("the remaining rows and no footer", 25, adapter.getItemCount());

        // The rename goes straight to the database, so only a reload can show it.
        list.scrollToPosition(0);
        saved.get(0).setName("Renamed");
        TrackDao.rxSave(saved.get(0)).toBlocking().single();
        SwipeRefreshLayout refresh = main.findViewById(R.id.swipe_container);
        pull(refresh);
        // The pull reloads from the first page: the new name appears, the spinner stops, and the
        // count drops back to 20.
        idleUntil(() -> row(list, "Renamed") != null && !refresh.isRefreshing());
        assertEquals(20, adapter.getItemCount());
    }

    @Test
    public void longPressDeletesTheTrackAndForgetsItAsLastTrack() throws Exception {
        save("Kept");
        Track gone = save("Gone");
        laterRun(gone.getId());
        // The stored last track is the one being deleted.
        RecyclerView list = deleteRow(startMain(launcher()), "Gone");

        // Deleting the stored last track resets TRACK_ID to 0; both the row and the pref are
        // awaited.
        idleUntil(() -> row(list, "Gone") == null && prefs().getLong("TRACK_ID", -1) == 0);
        assertEquals(1, dao().countOf());
        assertTrue(dao().queryById(gone.getId()).isEmpty());
        // Only the kept track remains in the adapter.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, prefs().getLong("TRACK_ID", -1));
    }

    @Test
    public void freeLimitsOnTheMainScreenOfferTheStoreAppOrTheWebStore() throws Exception {
        save("Mine");
        laterRun(0);
        MainActivity main = startMain(launcher());
        RecyclerView list = main.findViewById(R.id.track_list);
        idleUntil(() -> row(list, "Mine") != null);

        // With one track saved, the add button shows the upgrade prompt.
        main.findViewById(R.id.fab).performClick();
        upgrade();
        // No app resolves the market URI yet, so upgrading opens the store's web page.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=ru.zalrarel.livecajon.pro"),
                shadowOf(main).getNextStartedActivity().getData());

        Uri market = Uri.parse("market://details?id=ru.zalrarel.livecajon.pro");
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Once an activity resolves the market intent, upgrading opens the store app with the
        // market URI instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        // The row's image button meets the same limit and shows the same prompt.
        find(row(list, "Mine"), ImageButton.class).performClick();
        upgrade();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(market, opened.getData());
    }

    // ---- rules ----

    @Test
    public void aListThatFitsTheScreenStopsLoadingAfterItsLastPage() throws Exception {
        save("A");
        save("B");
        laterRun(0);
        RecyclerView list = startMain(launcher()).findViewById(R.id.track_list);
        idleUntil(() -> row(list, "B") != null);
        // The extra 200 ms would let a stray loading footer appear if loading had not stopped.
        idleUntil(() -> false, 200);
        // Two short rows fit on the screen, so after the last page there is no footer.
        assertEquals("two rows and no loading footer", 2, list.getAdapter().getItemCount());
    }

    @Test
    public void deletingAnotherTrackKeepsTheStoredLastTrack() throws Exception {
        Track kept = save("Kept");
        // The stored last track is not the one deleted below.
        laterRun(kept.getId());
        save("Gone");
        RecyclerView list = deleteRow(startMain(launcher()), "Gone");

        idleUntil(() -> row(list, "Gone") == null);
        // Waits up to 300 ms for the pref to change; the assertion then shows that it did not.
        idleUntil(() -> prefs().getLong("TRACK_ID", -1) != kept.getId(), 300);
        assertEquals(kept.getId(), prefs().getLong("TRACK_ID", -1));
    }

    @Test
    public void cancellingADeleteLeavesTheListAbleToReload() throws Exception {
        save("Only");
        laterRun(0);
        MainActivity main = startMain(launcher());
        RecyclerView list = main.findViewById(R.id.track_list);
        idleUntil(() -> row(list, "Only") != null);
        ((ViewGroup) row(list, "Only")).getChildAt(0).performLongClick();
        // Cancelling the delete must not leave the list stuck; the pull below shows it can still
        // reload and stop refreshing.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        SwipeRefreshLayout refresh = main.findViewById(R.id.swipe_container);
        pull(refresh);
        idleUntil(() -> row(list, "Only") != null && !refresh.isRefreshing());
        assertNotNull("the track is listed again after the pull", row(list, "Only"));
        assertFalse(refresh.isRefreshing());
    }

    // ---- helpers ----

    private MainActivity startMain(Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The prefs as a previous run leaves them: first start done, the last open track stored. */
    private void laterRun(long lastTrackId) {
        // The first-start flag is keyed by the device id; commit() writes synchronously, so the
        // activity sees the values when it starts.
        prefs().edit().putBoolean("FIRST_STARTUP_" + DeviceId.getDeviceId(app), false)
                .putLong("TRACK_ID", lastTrackId).commit();
    }

    private SharedPreferences prefs() {
        // The app's prefs file, read and written here by name.
        return app.getSharedPreferences("livecajon_prefs", Context.MODE_PRIVATE);
    }

    private static TrackDao dao() throws Exception {
        return DatabaseManager.getHelper().getTrackDao();
    }

    private static Track save(String name) {
        // A track needs at least one page; the blocking save returns only after the track has been
        // stored, so its id is set when this returns.
        Track track = new Track().setName(name);
        track.addPage(new TrackPage("Page 1"));
        TrackDao.rxSave(track).toBlocking().single();
        return track;
    }

    /** Long press on the track's row and confirm the removal. */
    private RecyclerView deleteRow(MainActivity main, String name) throws Exception {
        RecyclerView list = main.findViewById(R.id.track_list);
        idleUntil(() -> row(list, name) != null);
        ((ViewGroup) row(list, name)).getChildAt(0).performLongClick();
        // The long press has just opened the remove confirmation, so it is the latest dialog.
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.ma_remove_page_dialog_title), title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return list;
    }

    /** The upgrade prompt is showing; the user taps its upgrade button. */
    private void upgrade() {
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.info_dialog_title), title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted before the test reads the started activity.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order; returns the first view of the type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Only the RecyclerView's attached children are searched, so a row not laid out yet, or
     * scrolled off, gives null.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Collects the texts of every TextView in the tree, depth-first, empty ones included.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static AlertDialog latestDialog() {
        // The app's dialogs are AppCompat AlertDialogs, so the cast holds for the dialogs read
        // here.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        // AppCompat dialogs put their title in the view with id alertTitle.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** A pull: the system's part of the user's drag is the layout calling its refresh listener. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // The listener is private, so it is read by reflection; if the field is renamed,
        // getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first, as a drag would do, so a later isRefreshing() check
        // shows that the app turned it off.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
