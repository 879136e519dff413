/*
 * Exercises the track table through TrackDao's Rx calls (rxSave, rxFindById, rxDeleteById), each
 * made synchronous with toBlocking().single(), and through the DAO's direct queries reached from
 * DatabaseManager's helper. The application is ended after every test, and the assertions expect
 * each test to start with an empty table whose ids begin at 1. The tests cover a full round trip
 * of pages, notes, colours and repetition rows, update versus insert, one-based paging in id
 * order, max id and delete results, and a missing id reaching the subscriber as an SQLException.
 */
package ru.zalrarel.livecajon.db;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;
import java.util.List;

import rx.observers.TestSubscriber;

import ru.zalrarel.livecajon.model.Track;
import ru.zalrarel.livecajon.model.TrackPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The tracks table as the app's TrackDao reads and writes it (the DB the application opens). */
@RunWith(RobolectricTestRunner.class)
public class TrackDaoTest {

    @After
    public void tearDown() {
        // The id checks in later tests (ids 1 to 25, max id 3) only pass if each test sees a fresh
        // table, so the application is ended after every test.
        RuntimeEnvironment.getApplication().onTerminate();
    }

    /**
     * The DAO is fetched from the helper on each call rather than kept; the SQLException it may
     * throw is passed on through the tests' throws clauses.
     */
    private TrackDao dao() throws SQLException {
        return DatabaseManager.getHelper().getTrackDao();
    }

    private Track save(Track track) {
        // Blocking on the save makes the row exist before the next step; later getId calls read
        // the id the save set on this same object.
        TrackDao.rxSave(track).toBlocking().single();
        return track;
    }

    @Test
    public void savedTrackComesBackWithPagesNotesAndRepetitions() {
        Track track = new Track().setName("groove");
        track.setDimensionUp(3);
        track.setBpm(90);
        track.addPage(new TrackPage("intro"));
        track.addPage(new TrackPage("verse"));
        // Only the second page gets a colour, so the check after loading shows colours are kept
        // per page.
        track.getPage(1).setColor(0xff00ff00);
        track.setMusic(0, 0, 0);
        track.setMusic(1, 5, 11);
        track.setNumberOfRepetitions(10);
        track.setRepetitions(0, 0, true);
        track.setRepetitions(1, 9, true);
        save(track);

        Track loaded = TrackDao.rxFindById(track.getId()).toBlocking().single();

        assertEquals("groove", loaded.getName());
        assertEquals(90, loaded.getBpm());
        assertEquals(10, loaded.getNumberOfRepetitions());
        assertEquals(2, loaded.getNumOfPages());
        assertTrue(loaded.isActiveRepetitions(1, 9));
        assertTrue(loaded.getPage(1).getMusic(5, 11));
        assertEquals(0xff00ff00, loaded.getPage(1).getColor());
        // The loaded track is serialized again so its form can be compared with the original's;
        // equal strings mean every page, note and repetition cell survived the round trip.
        loaded.serialize();
        assertEquals("pages, notes and rows as saved", track.get_serializedData(), loaded.get_serializedData());
    }

    @Test
    public void savingAnExistingTrackUpdatesItsRow() throws Exception {
        Track track = new Track().setName("first");
        track.addPage(new TrackPage("a"));
        save(track);
        long id = track.getId();

        Track loaded = TrackDao.rxFindById(id).toBlocking().single();
        // The loaded copy keeps its id, so this save must update the row: countOf stays 1 and the
        // new name and note are read back.
        loaded.setName("renamed");
        loaded.setMusic(0, 1, 1);
        save(loaded);

        assertEquals(1, dao().countOf());
        Track again = dao().queryById(id).get(0);
        assertEquals("renamed", again.getName());
        assertEquals(1, again.getNumOfPages());
        assertTrue(again.getPage(0).getMusic(1, 1));

        // With the id reset, the next save inserts instead, giving two rows and an id larger than
        // the first one.
        again.resetId();
        save(again);
        assertEquals("a reset id saves a copy", 2, dao().countOf());
        assertTrue(again.getId() > id);
    }

    @Test
    public void pagesAreOneBasedAndInIdOrder() throws Exception {
        // Ids run 1 to 25; with 20 rows per page, page 1 holds ids 1 to 20, page 2 holds 21 to 25
        // (5 rows) and page 3 is empty, so pages count from 1, not 0.
        for (int i = 1; i <= 25; i++) save(new Track().setName("t" + i));

        List<Track> first = dao().queryPage(20, 1);
        List<Track> second = dao().queryPage(20, 2);

        assertEquals(20, first.size());
        assertEquals(1, first.get(0).getId());
        assertEquals(20, first.get(19).getId());
        assertEquals(5, second.size());
        assertEquals(21, second.get(0).getId());
        assertEquals("t25", second.get(4).getName());
        assertTrue(dao().queryPage(20, 3).isEmpty());
    }

    @Test
    public void maxIdAndDeleteById() throws Exception {
        // An empty table gives a max id of 0 rather than an error.
        assertEquals(0, dao().queryMaxId());
        for (int i = 0; i < 3; i++) save(new Track());
        assertEquals(3, dao().queryMaxId());

        // deleteById reports whether a row went: true the first time, false for the same id again;
        // rxDeleteById gives false for an id never used, and the max id falls from 3 to 2.
        assertTrue(dao().deleteById(3));
        assertFalse(dao().deleteById(3));
        assertFalse(TrackDao.rxDeleteById(42).toBlocking().single());
        assertEquals(2, dao().queryMaxId());
        assertEquals(2, dao().countOf());
    }

    @Test
    public void findingAMissingTrackErrors() {
        save(new Track());
        // A TestSubscriber is used because blocking on a failing observable would throw instead of
        // letting the error be inspected.
        TestSubscriber<Track> found = new TestSubscriber<>();

        // Only id 1 exists, so id 2 yields no track and the stream ends with an SQLException.
        TrackDao.rxFindById(2).subscribe(found);

        found.assertNoValues();
        found.assertError(SQLException.class);
    }
}
