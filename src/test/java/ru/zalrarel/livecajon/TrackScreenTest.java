/*
 * Drives the track editing screen end to end under Robolectric. Each test saves a track through
 * TrackDao and opens TrackActivity with its bound PlayerService through AppStart.startWithPlayer.
 * It then sends synthetic touches, menu clicks and dialog buttons, and checks the in-memory Track,
 * the player's flags and the toolbar icons. The touch helpers turn dp-based grid geometry into
 * pixels, so each tap lands in the middle of the chosen cell. Playback tests advance the main
 * looper with idleUntil while they sample the cursors. open and close share the activity, player
 * and trackId fields, and close waits for the save that stored() later reads back.
 */
package ru.zalrarel.livecajon;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import ru.zalrarel.livecajon.db.DatabaseManager;
import ru.zalrarel.livecajon.db.TrackDao;
import ru.zalrarel.livecajon.free.R;
import ru.zalrarel.livecajon.model.Track;
import ru.zalrarel.livecajon.model.TrackPage;
import ru.zalrarel.livecajon.service.PlayerService;
import ru.zalrarel.livecajon.ui.PageTimeLine;
import ru.zalrarel.livecajon.ui.TrackTimeLine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zalrarel.livecajon.AppStart.idleUntil;

/**
 * The track screen: TrackActivity with PlayerService (started and bound as Android does it, by
 * AppStart.startWithPlayer) and the native engine stand-in, its two grids, menu and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackScreenTest {

    /**
     * Used for resources, the phone-state broadcast and onTerminate in tearDown.
     */
    private Application app;
    /**
     * Holds the activity and player controllers; tearDown destroys the player through it even
     * after close has released the activity.
     */
    private AppStart.Screen screen;
    private TrackActivity activity;
    private PlayerService player;
    private TrackTimeLine trackLine;
    private PageTimeLine pageLine;
    /**
     * Id of the track that open loaded; stored() queries the database by it.
     */
    private long trackId;
    /**
     * Screen density, used to turn dp into px; every grid coordinate in the helpers is scaled by
     * it.
     */
    private float dp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dp = app.getResources().getDisplayMetrics().density;
    }

    @After
    public void tearDown() throws Exception {
        // The activity is closed and its save awaited before the player is destroyed; close
        // returns at once when a test has already closed the screen.
        close();
        if (screen != null) screen.player.destroy();
        app.onTerminate();
    }

    // ---- job 6: free limits

    @Test
    public void pageSaveAndFourthPageShowTheUpgradeDialog() throws Exception {
        // Three pages is where the free limits show: saving a page and adding a fourth must both
        // raise the upgrade dialog.
        open(saveTrack(3, 100, 4, 120));
        activity.findViewById(R.id.pageSaveBtn).performClick();
        assertUpgradeDialogShown();
        // Dismissed so that the second assertUpgradeDialogShown fails unless a new dialog is
        // showing.
        ShadowDialog.getLatestDialog().dismiss();

        activity.findViewById(R.id.addPageBtn).performClick();
        assertUpgradeDialogShown();
        // The page count staying at 3 proves the add was refused and not just accompanied by the
        // dialog.
        assertEquals(3, trackLine.getTrack().getPages().size());
    }

    // ---- job 7: the grids

    @Test
    public void gridTapsToggleNoteAndRepetitionAndSurviveTheSave_scrollToEndAdds20() throws Exception {
        open(saveTrack(1, 100, 4, 120));
        // Tap and drag coordinates are computed from the laid-out sizes, so both grids must have a
        // width first.
        assertTrue(pageLine.getWidth() > 0 && trackLine.getWidth() > 0);
        tapNote(1, 2);                                                // snare, note 2
        assertTrue(pageLine.getPage().getMusic(1, 2));

        tapTrackCell(0, 5);
        assertTrue(trackLine.getTrack().isActiveRepetitions(0, 5));

        // This scrolls until the last of the 100 columns (40dp each) reaches the right edge of the
        // visible cell area, which is the width minus the 80dp label. With dp 1 and a width of 480
        // that is 4000 - 400 = 3600 px. Reaching the end adds 20 repetitions, giving 120.
        drag(trackLine, 100 * 40 * dp - (trackLine.getWidth() - 80 * dp));
        assertEquals(120, trackLine.getTrack().getNumberOfRepetitions());

        // Closing triggers the save in onDestroy, so the database copy can be checked against the
        // edits.
        close();
        Track stored = stored();
        assertTrue(stored.getPage(0).getMusic(1, 2));
        assertTrue(stored.isActiveRepetitions(0, 5));
        assertEquals(120, stored.getNumberOfRepetitions());
    }

    /** A quick swipe flings the track grid on past where the finger lifts, frame by frame. */
    @Test
    public void flingMovesTheTrackGridOnAfterTheFingerLifts() throws Exception {
        // No active repetitions, so the later tap enables whatever cell is under it.
        open(saveTrack(1, 100, 0, 120));
        View root = activity.getWindow().getDecorView();
        // The whole window is drawn into an offscreen bitmap each frame, as the display would do,
        // so that scrolling advanced during drawing keeps running.
        Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // The drag makes two 200 px moves 20 ms apart and lifts at the same speed.
        drag(trackLine, 400);                                         // 200 px each 20 ms: a fling
        // 50 frames of 20 ms give one second of looper time for the fling to run out.
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(frame);
        }
        tapTrackCell(0, 0);
        // The tap sits half a cell (20dp) past the label. If the grid had stopped where the finger
        // lifted, the repetition under it would be (400 + 20dp) / 40dp; with dp 2 that is 440 / 80
        // = 5. A larger first repeat shows the grid moved on.
        assertTrue(trackLine.getTrack().getPageFirstRepeat(0) > (int) ((400 + 20 * dp) / (40 * dp)));
    }

    /** Past the page grid's last whole column (the width does not divide by 16) a tap edits nothing. */
    @Test
    @Config(qualifiers = "w330dp")
    public void tapPastThePageGridsLastColumnIsIgnored() throws Exception {
        // At 330dp the grid width minus the 80dp label does not split into 16 whole columns.
        open(saveTrack(1, 100, 4, 120));
        // With integer column widths there is a strip after the sixteenth column. For example, 250
        // px of cells gives 15 px columns covering 240 px, and x = width - 1 falls in the 10 px
        // left over.
        tap(pageLine, pageLine.getWidth() - 1, 10);                   // crashed: note 16 of 16 was read
        assertFalse(pageLine.getPage().getMusic(0, 15));
    }

    /** Enabling a cell in a repetition that has music moves the cursor there; disabling applies. */
    @Test
    public void trackGridEnableInBusyRepetitionMovesCursor_disableAlwaysApplies() throws Exception {
        // Page 0 is active in repetitions 0-3, so repetition 2 already has music when page 1 is
        // tapped there.
        open(saveTrack(2, 100, 4, 120));
        tapTrackCell(1, 2);
        assertFalse(trackLine.getTrack().isActiveRepetitions(1, 2));
        // The tap is refused as an edit and only moves the track cursor to repetition 2.
        assertEquals(2, trackLine.getCurrentRepeat());

        // Disabling page 0 empties repetition 2, so the next enable of page 1 there is applied.
        tapTrackCell(0, 2);
        assertFalse(trackLine.getTrack().isActiveRepetitions(0, 2));
        tapTrackCell(1, 2);
        assertTrue(trackLine.getTrack().isActiveRepetitions(1, 2));
    }

    // ---- job 8: pages

    @Test
    public void addRemoveAndRepeatPage() throws Exception {
        open(saveTrack(1, 100, 4, 120));
        // The repeat marker toggles between VISIBLE and GONE with each press of the repeat button.
        View repeat = activity.findViewById(R.id.repeatTxt);
        activity.findViewById(R.id.repeatPageBtn).performClick();
        assertEquals(View.VISIBLE, repeat.getVisibility());
        activity.findViewById(R.id.repeatPageBtn).performClick();
        assertEquals(View.GONE, repeat.getVisibility());

        activity.findViewById(R.id.addPageBtn).performClick();
        // Lets posted UI updates from the add run before the name and grids are read.
        idle();
        Track track = trackLine.getTrack();
        assertEquals(2, track.getPages().size());
        // New pages are named after their position, like the ones saveTrack creates.
        assertEquals("Page 2", ((TextView) activity.findViewById(R.id.pageNameTxt)).getText().toString());
        assertEquals(track.getPage(1), pageLine.getPage());
        assertEquals(1, trackLine.getCurrentPage());

        TrackPage added = track.getPage(1);
        activity.findViewById(R.id.removePageBtn).performClick();
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, track.getPages().size());
        // Checks that the removed object itself is gone, not just that the count dropped.
        assertFalse(track.getPages().contains(added));
    }

    /** The dialog's cancel keeps the page; once the shown page is removed, a grid tap must not crash. */
    @Test
    public void removePageCancelKeepsIt_tapAfterRemovingTheShownPageEditsNothing() throws Exception {
        open(saveTrack(2, 100, 4, 120));
        // The side bar is 80dp wide with 40dp rows, so y = 60dp hits the second row, page 2's
        // label.
        tap(trackLine, 40 * dp, 60 * dp);                             // page 2's label in the side bar
        assertEquals("Page 2", ((TextView) activity.findViewById(R.id.pageNameTxt)).getText().toString());
        Track track = trackLine.getTrack();
        activity.findViewById(R.id.removePageBtn).performClick();
        button(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, track.getPages().size());

        activity.findViewById(R.id.removePageBtn).performClick();
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, track.getPages().size());
        // The page grid still shows the removed page 2; a tap on it must change neither the
        // remaining page 0 nor anything else.
        tapNote(0, 0);                                  // crashed: Track.setMusic on a removed page
        assertFalse(track.getPage(0).getMusic(0, 0));
    }

    // ---- job 9: playback

    @Test
    public void playMovesCursors_stopAndToStart() throws Exception {
        // All 16 repetitions are active and 600 bpm makes the cursors move quickly.
        open(saveTrack(1, 16, 16, 600));
        shadowOf(activity).clickMenuItem(R.id.action_play);
        // Collects the distinct note positions seen, proving the page cursor walks through notes
        // and does not jump.
        Set<Integer> notes = new HashSet<>();
        idleUntil(() -> {
            notes.add(pageLine.getCurrentMusic());
            return trackLine.getCurrentRepeat() >= 2 && notes.size() > 4;
        });
        assertTrue(trackLine.getCurrentRepeat() >= 2);
        assertTrue(notes.size() > 4);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_pause_24dp, icon(R.id.action_play));
        // Page editing is disabled while playing and enabled again after stop.
        assertFalse(activity.findViewById(R.id.addPageBtn).isEnabled());

        shadowOf(activity).clickMenuItem(R.id.action_play);
        // Waits for the cursor to settle, so the checks after stop see the final state.
        waitUntilCursorStill();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_24dp, icon(R.id.action_play));
        assertTrue(activity.findViewById(R.id.addPageBtn).isEnabled());
        // Stop keeps the position; only action_to_start rewinds it to 0.
        assertTrue(trackLine.getCurrentRepeat() > 0);

        shadowOf(activity).clickMenuItem(R.id.action_to_start);
        assertEquals(0, trackLine.getCurrentRepeat());
    }

    /** A page locked for repeat plays on in its repetition: the track cursor does not move on. */
    @Test
    public void lockedPageRepeatsWhilePlaying() throws Exception {
        open(saveTrack(1, 16, 16, 600));
        activity.findViewById(R.id.repeatPageBtn).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_play);
        // Single-element arrays let the lambda update its counters, since captured locals must be
        // effectively final.
        int[] wraps = {0}, last = {-1};
        idleUntil(() -> {
            // A drop in the note index means the page started over, which counts as one wrap.
            if (pageLine.getCurrentMusic() < last[0]) wraps[0]++;
            last[0] = pageLine.getCurrentMusic();
            return wraps[0] >= 2;
        });
        // Read right after the wait, before any further idling could move the cursor.
        int repeat = trackLine.getCurrentRepeat();
        boolean playing = player.isPlaying();
        assertEquals(2, wraps[0]);
        assertTrue(playing);
        assertEquals(0, repeat);
    }

    @Test
    public void shortTrackWithoutLoopEndsByItself() throws Exception {
        // Three active repetitions and the loop flag off by default, as the drum test's starting
        // icons show.
        open(saveTrack(1, 3, 3, 620));
        shadowOf(activity).clickMenuItem(R.id.action_play);
        // Waiting for the pause icon first keeps the next wait from passing before playback has
        // begun.
        idleUntil(() -> icon(R.id.action_play) == R.drawable.ic_pause_24dp);
        assertTrue(player.isPlaying());
        idleUntil(() -> !player.isPlaying() && icon(R.id.action_play) == R.drawable.ic_play_arrow_24dp);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_24dp, icon(R.id.action_play));
    }

    @Test
    public void drumMetronomeLoopAndPlaylistItemsFlip() throws Exception {
        open(saveTrack(1, 100, 4, 120));
        // Parallel arrays: index i pairs a menu item with its on and off icons and with the player
        // flag at position i below.
        int[] items = {R.id.action_drum, R.id.action_metro, R.id.action_track_repeat};
        int[] on = {R.drawable.cajon__stick, R.drawable.cajon__metro, R.drawable.ic_all_inclusive_white_24px};
        int[] off = {R.drawable.cajon__stick_disable, R.drawable.cajon__metro_disable,
                R.drawable.ic_all_inclusive_white_24px_disable};
        for (int i = 0; i < items.length; i++) {
            assertEquals(off[i], icon(items[i]));
            // Two clicks per item: the first turns it on, the second off again.
            for (boolean expected : new boolean[]{true, false}) {
                shadowOf(activity).clickMenuItem(items[i]);
                assertEquals(expected, new boolean[]{player.isDrumOnStart(), player.isShowMetro(), player.isTrackLoop()}[i]);
                assertEquals(expected ? on[i] : off[i], icon(items[i]));
            }
        }
        // The playlist item has no icon and its mode is shown nowhere: its flag is read.
        Field mode = TrackActivity.class.getDeclaredField("playlistMode");
        mode.setAccessible(true);
        shadowOf(activity).clickMenuItem(R.id.action_pl);
        assertTrue(mode.getBoolean(activity));
        shadowOf(activity).clickMenuItem(R.id.action_pl);
        assertFalse(mode.getBoolean(activity));
    }

    // ---- job 10: tempo

    @Test
    public void tempoDialogOkStoresBpm_cancelKeepsIt() throws Exception {
        open(saveTrack(1, 100, 4, 120));
        // The tempo item's title shows the bpm.
        assertEquals("120", item(R.id.action_temp).getTitle().toString());
        // R.id.button confirms the dialog; R.id.button2 cancels it and leaves the bpm unchanged.
        setTempo(300, R.id.button);
        assertEquals(300, trackLine.getTrack().getBpm());
        assertEquals("300", item(R.id.action_temp).getTitle().toString());

        setTempo(400, R.id.button2);
        assertEquals(300, trackLine.getTrack().getBpm());
        assertEquals("300", item(R.id.action_temp).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.action_play);          // saves the track
        // The play click saves asynchronously, so the test waits until the database shows the new
        // bpm.
        idleUntil(() -> stored().getBpm() == 300);
        assertEquals(300, stored().getBpm());
    }

    // ---- job 15: incoming call

    @Test
    public void ringingPhoneStopsPlayback() throws Exception {
        open(saveTrack(1, 100, 100, 600));
        shadowOf(activity).clickMenuItem(R.id.action_play);
        idleUntil(() -> icon(R.id.action_play) == R.drawable.ic_pause_24dp);
        assertTrue(player.isPlaying());

        // The PHONE_STATE broadcast is delivered and the looper idled before the call state is
        // changed.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        idle();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "123");
        // Checked at once: the ringing state must stop the player right away, not only after later
        // looper work.
        assertFalse(player.isPlaying());
        waitUntilCursorStill();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_24dp, icon(R.id.action_play));
    }

    // ---- helpers

    /** A track as the app saves it: pages 1..n, page 1 active in the first repetitions. */
    private long saveTrack(int pages, int repetitions, int active, int bpm) {
        // setName returns the Track, so the setters can be chained.
        Track t = new Track().setName("Test");
        t.setBpm(bpm);
        for (int i = 1; i <= pages; i++) t.addPage(new TrackPage("Page " + i));
        t.setNumberOfRepetitions(repetitions);
        // Marks page index 0 active in repetitions 0..active-1.
        for (int r = 0; r < active; r++) t.setRepetitions(0, r, true);
        // Blocks until the save completes, so getId returns the assigned id.
        TrackDao.rxSave(t).toBlocking().single();
        return t.getId();
    }

    private Track stored() {
        try {
            // get(0) throws when no track has the id, which fails the test.
            return DatabaseManager.getHelper().getTrackDao().queryById(trackId).get(0);
        } catch (java.sql.SQLException e) {
            // Wraps the checked SQLException so that callers, including lambdas, need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    private void open(long id) throws Exception {
        trackId = id;
        // TrackActivity finds the track to load through the TRACK_ID extra.
        screen = AppStart.startWithPlayer(new Intent(app, TrackActivity.class).putExtra("TRACK_ID", id));
        activity = (TrackActivity) screen.activity.get();
        player = screen.player.get();
        trackLine = activity.findViewById(R.id.track_time_line);
        pageLine = activity.findViewById(R.id.page_time_line);
        // Later icon() calls need both the loaded track and a built menu with icons.
        idleUntil(() -> trackLine.getTrack() != null && item(R.id.action_play).getIcon() != null);
    }

    /** What Android does when the screen is closed; waits for the save onDestroy starts. */
    private void close() throws Exception {
        if (activity == null) return;
        // Wall clock time before the destroy; the save is known to have finished once the stored
        // timestamp reaches it.
        long closed = System.currentTimeMillis();
        screen.activity.pause().stop().destroy();
        // Cleared so that tearDown's second close returns at once.
        activity = null;
        idleUntil(() -> stored().getTimestamp() >= closed);
    }

    private MenuItem item(int id) {
        // Idling first lets a pending menu rebuild run, so the item reflects the latest state.
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private int icon(int id) {
        // The resource id the drawable was created from, so it can be compared with R.drawable
        // ids.
        return shadowOf(item(id).getIcon()).getCreatedFromResId();
    }

    private void setTempo(int bpm, int button) {
        shadowOf(activity).clickMenuItem(R.id.action_temp);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(bpm);
        dialog.findViewById(button).performClick();
        // Both buttons close the dialog.
        assertFalse(dialog.isShowing());
    }

    private void assertUpgradeDialogShown() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.info_dialog_text),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private Button button(int which) {
        idle();
        // The screen uses the support AlertDialog, whose getButton gives the positive and negative
        // buttons.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getButton(which);
    }

    /** A tap in the middle of a page grid cell (sizes: PageTimeLineStyle, onSizeChanged, updateScale). */
    private void tapNote(int sample, int note) {
        float label = 80 * dp;                                                  // ptlLabelWidth
        // Integer column width, as the grid computes it. For example, with dp 1 and a width of
        // 400, (400 - 80) / 16 = 20, so tapNote(1, 2) lands at x = 80 + 2.5 × 20 = 130.
        int cellW = (int) (pageLine.getWidth() - label) / 16;
        // The six sample rows share the height left after the header text.
        int cellH = (pageLine.getHeight() - (int) (12 * dp + 1)) / 6;           // ptlHeaderTextSize + 1
        tap(pageLine, label + (note + 0.5f) * cellW, (sample + 0.5f) * cellH);
    }

    /** A tap in the middle of a track grid cell (TrackTimeLineStyle: label 80dp, cells 40dp). */
    private void tapTrackCell(int page, int repeat) {
        // With dp 2, tapTrackCell(0, 5) lands at x = 160 + 5.5 × 80 = 600 and y = 40.
        tap(trackLine, 80 * dp + (repeat + 0.5f) * 40 * dp, (page + 0.5f) * 40 * dp);
    }

    /** A single tap: down and up, then the detector's single-tap confirmation runs. */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t, and the up follows 50 ms later, so together they form
        // one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 500 ms of looper time lets the double-tap timeout pass, so the detector confirms a
        // single tap.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Drags the finger left by distance px in steps of 200 px. */
    private static void drag(View view, float distance) {
        long down = SystemClock.uptimeMillis(), t = down;
        // The drag starts 10 px from the right edge, at y = 20 inside the first row.
        float x = view.getWidth() - 10, y = 20, moved = 0;
        view.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The distance is rounded up to whole 200 px steps: 450 becomes three moves totalling 600.
        while (moved < distance) {
            moved += 200;
            view.dispatchTouchEvent(MotionEvent.obtain(down, t += 20, MotionEvent.ACTION_MOVE, x - moved, y, 0));
        }
        // The finger lifts 20 ms after the last move without moving, so the last measured speed is
        // 200 px per 20 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(down, t + 20, MotionEvent.ACTION_UP, x - moved, y, 0));
        idle();
    }

    /** Waits until the note cursor has not moved for 300 ms (steps here last 25 ms). */
    private void waitUntilCursorStill() throws InterruptedException {
        // Single-element arrays so the lambda can update the last note and the time it changed.
        int[] note = {pageLine.getCurrentMusic()};
        long[] since = {System.currentTimeMillis()};
        idleUntil(() -> {
            if (pageLine.getCurrentMusic() != note[0]) {
                note[0] = pageLine.getCurrentMusic();
                since[0] = System.currentTimeMillis();
            }
            // Measured in wall clock time, not looper time, while idleUntil keeps the looper
            // running.
            return System.currentTimeMillis() - since[0] > 300;
        });
    }

    private static void idle() {
        // Runs 20 ms of main looper time, enough for posted UI updates without letting playback
        // move far.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
