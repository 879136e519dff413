/*
 * Feeds Mp3Encoder twenty identical 4096-sample sine steps, finishes it, then reads the file back
 * to check that the encoder's name is the file path and that the output is more than 1000 bytes
 * starting with an MPEG audio frame header.
 */
package ru.zalrarel.livecajon.encoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class Mp3EncoderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The engine's mixed steps become MP3 frames in the named file once the encoder finishes. */
    @Test
    public void encodedStepsAreInTheFileAsMp3FramesAfterFinish() throws Exception {
        File file = new File(dir.getRoot(), "track.mp3");
        Mp3Encoder encoder = new Mp3Encoder(file.getPath(), 16384);
        short[] step = new short[4096];
        // A sine of amplitude 8000 gives non-silent input; 20 steps of 4096 make 81920 samples in
        // all.
        for (int i = 0; i < step.length; i++) step[i] = (short) (8000 * Math.sin(i / 8.0));
        for (int i = 0; i < 20; i++) encoder.encode(step);
        encoder.finish();

        byte[] mp3 = Files.readAllBytes(file.toPath());
        assertEquals(file.getPath(), encoder.getName());
        assertTrue(mp3.length > 1000);
        assertEquals(0xff, mp3[0] & 0xff);                            // a frame's sync word
        // With the 0xff first byte, the top three bits set here complete the eleven set bits that
        // open an MPEG audio frame.
        assertEquals(0xe0, mp3[1] & 0xe0);
    }
}
