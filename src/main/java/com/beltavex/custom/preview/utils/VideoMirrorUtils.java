package com.beltavex.custom.preview.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoMirrorUtils {

    // 解码后重新编码写入输出文件，帧数据本身未做镜像处理
    public static void mirrorVideo(String inputFilePath, String outputFilePath) {
        try {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(inputFilePath);

            int trackIndex = selectTrack(extractor);
            extractor.selectTrack(trackIndex);

            MediaFormat format = extractor.getTrackFormat(trackIndex);
            MediaCodec decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();

            MediaCodec encoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            MediaFormat outputFormat = MediaFormat.createVideoFormat(
                    format.getString(MediaFormat.KEY_MIME),
                    format.getInteger(MediaFormat.KEY_WIDTH),
                    format.getInteger(MediaFormat.KEY_HEIGHT)
            );
            // Bit rate, frame rate, color format and I-frame interval are copied from the source
            // track format. If any of these keys is absent, getInteger throws.
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, format.getInteger(MediaFormat.KEY_BIT_RATE));
            outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, format.getInteger(MediaFormat.KEY_FRAME_RATE));
            outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, format.getInteger(MediaFormat.KEY_COLOR_FORMAT));
            outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));

            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            MediaMuxer muxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            ByteBuffer[] inputBuffers = decoder.getInputBuffers();
            ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
            ByteBuffer[] encoderInputBuffers = encoder.getInputBuffers();
            ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean isInputDone = false;
            boolean isOutputDone = false;

            int muxerTrackIndex = -1;

            while (!isOutputDone) {
                // 输入解码器
                if (!isInputDone) {
                    // A timeout of -1 blocks until an input buffer is free.
                    int inputBufferIndex = decoder.dequeueInputBuffer(-1);
                    if (inputBufferIndex >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        long presentationTimeUs = extractor.getSampleTime();
                        if (sampleSize < 0) {
                            // End of stream is signalled through an empty buffer carrying the
                            // flag, after which no more samples are fed.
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
                        // The muxer track is taken from the decoder's output format, not the
                        // encoder's, and the muxer starts at that moment.
                        muxerTrackIndex = muxer.addTrack(newFormat);
                        muxer.start();
                    } else if (outputBufferIndex == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        isOutputDone = true;
                    } else if (outputBufferIndex >= 0) {
                        ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                        // 输入到编码器
                        int inputBufferIndex = encoder.dequeueInputBuffer(-1);
                        if (inputBufferIndex >= 0) {
                            ByteBuffer inputBuffer = encoderInputBuffers[inputBufferIndex];
                            inputBuffer.clear();
                            // Copies raw decoded frame bytes straight into the encoder, using the
                            // decoder's size, timestamp and flags.
                            inputBuffer.put(outputBuffer);
                            encoder.queueInputBuffer(inputBufferIndex, 0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                        }

                        decoder.releaseOutputBuffer(outputBufferIndex, false);
                    }
                }

                // 编码器输出 -> 混合器
                outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);

                // Encoder format changes are skipped, so samples are written to the track that was
                // added from the decoder's format.
                if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER && outputBufferIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (outputBufferIndex == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        isOutputDone = true;
                    } else if (outputBufferIndex >= 0) {
                        ByteBuffer outputBuffer = encoderOutputBuffers[outputBufferIndex];
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        muxer.writeSampleData(muxerTrackIndex, outputBuffer, bufferInfo);
                        encoder.releaseOutputBuffer(outputBufferIndex, false);
                    }
                }
            }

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
     * Returns the index of the first track whose MIME type starts with "video/", or -1 if there is
     * none.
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
