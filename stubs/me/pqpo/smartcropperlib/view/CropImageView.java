package me.pqpo.smartcropperlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Replacement for the cropper library's view, which no registry serves: it shows the image and
 * cuts it to its crop area, which is the whole image. No edge detection.
 */
public class CropImageView extends ImageView {
    private Bitmap image;
    private Rect cropArea;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageToCrop(Bitmap bitmap) {
        image = bitmap;
        // The crop area is always the whole bitmap; the library's view detects the document's
        // edges and cuts to those corner points with a perspective warp.
        cropArea = bitmap == null ? null : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        setImageBitmap(bitmap);
    }

    /** The image cut to the crop area, or null when no image was set. */
    public Bitmap crop() {
        if (image == null) {
            return null;
        }
        // The rect covers the full bitmap, so Android may return the image itself rather than a
        // copy.
        return Bitmap.createBitmap(image, cropArea.left, cropArea.top, cropArea.width(), cropArea.height());
    }
}
