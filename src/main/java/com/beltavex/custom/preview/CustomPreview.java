/*
 * Wraps a CameraX preview as a uni-app component and forwards JavaScript calls for photos, video,
 * camera switching, torch and flash to a CameraXUtils helper. init maps the numeric quality,
 * stores the aspect ratio and callback, and checks storage, audio and camera permissions. The
 * helper is built at once when all are held, or in onRequestPermissionsResult once all four are
 * granted. Until then the forwarding methods do nothing. Every result, from the helper or from the
 * component, goes through one kept-alive JS callback as code/data/message JSON.
 */
package com.beltavex.custom.preview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.camera.core.AspectRatio;
import androidx.camera.video.Quality;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.beltavex.custom.preview.utils.FileScanUtils;
import com.beltavex.custom.preview.utils.FileUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.File;

/**
 * 自定义扩展组件
 */
public class CustomPreview extends UniComponent<PreviewView> implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static final String TAG = "MyPreviewView";

    /**
     * Each success kind has its own code because photos, recording ticks, queries, image edits and
     * album updates all share one callback.
     */
    private static final int SuccessCodeImageOK = 200;//图片保存成功
    private static final int SuccessCodeVideoIng = 201;//视频录制中成功
    private static final int SuccessCodeVideoOk = 202;//视频录制完成成功
    private static final int SuccessCodeCameraFront = 203;//前置摄像头成功
    private static final int SuccessCodeCameraBack = 204;//后置摄像头成功
    private static final int SuccessCodeRotateOk = 205;//旋转成功
    private static final int SuccessCodeMirrorOk = 206;//镜像成功
    private static final int SuccessCodeNotifyOk = 207;//通知相册成功

    private static final int ErrorCodeCommon = 500;//常规错误

    //摄像头画质
    public Quality quality = Quality.SD;

    //比例
    public int mAspectRatio = AspectRatio.RATIO_4_3;

    /**
     * Null until init. The query, image and album methods invoke it directly, so they need init
     * first.
     */
    public JSCallback jsCallback;

    /**
     * Null until permissions are confirmed; every forwarding method checks it and silently does
     * nothing while it is null.
     */
    private CameraXUtils cameraXUtils;
    /**
     * Set only when the context is a FragmentActivity. The helper needs it, and so does the
     * media-scan broadcast in onSuccess.
     */
    private FragmentActivity fragmentActivity;

    private PreviewView previewView;

    public CustomPreview(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        try {
            Log.e(TAG, "CustomPreview: init=" + basicComponentData.getAttrs());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "CustomPreview: init=" + basicComponentData.getAttrs());
        }

    }

    @Override
    protected PreviewView initComponentHostView(Context context) {
        return new PreviewView(context, null);
    }

    private JSONObject R(int code, Object data, String message) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code", code);
        jsonObject.put("data", data);
        jsonObject.put("message", message);
        return jsonObject;
    }

    /**
     * 初始化，并注册权限，在用户允许后继续初始化，注册后会在onRequestPermissionsResult回调
     *
     * @param quality     画质：0最低画质；1最高画质；4标清；5高清；6全高清；8超高清
     * @param aspectRatio 屏幕比例： 0 4:3 ，1 16:9
     * @param jsCallback  回调
     */
    @UniJSMethod
    public void init(int quality, int aspectRatio, JSCallback jsCallback) {
        Log.e(TAG, "init quality:" + quality + ",aspectRatio:" + aspectRatio + ",jsCallback:" + jsCallback);
        this.previewView = getHostView();
        // The ratio is passed unchanged to the helper, with no range check here.
        this.mAspectRatio = aspectRatio;
        this.jsCallback = jsCallback;
        // Values outside 0, 1, 4, 5, 6 and 8 leave quality as it was. For example, quality 2 on a
        // first call keeps the default Quality.SD.
        switch (quality) {
            case 0:
                this.quality = Quality.LOWEST;
                break;
            case 1:
                this.quality = Quality.HIGHEST;
                break;
            case 4:
                this.quality = Quality.SD;
                break;
            case 5:
                this.quality = Quality.HD;
                break;
            case 6:
                this.quality = Quality.FHD;
                break;
            case 8:
                this.quality = Quality.UHD;
                break;
        }
        if (mUniSDKInstance.getContext() instanceof FragmentActivity) {
            this.fragmentActivity = (FragmentActivity) mUniSDKInstance.getContext();
            // When permissions are missing, a request is issued and helper creation moves to
            // onRequestPermissionsResult.
            if (getPermissions()) {
                initCameraXUtils();
            }
        } else {
            jsCallback.invokeAndKeepAlive(R(ErrorCodeCommon, null, "非页面中调用，错误"));
        }
    }

    private void initCameraXUtils() {
        // Binds the preview with the quality and ratio chosen in init. Changing them later needs a
        // new init, because the helper is built only here.
        cameraXUtils = new CameraXUtils(fragmentActivity, previewView, quality, mAspectRatio, new CameraXUtils.TakeCallBack() {
            @Override
            public void onTimeCnt(int size) {
                Log.e(TAG, "onTimeCnt: " + size);
                // Recording progress is reported as code 201 with the size value, once per helper
                // tick.
                jsCallback.invokeAndKeepAlive(R(SuccessCodeVideoIng, size, "success"));
            }

            @Override
            public void onSuccess(int type, File file) {
                Log.e(TAG, "onSuccess type:" + type + ";file:" + file);
                // Type 1 maps to the photo code 200 and any other type to the video code 202. The
                // data is the absolute path.
                jsCallback.invokeAndKeepAlive(R(type == 1 ? SuccessCodeImageOK : SuccessCodeVideoOk, file.getAbsolutePath(), "success"));
                Uri uri = Uri.fromFile(file);
                Log.e("getAbsoluteFile aa", uri.toString());
                // Asks the media scanner to index the new file. This happens after JavaScript has
                // already been told of success.
                fragmentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "onError message:" + error);
                // The helper's error text becomes the message of a 500 reply.
                jsCallback.invokeAndKeepAlive(R(ErrorCodeCommon, null, error));
            }
        });
    }

    @UniJSMethod
    public void unbindCamera() {
        if (cameraXUtils != null)
            cameraXUtils.unbindCamera();
    }

    /**
     * 切换摄像头
     */
    @UniJSMethod
    public void switchCamera() {
        if (cameraXUtils != null)
            cameraXUtils.switchCamera();
    }

    @UniJSMethod
    public void takePhoto(String filePath, String fileName, String fileExt) {
        // The outcome arrives later through onSuccess or onError. With no helper, nothing is
        // reported at all.
        if (cameraXUtils != null)
            cameraXUtils.takePhoto(filePath, fileName, fileExt);
    }

    @UniJSMethod
    public void startVideo(String filePath, String fileName, String fileExt) {
        // During recording, 201 progress messages come first, then a 202 message with the file
        // path on completion.
        if (cameraXUtils != null)
            cameraXUtils.startVideo(filePath, fileName, fileExt);
    }


    @UniJSMethod
    public void pauseVideo() {
        if (cameraXUtils != null)
            cameraXUtils.pauseVideo();
    }


    @UniJSMethod
    public void resumeVideo() {
        if (cameraXUtils != null)
            cameraXUtils.resumeVideo();
    }


    @UniJSMethod
    public void stopVideo() {
        if (cameraXUtils != null)
            cameraXUtils.stopVideo();
    }


    @UniJSMethod
    public void switchTorch() {
        if (cameraXUtils != null)
            cameraXUtils.switchTorch();
    }

    /**
     * 切换闪关灯模式
     */
    @UniJSMethod
    public void switchFlashMode() {
        if (cameraXUtils != null)
            cameraXUtils.switchFlashMode();
    }

    @UniJSMethod
    public void hasFrontCamera() {
        // Before the helper exists, the reply is false under the success code 203 rather than an
        // error.
        boolean has = false;
        if (cameraXUtils != null)
            has = cameraXUtils.hasFrontCamera();
        Log.e(TAG, "hasFrontCamera has: " + has);
        jsCallback.invokeAndKeepAlive(R(SuccessCodeCameraFront, has, "success"));
    }

    @UniJSMethod
    public void hasBackCamera() {
        boolean has = false;
        if (cameraXUtils != null)
            has = cameraXUtils.hasBackCamera();
        Log.e(TAG, "hasBackCamera has: " + has);
        jsCallback.invokeAndKeepAlive(R(SuccessCodeCameraBack, has, "success"));
    }

    @UniJSMethod
    public void imageRotate(String pathOrUrl, int degrees) {
        String res = pathOrUrl;
        // Rotation runs only once the helper exists; before that, the input path is echoed back
        // with code 205.
        if (cameraXUtils != null)
            res = FileUtils.rotateImageByPath(pathOrUrl, degrees);
        Log.e(TAG, "rotateImageByDegree res: " + res);
        jsCallback.invokeAndKeepAlive(R(SuccessCodeRotateOk, res, "success"));
    }

    @UniJSMethod
    public void imageMirror(String pathOrUrl, boolean clockwise, boolean anticlockwise) {
        String res = pathOrUrl;
        if (cameraXUtils != null)
            res = FileUtils.mirrorImageByPath(pathOrUrl, clockwise, anticlockwise);
        Log.e(TAG, "mirrorImageByPath res: " + res);
        jsCallback.invokeAndKeepAlive(R(SuccessCodeMirrorOk, res, "success"));
    }

    /**
     * 更新到相册中
     *
     * @param path 图片路径
     */
    @UniJSMethod
    public void notifyAlbum(String path) {
        Log.e(TAG, "notifyAlbum filePath:" + path);
        File file = new File(path);
        if (mUniSDKInstance.getContext() instanceof FragmentActivity) {
            FileScanUtils.scanMedia((FragmentActivity) mUniSDKInstance.getContext(), file, (code, message) -> {
                // The scan listener signals failure with code 500, passed on with its message. Any
                // other code counts as success and gives 207.
                if (code == 500) {
                    jsCallback.invokeAndKeepAlive(R(ErrorCodeCommon, path, "更新失败：" + message));
                } else {
                    jsCallback.invokeAndKeepAlive(R(SuccessCodeNotifyOk, path, "success"));
                }
            });
        } else {
            jsCallback.invokeAndKeepAlive(R(ErrorCodeCommon, null, "非页面中调用，错误"));
        }
    }

    /**
     * 检查并申请权限，activity需要继承 FragmentActivity
     *
     * @return true/false
     */
    private boolean getPermissions() {
        int version = Build.VERSION.SDK_INT;
        Log.e("CustomXUtils", "android  版本:" + version);
        // Below API 23 (M), permissions are install-time, so the helper can be built right away.
        if (version >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The order write, read, audio, camera fixes the grantResults indexes 0 to 3 that
                // onRequestPermissionsResult checks.
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 999);
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("CustomXUtils", "onRequestPermissionsResult requestCode:" + requestCode + "；permissions=" + JSON.toJSONString(permissions) + "；grantResults=" + JSON.toJSONString(grantResults));
        // All four grants are required; the length check covers an empty result from an
        // interrupted request. If camera alone is refused, for example, a 500 is sent and the
        // helper is never built, so camera calls do nothing until init succeeds.
        if (requestCode == 999) {
            //检查权限
            if (grantResults.length >= 4 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED && grantResults[3] == PackageManager.PERMISSION_GRANTED) {
                initCameraXUtils();
            } else {
                jsCallback.invokeAndKeepAlive(R(ErrorCodeCommon, null, "权限不足，请先授权"));
            }
        }
    }


    /**
     * Resume only forwards to the superclass; the camera is not rebuilt here.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        // Leaving the page calls stopVideo on the helper whenever one exists.
        if (cameraXUtils != null)
            cameraXUtils.stopVideo();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (cameraXUtils != null) {
            // unbindCamera stops a recording first, so it ends while the camera is still bound.
            cameraXUtils.unbindCamera();
        }
    }
}
