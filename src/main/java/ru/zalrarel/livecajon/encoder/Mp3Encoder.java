package ru.zalrarel.livecajon.encoder;

import com.naman14.androidlame.AndroidLame;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Mp3Encoder {
    private BufferedOutputStream output;
    private AndroidLame lame;
    private Object lock;
    private String name;
    private int bufferSize;

    /**
     * Opens the file at name for the MP3 stream; bufferSize is the byte count of one call's output.
     */
    public Mp3Encoder(String name, int bufferSize) throws IOException {
        this.name = name;
        this.bufferSize = bufferSize;
        this.lock = new Object();
        this.lame = new AndroidLame();
        this.output = new BufferedOutputStream(new FileOutputStream(name));
    }

    public final String getName() {
        return this.name;
    }

    public final void encode(short[] data) throws IOException {
        synchronized(this.lock) {
            // bufferSize must hold one call's encoded output; a fresh buffer is allocated per call
            // under the lock.
            byte bufferArray[] = new byte[bufferSize];
            // The same buffer is passed as both channels, with half its length as the sample
            // count; 2048 shorts give 1024.
            int encodedBytes = this.lame.encode(data, data, data.length / 2, bufferArray);
            this.output.write(bufferArray, 0, encodedBytes);
        }
    }

    public final void finish() {
        // The stream is closed and the native encoder released whether or not the flush succeeds.
        try (BufferedOutputStream out = this.output) {
            byte bufferArray[] = new byte[bufferSize];
            int encodedBytes = this.lame.flush(bufferArray);
            out.write(bufferArray, 0, encodedBytes);
        } catch (Throwable thrown) {
            // sneakyThrow never returns, so IOException escapes unchecked and finish need not
            // declare it.
            throw sneakyThrow(thrown);
        } finally {
            this.lame.close();
        }

    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
