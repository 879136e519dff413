/*
 * Android service that owns a SoundService engine and the background thread that drives it.
 * onStartCommand starts the thread, which creates the engine, loads eight samples and then polls
 * volatile play and stop flags every 500 ms. loadTrack copies a Track's pages, notes and repeat
 * layout into the engine. It then registers the service as the track's change listener, so later
 * edits go straight to the engine. Engine events come back through soundCallbacks: page, note and
 * play-state changes are re-posted to the main looper for the UI listener, while audio buffers
 * pass through on the calling thread.
 */
package ru.zalrarel.livecajon.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

import ru.zalrarel.livecajon.free.R;
import ru.zalrarel.livecajon.model.Sample;
import ru.zalrarel.livecajon.model.Track;
import ru.zalrarel.livecajon.model.TrackPage;

public class PlayerService extends Service implements Track.TrackChangedListener {

    private int beat;
    private Track track;
    private PlaybackListener listener;
    private boolean showMetro;
    private boolean drumOnStart;
    private boolean trackLoop;
    private Thread playbackThread;
    private int dimensionUp = 4;
    private int dimensionDown =4;
    /**
     * True means no request is pending; requestPlay clears it and the playback thread sets it back
     * before acting.
     */
    private volatile boolean playRequestHandled = true;
    private int repeatPage = -1;
    private int pageInTrack = -1;
    /**
     * Volatile because the playback thread, the engine callback and stopPlayback all write it
     * while the UI reads it through isPlaying.
     */
    private volatile boolean playing = false;
    private final PlaybackListener soundCallbacks = new PlaybackListener() {
        @Override
        public void onPlayStateChanged(final boolean playing) {
            // The field changes at once on the engine's thread; only the UI notification waits for
            // the main looper.
            PlayerService.this.playing = playing;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        // When playback ends, storing is cleared, so the next request plays the
                        // track instead of storing it.
                        if (!playing)
                            storing=false;
                        listener.onPlayStateChanged(playing);
                    }
                }
            });
        }

        @Override
        public void onPageChanged(final int pageIndex) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onPageChanged(pageIndex);
                }
            });
        }

        @Override
        public void onNoteChanged(final int noteIndex) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onNoteChanged(noteIndex);
                }
            });
        }

        @Override
        public void onStreamDataReceived(short[] audioData) throws IOException {
            // Buffers of 4 samples or fewer are dropped. For example, length 4 is ignored and
            // length 5 is forwarded, on the engine's thread rather than the main thread.
            if (audioData.length > 4) {
                if (listener != null)
                    listener.onStreamDataReceived(audioData);
            }
        }
    };
    private volatile boolean stopRequested = false;
    /**
     * Not volatile, but requestPlay writes it before the volatile store to playRequestHandled. So
     * the playback thread sees it once it reads that flag as false; repeatPage and pageInTrack
     * work the same way.
     */
    private boolean loopRequested = false;
    /**
     * While true, the next play request calls storeTrack instead of playPage; a stop or the end of
     * playback resets it.
     */
    public boolean storing=false;

    @Override
    public void onTrackChanged() {

    }


    /**
     * Rebuilds the engine from scratch in this order: BPM and repeat count, clear pages, add each
     * page with its notes, map repeat positions to pages, prepareTrack. Only after that does the
     * service subscribe to track edits.
     */
    public void loadTrack(Track track) {
        this.track = track;

        sound.setBpm(track.getBpm(),track.getDimensionUp());
        sound.setPagesInTrackCount(track.getNumberOfRepetitions());
        dimensionDown = track.getDimensionDown();
        dimensionUp = track.getDimensionUp();

        sound.removeAllPages();
        // Counts pages in list order, so engine page indices match the track's page indices.
        int pageIndex=0;

        for (TrackPage page : track.getPages()) {
            // The sample-slot count is always sampleIds.length (8), whatever number of samples the
            // page holds.
            sound.addPage(page.getDimensionUp(), page.getDimensionDown(),sampleIds.length);
            // A sample's slot is its position in the page's sample list.
            int sampleIndex=0;
            for (Sample sample : page.getSamples()) {
                // Per-sample note count. A sample with 3 notes sets beats 0 to 2 only.
                int noteCount = sample.getMusicCount();
                for (int b=0;b<noteCount;b++)
                {
                    int value = sample.getMusic(b) ? 1 : 0;
                    sound.setNoteInPage(pageIndex,b,sampleIndex, value);
                }
                sampleIndex++;
            }
            pageIndex++;
        }

        // With 3 repetitions, positions 0, 1 and 2 each get the page index the track reports for
        // that repeat.
        int repeatTimes = track.getNumberOfRepetitions();
        for (int repeat = 0; repeat< repeatTimes; repeat++){
            int pageIndexInRepeat = track.getPageIndexInRepeat(repeat);
            sound.setPagePosInTrack(repeat, pageIndexInRepeat);
        }
        sound.prepareTrack();
        track.setTrackChangedListener(this);
    }

    @Override
    public void onBpmChanged(int bpm) {
        // The engine's beat count comes from the track's current dimensionUp, not the cached
        // field.
        sound.setBpm(bpm, track.getDimensionUp());
    }

    @Override
    public void onDimensionUpChanged(int dimensionUp) {
        // Only cached for pages added later through onPageAdded; the engine is not told.
        this.dimensionUp =dimensionUp;
    }

    @Override
    public void onDimensionDownChanged(int dimensionDown) {
        this.dimensionDown = dimensionDown;
    }

    @Override
    public void onPageRepeatChanged(int pageIndex, int repeatPos, boolean checked) {
        // Unchecking clears the slot. For example, unchecking page 2 at position 5 calls
        // setPagePosInTrack(5, -1).
        sound.setPagePosInTrack(repeatPos, checked ? pageIndex : -1);
    }

    @Override
    public void onPageRemoved(int pageIndex) {
        sound.removePage(pageIndex);
    }

    @Override
    public void onPageAdded() {
        // A new page uses the last dimensions seen, from loadTrack or the dimension callbacks.
        sound.addPage(dimensionUp, dimensionDown,sampleIds.length);
    }

    @Override
    public void onRepeatCountChanged(int repeatCount) {
        sound.setPagesInTrackCount(repeatCount);
    }

    @Override
    public void setMusic(int pageIndex, int sampleIndex, int noteIndex,boolean value) {
        // The engine takes the note index before the sample index, the reverse of this method's
        // parameters.
        sound.setNoteInPage(pageIndex,noteIndex,sampleIndex,value ? 1:0);
    }

    /**
     * playing drops at once, but the engine stops only when the playback thread next polls, up to
     * 500 ms later.
     */
    public void stopPlayback() {
        stopRequested = true;
        playing=false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * soundCallbacks and the UI listener both implement this. The UI receives page, note and
     * play-state calls on the main thread.
     */
    public interface PlaybackListener {
        void onStreamDataReceived(short[] data) throws IOException;

        void onPlayStateChanged(boolean playing);

        void onPageChanged(int page);

        void onNoteChanged(int note);
    }

    public void setBeat(int beat) {
        this.beat = beat;
    }

    public boolean isDrumOnStart() {
        return drumOnStart;
    }

    public void setDrumOnStart(boolean drumOnStart) {
        this.drumOnStart = drumOnStart;
        sound.setDrumOnStart(this.drumOnStart);
    }

    public boolean isShowMetro() {
        return showMetro;
    }

    public void setShowMetro(boolean showMetro) {
        this.showMetro = showMetro;
        sound.setShowMetro(this.showMetro);
    }

    public boolean isTrackLoop() {
        return trackLoop;
    }

    public void setTrackLoop(boolean trackLoop) {
        this.trackLoop = trackLoop;
        sound.setTrackLoop(this.trackLoop);
    }

    /**
     * Reaches the engine at once; the next requestPlay overwrites the field with its own value.
     */
    public void setRepeatPage(int repeatPage) {
        this.repeatPage = repeatPage;
        sound.setRepeatCurrentPage(repeatPage);
    }

    public void moveCursor(int posInTrack, int noteIndex)
    {
        sound.moveCursorToPos (posInTrack, noteIndex);
    }

    /**
     * Gives clients bound in the same process a direct reference to the service.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    private final IBinder binder = new LocalBinder();



    /**
     * Binding with flags 0 does not create the service. The startService call creates it and
     * starts the playback thread, and the connection is then delivered.
     */
    public static void startTrackService(Context context, ServiceConnection connection, long trackId) {
        Intent intent = new Intent(context, PlayerService.class);
        Bundle extras = new Bundle();
        extras.putLong("TRACK_ID", trackId);
        intent.putExtras(extras);
        context.bindService(intent, connection, 0);
        context.startService(intent);
    }

    /**
     * Android keeps the service running while any client is still bound.
     */
    public static void stopTrackService(Context context) {
        Intent intent = new Intent(context, PlayerService.class);
        context.stopService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static boolean serviceAlive;
    /**
     * Building the first SoundService runs its static block, which loads the native library.
     */
    private SoundService sound = new SoundService();

    @Override
    public void onCreate() {
        super.onCreate();
        serviceAlive = true;
    }

    @Override
    public void onDestroy() {
        // The loop exits after its current sleep, and join waits until the engine has been
        // destroyed on the playback thread.
        playbackActive = false;
        serviceAlive = false;

        try {
            playbackThread.join();
        } catch (InterruptedException e) {
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            intent.getExtras();
        }
        // Each start command calls this, but startPlayback returns early while the thread is
        // alive, so repeated starts share one engine.
        startPlayback();
        return super.onStartCommand(intent, flags, startId);
    }

    private volatile boolean playbackActive = false;

    private void startPlayback() {
        if (playbackThread != null && playbackThread.isAlive()) {
            return;
        }
        playbackActive = true;
        // Set before the thread starts, so every engine event goes through soundCallbacks.
        sound.setListener(soundCallbacks);
        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Engine creation, sample loading and callback setup all run on the playback
                // thread, before the loop.
                sound.createEngine();
                loadSamples();
                sound.setCallbacks();
                // Highest possible thread priority for the audio loop
                android.os.Process.setThreadPriority(-20);
                // Polls every 500 ms. requestPlay and stopPlayback take effect here, with up to
                // half a second of delay.
                while (playbackActive) {
                    // When a play and a stop are both pending in one poll, playback starts and is
                    // stopped in the same pass.
                    if (!playRequestHandled) {
                        playRequestHandled = true;
                        playing=true;
                        // Storing passes loop false and rewind true; playing uses loopRequested
                        // with rewind false. Both stop the previous playback.
                        if (storing)
                            sound.storeTrack(repeatPage, pageInTrack, false, true, true);
                        else
                            sound.playPage(repeatPage, pageInTrack, loopRequested, true, false);
                    }
                    if (stopRequested) {
                        stopRequested = false;
                        storing = false;
                        sound.stop();
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                // playing is cleared, and the engine is torn down on the thread that created it.
                playing = false;
                sound.destroyEngine();
            }
        });
        playbackThread.start();
    }

    /**
     * Eight slots; their count, not their values, sets the sample-slot count of every page.
     */
    private int[] sampleIds = new int[8];
    /**
     * Fills slots 0 to 7 in a fixed order: bass, snare, ghost, alt1, alt2, jingle, metronom2,
     * sticks.
     */
    private void loadSamples()
    {
        Context context = getApplicationContext();
        int pos=0;
        sampleIds[pos++] = (sound.loadSample(context, R.raw.bass));
        sampleIds[pos++] = (sound.loadSample(context, R.raw.snare));
        sampleIds[pos++] = sound.loadSample(context, R.raw.ghost);
        sampleIds[pos++] = (sound.loadSample(context, R.raw.alt1));
        sampleIds[pos++] = (sound.loadSample(context, R.raw.alt2));
        sampleIds[pos++] = sound.loadSample(context, R.raw.jingle);
        sampleIds[pos++] = sound.loadSample(context, R.raw.metronom2);
        sampleIds[pos++] = sound.loadSample(context, R.raw.sticks);
    }

    /**
     * Only records the request; clearing playRequestHandled signals the playback thread.
     */
    public void requestPlay(int repeatPage, int pageInTrack, boolean repeatAll) {

        this.repeatPage = repeatPage;
        this.pageInTrack = pageInTrack;
        this.loopRequested = repeatAll;
        playRequestHandled = false;
    }
}
