/*
 * Wraps CameraX so one object binds preview, still capture and video recording to a
 * FragmentActivity's lifecycle and reports results through a TakeCallBack. The constructor starts
 * an asynchronous bind in initCamera and installs pinch zoom and tap to focus on the PreviewView.
 * Most public methods use fields (mImageCapture, mVideoCapture, mCameraControl, mCameraInfo) that
 * are assigned only when the provider future's listener runs on the main thread, so they are meant
 * to be called after binding has finished. Photos are written to a file, passed through
 * FileUtils.rotateMirrorImage and a media scan, then reported as type 1; videos start a Timer
 * whose per-second counts reach onTimeCnt through myHandler, and finish in the Finalize event as
 * type 2 or an error. switchCamera rebinds everything through initCamera, and unbindCamera stops
 * any recording and releases the bindings.
 */
package com.beltavex.custom.preview;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MirrorMode;
import androidx.camera.core.Preview;
import androidx.camera.core.TorchState;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileDescriptorOutputOptions;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.MediaStoreOutputOptions;
import androidx.camera.video.OutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.math.MathUtils;
import androidx.core.util.Consumer;
import androidx.fragment.app.FragmentActivity;

import com.google.common.util.concurrent.ListenableFuture;
import com.beltavex.custom.preview.utils.FileScanUtils;
import com.beltavex.custom.preview.utils.FileUtils;

import java.io.File;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

/**
 * CameraX相机管理，内容无需关心生命周期，离开相机页面后可以解绑，减少内存占用
 * 特点：实现拍照，录像，录像带声音录制，
 *      电筒控制，对焦，变焦，暂停，继续。
 *
 * 使用方法:
 *  new CameraXUtils(...);
 *
 * 注意:
 * 1.需要申请动态权限：camera_, audio，write_
 * 2.使用前先检查权限申请
 */
public class CameraXUtils {
    /**
     * The activity serves as the Context, as the lifecycle owner the use cases are bound to, and
     * as the source of the main-thread executor for every callback.
     */
    private final FragmentActivity mAppCompatActivity;
    private final PreviewView mPreviewView;
    /**
     * May be null; every call site checks it before reporting.
     */
    private final TakeCallBack mTakeCallBack;
    /**
     * Replaced on every bind, so after a camera switch it refers to the new lens.
     */
    private Camera mCamera;//相机管理对象
    private ProcessCameraProvider mProcessCameraProvider;//摄像头管理对象
    private CameraSelector mCameraSelector;//选择器
    private Preview mPreview;//预览用例
    private ImageCapture mImageCapture;//拍照用例
    private VideoCapture<Recorder> mVideoCapture;//录像用例
    private Recording mRecording;//录像对象
    /**
     * Created by startVideo and cancelled and set to null by stopVideo; null means no count is
     * running.
     */
    private Timer timer ;//录像计时器
    private CameraControl mCameraControl;//相机控制
    private CameraInfo mCameraInfo;//相机信息
    private OrientationEventListener mOrientationEventListener;//方向监听


    /**
     * Also decides whether still photos are tagged as horizontally reversed in takePhoto.
     */
    private boolean isCameraBack = true;//true后摄像头,false前摄像头
    /**
     * Gates the timer ticks: pauseVideo clears it, so the timer thread keeps running but stops
     * incrementing timeCnt until resumeVideo sets it again.
     */
    private boolean isVideoing = false;
    /**
     * Elapsed recording seconds; incremented on the Timer thread and read on the handler's thread
     * when onTimeCnt is delivered. Reset by stopVideo and switchCamera.
     */
    private int timeCnt = 0;
    private Quality mQuality = Quality.SD;//视频质量,
    /**
     * Holds an AspectRatio constant, or the special value 2 meaning the output follows the
     * PreviewView's own shape.
     */
    private int mAspectRatio = AspectRatio.RATIO_4_3;//视频比例

    /**
     * 构造函数
     * @param quality 视频质量，为null时默认SD，不支持的质量会自动匹配
     * @param aspectRatio 画面比例，2表示按PreviewView的比例
     * @param callBack 拍摄回调
     */
    public CameraXUtils(FragmentActivity mAppCompatActivity,
                        PreviewView mPreviewView,
                        Quality quality, int aspectRatio,
                        TakeCallBack callBack){
        this.mAppCompatActivity = mAppCompatActivity;
        this.mPreviewView = mPreviewView;
        this.mTakeCallBack = callBack;
        if (quality != null){
            this.mQuality = quality;
        }
        // Stored as given with no check; only the value 2 gets special handling, in initCamera.
        this.mAspectRatio = aspectRatio;
        // Always starts on the back lens, which matches the initial isCameraBack of true.
        initCamera(CameraSelector.LENS_FACING_BACK);
        // Runs immediately while the bind is still pending; the gesture handlers read mCameraInfo
        // and mCameraControl only when a touch arrives.
        initFocusZoom();
    }


    /**
     * 初始化相机，如果想要使用不同画质，请在构造函数中自定义
     */
    private void initCamera(int lensFacing){
        // The listener below runs on the main executor, so every field it assigns is written on
        // the main thread.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(mAppCompatActivity);
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    // get() is called only after the future has completed, so it returns at once
                    // or throws the wrapped failure.
                    mProcessCameraProvider = cameraProviderFuture.get();
                    //每次绑定用例之前需要先解绑所有用例
                    mProcessCameraProvider.unbindAll();
                    //比例为2时按PreviewView比例显示，用例本身使用4:3
                    mPreview = new Preview.Builder()
                            .setTargetAspectRatio(mAspectRatio == 2? AspectRatio.RATIO_4_3:mAspectRatio)
                            .setTargetRotation(mPreviewView.getDisplay().getRotation())
                            .build();

                    // Uses the same ratio mapping as the preview, so ratio 2 targets 4:3 here and
                    // is cropped later by the viewport. Flash starts at AUTO; switchFlashMode only
                    // toggles between ON and OFF, so AUTO never comes back after the first toggle.
                    mImageCapture = new ImageCapture.Builder()
                            .setJpegQuality(100)//设置Jpeg画质质量
                            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                            .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
                            .setTargetAspectRatio(mAspectRatio == 2? AspectRatio.RATIO_4_3:mAspectRatio)
                            .setTargetRotation(mPreviewView.getDisplay().getRotation())
                            .build();

                    // A new listener is created and enabled on every initCamera call, including
                    // each camera switch; the previous one is disabled first, and unbindCamera
                    // disables the last.
                    if (mOrientationEventListener != null) {
                        mOrientationEventListener.disable();
                    }
                    mOrientationEventListener = new OrientationEventListener(mAppCompatActivity) {//因为用的比较少，所以不需要判断生命周期来stop
                        @Override
                        public void onOrientationChanged(int orientation) {
                            // Maps device degrees to the opposite surface rotation: 90 degrees
                            // gives ROTATION_270, 270 gives ROTATION_90. Angles in [315, 360) and
                            // [0, 45), and an unknown orientation of -1, match no range and keep
                            // ROTATION_0.
                            int surfaceRotation = Surface.ROTATION_0;
                            if ((orientation >= 45) && (orientation < 135)) {
                                surfaceRotation = Surface.ROTATION_270;
                            } else if ((orientation >= 135) && (orientation < 225)) {
                                surfaceRotation = Surface.ROTATION_180;
                            } else if ((orientation >= 225) && (orientation < 315)) {
                                surfaceRotation = Surface.ROTATION_90;
                            }
                            // Preview, still capture and video all follow device rotation.
                            mPreview.setTargetRotation(surfaceRotation);
                            mImageCapture.setTargetRotation(surfaceRotation);
                            // The fields are read when each callback fires, so after a camera
                            // switch the rotation goes to the newly built use cases.
                            mVideoCapture.setTargetRotation(surfaceRotation);
                        }
                    };
                    // Sensor callbacks begin only after enable; the listener stays active until
                    // the next initCamera or unbindCamera disables it.
                    mOrientationEventListener.enable();

                    /**
                     * 默认低质量，不支持所选质量时会自动匹配其他质量
                     * 1.Quality.HD: 以 16:9 为预期宽高比录制 720p 的视频
                     * 2.Quality.UHD: 以 16:9 为预期宽高比录制 2160p 的视频
                     * 3.Quality.FHD: 以 16:9 为预期宽高比录制 1080p 的视频
                     * 4.Quality.HIGHEST: 从所提供的相机中选择能够录制的最高质量
                     * 5.Quality.LOWEST: 从所提供的相机中选择能够录制的最低质量
                     * 6.SD 是指分辨率为 480p 的视频（使用 640x480 标清模式录制 4:3、使用标清 720x480 模式或高清 854x480 录制 16:9）
                     */
                    //再加一个录像用例
                    mVideoCapture = new VideoCapture.Builder<>(new Recorder.Builder()
                            .setQualitySelector(QualitySelector.from(mQuality, FallbackStrategy.higherQualityOrLowerThan(mQuality)))
                            .build())
                            //设置左右镜像，拍照需要另外处理
                            .setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY)
                            .build();
                    // Requires the lens passed in, back or front, as chosen by the constructor or
                    // switchCamera.
                    mCameraSelector = new CameraSelector.Builder()
                            .requireLensFacing(lensFacing)
                            .build();
                    //将预览绑定到PreviewView对象显示
                    mPreview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
                    //useCaseGroup适配不同比例
                    UseCaseGroup.Builder builder = new UseCaseGroup.Builder();
                    // All three use cases go into one group, so they share a single camera and,
                    // when set, one viewport.
                    builder.addUseCase(mPreview);
                    builder.addUseCase(mImageCapture);
                    builder.addUseCase(mVideoCapture);
                    // Only for ratio 2 is the PreviewView's viewport applied, so the captured
                    // frames are cropped to what the view shows; requireNonNull throws a
                    // NullPointerException if the view returns no viewport.
                    if (mAspectRatio == 2)
                        builder.setViewPort(Objects.requireNonNull(mPreviewView.getViewPort()));
                    // Built fresh on each bind because unbindAll above has already detached the
                    // previous use cases.
                    UseCaseGroup useCaseGroup = builder.build();
                    //绑定生命周期管理,与对象生命周期一致，解绑请手动调用unbindAll方法
                    mCamera =  mProcessCameraProvider.bindToLifecycle(mAppCompatActivity, mCameraSelector, useCaseGroup);//不想在onDestroy处理生命周期，所以直接绑定Activity
                    //相机控制
                    mCameraInfo = mCamera.getCameraInfo();
                    // Reassigned on every bind; the torch, zoom and focus methods always act on
                    // the camera bound last.
                    mCameraControl = mCamera.getCameraControl();
                    // Resetting to 1.0 means a camera switch starts unzoomed instead of carrying
                    // over the previous zoom.
                    mCameraControl.setZoomRatio(1.0f);
                } catch (InterruptedException | ExecutionException e) {
                    // Only future failures are caught here; the message is passed on to the
                    // callback with an initialization-failure prefix.
                    e.printStackTrace();
                    if (mTakeCallBack != null){
                        mTakeCallBack.onError("初始化失败："+e.getMessage());
                    }
                }
            }
        }, ContextCompat.getMainExecutor(mAppCompatActivity));
    }


    /**
     * 解绑相机，那么镜头就不接受更新了,也可以不调用，项目退出后会自动解绑，调用了也无妨
     */
    public void unbindCamera(){
        // A recording in progress is stopped first, which also cancels its timer.
        stopVideo();
        // Null until the first bind completes, in which case there is nothing to unbind.
        if (null != mProcessCameraProvider ){
            mProcessCameraProvider.unbindAll();//解绑释放资源
        }
        if (mOrientationEventListener != null){
            mOrientationEventListener.disable();
        }

        if (mPreviewView != null){
            // Removes the PreviewView's child views; nothing here rebinds, so a new preview needs
            // another initCamera, which only the constructor or switchCamera triggers.
            mPreviewView.removeAllViews();
        }
    }



    ///**************************************** 拍摄操作  ****************************************///

    /**
     * 切换摄像头
     */
    public void switchCamera(){
        // When the requested lens is missing, or the camera provider is not ready yet, no rebind
        // happens and the flag flips back, so isCameraBack keeps matching the bound camera.
        isCameraBack = !isCameraBack;
        // The recording counter restarts at zero for the new lens.
        timeCnt = 0;//摄像头转换计时置零
        if (isCameraBack){
            // Example: starting on the back lens, the flag becomes false; if hasFrontCamera
            // returns false it is set back to true and no rebind happens. A provider that is still
            // null also counts as no camera.
            if (hasBackCamera()){
                initCamera(CameraSelector.LENS_FACING_BACK);
            } else {
                isCameraBack = false;
            }
        }else {
            if (hasFrontCamera()){
                initCamera(CameraSelector.LENS_FACING_FRONT);
            } else {
                isCameraBack = true;
            }
        }
    }


    /**
     * 拍照,图片左右镜像处理,需要读写权限
     */
    public void takePhoto(String exportFileName, @Nullable String externalPublicDir, @Nullable String subPath) {
        File photoFile = null;
        try {
            // A failure to create the target file returns before the camera is touched, so no
            // capture starts.
            photoFile = FileUtils.getImageFile(mAppCompatActivity, exportFileName, externalPublicDir, subPath);
        }catch (Exception e){
            Log.e("CameraXUtils", "图片文件创建失败，error:"+e.getMessage());
            if (mTakeCallBack != null){
                mTakeCallBack.onError("图片文件创建失败，error:"+e.getMessage());
            }
            return;
        }

        //左右翻转,前置摄像头拍照时设置
        ImageCapture.Metadata metadata = new ImageCapture.Metadata();
        // Marks the image as mirrored only for the front lens (isCameraBack false), so front shots
        // match the mirrored preview.
        metadata.setReversedHorizontal(!isCameraBack);
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(photoFile)
                .setMetadata(metadata)
                .build();
        // Writes the JPEG to photoFile; both callbacks run on the main thread through the main
        // executor.
        mImageCapture.takePicture(
                outputFileOptions,
                ContextCompat.getMainExecutor(mAppCompatActivity),//回调在主线程执行
                new ImageCapture.OnImageSavedCallback() {//拍摄完成回调，回到主线程
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                        Log.e("CameraXUtils", "拍照成功: "+outputFileResults.getSavedUri());
                        // For file output the saved Uri is read back and its path is what gets
                        // post-processed.
                        Uri uri = outputFileResults.getSavedUri();
                        if (uri == null || uri.getPath() == null){
                            Log.e("CameraXUtils", "拍照失败:uri is empty");
                            if (mTakeCallBack != null){
                                mTakeCallBack.onError("拍照失败:uri is empty");
                            }
                            return;
                        }
                        // The File returned by rotateMirrorImage, not photoFile, is what gets
                        // scanned and reported.
                        File file = FileUtils.rotateMirrorImage(uri.getPath());
                        //扫描刷新相册
                        FileScanUtils.scanMedia(mAppCompatActivity, file, null);
                        //回调图片文件，可以处理自己的操作了
                        if (mTakeCallBack != null){
                            // Type 1 tells the callback the result is a photo.
                            mTakeCallBack.onSuccess(1, file);
                        }
                    }
                    @Override
                    public void onError(ImageCaptureException e) {
                        // Capture errors are logged and forwarded with the same text.
                        Log.e("CameraXUtils", "拍照失败:"+e.getMessage());
                        if (mTakeCallBack != null){
                            mTakeCallBack.onError("拍照失败:"+e.getMessage());
                        }
                    }
                });
    }


    /**
     * The no-argument Handler binds to the looper of the thread that builds this object; the timer
     * thread posts to it so onTimeCnt runs on that thread instead of the timer thread.
     */
    public Handler myHandler = new Handler(){
        public void handleMessage(Message msg) {
            // A new Message has what 0 by default, so every timer tick takes this branch.
            if (msg.what == 0){
                Log.e("myHandler", "count == "+timeCnt);
                if (mTakeCallBack != null){
                    // Passes timeCnt as read when the message is handled.
                    mTakeCallBack.onTimeCnt(timeCnt);
                }
            }
        };
    };
    /**
     * 开始录像
     */
    public void startVideo(String exportFileName, @Nullable String externalPublicDir, @Nullable String subPath) {
        File exportFile;
        try {
            // File creation failures end the call before any recording or timer starts.
            exportFile = FileUtils.getVideoFile(mAppCompatActivity, exportFileName, externalPublicDir, subPath);
        }catch (Exception e){
            if (mTakeCallBack != null){
                mTakeCallBack.onError("视频文件创建失败，error:"+e.getMessage());
            }
            return;
        }
        // These options come back in the Finalize event, where the file is removed on failure.
        FileOutputOptions fileOutputOptions = new FileOutputOptions.Builder(exportFile).build();
        //录制音频需要先检查动态权限
        if (ActivityCompat.checkSelfPermission(mAppCompatActivity, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            // Audio is always enabled below, so a missing RECORD_AUDIO grant ends the call with an
            // error instead of recording silently.
            if (mTakeCallBack != null){
                mTakeCallBack.onError("视频录制失败：录音权限不足");
            }
            return;
        }

        // Prepares the recording on the Recorder, enables audio and starts it; events arrive on
        // the main thread and only Finalize is acted on, so start, status and pause events pass
        // through unhandled.
        mRecording = mVideoCapture.getOutput().prepareRecording(mAppCompatActivity, fileOutputOptions)
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(mAppCompatActivity), new Consumer<VideoRecordEvent>() {
                    @Override
                    public void accept(VideoRecordEvent videoRecordEvent) {
                        // 处理录制事件
                        if (videoRecordEvent instanceof VideoRecordEvent.Finalize) {
                            // Finalize arrives once when the recording ends, after stop, close or
                            // an error.
                            VideoRecordEvent.Finalize finalizeSessionEvent = (VideoRecordEvent.Finalize)videoRecordEvent;
                            OutputOptions outputOptions = finalizeSessionEvent.getOutputOptions();
                            switch (finalizeSessionEvent.getError()) {
                                // ERROR_NONE means the file is complete; it is scanned into the
                                // gallery and reported as type 2.
                                case VideoRecordEvent.Finalize.ERROR_NONE:
                                    //录制完成，可以通过 Finalize#getOutputResults() 获取到文件和Uri。
                                    Log.e("CameraXUtils", "视频拍摄成功:"+exportFile.getAbsolutePath());
                                    //扫描刷新相册
                                    FileScanUtils.scanMedia(mAppCompatActivity, exportFile, null);
                                    if (mTakeCallBack != null){
                                        mTakeCallBack.onSuccess(2, exportFile);
                                    }
                                    break;
                                // These four codes treat the output as unusable and delete it; any
                                // other code falls to default, which only reports the error and
                                // leaves the output in place.
                                case VideoRecordEvent.Finalize.ERROR_UNKNOWN:
                                case VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED:
                                case VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA:
                                case VideoRecordEvent.Finalize.ERROR_RECORDER_ERROR:
                                    //录制无效时，清理FileOutputOptions或MediaStoreOutputOptions中提供的输出
                                    if (outputOptions instanceof FileOutputOptions) {
                                        // With the FileOutputOptions built in this method, this is
                                        // the branch reached; the MediaStore and file-descriptor
                                        // branches cover other output kinds.
                                        FileOutputOptions fileOutputOptions = (FileOutputOptions)outputOptions;
                                        File file = fileOutputOptions.getFile();
                                        //删除无效文件
                                        file.delete();
                                    } else if (outputOptions instanceof MediaStoreOutputOptions) {
                                        Uri uri = finalizeSessionEvent.getOutputResults().getOutputUri();
                                        // Compares by reference with Uri.EMPTY, so only that exact
                                        // instance skips the delete.
                                        if (uri != Uri.EMPTY) {
                                            //从MediaStore中删除该文件
                                            mAppCompatActivity.getContentResolver().delete(uri, null, null);
                                        }
                                    } else if (outputOptions instanceof FileDescriptorOutputOptions) {
                                        //调用方需要将文件描述符中的数据删除。
                                    }
                                    // Logs and reports the numeric code after cleanup has been
                                    // attempted.
                                    Log.e("CameraXUtils", "视频录制失败：error code:"+finalizeSessionEvent.getError());
                                    if (mTakeCallBack != null){
                                        mTakeCallBack.onError("视频录制失败：error code:"+finalizeSessionEvent.getError());
                                    }
                                    break;
                                default:
                                    Log.e("CameraXUtils", "视频录制失败，其他错误：error code:"+finalizeSessionEvent.getError());
                                    if (mTakeCallBack != null){
                                        mTakeCallBack.onError("视频录制失败，其他错误：error code:"+finalizeSessionEvent.getError());
                                    }
                            }

                        }
                    }
                });
        // Set before the timer is created, so the very first tick already counts.
        isVideoing = true;
        //计时器
        //用timer和schedule来实现循环
        // The timer is made here, on the caller's thread, so a stopVideo right after startVideo
        // finds it and cancels it.
        timer = new Timer();
        // Delay 0 and period 1000 make the first tick immediate: timeCnt goes 0 to 1 at start,
        // then 2 about a second later, so the callback sees 1, 2, 3 and so on.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // While paused, ticks return early without counting, and counting picks up on the
                // first tick after resume.
                if (!isVideoing)return;
                timeCnt++;
                // Hands the new count to myHandler rather than calling the callback from the timer
                // thread.
                myHandler.sendMessage(new Message());
            }
        },0,1000);    //每1000ms执行一次task

        Log.e("CameraXUtils", "开始录像");
    }


    /**
     * 暂停视频拍摄
     */
    public void pauseVideo() {
        if (null != mRecording){
            // Pauses the recording itself; the timer keeps firing but counts nothing while
            // isVideoing is false.
            mRecording.pause();
        }
        // Cleared even with no recording, which only affects whether a running timer counts.
        isVideoing = false;
        Log.e("CameraXUtils", "暂停录像");
    }


    /**
     * 继续拍摄视频
     */
    public void resumeVideo() {
        if (null != mRecording){
            // Resumes the recording; the next timer tick counts again.
            mRecording.resume();
        }
        // Set even without a recording; with no timer it has no visible effect.
        isVideoing = true;
        Log.e("CameraXUtils", "继续录像");
    }

    /**
     * 结束视频
     */
    public void stopVideo(){
        if (null != mRecording){
            // Stop ends the recording, which leads to the Finalize event; close releases the
            // Recording object.
            mRecording.stop();
            mRecording.close();
            // Nulling it makes a second stopVideo, or the one inside unbindCamera, skip this
            // block.
            mRecording = null;
        }
        if (timer != null){
            timer.cancel();
            timer = null;
            // The count resets only when a timer existed, so a stop without a prior start leaves
            // timeCnt unchanged.
            timeCnt = 0;
        }
        // Cleared last so any tick already in flight on the timer thread sees it and skips
        // counting.
        isVideoing = false;
        Log.e("CameraXUtils", "停止录像");
    }



    ////******************************************** 辅助功能  ********************************************////

    /**
     * 打开/关闭电筒
     */
    public void switchTorch(){
        // Before the first bind there is no camera info, so the request is ignored.
        if (null == mCameraInfo){
            return;
        }
        //获取到闪光灯状态 0：关闭，1：开启
        int torchState = mCameraInfo.getTorchState().getValue();
        // Any state other than on turns the torch on.
        if (torchState == TorchState.ON){
            // Turns the torch off only when it reports ON.
            mCameraControl.enableTorch(false);
        }else {
            mCameraControl.enableTorch(true);
        }
    }


    /**
     * 闪光灯模式切换打开/关闭
     */
    public void switchFlashMode(){
        if (null == mImageCapture){
            return;
        }
        // Example: starting from AUTO, the first call gives ON, the second OFF, the third ON
        // again.
        if (mImageCapture.getFlashMode() == ImageCapture.FLASH_MODE_ON){
            mImageCapture.setFlashMode(ImageCapture.FLASH_MODE_OFF);
        }else {
            mImageCapture.setFlashMode(ImageCapture.FLASH_MODE_ON);
        }
    }



    //****************************************** 焦距和变焦  ******************************************////

    /**
     * 焦距对焦和变焦,初始化相机时调用
     */
    private void initFocusZoom(){
        // With no view there is nothing to attach the gesture listeners to.
        if (mPreviewView==null)return;
        //缩放监听，改变相机的变焦倍数
        ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(mAppCompatActivity, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                // The scale factor is relative to the previous scale event, so it multiplies the
                // current zoom ratio rather than an absolute value.
                float scaleFactor = scaleGestureDetector.getScaleFactor();
                //手势缩放请求，注意需要缩放的倍数限制在[zoomState.getMinZoomRatio(), zoomState.getMaxZoomRatio()]范围内,否则可能没效果
                float newZoomRatio = MathUtils.clamp( scaleFactor * (mCameraInfo.getZoomState().getValue().getZoomRatio()),
                        /* min= */ mCameraInfo.getZoomState().getValue().getMinZoomRatio(),
                        /* max= */ mCameraInfo.getZoomState().getValue().getMaxZoomRatio());
                // Example: current zoom 2.0 with factor 1.1 gives 2.2; with a maximum of 2.0 the
                // clamp yields 2.0.
                mCameraControl.setZoomRatio(newZoomRatio);
                // Returning true consumes this factor, so the next event's factor is measured from
                // here and zoom does not compound twice.
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                // Returning true lets the detector go on delivering onScale for this gesture.
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            }
        });


        //点击对焦
        GestureDetector gestureDetector = new GestureDetector(mAppCompatActivity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(@NonNull MotionEvent e) {
                // Coordinates are in view pixels; the PreviewView's metering point factory
                // converts them to a point for the camera.
                float x = e.getX();
                float y = e.getY();
                // 聚焦请求
                FocusMeteringAction meteringAction =
                        new FocusMeteringAction.Builder(
                                mPreviewView.getMeteringPointFactory().createPoint(x,y)
                        ).build();
                //createPoint(float x,float y,float size) 的第三个参数可设置感应区域大小，默认0.15f
                mCameraControl.startFocusAndMetering(meteringAction);
                return true;
            }

            @Override
            public boolean onDoubleTap(@NonNull MotionEvent e) {
                // Double taps are consumed and do nothing.
                return true;
            }

            @Override
            public boolean onDown(@NonNull MotionEvent e) {
                // Returning true on down lets the detector keep following the gesture so
                // onSingleTapUp can fire.
                return true;
            }
        });

        //设置联合监听
        mPreviewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both detectors see every event; calling gestureDetector on the left of the ||
                // means it is always evaluated, not skipped when the scale detector returns true.
                boolean retVal = scaleGestureDetector.onTouchEvent(event);
                retVal = gestureDetector.onTouchEvent(event) || retVal;
                return retVal;
            }
        });
    }


    ///****************************************  接口封装 ****************************************////

    /**
     * 判断有无后相机
     */
    public boolean hasBackCamera(){
        // Before the first initCamera listener has run there is no provider yet, so no camera.
        if (null == mProcessCameraProvider){
            return false;
        }
        try {
            // Asks the provider whether any back-facing camera exists; a lookup failure counts as
            // no camera.
            return mProcessCameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
        } catch (CameraInfoUnavailableException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * 有无前相机
     */
    public boolean hasFrontCamera(){
        // Same precondition as hasBackCamera: no provider yet means no front camera is reported.
        if (null == mProcessCameraProvider){
            return false;
        }
        try {
            // A lookup failure is logged and treated as no front camera, so switchCamera stays on
            // the current lens.
            return mProcessCameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
        } catch (CameraInfoUnavailableException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 回调接口
     */
    public interface TakeCallBack{
        /**
         * 拍摄成功
         * @param type 1：拍照，2：录像
         * @param file 拍摄得到的文件
         */
        void onSuccess(int type, File file);

        /**
         * 拍摄失败
         * @param errorDesc
         */
        void onError(String errorDesc);

        /**
         * 录像时间
         * @param timeCnt
         */
        void onTimeCnt(int timeCnt);
    }
}
