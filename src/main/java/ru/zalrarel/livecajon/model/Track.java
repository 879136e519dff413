/*
 * Models a drum track as a list of pages plus a repetition matrix. The matrix holds one row per
 * page and one column per repetition slot, and each cell says whether that page plays in that
 * slot. addPage and removePage keep pages and matrix rows index-aligned. Pages and the matrix are
 * stored as JSON in _serializedData through serialize and unserialize, while id, name, bpm and the
 * other scalar fields are ORMLite columns. Changes are reported to two listeners: changedListener
 * gets onTrackChanged plus page added and removed, and trackChangedListener gets the detailed
 * events.
 */
package ru.zalrarel.livecajon.model;

import android.databinding.BaseObservable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class (entity) to represent Track object
 * <p>
 * Track must keep multiple pages with similar dimension and repetition
 */

@DatabaseTable(tableName = "tracks")
public class Track extends BaseObservable {
    /**
     * Used both as the id column name and by TrackDao's where clauses, so the two always match.
     */
    public static final String ID_FIELD_NAME = "id";
    public static final String NAME_FIELD_NAME = "name";

    public interface TrackChangedListener {
        void onTrackChanged();

        void onPageRepeatChanged(int pageNo, int repeat, boolean value);

        void onRepeatCountChanged(int repeatCount);

        void onPageAdded();

        void onPageRemoved(int pageNo);

        void onDimensionDownChanged(int dimensionDown);

        void onDimensionUpChanged(int dimensionUp);

        void onBpmChanged(int bpm);

        void setMusic(int pageNo, int sampleNo, int beat, boolean newMusic);
    }

    /**
     * Database id
     */
    @DatabaseField(generatedId = true, columnName = ID_FIELD_NAME)
    private long id;

    /**
     * Last updated timestamp in ms
     */
    @DatabaseField
    private long timestamp;

    /**
     * Soft change listener
     */
    private TrackChangedListener changedListener;
    /**
     * Set through setTrackChangedListener, separately from changedListener. setBpm,
     * setRepetitions, setMusic, setNumberOfRepetitions and the dimension setters notify only this
     * one.
     */
    private TrackChangedListener trackChangedListener;

    /**
     * List of pages to repeat
     */
    @Expose
    private List<TrackPage> pages = new ArrayList<>();

    /**
     * Repetition matrix [pages][beat]
     */
    @Expose
    private ArrayList<ArrayList<Boolean>> repititions = new ArrayList<>();

    /**
     * Track name, user defined
     */
    @DatabaseField
    private String name = "";

    /**
     * Number of max page repetitions
     */
    @DatabaseField
    private int numberOfRepetitions = 100;

    /**
     * Percistance database json object data
     */
    @DatabaseField
    private String _serializedData = "";

    @DatabaseField
    private int bpm = 120;

    @DatabaseField
    private int dimensionUp = 4;

    @DatabaseField
    private int dimensionDown = 4;

    public String getName() {
        return name;
    }

    public Track setName(String name) {
        this.name = name;
        notifyPropertyChanged(4);

        return this;
    }

    public int getNumberOfRepetitions() {
        return numberOfRepetitions;
    }

    /**
     * True when no page plays in any slot at index fromPos or later. For example, if only slots 0
     * to 3 are ever set, fromPos 4 gives true and fromPos 3 gives false.
     */
    public boolean repititionsIsEmptyFromPos(int fromPos) {
        for (int i = 0; i < this.repititions.size(); i++) {
            for (int j = fromPos; j < this.repititions.get(i).size(); j++) {
                if (this.repititions.get(i).get(j)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Resizes every matrix row to the new count. For example, going from 100 to 50 drops slots 50
     * to 99 in each row, while going from 100 to 120 appends 20 false slots. Equal values leave
     * the rows untouched.
     */
    public void setNumberOfRepetitions(int numberOfRepetitions) {
        int oldRepetitionsValue = this.numberOfRepetitions;
        this.numberOfRepetitions = numberOfRepetitions;

        int pages = this.repititions.size();

        for (int i = 0; i < pages; i++) {
            if (oldRepetitionsValue < numberOfRepetitions) {
                //fill adding arraylist of repetition
                while (this.repititions.get(i).size() < numberOfRepetitions) {
                    this.repititions.get(i).add(false);
                }
            } else {
                while (this.repititions.get(i).size() > numberOfRepetitions) {
                    this.repititions.get(i).remove(this.repititions.get(i).size() - 1);
                }
            }
        }

        // The detailed listener hears the new count first, then the coarse listener gets
        // onTrackChanged.
        if (trackChangedListener != null) trackChangedListener.onRepeatCountChanged(numberOfRepetitions);

        onTrackChanged();

        notifyPropertyChanged(5);
    }

    /**
     * With id 0, rxSave's createOrUpdate no longer looks up this track's stored row, so the next
     * save goes through the create path.
     */
    public void resetId() {
        this.id = 0;
    }

    public List<TrackPage> getPages() {
        return pages;
    }

    /**
     * Null pages are ignored. The page is first given this track's dimensions and bpm, then it
     * gets a matrix row of numberOfRepetitions false slots. As a result, a new page plays in no
     * slot until setRepetitions is called.
     */
    public void addPage(TrackPage page) {

        if (page == null) {
            return;
        }

        // Setting the page's dimensions also resizes each of its samples. A page built with other
        // sizes ends up the same length as the track's other pages, which getPageLength relies on.
        page.setDimensionDown(getDimensionDown());
        page.setDimensionUp(getDimensionUp());

        page.setBpm(this.getBpm());

        getPages().add(page);

        ArrayList<Boolean> repetitionPage = new ArrayList<>();

        for (int i = 0; i < this.numberOfRepetitions; i++) {
            repetitionPage.add(false);
        }

        this.repititions.add(repetitionPage);

        onTrackChanged();

        if (this.trackChangedListener != null) {
            trackChangedListener.onPageAdded();
        }

        if (changedListener != null) {
            changedListener.onPageAdded();
        }
    }

    public void removePage(TrackPage page) {

        if (page == null) {
            return;
        }

        // TrackPage does not override equals, so this matches only the same instance. The index is
        // taken before removal so the matrix row at the same position can be dropped too.
        int index = getPages().indexOf(page);

        if (index != -1) {
            getPages().remove(page);
            this.repititions.remove(index);

            onTrackChanged();

            if (trackChangedListener != null) {
                this.trackChangedListener.onPageRemoved(index);
            }

            if (changedListener != null) {
                this.changedListener.onPageRemoved(index);
            }
        }
    }

    public void setChangedListener(TrackChangedListener changedListener) {
        this.changedListener = changedListener;
    }

    /**
     * Checks whether any page is active in the given repetition
     */
    public boolean hasMusicInRepeat(int repeat) {
        // Checks rows in page order and stops at the first active cell. A negative repeat, or one
        // past a row's end, counts as silent rather than throwing.
        boolean result = false;
        int numOfPages = this.repititions.size();

        for (int page = 0; page < numOfPages; page++) {
            //check if current beat in range
            if (repeat >= 0 && repeat < this.repititions.get(page).size()) {
                //if page playing in repeat time
                if (this.repititions.get(page).get(repeat)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the first page active in the given repetition, or -1
     */
    public int getPageIndexInRepeat(int repeat) {
        //active page, -1 if none
        int activePage = -1;

        // When several pages are active in one slot, the lowest page index wins. For example,
        // pages 0 and 2 both true at slot 5 give 0.
        int numOfPages = this.repititions.size();

        for (int page = 0; page < numOfPages; page++) {
            //if page playing in repeat time
            if (repeat < this.repititions.get(page).size()) {
                if (this.repititions.get(page).get(repeat)) {
                    activePage = page;
                    break;
                }
            }
        }

        return activePage;
    }

    /**
     * Setup if page would perform in time
     */
    public void setRepetitions(int pageNo, int repeat, boolean value) {
        // Out-of-range page or slot values are ignored silently, and in that case no listener is
        // notified.
        int numOfPages = this.repititions.size();

        if (pageNo < 0 || pageNo > numOfPages - 1) {
            return;
        }

        int repeats = this.repititions.get(pageNo).size();

        if (repeat < 0 || repeat > repeats - 1) {
            return;
        }

        this.repititions.get(pageNo).set(repeat, value);

        if (trackChangedListener != null) {
            trackChangedListener.onPageRepeatChanged(pageNo, repeat, value);
        }
    }

    public int getPageFirstRepeat(int pageNo) {
        // Returns the index of the first true cell in that page's row. For example, a row false,
        // false, true gives 2, and an all-false row gives -1.
        int result = -1;//-1 if not found

        int numOfPages = this.repititions.size();

        //wrong page number
        if (pageNo < 0 || pageNo > numOfPages - 1) {
            return result;
        }

        int testIndex = 0;

        for (Boolean repeat : this.repititions.get(pageNo)) {
            if (repeat) {
                result = testIndex;
                break;
            }

            testIndex++;
        }

        return result;
    }

    /**
     * A page or slot past the end reads as inactive instead of throwing.
     */
    public boolean isActiveRepetitions(int pageNo, int repeat) {
        boolean result = false;

        if (this.repititions.size() <= pageNo) {
            return result;
        }

        if (this.repititions.get(pageNo).size() <= repeat) {
            return result;
        }

        return this.repititions.get(pageNo).get(repeat);
    }

    /**
     * Only the coarse listener hears this event. trackChangedListener gets its own specific events
     * instead.
     */
    private void onTrackChanged() {
        if (changedListener != null) {
            changedListener.onTrackChanged();
        }
    }

    public int getNumOfPages() {
        return getPages().size();
    }

    /**
     * Returns null rather than throwing for an index outside the page list.
     */
    public TrackPage getPage(int pageNo) {
        if (pageNo < 0 || pageNo > getPages().size() - 1) {
            return null;
        }

        return getPages().get(pageNo);
    }

    public long getId() {
        return id;
    }

    public void setTimestamp(long timestampMs) {
        this.timestamp = timestampMs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Appends rather than replaces. A track freshly loaded by ORMLite starts with empty lists, so
     * after unserialize its lists equal the stored ones.
     */
    public void updateData(Track data) {
        //add pages and repetitions
        getPages().addAll(data.getPages());
        this.repititions.addAll(data.repititions);
    }

    /**
     * Reads the first page only; addPage gives every page the track's dimensions. For example, 4x4
     * gives 16, and a track with no pages gives 0.
     */
    public int getPageLength() {
        if (getPages().size() > 0) {
            TrackPage firstPage = getPages().get(0);
            return firstPage.getLength();
        }

        return 0;
    }

    public void serialize() {
        _serializedData = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create().toJson(this);
    }

    public void unserialize() {
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        // Gson builds a separate Track from the JSON, and only its pages and matrix rows are
        // copied over to this one.
        Track data = gson.fromJson(_serializedData, Track.class);

        updateData(data);
    }

    public String get_serializedData() {
        return _serializedData;
    }

    public int getBpm() {
        return bpm;
    }

    /**
     * Pushes the new tempo into every existing page so they stay in step with the track.
     */
    public void setBpm(int bpm) {
        this.bpm = bpm;

        for (int i = 0; i < this.pages.size(); i++) {
            this.pages.get(i).setBpm(bpm);
        }

        if (trackChangedListener != null) {
            trackChangedListener.onBpmChanged(bpm);
        }
    }

    public int getDimensionUp() {
        return dimensionUp;
    }

    /**
     * Only stores the value and notifies. Existing pages keep their dimensions, and only pages
     * added later through addPage pick it up.
     */
    public void setDimensionUp(int dimensionUp) {
        this.dimensionUp = dimensionUp;
        if (trackChangedListener != null) trackChangedListener.onDimensionUpChanged(dimensionUp);
    }

    public int getDimensionDown() {
        return dimensionDown;
    }

    public void setDimensionDown(int dimensionDown) {
        this.dimensionDown = dimensionDown;
        if (trackChangedListener != null) trackChangedListener.onDimensionDownChanged(dimensionDown);
    }

    public void setTrackChangedListener(TrackChangedListener listener) {
        this.trackChangedListener = listener;
    }

    /**
     * Toggles the beat through TrackPage.setMusic, which ignores out-of-range sample or beat
     * values. The listener is then told the resulting value, read back from the page.
     */
    public void setMusic(int pageNum, int sampleNum, int beatNum) {
        TrackPage currentPage = getPage(pageNum);

        if (currentPage != null) {
            currentPage.setMusic(sampleNum, beatNum);
        }



        if (trackChangedListener != null && currentPage != null) {
            trackChangedListener.setMusic(
                    pageNum,
                    sampleNum,
                    beatNum,
                    getPage(pageNum).getMusic(sampleNum, beatNum)
            );
        }
    }

    /**
     * Gives the seconds per beat. For example, 120 bpm gives 0.5 s. Float division by a bpm of 0
     * yields Infinity rather than throwing.
     */
    public float getBpmInSeconds() {
        return 60.0f / bpm;
    }
}
