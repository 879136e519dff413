/*
 * Checks Track and TrackPage rules without a database: each page has a row of repetition cells
 * sized by the repetition count and kept in step as pages are added and removed; in each
 * repetition the lowest-numbered page with its cell set is the one found; out-of-range cells and
 * notes are ignored; notes toggle; bpm and grid size pass to every page. A Recorder listener
 * appends the music, bpm and repeat calls to heard, so a test can assert which edits were reported
 * and in what order.
 */
package ru.zalrarel.livecajon.model;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The track grid's rules: repetition rows beside pages, which page plays a repetition, resizing. */
public class TrackModelTest {

    /**
     * JUnit makes a new instance for each test, so heard starts empty every time.
     */
    private final List<String> heard = new ArrayList<>();

    private Track track(int pages) {
        Track track = new Track();
        for (int i = 0; i < pages; i++) track.addPage(new TrackPage("p" + i));
        // The listener is attached once the pages are in place; only music, bpm and repeat calls
        // leave a trace in heard.
        track.setTrackChangedListener(new Recorder());
        return track;
    }

    @Test
    public void repetitionRowsAreCutAndGrownWithTheCount() {
        Track track = track(2);
        track.setRepetitions(0, 5, true);
        track.setRepetitions(1, 9, true);
        track.setRepetitions(1, 99, true);

        // Cutting the count to 8 keeps cells 0 to 7, so page 0's cell 5 stays while cells 9 and 99
        // go; nothing is set from 6 on, but cell 5 is.
        track.setNumberOfRepetitions(8);
        assertTrue(track.isActiveRepetitions(0, 5));
        assertTrue(track.repititionsIsEmptyFromPos(6));
        assertFalse(track.repititionsIsEmptyFromPos(5));

        // Growing back to 100 does not restore the dropped cells: page 1 has none set, so its
        // first repeat is -1; cell 99 can then be set, being the last of 100.
        track.setNumberOfRepetitions(100);
        assertFalse("cut cells come back empty", track.isActiveRepetitions(1, 99));
        assertEquals(-1, track.getPageFirstRepeat(1));
        track.setRepetitions(1, 99, true);
        assertTrue("grown rows take cells", track.isActiveRepetitions(1, 99));
        // A track with no pages counts as empty from position 0.
        assertTrue(new Track().repititionsIsEmptyFromPos(0));
    }

    @Test
    public void removingAPageDropsItsRowAndShiftsTheRest() {
        Track track = track(3);
        track.setRepetitions(0, 1, true);
        track.setRepetitions(1, 2, true);
        track.setRepetitions(2, 3, true);

        // Removing page 1 of three drops its row (with cell 2) and moves page 2 and its row to
        // index 1, so that index now reports repeat 3 and repetition 2 has no music.
        track.removePage(track.getPage(1));

        assertEquals(2, track.getNumOfPages());
        assertEquals("p2", track.getPage(1).getName());
        assertEquals(1, track.getPageFirstRepeat(0));
        assertEquals(3, track.getPageFirstRepeat(1));
        assertFalse(track.hasMusicInRepeat(2));
        // A page added later gets a fresh, empty row rather than the removed page's one.
        track.addPage(new TrackPage("p3"));
        assertEquals("a new page starts with an empty row", -1, track.getPageFirstRepeat(2));
    }

    @Test
    public void lowestActivePageWinsARepetition() {
        Track track = track(3);
        // Page 2 is set before page 1 on repetition 4, yet page 1 is found, so the lowest active
        // page wins whatever the order of setting.
        track.setRepetitions(2, 4, true);
        track.setRepetitions(1, 4, true);

        assertEquals(1, track.getPageIndexInRepeat(4));
        // Repetitions with no page set, past the count, or negative give -1 or false; a page's
        // first repeat is 4 for page 2, and -1 both for page 0, which has none, and for page 3,
        // which does not exist.
        assertEquals(-1, track.getPageIndexInRepeat(3));
        assertEquals(-1, track.getPageIndexInRepeat(100));
        assertTrue(track.hasMusicInRepeat(4));
        assertFalse(track.hasMusicInRepeat(3));
        assertFalse(track.hasMusicInRepeat(-1));
        assertFalse(track.hasMusicInRepeat(100));
        assertEquals(4, track.getPageFirstRepeat(2));
        assertEquals(-1, track.getPageFirstRepeat(0));
        assertEquals(-1, track.getPageFirstRepeat(3));
    }

    @Test
    public void outOfRangeCellsAreIgnored() {
        Track track = track(1);
        // With one page, page indexes -1 and 1 and repetitions -1 and 100 are all outside the
        // grid; none of these calls changes a cell or reaches the listener.
        track.setRepetitions(-1, 0, true);
        track.setRepetitions(1, 0, true);
        track.setRepetitions(0, -1, true);
        track.setRepetitions(0, 100, true);
        assertEquals("no listener call", 0, heard.size());
        assertFalse(track.hasMusicInRepeat(0));
        assertFalse(track.isActiveRepetitions(1, 0));
        assertFalse(track.isActiveRepetitions(0, 100));

        TrackPage page = track.getPage(0);
        // The writes below zero and just past each edge (sample 6, beat 16) change nothing;
        // reading sample 6 gives false rather than an error, and the in-range corners (0,0) and
        // (5,15) stay unset.
        page.setMusic(-1, 0);
        page.setMusic(6, 0);
        page.setMusic(0, -1);
        page.setMusic(0, 16);
        assertFalse(page.getMusic(6, 0));
        assertFalse(page.getMusic(0, 0));
        assertFalse(page.getMusic(5, 15));
    }

    @Test
    public void editsReachThePagesAndTheListener() {
        Track track = track(2);
        // setMusic with a page toggles: the same call twice sets and then clears the note, each
        // time reporting the new state to the listener.
        track.setMusic(1, 2, 3);
        assertTrue(track.getPage(1).getMusic(2, 3));
        track.setMusic(1, 2, 3);
        assertFalse(track.getPage(1).getMusic(2, 3));

        // The bpm reaches the existing pages and the page added afterwards, yet heard holds a
        // single bpm entry, so adding the page reports no bpm change.
        track.setBpm(600);
        track.addPage(new TrackPage("late"));
        for (TrackPage page : track.getPages()) assertEquals(600, page.getBpm());
        assertEquals("[music 1 2 3 true, music 1 2 3 false, bpm 600]", heard.toString());
    }

    @Test
    public void resizingKeepsTheEarliestBeats() {
        TrackPage page = new TrackPage("p");
        // Beats 0, 5, 6 and 15 are set on sample 1 of a page with 16 beats.
        for (int beat : new int[]{0, 5, 6, 15}) page.setMusic(1, beat, true);

        // The length is the product of the two dimensions, 3 × 2 = 6, on every sample; beats 0 and
        // 5 stay, while 6 and 15 lie past the new end.
        page.setDimensionUp(3);
        page.setDimensionDown(2);
        assertEquals(6, page.getLength());
        for (Sample sample : page.getSamples()) assertEquals(6, sample.getMusicCount());
        assertTrue(page.getMusic(1, 0));
        assertTrue(page.getMusic(1, 5));

        // Back at 4 × 4 = 16 beats, beat 5 is still set, but 6 and 15 return empty, so the shrink
        // discarded them for good.
        page.setDimensionUp(4);
        page.setDimensionDown(4);
        for (Sample sample : page.getSamples()) assertEquals(16, sample.getMusicCount());
        assertTrue(page.getMusic(1, 5));
        assertFalse("grown beats are empty", page.getMusic(1, 6));
        assertFalse(page.getMusic(1, 15));

        // The track's size is set before the page is added, and the page takes it: 3 × 2 = 6
        // beats, and sample 5 exists.
        Track track = new Track();
        track.setDimensionUp(3);
        track.setDimensionDown(2);
        track.addPage(new TrackPage("added"));
        assertEquals("a page takes the track's size", 6, track.getPage(0).getSamples().get(5).getMusicCount());
    }

    /**
     * Each recorded call becomes one string, so a test compares the whole sequence through one
     * toString; the other callbacks do nothing.
     */
    private class Recorder implements Track.TrackChangedListener {
        public void onTrackChanged() { }
        public void onPageRepeatChanged(int pageNo, int repeat, boolean value) { heard.add("repeat " + pageNo); }
        public void onRepeatCountChanged(int repeatCount) { }
        public void onPageAdded() { }
        public void onPageRemoved(int pageNo) { }
        public void onDimensionDownChanged(int dimensionDown) { }
        public void onDimensionUpChanged(int dimensionUp) { }
        public void onBpmChanged(int bpm) { heard.add("bpm " + bpm); }
        public void setMusic(int page, int sample, int beat, boolean on) { heard.add("music " + page + " " + sample + " " + beat + " " + on); }
    }
}
