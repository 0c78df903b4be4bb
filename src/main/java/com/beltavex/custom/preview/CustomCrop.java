/*
 * Hosts a crop view as a uni-app component so JavaScript can load an image file, crop it and save
 * the crop over that same file. init must run first. It caches the host view and the one
 * kept-alive JS callback, and inside a FragmentActivity it checks storage permissions, requesting
 * them when missing; the answer arrives in onRequestPermissionsResult. initCrop then loads the
 * file into the view, and confirmCrop or cancelCrop finish the session. Every report reaches
 * JavaScript as a code/data/message JSON object.
 */
package com.beltavex.custom.preview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.beltavex.custom.preview.utils.FileScanUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.pqpo.smartcropperlib.view.CropImageView;

/**
 * 自定义扩展组件
 */
public class CustomCrop extends UniComponent<CropImageView> implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Log tag shared by every message from this component.
     */
    public static final String TAG = "MyCropImageView";
    /**
     * Codes are distinct so JavaScript can tell which action a message on the shared callback
     * answers: 200 after a saved crop, 201 after cancel, 500 for any failure.
     */
    private static final int SuccessCodeImageOK = 200;//裁剪确定成功
    private static final int SuccessCodeImageCancel = 201;//裁剪取消成功
    private static final int ErrorCodeCommon = 500;//常规错误

    /**
     * Set from getHostView() in init, so initCrop and confirmCrop need init to have run first.
     */
    private CropImageView cropImageView;

    //当前文件存储路径
    public String filePath;

    //js调用回调
    public JSCallback jsCallback;

    public CustomCrop(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }


    @Override
    protected CropImageView initComponentHostView(Context context) {
        return new CropImageView(context, null);
    }

    /**
     * Builds the reply envelope sent on every callback; data is null on errors and the file path
     * on success.
     */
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
     * @param jsCallback 回调
     */
    @UniJSMethod
    public void init(JSCallback jsCallback) {
        Log.e(TAG, "init==" + jsCallback);
        this.cropImageView = getHostView();
        this.jsCallback = jsCallback;
        // The permission request casts the context to Activity, so calls from any other context
        // fail here with code 500 instead.
        if (mUniSDKInstance.getContext() instanceof FragmentActivity) {
            // False means a request was just issued. Neither branch here sends anything to
            // JavaScript on success; only a refusal later produces a 500 message.
            if (!getPermissions()) {
                Log.e(TAG, "init:not permissions");
            }
        } else {
            Log.e(TAG, "init:not in page");
            jsCallback.invokeAndKeepAlive(R(ErrorCodeCommon, null, "非页面中调用，错误"));
        }
    }

    @UniJSMethod
    public void initCrop(String filePath) {
        Log.e(TAG, "initCrop:" + filePath);
        // Kept so that confirmCrop writes back to this path and cancelCrop can echo it.
        this.filePath = filePath;
        File file = new File(filePath);
        // A missing file leaves the view unchanged and reports 500 with the "file not found"
        // message.
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            cropImageView.setImageToCrop(bitmap);
        } else {
            Log.e(TAG, "initCrop file not exists" + filePath);
            jsCallback.invokeAndKeepAlive(R(ErrorCodeCommon, null, "文件不存在"));
        }
    }

    @UniJSMethod
    public void confirmCrop() {
        // A null crop is reported as a save error before any file is touched.
        Bitmap bm = cropImageView.crop();
        Log.e(TAG, "confirmCrop bm:" + bm);
        if (bm == null) {
            jsCallback.invokeAndKeepAlive(R(ErrorCodeCommon, null, "图片保存错误"));
            return;
        }
        // FileOutputStream truncates the file at filePath, so the cropped image replaces the
        // source. Try-with-resources closes the stream on both the success and the exception path.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
            // Always JPEG at quality 100, whatever the original file's format or extension.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "confirmCrop IOException:" + e.getMessage());
            jsCallback.invokeAndKeepAlive(R(ErrorCodeCommon, null, "图片保存错误"));
            return;
        }
        Log.e(TAG, "confirmCrop filePath:" + filePath);
        // Scans with a null listener, so success is reported right away without waiting for the
        // scan.
        FileScanUtils.scanMedia(mUniSDKInstance.getContext(), new File(filePath), null);
        jsCallback.invokeAndKeepAlive(R(SuccessCodeImageOK, filePath, "success"));
    }

    @UniJSMethod
    public void cancelCrop() {
        Log.e(TAG, "cancelCrop filePath:" + filePath);
        // Nothing is written; the stored path is echoed, and it is null if initCrop never ran.
        jsCallback.invokeAndKeepAlive(R(SuccessCodeImageCancel, filePath, "success"));
    }

    /**
     * 检查并申请权限
     *
     * @return true/false
     */
    private boolean getPermissions() {
        int version = Build.VERSION.SDK_INT;
        // Below API 23 (M), permissions are granted at install time, so no runtime check is
        // needed.
        if (version >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 999 must match the check in onRequestPermissionsResult. WRITE comes
                // first and READ second, which fixes the grantResults indexes checked there.
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 999);
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * 申请权限回调
     *
     * @param requestCode  请求码，固定是999
     * @param permissions  申请的权限
     * @param grantResults 是否通过
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The length check covers an empty grantResults from an interrupted request. Success only
        // logs, because init has already cached everything the crop needs.
        if (requestCode == 999) {
            //检查权限
            if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "已有全部权限===");
            } else {
                jsCallback.invokeAndKeepAlive(R(ErrorCodeCommon, null, "权限不足，请先授权"));
            }
        }
    }


    /**
     * These lifecycle overrides only forward to the superclass.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }
}
