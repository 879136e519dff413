/*
 * Java wrapper over the "opensl-soundpool" native library. A static block loads it once per class
 * load and records success in libraryLoaded. Instance methods forward their arguments to static
 * native methods. The on* methods pass engine events to the listener set by setListener, and skip
 * them while none is set.
 */
package ru.zalrarel.livecajon.service;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;

public class SoundService
{
    private PlayerService.PlaybackListener listener = null;
    private static String logTag = "SoundService";
    private boolean drumOnStart;
    /**
     * Stays false when linking fails; the error is logged, not rethrown.
     */
    public static boolean libraryLoaded=false;

    static {
        try {
            System.loadLibrary("opensl-soundpool");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(logTag, e.getMessage());
        }
    }

    public void setListener(PlayerService.PlaybackListener listener)
    {
        this.listener = listener;
    }

    public void createEngine(){
        nativeCreateEngine();
    }

    /**
     * The engine is destroyed first, then the callback state is freed.
     */
    public void destroyEngine(){
        nativeDestroyEngine();
        nativeFreeCallbacks();
    }

    /**
     * Passes the raw resource's descriptor, start offset and length, each narrowed from long to
     * int. Returns the native result, or 0 when no descriptor is returned.
     */
    public int loadSample(Context context, int rawResourceId) {
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(rawResourceId);
        if(afd != null) {
            return nativeLoadSample(afd.getFileDescriptor(), (int) afd.getStartOffset(), (int) afd.getLength());
        }
        return 0;
    }

    /**
     * Returns whatever the native side returns for the new page.
     */
    public int addPage(int beatCount, int noteTick, int sampleCount) {
        return nativeAddPage(beatCount, noteTick,sampleCount);
    }

    public void removePage(int pageIndex) {
        nativeRemovePage(pageIndex);
    }

    /**
     * Arguments go through in page, beat, sample order.
     */
    public void setNoteInPage(int pageIndex, int beatIndex, int samplePos, int val) {
        nativeSetNoteInPage(pageIndex, beatIndex, samplePos, val);
    }

    public void setBpm(int bpm, int beatCount) {
        nativeSetBpm(bpm, beatCount);
    }

    public void playPage(int repeatPos, int playPage, boolean loop, boolean stopPrevious,boolean rewind) {
        nativePlayPage(repeatPos, playPage, loop, stopPrevious,rewind);
    }

    public void storeTrack(int repeatPos, int playPage, boolean loop, boolean stopPrevious,boolean rewind) {
        nativeStoreTrack(repeatPos, playPage, loop, stopPrevious,rewind);
    }

    public void setRepeatCurrentPage(int pageIndex)
    {
        nativeSetRepeatCurrentPage(pageIndex);
    }

    public void stop() {
        nativeStop();
    }

    public void setPagesInTrackCount(int pageCount) {
        nativeSetPagesInTrackCount(pageCount);
    }

    public void setPagePosInTrack(int posInTrack, int pageIndex) {
        nativeSetPagePosInTrack(posInTrack, pageIndex);
    }

    public void prepareTrack() {
        nativePrepareTrack();
    }

    public void setTrackLoop(boolean trackLoop) {
        nativeSetTrackLoop(trackLoop);
    }

    public void setCallbacks() {
        nativeSetCallbacks();
    }

    /**
     * Unlike the other natives these are instance methods, so the native side receives this
     * object.
     */
    private native void nativeSetCallbacks();
    private native void nativeFreeCallbacks();

    public void onNoteChanged(int note) {
        if (listener != null)
            listener.onNoteChanged(note);
    }

    public void onPageChanged(int page) {
        if (listener != null)
            listener.onPageChanged(page);
    }

    /**
     * Only 1 maps to true; any other value reports stopped.
     */
    public void onPlayStateChanged(int playing)
    {
        Log.i(logTag, "onPlayStateChanged: "+playing);
        if (listener != null)
            listener.onPlayStateChanged(playing==1);
    }

    public void onStreamDataReceived(short[] audioData) throws IOException
    {
        // Logs the length of every buffer passed through.
        Log.i(logTag, "onStreamDataReceived: "+ audioData.length);
        if (listener != null)
            listener.onStreamDataReceived(audioData);
    }

    private static native void nativeCreateEngine();
    private static native void nativeDestroyEngine();
    private static native int nativeLoadSample(FileDescriptor fileDescriptor, int offset, int length);
    private static native int nativeAddPage(int beatCount, int noteTick, int sampleCount);
    private static native void nativeRemovePage(int pageIndex);
    private static native void nativeSetNoteInPage(int pageIndex, int beatIndex, int samplePos, int val);
    private static native void nativeSetBpm(int bpm, int beatCount);
    private static native void nativePlayPage(int repeatPos, int playPage, boolean loop, boolean stopPrevious,boolean rewind );
    private static native void nativeStoreTrack(int repeatPos, int playPage, boolean loop, boolean stopPrevious, boolean rewind);
    private static native void nativeSetRepeatCurrentPage(int page);
    private static native void nativeStop();
    private static native void nativePrepareTrack();
    private static native void nativeSetPagesInTrackCount(int pageCount);
    private static native void nativeSetPagePosInTrack(int posInTrack, int pageIndex);
    private static native void nativeSetTrackLoop(boolean trackLoop);
    private static native void nativePlaySample(int soundID);
    private static native void nativePreparePage(int page);
    private static native int nativeGetPagesCount();

    public void setShowMetro(boolean showMetro) {
        nativeSetShowMetro(showMetro);
    }
    private static native void nativeSetShowMetro(boolean showMetro);

    public void setDrumOnStart(boolean drumOnStart) {
        // Keeps a Java-side copy as well as setting the engine.
        this.drumOnStart = drumOnStart;
        nativeSetDrumOnStart (drumOnStart);
    }

    /**
     * Called by loadTrack before it adds the track's pages again.
     */
    public void removeAllPages() {
          nativeRemoveAllPages();
    }
    private static native void nativeRemoveAllPages();

    private static native void nativeSetDrumOnStart(boolean drumOnStart);

    /**
     * Forwards a repeat position and note index for the engine's playback cursor.
     */
    public void moveCursorToPos(int posInTrack, int noteIndex)
    {
        nativeMoveCursorToPos(posInTrack,noteIndex);
    }

    private static native void nativeMoveCursorToPos(int posInTrack, int noteIndex);
}
