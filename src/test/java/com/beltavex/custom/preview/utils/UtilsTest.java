/*
 * Checks the preview utilities under Robolectric against a real JPEG on disk. Each crop or
 * orientation call rewrites the shared cache file, and check then decodes it to test its size and
 * which side is red. Other tests cover the landscape check, dated file names under Documents, the
 * media-scan callback codes and the ComponentDialogExternalSyntheticApiModelOutline0 forwarders.
 */
package com.beltavex.custom.preview.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.beltavex.custom.preview.ImageJobsTest.red;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;

import androidx.activity.ComponentDialogExternalSyntheticApiModelOutline0;

import com.beltavex.custom.preview.ImageJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One path is shared by all tests: each picture() call overwrites it with a fresh image, and
     * the utilities under test change this same file in place.
     */
    private final File picture = new File(context.getCacheDir(), "picture.jpg");

    /** A 40x20 JPEG: red left half, blue right half. */
    private String picture() throws Exception {
        ImageJobsTest.picture(picture, 20, Bitmap.CompressFormat.JPEG);
        return picture.getPath();
    }

    /**
     * Decodes whatever the last utility call left at the shared path, so it must run after that
     * call; it fails the test unless the size matches.
     */
    private Bitmap check(int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        return bitmap;
    }

    @Test
    public void landscapeOnlyInALandscapeConfiguration() {
        // Robolectric's default qualifiers are portrait, and adding +land switches the
        // configuration to landscape.
        assertFalse(ScreenUtils.isLandscapeOrientation(context));
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(ScreenUtils.isLandscapeOrientation(context));
    }

    @Test
    public void forwardersReachThePlatform() {
        Intent intent = new Intent("work");
        assertEquals(intent, ComponentDialogExternalSyntheticApiModelOutline0.m(intent).getIntent());
        Configuration configuration = new Configuration();
        ComponentDialogExternalSyntheticApiModelOutline0.m(configuration, Configuration.COLOR_MODE_HDR_YES);
        assertEquals(Configuration.COLOR_MODE_HDR_YES, configuration.colorMode);
    }

    @Test
    public void cropsCutTheRegionsTheyDescribe() throws Exception {
        // From the 40x20 image the centred 20x10 cut spans x 10..30, so its x=2 is original x=12
        // (red) and its x=17 is x=27 (blue).
        ImageCorpUtils.cropCenter(picture(), 20, 10);
        Bitmap center = check(20, 10);
        assertTrue(red(center, 2, 5) && !red(center, 17, 5));
        // Starting at x=30, a 20-wide cut would run past the 40-pixel edge, yet the test expects a
        // full 20x10 result whose left edge is not red.
        ImageCorpUtils.cropAtPosition(picture(), 20, 10, 30, 0);
        assertFalse(red(check(20, 10), 2, 5));
        ImageCorpUtils.cropWithAspectRatio(picture(), 2f, 10);
        assertTrue(red(check(20, 10), 17, 5));
        // A 1080x1920 target gives an 11x11 cut that straddles the colour boundary: red at x=2,
        // not at x=9.
        ImageCorpUtils.cropPreviewBitmap(picture(), 1080, 1920);
        Bitmap preview = check(11, 11);
        assertTrue(red(preview, 2, 5) && !red(preview, 9, 5));
    }

    @Test
    public void cropsLargerThanTheImageShrinkToFitIt() throws Exception {
        ImageCorpUtils.cropCenter(picture(), 60, 30);
        check(40, 20);
        // Only the width overflows here, so it shrinks to 40 while the height keeps its 10.
        ImageCorpUtils.cropAtPosition(picture(), 60, 10, 5, 0);
        check(40, 10);
        // Shorter than targetMinValue: the width's 1:1 height is cut to the image's.
        ImageCorpUtils.cropWithAspectRatio(picture(), 1f, 30);
        assertTrue(red(check(20, 20), 17, 5));
        // Taller than targetMinValue: the 4:1 width is cut to the image's.
        ImageCorpUtils.cropWithAspectRatio(picture(), 4f, 15);
        check(40, 10);
        ImageCorpUtils.cropPreviewBitmap(picture(), 500, 500);
        assertFalse(red(check(20, 20), 12, 5));
    }

    @Test
    public void exifOrientationIsUndone() throws Exception {
        // A missing file yields null rather than an exception.
        assertNull(FileUtils.getImageRotateDegree("/no/such.jpg"));
        String path = picture();
        ExifInterface exif = new ExifInterface(path);
        // Transpose is reported as a 270-degree turn plus a flip, in the map's toString form.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_TRANSPOSE));
        exif.saveAttributes();
        assertEquals("{degree=270, flip=1}", FileUtils.getImageRotateDegree(path).toString());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // A 90-degree clockwise turn makes the image 20x40 and moves the red left half to the top:
        // red at y=5, not at y=35.
        FileUtils.rotateMirrorImage(path);
        Bitmap rotated = check(20, 40);
        assertTrue(red(rotated, 10, 5) && !red(rotated, 10, 35));
        // picture() rewrites the same file, so path now names a fresh, unrotated image.
        exif = new ExifInterface(picture());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
        exif.saveAttributes();
        // A horizontal flip keeps 40x20 but moves red to the right half.
        FileUtils.rotateMirrorImage(path);
        Bitmap mirrored = check(40, 20);
        assertTrue(red(mirrored, 35, 10) && !red(mirrored, 5, 10));
    }

    @Test
    public void datedFilesAreMadeUnderTheDocumentsFolder() throws Exception {
        // The leading slash of the subfolder is dropped, and the file is created under the public
        // Documents folder.
        File image = FileUtils.getImageFile(context, "/DCIM/x", "pre_", ".png");
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        assertEquals(new File(documents, "DCIM/x").getPath(), image.getParent());
        assertTrue(image.exists() && image.getName().matches("pre_\\d{17}\\.png"));
        // With a null prefix and suffix, the name falls back to the ori_视频_ prefix and .mp4.
        assertTrue(FileUtils.getVideoFile(context, "/v", null, null).getName().matches("ori_视频_\\d{17}\\.mp4"));
    }

    @Test
    public void scanMediaReportsAMissingFileAndScansTheRest() throws Exception {
        List<String> results = new ArrayList<>();
        FileScanUtils.CallBack callBack = (code, message) -> results.add(code + " " + message);
        FileScanUtils.scanMedia(context, new File("/no/such.jpg"), callBack);
        File text = new File(context.getCacheDir(), "notes.txt");
        // A non-media file still reports 200 below, so scanning does not filter by type.
        text.createNewFile();
        FileScanUtils.scanMedia(context, new File(picture()), callBack);
        FileScanUtils.scanMedia(context, text, callBack);
        // A missing file gives 500 with a fixed message, and existing files give 200 with their
        // path, in call order.
        assertEquals("[500 file not exists, 200 " + picture + ", 200 " + text + "]", results.toString());
    }
}
