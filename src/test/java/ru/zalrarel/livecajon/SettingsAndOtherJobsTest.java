/*
 * Covers the track and page settings screens, the tutorial, the shake theme switch, analytics and
 * crash logging, and CompositeSubscription. Before each test the prefs mark the first startup as
 * done, so main screens skip the first-run path, while the separate onboarding prefs are left
 * empty. Settings screens are opened from the intents the track screen records, their results are
 * handed back with receiveResult, and checks read both the bound views and the database. After
 * each test the track screens and their players close first, then the other screens, and a short
 * idle lets saves queued on io finish before the app terminates.
 */
package ru.zalrarel.livecajon;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import ru.zalrarel.livecajon.databinding.ActivityPageSettingsBinding;
import ru.zalrarel.livecajon.databinding.ActivityTrackSettingsBinding;
import ru.zalrarel.livecajon.db.DatabaseManager;
import ru.zalrarel.livecajon.db.TrackDao;
import ru.zalrarel.livecajon.free.R;
import ru.zalrarel.livecajon.model.Track;
import ru.zalrarel.livecajon.model.TrackPage;
import ru.zalrarel.livecajon.util.CompositeSubscription;
import ru.zalrarel.livecajon.util.DeviceId;
import ru.zalrarel.livecajon.util.PrefsStore;
import ru.zalrarel.livecajon.util.ThemeUtil;
import rx.Subscription;
import rx.exceptions.CompositeException;
import rx.subscriptions.BooleanSubscription;
import rx.subscriptions.Subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static ru.zalrarel.livecajon.AppStart.idleUntil;

/** Track and page settings, tutorial, shake theme, analytics, crash reporting, subscription group. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndOtherJobsTest {

    private Application app;
    /**
     * Every other screen opened, ended in appEnds after the track screens.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Each track screen with the PlayerService made for it, closed first in appEnds.
     */
    private final List<AppStart.Screen> trackScreens = new ArrayList<>();

    /** Prefs as a previous run left them: first startup done, no last track; tutorial not yet seen. */
    @Before
    public void previousRun() {
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE. Only livecajon_prefs is touched, so the onboarding tutorial
        // still counts as unseen.
        app.getSharedPreferences("livecajon_prefs", 0).edit()
                .putBoolean("FIRST_STARTUP_" + DeviceId.getDeviceId(app), false).commit();
    }

    @After
    public void appEnds() throws Exception {
        // Track screens go first, so each activity ends before its player.
        for (AppStart.Screen s : trackScreens) s.close();
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        idleUntil(() -> false, 100); // saves handed to io as the screens closed
        app.onTerminate();
    }

    @Test
    public void trackSettingsShowAndSaveTheTrackAndTheTrackScreenReloadsIt() throws Exception {
        // Saved with one page named "Intro"; the title is awaited because the track loads off the
        // main thread.
        TrackActivity screen = openTrack(saveTrack("Groove", 100, 3, 4, 40).getId());
        Toolbar bar = screen.findViewById(R.id.toolbar);
        idleUntil(() -> "Groove".contentEquals(bar.getTitle()));
        shadowOf(screen).clickMenuItem(R.id.action_track_settings);
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The track settings request code; the settings screen returns the same number as its
        // result code.
        assertEquals(10009, request.requestCode);
        TrackSettingsActivity settings = open(TrackSettingsActivity.class, request.intent);
        // Waits until the binding shows the name and has no pending bindings, so the pickers hold
        // the loaded values.
        ActivityTrackSettingsBinding view = loaded(settings, b -> b.nameEdit);
        assertEquals("Groove", view.nameEdit.getText().toString());
        assertEquals(100, view.bpmPicker.getValue());
        assertEquals(3, view.dimensionUpPicker.getValue());
        assertEquals(4, view.dimensionDownPicker.getValue());
        assertEquals(40, view.repeatPicker.getValue());

        view.nameEdit.setText("Shuffle");
        view.bpmPicker.setValue(200);
        view.dimensionUpPicker.setValue(5);
        view.dimensionDownPicker.setValue(8);
        view.repeatPicker.setValue(130);
        shadowOf(settings).clickMenuItem(R.id.action_done);
        // Done saves the edits and then finishes the screen.
        idleUntil(settings::isFinishing);
        assertEquals(10009, shadowOf(settings).getResultCode());
        // The saved values are read back from the database by the id the request carried.
        Track stored = stored(screenTrackId(request));
        assertEquals("Shuffle", stored.getName());
        assertEquals(200, stored.getBpm());
        assertEquals(5, stored.getDimensionUp());
        assertEquals(8, stored.getDimensionDown());
        assertEquals(130, stored.getNumberOfRepetitions());

        // Handing the result back makes the track screen reload, so its title and the tempo menu
        // item show the new values.
        shadowOf(screen).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idleUntil(() -> "Shuffle".contentEquals(bar.getTitle()) && bar.getMenu().findItem(R.id.action_temp) != null
                && "200".contentEquals(bar.getMenu().findItem(R.id.action_temp).getTitle()));
        assertEquals("Shuffle", bar.getTitle().toString());
        assertEquals("200", bar.getMenu().findItem(R.id.action_temp).getTitle().toString());
    }

    @Test
    public void pageSettingsShowAndSaveThePageAndTheTrackScreenReloadsIt() throws Exception {
        TrackActivity screen = openTrack(saveTrack("Groove", 100, 3, 4, 40).getId());
        TextView pageName = screen.findViewById(R.id.pageNameTxt);
        idleUntil(() -> "Intro".contentEquals(pageName.getText()));
        screen.findViewById(R.id.pageSettingsBtn).performClick();
        IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The page settings request code, also returned as the result code.
        assertEquals(10008, request.requestCode);
        PageSettingsActivity settings = open(PageSettingsActivity.class, request.intent);
        ActivityPageSettingsBinding view = loaded(settings, b -> b.nameEdit);
        assertEquals("Intro", view.nameEdit.getText().toString());
        assertEquals(3, view.dimensionUpPicker.getValue());
        assertEquals(4, view.dimensionDownPicker.getValue());

        // Spinner position 3 is stored as the page colour checked below.
        view.colorSpinner.setSelection(3);
        view.nameEdit.setText("Chorus");
        view.dimensionUpPicker.setValue(6);
        view.dimensionDownPicker.setValue(2);
        shadowOf(settings).clickMenuItem(R.id.action_done);
        idleUntil(settings::isFinishing);
        assertEquals(10008, shadowOf(settings).getResultCode());
        TrackPage page = stored(screenTrackId(request)).getPage(0);
        assertEquals(0xffff001f, page.getColor());
        assertEquals("Chorus", page.getName());
        assertEquals(6, page.getDimensionUp());
        assertEquals(2, page.getDimensionDown());

        shadowOf(screen).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        idleUntil(() -> "Chorus".contentEquals(pageName.getText()));
        assertEquals("Chorus", pageName.getText().toString());
    }

    /** A recreated settings screen (e.g. rotated) shows the edits, not the stored values. */
    @Test
    public void settingsScreensKeepTheirEditsWhenRecreated() throws Exception {
        // Both settings screens take the track id and the page index.
        Intent intent = new Intent(app, TrackSettingsActivity.class)
                .putExtra("TRACK_ID", saveTrack("Groove", 100, 3, 4, 40).getId()).putExtra("PAGE_INDEX", 0);
        ActivityController<TrackSettingsActivity> track = Robolectric.buildActivity(TrackSettingsActivity.class, intent).setup();
        controllers.add(track);
        ActivityTrackSettingsBinding trackView = loaded(track.get(), b -> b.nameEdit);
        trackView.nameEdit.setText("Shuffle");
        trackView.bpmPicker.setValue(200);
        trackView.repeatPicker.setValue(60);
        // recreate() saves and restores the activity's state; the edits survive instead of being
        // reloaded from the database.
        trackView = loaded(track.recreate().get(), b -> b.nameEdit);
        assertEquals("Shuffle", trackView.nameEdit.getText().toString());
        assertEquals(200, trackView.bpmPicker.getValue());
        assertEquals(60, trackView.repeatPicker.getValue());

        ActivityController<PageSettingsActivity> page = Robolectric.buildActivity(PageSettingsActivity.class,
                intent.setClass(app, PageSettingsActivity.class)).setup();
        controllers.add(page);
        ActivityPageSettingsBinding pageView = loaded(page.get(), b -> b.nameEdit);
        pageView.nameEdit.setText("Chorus");
        pageView.colorSpinner.setSelection(3);
        pageView.dimensionUpPicker.setValue(6);
        pageView = loaded(page.recreate().get(), b -> b.nameEdit);
        assertEquals("Chorus", pageView.nameEdit.getText().toString());
        assertEquals(3, pageView.colorSpinner.getSelectedItemPosition());
        assertEquals(6, pageView.dimensionUpPicker.getValue());
    }

    /** Before a track is loaded (here: its load failed), Done does nothing and a recreation keeps the id. */
    @Test
    public void settingsScreensWithoutALoadedTrackIgnoreDoneAndSurviveRecreation() throws Exception {
        // No track has id 4242, so each screen's load fails with an SQLException.
        Intent intent = new Intent(app, TrackSettingsActivity.class).putExtra("TRACK_ID", 4242L).putExtra("PAGE_INDEX", 0);
        for (Class<? extends Activity> type : Arrays.asList(TrackSettingsActivity.class, PageSettingsActivity.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
            controllers.add(screen);
            // Waits for this screen's failure report, then clears the log so the next pass waits
            // for its own.
            idleUntil(() -> ShadowLog.getLogsForTag("CrashReporter").stream().anyMatch(log -> log.throwable instanceof SQLException));
            ShadowLog.clear();
            // With no track loaded, Done neither saves nor finishes.
            shadowOf(screen.get()).clickMenuItem(R.id.action_done);
            assertFalse(screen.get().isFinishing());
            Bundle state = new Bundle();
            screen.saveInstanceState(state);
            // The id still reaches the saved state, so a recreated screen could try the load
            // again.
            assertEquals(4242L, state.getLong("TRACK_ID"));
        }
    }

    @Test
    public void tutorialShowsOnboardingOnceAndTheFullHelpFromTheMenu() throws Exception {
        TrackActivity screen = openTrack(saveTrack("Groove", 100, 4, 4, 40).getId());
        // The first open of a track screen asks for the onboarding tutorial, since
        // onboarding_prefs is still empty.
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent onboardingIntent = shadowOf(screen).getNextStartedActivity();
        // The help menu opens the full tutorial: 13 pages, with the close button shown.
        shadowOf(screen).clickMenuItem(R.id.action_help);
        TutorialActivity help = open(TutorialActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals(13, pages(help));
        assertEquals(View.VISIBLE, help.findViewById(R.id.btn_close).getVisibility());
        help.findViewById(R.id.btn_next).performClick();
        assertEquals(1, ((ViewPager) help.findViewById(R.id.pager_introduction)).getCurrentItem());

        TutorialActivity onboarding = open(TutorialActivity.class, onboardingIntent);
        // Onboarding has 3 pages and no close button; two taps on Next reach the last page, where
        // Next is hidden and Finish is shown.
        assertEquals(3, pages(onboarding));
        assertEquals(View.GONE, onboarding.findViewById(R.id.btn_close).getVisibility());
        onboarding.findViewById(R.id.btn_next).performClick();
        onboarding.findViewById(R.id.btn_next).performClick();
        assertEquals(View.GONE, onboarding.findViewById(R.id.btn_next).getVisibility());
        assertEquals(View.VISIBLE, onboarding.findViewById(R.id.btn_finish).getVisibility());
        onboarding.findViewById(R.id.btn_finish).performClick();
        idleUntil(onboarding::isFinishing);
        // Finishing writes false under this device's first-startup key in onboarding_prefs.
        assertFalse(app.getSharedPreferences("onboarding_prefs", 0)
                .getBoolean("FIRST_STARTUP_" + DeviceId.getDeviceId(app), true));

        // With that flag written, asking again starts nothing.
        TutorialActivity.startIfFirstRun(screen);
        idleUntil(() -> false, 100);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void shakeSwitchesTheThemeAndRecreatesTheScreen() throws Exception {
        // Built without an intent, so the screen starts with its default intent.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        controllers.add(main);
        // Two shakes: the first switches to the dark theme pair, the second back to the light one;
        // each pass also resolves the timeline style attribute from the new activity's theme.
        for (int[] expected : new int[][]{{R.style.AppTheme_Dark, R.style.TrackTimeLineStyle_Dark},
                                          {R.style.AppTheme, R.style.TrackTimeLineStyle}}) {
            MainActivity before = main.get();
            before.hearShake();
            // The shake recreates the activity, so a new instance is the sign that it has
            // finished.
            idleUntil(() -> main.get() != before);
            assertNotSame(before, main.get());
            assertEquals(expected[0], PrefsStore.getTheme(app));
            assertEquals(expected[1], ThemeUtil.resolveResourceId(main.get(), R.attr.trackTimeLineStyle));
        }
    }

    @Test
    public void aScreenViewIsSentToTheTracker() {
        controllers.add(Robolectric.buildActivity(MainActivity.class).setup());
        // setup() alone logs the screen view hit synchronously.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("&cd=Main Screen")));
    }

    @Test
    public void aFailedTrackLoadClosesTheScreenAndIsReported() throws Exception {
        // No track has id 4242; the screen finishes and reports an SQLException that names the id.
        TrackActivity screen = openTrack(4242);
        idleUntil(screen::isFinishing);
        assertTrue(screen.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("CrashReporter").stream().anyMatch(log ->
                log.throwable instanceof SQLException && log.throwable.getMessage().contains("id:4242")));
    }

    @Test
    public void aSubscriptionGroupUnsubscribesItsChildrenTogether() {
        CompositeSubscription group = new CompositeSubscription();
        BooleanSubscription kept = new BooleanSubscription(), removed = new BooleanSubscription();
        BooleanSubscription stranger = new BooleanSubscription();
        List<String> failed = new ArrayList<>();
        group.add(kept);
        group.add(removed);
        for (String name : new String[]{"first", "second"}) {
            // Both children record their name and then throw when unsubscribed.
            group.add(Subscriptions.create(() -> { failed.add(name); throw new IllegalStateException(name); }));
        }
        group.remove(removed);
        // Removing a member unsubscribes it; removing a subscription that was never added does
        // nothing to it.
        group.remove(stranger);
        assertTrue(removed.isUnsubscribed());
        assertFalse(stranger.isUnsubscribed());
        assertFalse(kept.isUnsubscribed());
        try {
            // Every child is unsubscribed even though two throw; Exceptions.throwIfAny wraps the
            // two errors in one CompositeException.
            group.unsubscribe();
            fail("the children's errors are rethrown");
        } catch (CompositeException e) {
            assertEquals(2, e.getExceptions().size());
        }
        assertEquals(2, failed.size());
        assertTrue(kept.isUnsubscribed());
        assertTrue(group.isUnsubscribed());
        Subscription late = new BooleanSubscription();
        // Adding to a group that is already unsubscribed unsubscribes the newcomer right away.
        group.add(late);
        assertTrue(late.isUnsubscribed());
    }

    // --- helpers ---

    private Track saveTrack(String name, int bpm, int up, int down, int repetitions) {
        Track track = new Track();
        track.setName(name);
        track.setBpm(bpm);
        track.setDimensionUp(up);
        track.setDimensionDown(down);
        // The single page "Intro" is what the page settings test expects to see first.
        track.addPage(new TrackPage("Intro"));
        track.setNumberOfRepetitions(repetitions);
        // The blocking save returns once the track is stored, so its id is set for the caller.
        TrackDao.rxSave(track).toBlocking().single();
        return track;
    }

    private static Track stored(long id) throws SQLException {
        // Expects the track to exist; an empty result makes get(0) throw.
        return DatabaseManager.getHelper().getTrackDao().queryById(id).get(0);
    }

    private static long screenTrackId(IntentForResult request) {
        return request.intent.getLongExtra("TRACK_ID", -1);
    }

    /** A settings screen's views once its track is loaded and bound (the name shown). */
    private static <B extends ViewDataBinding> B loaded(Activity settings, Function<B, TextView> name) throws Exception {
        // findBinding also checks parent views, so the toolbar leads to the binding of the layout
        // that holds it.
        B view = DataBindingUtil.findBinding(settings.findViewById(R.id.toolbar));
        idleUntil(() -> name.apply(view).length() > 0 && !view.hasPendingBindings());
        return view;
    }

    private static int pages(TutorialActivity tutorial) {
        // The pager's page count must match the number of indicator dots.
        int count = ((ViewPager) tutorial.findViewById(R.id.pager_introduction)).getAdapter().getCount();
        assertEquals(count, ((LinearLayout) tutorial.findViewById(R.id.viewPagerCountDots)).getChildCount());
        return count;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Kept so appEnds can end the screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Opens the track screen as the app does; its controller and player are kept for the app's end. */
    private TrackActivity openTrack(long id) throws Exception {
        // The track screen needs a bound PlayerService, so it is started the way AppStart does it
        // for the app.
        AppStart.Screen screen = AppStart.startWithPlayer(new Intent(app, TrackActivity.class).putExtra("TRACK_ID", id));
        trackScreens.add(screen);
        return (TrackActivity) screen.activity.get();
    }
}
