/*
 * Checks the file work of both components against small generated pictures: cropping over a file,
 * rotating and mirroring it in place, and handing it to the media library. Each test gets a fresh
 * page, a PNG picture in the page's cache directory from setUp, and a CameraX shutdown in
 * tearDown. Pixel checks go through red, because rewriting as JPEG shifts colors slightly.
 */
package com.beltavex.custom.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;
import com.beltavex.custom.preview.example.PluginHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {
    private PluginHost host;
    private File picture;

    @Before
    public void setUp() throws Exception {
        host = PluginHost.start();
        picture = new File(host.page.getCacheDir(), "picture.jpg");
        // A PNG under a .jpg name, so the crop's JPEG rewrite shows.
        picture(picture, 10, Bitmap.CompressFormat.PNG);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** Writes a 40x20 blue picture with a red corner x corner square at its top left. */
    public static void picture(File file, int corner, Bitmap.CompressFormat format) throws Exception {
        // (0, 0) is the top left, so the red square covers x and y from 0 to corner - 1; quality
        // 100 keeps JPEG output close to these colors.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int x = 0; x < corner; x++) for (int y = 0; y < corner; y++) bitmap.setPixel(x, y, Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
    }

    public static boolean red(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        // The loose thresholds tolerate JPEG color drift while still telling the red square from
        // the blue.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    private JSONObject last() {
        return host.replies.get(host.replies.size() - 1);
    }

    @Test
    public void cropAsksForStorageThenCropsOverTheFileOrCancels() throws Exception {
        // crop.init only requests the two storage permissions and gives no reply, either before or
        // after the grant.
        host.call("crop.init");
        assertEquals(0, host.replies.size());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(host.page).getLastRequestedPermission().requestedPermissions);
        host.call("grant");
        assertEquals(0, host.replies.size());
        host.call("crop.confirmCrop");
        // confirmCrop with no image loaded replies 500.
        assertEquals("{\"code\":500,\"message\":\"图片保存错误\"}", last().toJSONString());
        host.call("crop.initCrop " + picture);
        host.call("crop.confirmCrop");
        assertEquals(200, last().get("code"));
        assertEquals(picture.getPath(), last().get("data"));
        // 0xFF 0xD8 opens every JPEG, so the PNG was rewritten as JPEG at the same path, and the
        // red corner survived.
        byte[] written = Files.readAllBytes(picture.toPath());
        assertEquals((byte) 0xFF, written[0]);
        assertEquals((byte) 0xD8, written[1]);
        assertTrue(red(BitmapFactory.decodeFile(picture.getPath()), 2, 2));
        host.call("crop.cancelCrop");
        // cancelCrop replies code 201 with the loaded path.
        assertEquals("{\"code\":201,\"data\":\"" + picture + "\",\"message\":\"success\"}", last().toJSONString());
        host.call("crop.initCrop /no/such.jpg");
        assertEquals("文件不存在", last().get("message"));
    }

    @Test
    public void rotateAndMirrorRewriteTheImage() throws Exception {
        host.call("preview.init 4 0");
        host.call("grant");
        // Rotating 90 degrees clockwise maps (x, y) to (19 - y, x) in the 20-wide result, so the
        // red corner at (2, 2) lands at (17, 2).
        host.call("preview.imageRotate " + picture + " 90");
        assertEquals("{\"code\":205,\"data\":\"" + picture + "\",\"message\":\"success\"}", last().toJSONString());
        Bitmap rotated = BitmapFactory.decodeFile(picture.getPath());
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
        assertTrue(red(rotated, 17, 2));
        // With the flags true false, the red corner moves from (17, 2) back to (2, 2), a
        // left-right flip across the 20-pixel width.
        host.call("preview.imageMirror " + picture + " true false");
        assertEquals(206, last().get("code"));
        Bitmap mirrored = BitmapFactory.decodeFile(picture.getPath());
        assertTrue(red(mirrored, 2, 2));
        assertFalse(red(mirrored, 17, 2));
    }

    @Test
    public void notifyAlbumHandsTheFileToTheMediaLibrary() throws Exception {
        host.call("preview.init 4 0");
        // notifyAlbum replies 207 with the path and broadcasts a scan-file intent; a missing path
        // replies 500 with the path as data.
        host.call("preview.notifyAlbum " + picture);
        assertEquals("{\"code\":207,\"data\":\"" + picture + "\",\"message\":\"success\"}", last().toJSONString());
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        host.call("preview.notifyAlbum /no/such.jpg");
        assertEquals("{\"code\":500,\"data\":\"/no/such.jpg\",\"message\":\"更新失败：file not exists\"}", last().toJSONString());
    }
}
