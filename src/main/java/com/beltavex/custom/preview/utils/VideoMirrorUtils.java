/*
 * Produces a left-right mirrored copy of a video. It decodes the first video track, reverses every
 * row of each raw YUV420 frame in memory, re-encodes the frames with the source's MIME type, and
 * writes them as the only track of an MP4 file. One loop interleaves three stages on each pass:
 * feeding the decoder from the extractor, moving a decoded frame into the encoder, and draining
 * encoded output into the muxer. The loop runs until the end-of-stream flag reaches the encoder
 * output. IOException is caught and printed; other exceptions propagate to the caller.
 */
package com.beltavex.custom.preview.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoMirrorUtils {

    // 解码后左右镜像每一帧，再重新编码写入输出文件
    public static void mirrorVideo(String inputFilePath, String outputFilePath) {
        // No value is returned, so failures are visible only as a printed stack trace or a thrown
        // runtime exception.
        try {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(inputFilePath);

            int trackIndex = selectTrack(extractor);
            // A file with no video track is turned into an IOException, which the catch below
            // swallows.
            if (trackIndex < 0) throw new IOException("no video track: " + inputFilePath);
            extractor.selectTrack(trackIndex);

            MediaFormat format = extractor.getTrackFormat(trackIndex);
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            MediaCodec decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();

            // Encoding back to the same MIME type means, for example, that an H.264 source
            // produces H.264 output. createEncoderByType throws IOException when no encoder exists
            // for that type.
            MediaCodec encoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            MediaFormat outputFormat = MediaFormat.createVideoFormat(
                    format.getString(MediaFormat.KEY_MIME),
                    width,
                    height
            );
            // Bit rate, frame rate, color format and I-frame interval are copied from the source
            // track format. A key it lacks, as many files' tracks do, takes a common default.
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, getInteger(format, MediaFormat.KEY_BIT_RATE, width * height * 4));
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, getInteger(format, MediaFormat.KEY_FRAME_RATE, 30));
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, getInteger(format, MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible));
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, getInteger(format, MediaFormat.KEY_I_FRAME_INTERVAL, 1));

            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            MediaMuxer muxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // These are the legacy buffer arrays. Buffer indexes returned by the dequeue calls
            // below refer into them.
            ByteBuffer[] inputBuffers = decoder.getInputBuffers();
            ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
            ByteBuffer[] encoderInputBuffers = encoder.getInputBuffers();
            ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean isInputDone = false;
            boolean isOutputDone = false;

            // The track index stays -1 until the encoder reports its output format. planar stays
            // false until the decoder reports its own format, so frames before that are handled as
            // semi-planar.
            int muxerTrackIndex = -1;
            boolean planar = false;

            while (!isOutputDone) {
                // 输入解码器
                if (!isInputDone) {
                    // A timeout of -1 blocks until the decoder frees an input buffer.
                    int inputBufferIndex = decoder.dequeueInputBuffer(-1);
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        long presentationTimeUs = extractor.getSampleTime();
                        // readSampleData returns a negative size once the track is exhausted. An
                        // empty buffer carrying the end-of-stream flag is then queued, and the
                        // extractor is no longer read.
                        if (sampleSize < 0) {
                            decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            isInputDone = true;
                        } else {
                            decoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, 0);
                            extractor.advance();
                        }
                    }
                }

                // 解码器输出 -> 编码器输入
                int outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
                if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = decoder.getOutputFormat();
                        // The decoder's colour format tells planar from semi-planar frames.
                        planar = newFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT) == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                    } else if (outputBufferIndex >= 0) {
                        ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                        // 输入到编码器
                        int inputBufferIndex = encoder.dequeueInputBuffer(-1);
                        if (inputBufferIndex >= 0) {
                            ByteBuffer inputBuffer = encoderInputBuffers[inputBufferIndex];
                            inputBuffer.clear();
                            // Mirrors the decoded frame into the encoder, with the decoder's size,
                            // timestamp and flags, end of stream included.
                            byte[] frame = new byte[bufferInfo.size];
                            outputBuffer.position(bufferInfo.offset);
                            outputBuffer.get(frame);
                            if (frame.length > 0) {
                                mirrorFrame(frame, width, height, planar);
                            }
                            inputBuffer.put(frame);
                            encoder.queueInputBuffer(inputBufferIndex, 0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                        }

                        // Render is false because the decoder was configured without an output
                        // surface.
                        decoder.releaseOutputBuffer(outputBufferIndex, false);
                    }
                }

                // 编码器输出 -> 混合器
                outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);

                // The muxer track is added from the encoder's format, before any sample is written;
                // the loop ends when the end of stream reaches the encoder's output.
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // addTrack must be called before start, and start must come before
                    // writeSampleData. Encoded samples are only written after this branch has run.
                    muxerTrackIndex = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                } else if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = encoderOutputBuffers[outputBufferIndex];
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    // Zero-size buffers, such as an empty end-of-stream buffer, are released but
                    // not written.
                    if (bufferInfo.size > 0) {
                        muxer.writeSampleData(muxerTrackIndex, outputBuffer, bufferInfo);
                    }
                    encoder.releaseOutputBuffer(outputBufferIndex, false);
                    isOutputDone = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }

            // Stopping the muxer finalises the MP4 file. The codecs and extractor are then stopped
            // and released.
            muxer.stop();
            muxer.release();
            encoder.stop();
            encoder.release();
            decoder.stop();
            decoder.release();
            extractor.release();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors a YUV420 frame left-right: every Y row reversed, and every chroma row too, planar
     * (U and V planes of width/2 by height/2) or semi-planar (interleaved U/V pairs, as pairs).
     */
    private static void mirrorFrame(byte[] frame, int width, int height, boolean planar) {
        // Assumes tightly packed rows with a stride equal to width. For width 4 and height 2, Y
        // occupies bytes 0 to 7 and chroma starts at byte 8.
        for (int row = 0; row < height; row++) {
            reverse(frame, row * width, width, 1);
        }
        int chroma = width * height;
        for (int row = 0; row < (planar ? height : height / 2); row++) {
            // Semi-planar data has height/2 rows, each holding width/2 U/V pairs, so width 4 gives
            // one row of two pairs that trade places. Planar data walks height rows of width/2
            // bytes, which covers the U plane and then the V plane, lying back to back.
            reverse(frame, chroma + row * (planar ? width / 2 : width), width / 2, planar ? 1 : 2);
        }
    }

    /**
     * Reverses count elements of size bytes each, starting at start. With count 4 and size 2,
     * element 0 (bytes 0 and 1) swaps with element 3 (bytes 6 and 7), and element 1 swaps with
     * element 2. With an odd count, the middle element stays in place.
     */
    private static void reverse(byte[] data, int start, int count, int size) {
        for (int i = 0, j = count - 1; i < j; i++, j--) {
            for (int k = 0; k < size; k++) {
                byte b = data[start + i * size + k];
                data[start + i * size + k] = data[start + j * size + k];
                data[start + j * size + k] = b;
            }
        }
    }

    private static int getInteger(MediaFormat format, String key, int defaultValue) {
        // Returns defaultValue only when the key is absent.
        return format.containsKey(key) ? format.getInteger(key) : defaultValue;
    }

    /**
     * Returns the index of the first track whose MIME starts with "video/", or -1 if none does.
     * Audio and other tracks are never selected, so they do not reach the output.
     */
    private static int selectTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }
}
