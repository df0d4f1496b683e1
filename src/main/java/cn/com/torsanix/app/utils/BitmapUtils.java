package cn.com.torsanix.app.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * 图片缩放
 */
public class BitmapUtils {

    /** A copy of the bitmap scaled to newWidth x newHeight pixels. */
    public static Bitmap zoomImage(Bitmap bitmap, double newWidth, double newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        // Each axis scales separately, so the aspect ratio is not kept. For example, 200x100
        // scaled to 100x100 uses 0.5 across and 1.0 down.
        matrix.postScale((float) (newWidth / width), (float) (newHeight / height));
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
}
