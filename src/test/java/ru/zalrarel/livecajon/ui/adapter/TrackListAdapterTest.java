/*
 * Drives TrackListAdapter inside a real RecyclerView in a Robolectric activity, with loadPage
 * overridden to record each request as "page x rows" instead of loading anything. Tracks are saved
 * through TrackDao first so they carry ids 1, 2, 3 and so on, and rows() reads item ids by
 * position, with -1 marking the loading footer. The tests check that attaching asks for page 1 of
 * 20 and shows the footer, that reaching the end asks for the next page only once the loading
 * state is cleared, that reset starts over from page 1, and that single rows are inserted and
 * removed in place.
 */
package ru.zalrarel.livecajon.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zalrarel.livecajon.db.TrackDao;
import ru.zalrarel.livecajon.free.R;
import ru.zalrarel.livecajon.model.Track;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The paged track list: footer while a page loads, one request at a time, rows in order. */
@RunWith(RobolectricTestRunner.class)
public class TrackListAdapterTest {

    private ActivityController<Activity> controller;
    private RecyclerView list;
    private final List<String> requests = new ArrayList<>();
    /**
     * No data is fetched here: the test supplies rows itself with appendTracks and reads requests
     * to see what the adapter asked for.
     */
    private final TrackListAdapter adapter = new TrackListAdapter() {
        @Override
        public void loadPage(int page, int rowsPerPage) {
            requests.add(page + "x" + rowsPerPage);
        }
    };

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).create();
        // The theme is set before the list is created, so its rows are inflated under the app's
        // theme.
        controller.get().setTheme(R.style.AppTheme);
        list = new RecyclerView(controller.get());
        list.setLayoutManager(new LinearLayoutManager(controller.get()));
        controller.get().setContentView(list);
        // The activity is taken to visible so the list is attached and laid out, which the
        // scrolling and view lookups need.
        controller.start().resume().visible();
    }

    @After
    public void tearDown() {
        // Ending the activity and application after each test lets the next one save tracks with
        // ids starting again at 1.
        controller.pause().stop().destroy();
        RuntimeEnvironment.getApplication().onTerminate();
    }

    private List<Track> saved(int count) {
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Track track = new Track();
            TrackDao.rxSave(track).toBlocking().single();
            tracks.add(track);
        }
        return tracks;
    }

    /** Track ids by position, -1 for the loading footer. */
    private String rows() {
        // Posted adapter updates and layout are run first, so the ids reflect every change made so
        // far.
        shadowOf(getMainLooper()).idle();
        long[] ids = new long[adapter.getItemCount()];
        for (int i = 0; i < ids.length; i++) ids[i] = adapter.getItemId(i);
        return Arrays.toString(ids);
    }

    private void scrollToEnd() {
        // Going to the top first makes the move to the last row a real scroll even when the list
        // is already at its end; each idle lets the scroll and any page request run.
        list.scrollToPosition(0);
        shadowOf(getMainLooper()).idle();
        list.scrollToPosition(adapter.getItemCount() - 1);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void emptyListAsksForPageOneAndShowsTheFooter() {
        adapter.attachToRecyclerView(list);

        // Attaching to an empty list asks at once for page 1 with 20 rows and shows one footer
        // row, with id -1 and view type -1, whose layout holds the progress bar.
        assertEquals("[1x20]", requests.toString());
        assertEquals("[-1]", rows());
        assertEquals(-1, adapter.getItemViewType(0));
        assertNotNull(list.findViewById(R.id.progressBar));

        adapter.appendTracks(saved(3));

        // The appended rows replace the footer, and the progress bar leaves the list.
        assertEquals("[1, 2, 3]", rows());
        assertNull(list.findViewById(R.id.progressBar));
    }

    @Test
    public void nextPageWaitsUntilLoadingIsCleared() {
        adapter.attachToRecyclerView(list);
        adapter.appendTracks(saved(20));
        scrollToEnd();
        // Loading is still set from the first request, so reaching the end after 20 rows asks for
        // nothing more.
        assertEquals("still loading page 1", "[1x20]", requests.toString());

        adapter.clearLoadingState();
        scrollToEnd();
        // Once loading is cleared, reaching the end requests page 2 and puts a footer at position
        // 20; the next scroll asks for nothing, as the new request sets loading again.
        assertEquals("[1x20, 2x20]", requests.toString());
        assertEquals(21, adapter.getItemCount());
        assertEquals(-1, adapter.getItemId(20));
        scrollToEnd();
        assertEquals(2, requests.size());

        // Removing the footer also clears the loading state, so the next scroll to the end sends a
        // third request.
        adapter.removeLoadingFooter();
        assertEquals(20, adapter.getItemCount());
        assertEquals(20, adapter.getItemId(19));
        scrollToEnd();
        assertEquals("loading cleared with the footer", 3, requests.size());
    }

    @Test
    public void resetStartsOverFromPageOne() {
        adapter.attachToRecyclerView(list);
        adapter.appendTracks(saved(3));
        adapter.clearLoadingState();

        adapter.reset();

        // reset asks for page 1 again at once and leaves no rows, not even a footer; the new
        // tracks get ids 4 and 5, since the first three stay in the table.
        assertEquals("[1x20, 1x20]", requests.toString());
        assertEquals("[]", rows());
        adapter.appendTracks(saved(2));
        assertEquals("[4, 5]", rows());
    }

    @Test
    public void singleRowsAreAddedAndRemovedInPlace() {
        List<Track> tracks = saved(3);
        adapter.attachToRecyclerView(list);

        // With true the track takes the footer's place; with false it goes after whatever is last,
        // footer included, giving 1, 2, -1, 3.
        adapter.addTrack(tracks.get(0), true);
        assertEquals("the footer is replaced", "[1]", rows());
        adapter.addTrack(tracks.get(1), false);
        adapter.addLoadingFooter();
        adapter.addTrack(tracks.get(2), false);
        assertEquals("[1, 2, -1, 3]", rows());

        // Removal is by position, so the footer stays put between the remaining tracks.
        adapter.removeAt(1);
        assertEquals("[1, -1, 3]", rows());
    }
}
