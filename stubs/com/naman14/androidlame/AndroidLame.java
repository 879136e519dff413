package com.naman14.androidlame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

/**
 * Stand-in for the native LAME MP3 encoder binding, which no registry serves. It hands the work on
 * to jump3r, a Java port of LAME: 16-bit PCM at 44100 Hz, two channels, in; MP3 frames out.
 */
public class AndroidLame {
    private final LameEncoder encoder = new LameEncoder(new AudioFormat(44100f, 16, 2, true, false),
            128, LameEncoder.CHANNEL_MODE_JOINT_STEREO, LameEncoder.QUALITY_MIDDLE, false);

    /**
     * Encodes samples frames of the two channels into mp3Buffer; returns the bytes written.
     */
    public int encode(short[] left, short[] right, int samples, byte[] mp3Buffer) {
        byte[] pcm = new byte[samples * 4];
        for (int n = 0; n < samples; n++) {
            pcm[4 * n] = (byte) left[n];
            pcm[4 * n + 1] = (byte) (left[n] >> 8);
            pcm[4 * n + 2] = (byte) right[n];
            pcm[4 * n + 3] = (byte) (right[n] >> 8);
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3Buffer);
    }

    public int flush(byte[] mp3Buffer) {
        return encoder.encodeFinish(mp3Buffer);
    }

    public void close() {
        encoder.close();
    }
}
