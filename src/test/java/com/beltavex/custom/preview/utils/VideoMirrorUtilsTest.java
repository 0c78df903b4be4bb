/*
 * Checks that VideoMirrorUtils.mirrorVideo flips every frame left to right. It runs a 4x2 AVC
 * track through Robolectric's shadow extractor and a pass-through codec that serves as both
 * decoder and encoder. Since that codec copies bytes unchanged, any rearrangement in the output
 * comes from mirrorVideo, and the output is compared with each 12-byte frame permuted by PLANAR or
 * SEMI_PLANAR.
 */
package com.beltavex.custom.preview.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoMirrorUtilsTest {
    /** Where each byte of a mirrored 4x2 frame comes from: Y rows, then the chroma. */
    private static final int[] PLANAR = {3, 2, 1, 0, 7, 6, 5, 4, 9, 8, 11, 10};
    /**
     * Planar reverses each 2-byte U and V row alone (9,8 and 11,10). Semi-planar interleaves U and
     * V, so mirroring the single chroma row swaps whole pairs: 10,11 then 8,9.
     */
    private static final int[] SEMI_PLANAR = {3, 2, 1, 0, 7, 6, 5, 4, 10, 11, 8, 9};

    @Test
    public void everyFrameComesOutMirroredWhateverTheFrameCount() throws Exception {
        // Buffers of 12 bytes hold one 4x2 YUV 4:2:0 frame: 8 luma bytes plus 4 chroma bytes.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(12, 12, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // As a real decoder does, it reports its frames' colour format.
                if (!format.containsKey(MediaFormat.KEY_COLOR_FORMAT)) format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            }
        });
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy);
        mirrors(3, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, PLANAR);
        mirrors(6, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, SEMI_PLANAR);
        // A track format with its size alone, as many files have.
        mirrors(2, 0, PLANAR);
    }

    private void mirrors(int frames, int colorFormat, int[] source) throws Exception {
        File input = File.createTempFile("input", ".mp4");
        File output = File.createTempFile("output", ".mp4");
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 4, 2);
        // Zero means no colour format, and no bit rate or frame rate either. The codec's
        // onConfigured then supplies planar, which is why that case checks against PLANAR.
        if (colorFormat != 0) {
            format.setInteger(MediaFormat.KEY_BIT_RATE, 1000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        }
        byte[] samples = new byte[12 * frames];
        byte[] expected = new byte[12 * frames];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) i;
            // Frame base plus the permuted offset: byte 13 lies in frame 1, so it expects 12 +
            // source[1] = 14.
            expected[i] = (byte) (i / 12 * 12 + source[i % 12]);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input.getPath()), format, samples);

        // On its own thread, so that a loop that never ends fails the test instead of hanging it.
        Thread mirror = new Thread(() -> VideoMirrorUtils.mirrorVideo(input.getPath(), output.getPath()));
        // A daemon thread still stuck after the timeout does not keep the test JVM from exiting.
        mirror.setDaemon(true);
        mirror.start();
        mirror.join(20000);
        assertFalse("mirrorVideo did not end", mirror.isAlive());

        assertArrayEquals(expected, Files.readAllBytes(output.toPath()));
    }
}
