package com.beltavex.custom.preview.example;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the phone's media scanner, as a Robolectric shadow of MediaScannerConnection:
 * each path is answered through the listener once it is scanned, with the uri under which an
 * existing file entered the media library, or null for a path with no file.
 */
@Implements(MediaScannerConnection.class)
public class MediaScannerStandIn {

    /**
     * Answers every path in order, synchronously, before returning, with no real scan.
     */
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (int i = 0; i < paths.length; i++) {
            Uri uri = null;
            File file = new File(paths[i]);
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                // mimeTypes may be null or shorter than paths; such a path is inserted without a
                // MIME type.
                if (mimeTypes != null && i < mimeTypes.length) {
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypes[i]);
                }
                uri = context.getContentResolver().insert(
                        MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), values);
            }
            // A null callback still leaves the entries inserted.
            if (callback != null) {
                callback.onScanCompleted(paths[i], uri);
            }
        }
    }
}
