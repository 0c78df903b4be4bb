/*
 * Registers a saved image or video file with the device's media library and reports the outcome
 * through a callback. On Android Q and later, images and videos are inserted into the matching
 * MediaStore collection as pending rows and then published. Other file types, older releases, and
 * inserts that produce no uri go to the media scanner instead, which also sends a scan broadcast.
 * File type is chosen from the extension, and the MIME type from the JDK file-name map.
 */
package com.beltavex.custom.preview.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.net.URLConnection;

public class FileScanUtils {

    private static final String TAG = "notifyAlbum-scanMedia";

    // 定义回调接口
    public interface CallBack {
        /**
         * Code is 200 with the file's absolute path (or the scanned path) on success, or 500 with
         * a reason or exception message on failure.
         */
        void onResult(int code, String msg);
    }

    /**
     * The caller may pass a null callBack; every report below checks for it. The callback runs at
     * most once per call.
     */
    public static void scanMedia(Context context, File file, CallBack callBack) {
        // A missing file is reported as 500 straight away, and no insert or scan is attempted.
        if (!file.exists()) {
            Log.e(TAG, "file not:" + file.getAbsolutePath());
            if (callBack != null) {
                callBack.onResult(500, "file not exists");
            }
            return;
        }

        // Yields 0 for image extensions, 1 for video extensions and 2 for anything else; only 0
        // and 1 take the MediaStore route.
        int fileType = getFileType(file.getPath());

        // Android Q+ 使用MediaStore处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            if (fileType == 0) {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file));
                // While IS_PENDING is 1, the new row stays hidden from other apps until the flag
                // is cleared below.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                Uri uri = insert(context,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // If the insert on the default external collection returns null or is rejected
                // (Android 14+ rejects DATA), the insert is tried once more against the primary
                // external volume before falling back to the scanner.
                if (uri == null) {
                    Log.e(TAG, "image >= Android Q file uri is null 1");
                    uri = MediaStore.Images.Media.getContentUri(
                            MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    uri = insert(context, uri, values);
                }

                if (uri != null) {
                    try {
                        // The same values are written again before a second update sets IS_PENDING
                        // to 0. Clearing the flag last means the entry only becomes visible once
                        // its other columns are in place.
                        context.getContentResolver().update(uri, values, null, null);
                        values.clear();
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        context.getContentResolver().update(uri, values, null, null);
                        Log.e(TAG, "image >= Android Q file :" + file.getAbsolutePath());
                        if (callBack != null) {
                            callBack.onResult(200, file.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "image >= Android Q file error:" + e.getMessage());
                        if (callBack != null) {
                            callBack.onResult(500, e.getMessage());
                        }
                    }
                } else {
                    Log.e(TAG, "image >= Android Q file uri is null 2");
                    scanMediaDefault(context, file, callBack);
                }
            } else if (fileType == 1) {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file));
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                Uri uri = insert(context,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    Log.e(TAG, "video >= Android Q file uri is null 1");
                    uri = MediaStore.Video.Media.getContentUri(
                            MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    uri = insert(context, uri, values);
                }

                if (uri != null) {
                    try {
                        context.getContentResolver().update(uri, values, null, null);
                        values.clear();
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        context.getContentResolver().update(uri, values, null, null);
                        Log.e(TAG, "video >= Android Q file :" + file.getAbsolutePath());
                        if (callBack != null) {
                            callBack.onResult(200, file.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "video >= Android Q file error:" + e.getMessage());
                        if (callBack != null) {
                            callBack.onResult(500, e.getMessage());
                        }
                    }
                } else {
                    Log.e(TAG, "video >= Android Q file uri is null 2");
                    scanMediaDefault(context, file, callBack);
                }
            } else {
                // Extensions outside both lists are never inserted directly and always go through
                // the scanner.
                scanMediaDefault(context, file, callBack);
            }
        } else {
            // Android Q以下使用MediaScanner
            scanMediaDefault(context, file, callBack);
        }
    }

    // A rejected insert counts as a failed one, the same as an insert that returns null.
    private static Uri insert(Context context, Uri collection, ContentValues values) {
        try {
            return context.getContentResolver().insert(collection, values);
        } catch (Exception e) {
            Log.e(TAG, "insert error:" + e.getMessage());
            return null;
        }
    }

    // 默认扫描方式（MediaScanner），Android Q以下及MediaStore插入失败时使用
    private static void scanMediaDefault(Context context, File file, CallBack callBack) {
        // The scan is asynchronous. The lambda runs once the scan completes and reports 200, or
        // 500 when the scanner gives no uri, as it does for a file it could not index.
        MediaScannerConnection.scanFile(context,
                new String[]{file.getAbsolutePath()},
                new String[]{getMimeType(file)},
                (path, uri) -> {
                    Log.e(TAG, "< Android Q file :" + path);
                    if (callBack != null) {
                        callBack.onResult(uri != null ? 200 : 500, uri != null ? path : "scan failed");
                    }
                });
        // The broadcast is sent as soon as the scan is started, without waiting for it to finish.
        // Only the scanner's completion reports to the callback.
        scanMediaDefaultAll(context, file);
    }

    // 广播方式通知媒体库扫描
    private static void scanMediaDefaultAll(Context context, File file) {
        if (file == null || !file.exists()) return;

        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        scanIntent.setData(uri);
        context.sendBroadcast(scanIntent);
    }

    // 根据文件名获取MIME类型
    private static String getMimeType(File file) {
        String mime = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
        // Any name the JDK map does not recognise, including video or other extensions it lacks,
        // is labelled as an image type.
        return mime != null ? mime : "image/*"; // 默认返回图片类型
    }

    /**
     * Matching ignores case, so "IMG.JPG" gives "jpg" and returns 0, and "clip.MOV" returns 1. A
     * path with no usable extension returns 2.
     */
    private static int getFileType(String path) {
        String extension = getFileExtension(path);
        if (extension != null) {
            switch (extension.toLowerCase()) {
                case "jpg":
                case "jpeg":
                case "png":
                case "gif":
                case "bmp":
                    return 0; // 图片
                case "mp4":
                case "3gp":
                case "avi":
                case "mkv":
                case "mov":
                case "wmv":
                    return 1; // 视频
            }
        }
        return 2; // 其他类型
    }

    private static String getFileExtension(String path) {
        // Searches the whole path, so a dot in a folder name with none in the file name yields
        // text containing a slash. That matches no case and falls to type 2. A dot at index 0
        // counts as no extension.
        int lastDot = path.lastIndexOf('.');
        if (lastDot > 0) {
            return path.substring(lastDot + 1);
        }
        return null;
    }
}
