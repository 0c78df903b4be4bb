/*
 * Registers a back camera, a front camera and two encoders with Robolectric's shadows, so CameraX
 * can find, open and record from a camera in a JVM test. install must run before CameraX
 * enumerates cameras, which is why PluginHost.start calls it ahead of configuring the camera
 * provider. characteristics builds each camera's metadata, and encoder builds each codec
 * description.
 */
package com.beltavex.custom.preview.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Size;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Stand-in for the phone's camera device, on Robolectric's shadows: a back and a front camera
 * with the characteristics CameraX reads, and the video and audio encoders that VideoCapture
 * needs. It delivers no frames.
 */
public class CameraStandIn {

    public static void install(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // "0" and "1" are the camera ids CameraX sees; CameraSelector chooses between them by
        // LENS_FACING.
        shadowOf(cameraManager).addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK));
        shadowOf(cameraManager).addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT));
        // Surface input lets the encoder take the camera's output surface directly. The audio
        // encoder passes no color formats, so it gets an empty array.
        ShadowMediaCodecList.addCodec(encoder("c2.standin.avc.encoder",
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface));
        ShadowMediaCodecList.addCodec(encoder("c2.standin.aac.encoder",
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2)));
    }

    private static CameraCharacteristics characteristics(int lensFacing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        // Every size is offered in all three formats, so each use case finds both a 4:3 and a 16:9
        // output up to 1920x1080.
        for (Size size : new Size[]{new Size(320, 240), new Size(640, 480), new Size(1280, 720), new Size(1920, 1080)}) {
            streams.addOutputSize(0x21, size); // BLOB (JPEG)
            streams.addOutputSize(ImageFormat.YUV_420_888, size);
            streams.addOutputSize(0x22, size); // PRIVATE
        }
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        // The max digital zoom of 4 is the ceiling the pinch test in CustomPreviewTest reaches,
        // and the flash unit lets torch and flash mode switch.
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME);
        // One auto-focus mode and one region each for focus and exposure let a tap start metering
        // with a single rectangle.
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AF_MODE_AUTO});
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        return characteristics;
    }

    /**
     * Both the info and its capabilities are marked as encoders; the format carries the mime type
     * plus the video size or the audio rate and channels.
     */
    private static MediaCodecInfo encoder(String name, MediaFormat format, int... colorFormats) {
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).setColorFormats(colorFormats).build())
                .build();
    }
}
