/*
 * Fixes photo orientation and creates storage files for captured media. rotateMirrorImage reads
 * the EXIF orientation through getImageRotateDegree, mirrors and then rotates the bitmap, and
 * overwrites the same file as a JPEG through saveBitmapToFile. getImageFile and getVideoFile build
 * a prefix, timestamp and suffix name, then getAbsoluteFile creates the folder and an empty file
 * under the directory picked by getAbsoluteDir. Every helper here is static, and the image helpers
 * rewrite their input file in place.
 */
package com.beltavex.custom.preview.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class FileUtils {

    /**
     * Returns the input file untouched when it does not exist, since the map is then null.
     * Otherwise the file is rewritten once per step taken. For ORIENTATION_TRANSVERSE, flip is 1
     * and degree is 90, so the image is mirrored horizontally first and then rotated 90 degrees
     * clockwise. The order matters, because mirroring after rotation gives a different image.
     */
    public static File rotateMirrorImage(String path) {
        Map<String, Integer> imageRotateDegreeMap = FileUtils.getImageRotateDegree(path);
        Log.e("CameraXUtils", "图片旋转信息：" + imageRotateDegreeMap);
        if (imageRotateDegreeMap != null) {
            // Both keys are always present in a non-null map, so unboxing here cannot hit a
            // missing value.
            int degree = imageRotateDegreeMap.get("degree");
            int flip = imageRotateDegreeMap.get("flip");
            if (flip == 1) {
                Log.e("CameraXUtils", "flipflip1：" + flip);
                path = mirrorImageByPath(path, true, false);
            } else if (flip == 2) {
                Log.e("CameraXUtils", "flipflip2：" + flip);
                path = mirrorImageByPath(path, false, true);
            }
            if (degree > 0) {
                Log.e("CameraXUtils", "degreedegree：" + degree);
                path = rotateImageByPath(path, degree);
            }
        }
        return new File(path);
    }

    ///
    /// 获取图片旋转角度
    ///
    public static Map<String, Integer> getImageRotateDegree(String path) {
        // Both values stay 0 for ORIENTATION_NORMAL, for any unlisted tag value, and when reading
        // the EXIF data throws. Such images are left as they are.
        int degree = 0;
        int flip = 0;
        // 检查文件是否存在
        File file = new File(path);
        if (!file.exists()) {
            // A null return means "file absent", which is distinct from a map of zeros.
            return null;
        }
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // 获取图片的方向信息
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.e("CameraXUtils", "orientation=" + orientation);
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL: // 正常无旋转
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90: // 顺时针旋转90度
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180: // 顺时针旋转180度
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270: // 顺时针旋转270度
                    degree = 270;
                    break;
                // flip 1 means a horizontal mirror and 2 a vertical mirror, matching the isX and
                // isY arguments of mirrorImageByPath.
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    flip = 1;
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    flip = 2;
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE://水平翻转后顺时针旋转270度
                    flip = 1;
                    degree = 270;
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE://水平翻转后顺时针旋转90度
                    flip = 1;
                    degree = 90;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("CameraXUtils", "degree=" + e.getMessage());
        }
        Map<String, Integer> data = new HashMap<>();
        data.put("degree", degree);
        data.put("flip", flip);
        Log.e("CameraXUtils", "degree=" + JSON.toJSONString(data));
        return data;
    }

    ///
    /// 旋转图片功能
    ///
    public static String rotateImageByPath(String path, int degree) {
        // 解析图片
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        //设置旋转角度
        Matrix matrix = new Matrix();
        // postRotate turns the image clockwise by the given number of degrees. For 90 or 270, the
        // new bitmap's width and height are swapped. createBitmap places the rotated bounds back
        // at the origin, so no translation is needed.
        matrix.postRotate(degree);
        // 创建新的图片，注意参数
        Bitmap rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        // Overwrites the source path as a quality-100 JPEG, whatever the original format was.
        return saveBitmapToFile(rotatedBmp, path);
    }

    public static String mirrorImageByPath(String path, boolean isX, boolean isY) {
        // 解析图片
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        //设置翻转角度
        Matrix matrix = new Matrix();
        // A scale of -1 on an axis mirrors across it. For example, isX alone gives postScale(-1,
        // 1), a left-right flip.
        int x = isX ? -1 : 1, y = isY ? -1 : 1;
        Log.e("CameraXUtils", "degree=" + x + "==" + y);
        matrix.postScale(x, y);
        // 创建新的图片，注意参数
        Bitmap mirroredBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        return saveBitmapToFile(mirroredBmp, path);
    }

    /**
     * Returns the absolute path after a successful write. On IOException it returns the path as
     * given, so callers cannot tell from the result alone whether the write succeeded.
     */
    public static String saveBitmapToFile(Bitmap bitmap, String path) {
        File outputFile = new File(path);
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            return outputFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * 获取以日期命名的图片文件，若文件夹和文件不存在，那么就会在该方法中新建。
     *
     * @param context  上下文
     * @param prefixes 路径前缀
     * @param pre      文件名称的前缀：可以为空，如果为空默认为“ori_图片_”
     * @param posfix   文件名称的后缀：可以为空，如果为空默认为“.jpg”
     * @return 对应该文件
     * @throws Exception 异常时，抛出，可能调用者需要获取到内部错误信息
     */
    public static File getImageFile(Context context, String prefixes, String pre, String posfix) throws Exception {
        if (pre == null || pre.isEmpty()) {
            pre = "ori_图片_";
        }
        if (posfix == null || posfix.isEmpty()) {
            posfix = ".jpg";
        }
        // Gives names such as the prefix, then a 17-digit yyyyMMddHHmmssSSS stamp, then ".jpg".
        // Two calls in the same millisecond produce the same name, and getAbsoluteFile then
        // returns the existing file instead of failing.
        String name = pre + FileUtils.getHaoName() + posfix;
        return FileUtils.getAbsoluteFile(context, prefixes, name);
    }

    /**
     * 获取以日期命名的视频文件，若文件夹和文件不存在，那么就会在该方法中新建。
     *
     * @param context  上下文
     * @param prefixes 路径前缀
     * @param pre      文件名称的前缀：可以为空，如果为空默认为“ori_视频_”
     * @param posfix   文件名称的后缀：可以为空，如果为空默认为“.mp4”
     * @return 对应该文件
     * @throws Exception 异常时，抛出，可能调用者需要获取到内部错误信息
     */
    public static File getVideoFile(Context context, String prefixes, String pre, String posfix) throws Exception {
        if (pre == null || pre.isEmpty()) {
            pre = "ori_视频_";
        }
        if (posfix == null || posfix.isEmpty()) {
            posfix = ".mp4";
        }
        String name = pre + FileUtils.getHaoName() + posfix;
        return FileUtils.getAbsoluteFile(context, prefixes, name);
    }

    /**
     * 某个文件路径下的某个后缀名的文件
     *
     * @param context  上下文
     * @param prefixes 路径前缀，直接拼接在存储根目录之后
     * @param name     文件全称
     * @return 对应文件
     * @throws Exception 异常时，抛出，可能调用者需要获取到内部错误信息
     */
    public static File getAbsoluteFile(Context context, String prefixes, String name) throws Exception {
        // prefixes is concatenated with no separator, so it should begin with "/". For example,
        // "/cam" gives "<dir>/cam", while "cam" would give "<dir>cam".
        File file = new File(getAbsoluteDir(context) + prefixes);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e("getAbsoluteFile", "文件存储路径创建失败");
                throw new Exception("文件存储路径创建失败");
            }
        }
        String filePath = (file.getPath() + "/" + name);
        file = new File(filePath);
        if (!file.exists()) {
            try {
                // The catch below also catches the exception thrown just above. Any failure to
                // create the file therefore leaves as one Exception whose message starts with
                // "文件创建失败:".
                if (!file.createNewFile()) {
                    Log.e("getAbsoluteFile", "文件创建失败");
                    throw new Exception("文件创建失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("文件创建失败:" + e.getMessage());
            }
        }
        return file;
    }

    /**
     * 获取yyyyMMddHHmmssSSS样式的日期字符串
     *
     * @return 日期字符串
     */
    public static String getHaoName() {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA);
        return sdf.format(new Date());
    }

    /**
     * 获取绝对路径
     *
     * @return String 路径
     */
    public static String getAbsoluteDir(Context context) {
        // The public Documents directory is used only if it already exists; the context is needed
        // only for the fallback.
        File relaPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (relaPath != null && relaPath.exists()) {
            return relaPath.getAbsolutePath();
        }
        File file = context.getExternalFilesDir(null);
        // Walks up from the app's external files directory until the path no longer contains
        // "/Android". For example, "/storage/emulated/0/Android/data/<pkg>/files" climbs four
        // levels to "/storage/emulated/0". If there is no external files directory, or the walk
        // runs past the root, requireNonNull throws NullPointerException.
        do {
            file = Objects.requireNonNull(file).getParentFile();
        } while (Objects.requireNonNull(file).getAbsolutePath().contains("/Android"));

        return Objects.requireNonNull(file).getAbsolutePath();
    }
}
