package com.beltavex.custom.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.TorchState;
import androidx.camera.core.impl.CameraControlInternal;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.VideoCapture;

import com.alibaba.fastjson.JSONObject;
import com.beltavex.custom.preview.example.PluginHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

@RunWith(RobolectricTestRunner.class)
public class CustomPreviewTest {
    private PluginHost host;

    @Before
    public void setUp() throws Exception {
        // start waits for CameraX and settles the looper, so tests can call the component right
        // away.
        host = PluginHost.start();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /**
     * Returns the newest reply; fails with an index error when the component has not replied yet.
     */
    private JSONObject last() {
        return host.replies.get(host.replies.size() - 1);
    }

    /** The seconds the video replies counted. */
    private List<Object> seconds() {
        // Code 201 replies carry the running second count in data, so a list like [1, 2] is the
        // order in which the counts arrived.
        return host.replies.stream().filter(reply -> reply.getIntValue("code") == 201).map(reply -> reply.get("data")).collect(Collectors.toList());
    }

    private CameraInfo backCamera() throws Exception {
        return CameraSelector.DEFAULT_BACK_CAMERA.filter(ProcessCameraProvider.getInstance(host.page).get().getAvailableCameraInfos()).get(0);
    }

    private void bound() throws Exception {
        host.call("preview.init 4 0");
        host.call("grant");
    }

    @Test
    public void initAsksForPermissionsAndBindsTheBackCameraOnceGranted() throws Exception {
        // Before any grant, init only requests permissions, with request code 999. No camera is
        // bound yet, so hasBackCamera answers code 204 with false.
        host.call("preview.init 4 0");
        assertEquals(999, shadowOf(host.page).getLastRequestedPermission().requestCode);
        host.call("preview.hasBackCamera");
        assertEquals("{\"code\":204,\"data\":false,\"message\":\"success\"}", last().toJSONString());
        host.call("grant");
        // The grant replays the permission result into the component, which then binds and opens
        // the back camera.
        assertEquals(CameraState.Type.OPEN, backCamera().getCameraState().getValue().getType());
        host.call("preview.hasBackCamera");
        assertEquals(true, last().get("data"));
        // hasFrontCamera replies under its own code, 203.
        host.call("preview.hasFrontCamera");
        assertEquals(203, last().get("code"));
        assertEquals(true, last().get("data"));
    }

    @Test
    public void refusedPermissionsAndAPlainContextReplyErrors() throws Exception {
        host.call("preview.init 4 0");
        host.call("deny");
        assertEquals("权限不足，请先授权", last().get("message"));
        List<Object> replies = new ArrayList<>();
        // A component built on the application context rather than an activity refuses init at
        // once with code 500. Here the reply is collected in a local list instead of the host's
        // replies.
        CustomPreview outside = new CustomPreview(new UniSDKInstance(RuntimeEnvironment.getApplication()), null, new AbsComponentData());
        outside.init(4, 0, replies::add);
        assertEquals("{\"code\":500,\"message\":\"非页面中调用，错误\"}", ((JSONObject) replies.get(0)).toJSONString());
    }

    @Test
    public void torchAndFlashModeSwitchOnAndOff() throws Exception {
        bound();
        host.call("preview.switchTorch");
        assertEquals(TorchState.ON, (int) backCamera().getTorchState().getValue());
        host.call("preview.switchTorch");
        assertEquals(TorchState.OFF, (int) backCamera().getTorchState().getValue());
        // cameraXUtils.mImageCapture holds the ImageCapture use case whose flash mode the switch
        // toggles between ON and OFF.
        ImageCapture imageCapture = (ImageCapture) field(field(host.preview, "cameraXUtils"), "mImageCapture");
        host.call("preview.switchFlashMode");
        assertEquals(ImageCapture.FLASH_MODE_ON, imageCapture.getFlashMode());
        host.call("preview.switchFlashMode");
        assertEquals(ImageCapture.FLASH_MODE_OFF, imageCapture.getFlashMode());
    }

    @Test
    public void pinchZoomsWithinTheCameraRange() throws Exception {
        bound();
        // The fingers spread from 200 to 400 pixels apart, and the zoom ratio goes from 1 to 2.
        pinch(100, 200);
        assertEquals(2f, backCamera().getZoomState().getValue().getZoomRatio(), 0.01f);
        pinch(100, 800);
        assertEquals(4f, backCamera().getZoomState().getValue().getZoomRatio(), 0.01f);
    }

    @Test
    public void tapStartsFocusAndMetering() throws Exception {
        bound();
        View view = host.preview.getHostView();
        // A down and an up at one point make a tap at x 150, y 100.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 150));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 150));
        host.settle();
        CameraControlInternal control = (CameraControlInternal) field(field(host.preview, "cameraXUtils"), "mCameraControl");
        Object focusMetering = ((Camera2CameraControlImpl) control.getImplementation()).getFocusMeteringControl();
        assertEquals(1, ((MeteringRectangle[]) field(focusMetering, "mAfRects")).length);
    }

    @Test
    public void videoCountsRecordedSecondsOnlyAndStops() throws Exception {
        bound();
        // The three words fill startVideo's three string parameters, and the first count, 1,
        // arrives right away.
        host.call("preview.startVideo /DCIM/v clip .mp4");
        assertEquals("{\"code\":201,\"data\":1,\"message\":\"success\"}", last().toJSONString());
        host.call("preview.pauseVideo");
        // While recording is paused, a second of waiting adds no count.
        host.call("wait 1");
        assertEquals(List.of(1), seconds());
        host.call("preview.resumeVideo");
        host.call("wait 1");
        // After resume, the next second is counted as 2; subList leaves room for later counts.
        assertEquals(List.of(1, 2), seconds().subList(0, 2));
        host.call("preview.stopVideo");
        host.call("wait 1");
        // The stop is expected to end in a reply whose message starts with the recording-failure
        // text followed by an error code.
        assertTrue(host.replies.stream().anyMatch(reply -> reply.getString("message").startsWith("视频录制失败：error code:")));
        // With RECORD_AUDIO revoked, startVideo fails before recording and replies with the
        // audio-permission message.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        host.call("preview.startVideo /DCIM/v clip .mp4");
        assertEquals("视频录制失败：录音权限不足", last().get("message"));
    }

    @Test
    public void pageEventsStopTheRecordingAndUnbind() throws Exception {
        bound();
        host.call("preview.startVideo /DCIM/v clip .mp4");
        // The page pause stops the recording, so two seconds of waiting add no count after the
        // first.
        host.call("pause");
        host.call("wait 2");
        assertEquals(List.of(1), seconds());
        host.call("destroy");
        // destroy unbinds the use cases, so the back camera ends CLOSED.
        assertEquals(CameraState.Type.CLOSED, backCamera().getCameraState().getValue().getType());
    }

    @Test
    public void turningTheDeviceRotatesTheVideoUntilThePageCloses() throws Exception {
        SensorManager sensors = (SensorManager) host.page.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer must exist before init, so the component can register for it while
        // binding.
        shadowOf(sensors).addSensor(accelerometer);
        bound();
        // Gravity along x: the device is turned a quarter, to landscape.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{-9.8f, 0, 0}).build());
        VideoCapture<?> video = (VideoCapture<?>) field(field(host.preview, "cameraXUtils"), "mVideoCapture");
        // Gravity of -9.8 along x maps to ROTATION_270 as the video use case's target rotation.
        assertEquals(Surface.ROTATION_270, video.getTargetRotation());
        // Exactly one listener is registered, and destroy removes it.
        assertEquals(1, shadowOf(sensors).getListeners().size());
        host.call("destroy");
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /**
     * Both fingers stay centered on x 300. They touch down "from" pixels apart, spread to 2 ×
     * from, then to 2 × to, and lift.
     */
    private void pinch(float from, float to) throws Exception {
        View view = host.preview.getHostView();
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 300 - from / 2));
        // Index 1 shifted into the pointer-index bits marks the second finger as the one going
        // down or up.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300 - from / 2, 300 + from / 2));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 300 - from, 300 + from));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 300 - to, 300 + to));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300 - to, 300 + to));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 300 - to));
        host.settle();
    }

    /**
     * Builds a touchscreen event with one finger per x, ids from 0 upward, all at y 100; the
     * pointer count is the number of xs.
     */
    private static MotionEvent event(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        // The remaining arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags.
        return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass is
        // not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
