package com.beltavex.custom.preview.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Each crop decodes the image fully, overwrites the same file as a JPEG at quality 100, and
 * returns the input path even if the write fails.
 */
public class ImageCorpUtils {

    /**
     * 裁剪图片的中心指定 width 和 height 的区域
     *
     * @param path         图片路径
     * @param targetWidth  目标宽度
     * @param targetHeight 目标高度
     * @return 裁剪后的图片路径
     */
    public static String cropCenter(String path, int targetWidth, int targetHeight) {
        // 解码图片
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // 原图片的宽度和高度
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        // 裁剪区域不超过原图
        targetWidth = Math.min(targetWidth, originalWidth);
        targetHeight = Math.min(targetHeight, originalHeight);
        // 计算裁剪的起始位置（居中裁剪）
        int startX = (originalWidth - targetWidth) / 2;
        int startY = (originalHeight - targetHeight) / 2;

        // 裁剪图片
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, startX, startY, targetWidth, targetHeight);

        // 保存裁剪后的图片（覆盖原图片）
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path))) {
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return path;
    }

    /**
     * 裁剪图片的指定位置和大小
     *
     * @param path         图片路径
     * @param targetWidth  目标宽度
     * @param targetHeight 目标高度
     * @param x            裁剪区域的左上角 x 坐标
     * @param y            裁剪区域的左上角 y 坐标
     * @return 裁剪后的图片路径
     */
    public static String cropAtPosition(String path, int targetWidth, int targetHeight, int x, int y) {
        // 解码图片
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // 原图片的宽度和高度
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        // 确保裁剪区域不越界
        targetWidth = Math.min(targetWidth, originalWidth);
        targetHeight = Math.min(targetHeight, originalHeight);
        int startX = Math.max(0, Math.min(x, originalWidth - targetWidth));
        int startY = Math.max(0, Math.min(y, originalHeight - targetHeight));

        // 裁剪图片
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, startX, startY, targetWidth, targetHeight);

        // 保存裁剪后的图片（覆盖原图片）
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path))) {
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return path;
    }

    /**
     * 按比例裁剪图片
     *
     * @param path           图片路径
     * @param aspectRatio    目标宽高比（width / height）
     * @param targetMinValue 目标高度（原图高度不大于该值时，按原图宽度和宽高比计算高度）
     * @return 裁剪后的图片路径
     */
    public static String cropWithAspectRatio(String path, float aspectRatio, int targetMinValue) {
        // 解码图片
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // 原图片的宽度和高度
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        // 计算裁剪后的宽度和高度
        int targetWidth, targetHeight;
        // For aspectRatio 1.5, targetMinValue 600 and a 1000 by 1200 image, the crop is 900 by 600
        // starting at y 300. A crop wider or taller than the original shrinks to fit it, keeping
        // the ratio.
        if (originalHeight > targetMinValue) {
            targetHeight = targetMinValue;
            targetWidth = (int) (targetHeight * aspectRatio);
        } else {
            targetWidth = originalWidth;
            targetHeight = (int) (targetWidth / aspectRatio);
        }
        if (targetWidth > originalWidth) {
            targetWidth = originalWidth;
            targetHeight = (int) (targetWidth / aspectRatio);
        }
        if (targetHeight > originalHeight) {
            targetHeight = originalHeight;
            targetWidth = (int) (targetHeight * aspectRatio);
        }

        // 计算裁剪的起始位置（从左边开始，垂直居中裁剪）
        int startX = 0;
        int startY = (originalHeight - targetHeight) / 2;

        // 裁剪图片
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, startX, startY, targetWidth, targetHeight);

        // 保存裁剪后的图片（覆盖原图片）
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path))) {
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return path;
    }

    /**
     * 裁剪预览位图
     *
     * @param path         图片路径
     * @param targetWidth  目标宽度
     * @param targetHeight 目标高度
     * @return 裁剪后的图片路径
     */
    public static String cropPreviewBitmap(String path, int targetWidth, int targetHeight) {
        // 解码图片
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // 计算获取区域
        float width, height;
        // The target ratio is fitted along the longer target side. The crop then takes a centered
        // square whose side is the smaller of the two results, and no longer than the image's
        // shorter side. For example, a 1080 by 1920 target on a 3000 by 4000 image gives a 2250
        // pixel square at (375, 875).
        if (targetHeight > targetWidth) {
            height = bitmap.getHeight();
            width = (float) targetWidth / targetHeight * height;
        } else {
            width = bitmap.getWidth();
            height = (float) targetHeight / targetWidth * width;
        }

        // 计算获取区域
        int centerX = bitmap.getWidth() / 2;
        int centerY = bitmap.getHeight() / 2;
        float squareSize = Math.min(Math.min(height, width), Math.min(bitmap.getWidth(), bitmap.getHeight()));
        float left = centerX - squareSize / 2;
        float top = centerY - squareSize / 2;
        // 裁剪图片
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, (int) left, (int) top, (int) squareSize, (int) squareSize);

        // 保存裁剪后的图片（覆盖原图片）
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path))) {
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return path;
    }
}
