package cn.com.torsanix.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 照片处理: rotation from EXIF, shrinking, turning and saving as JPEG.
 */
public class ImageDispose {

    /** Longest side a shrunk photo may keep, in pixels. */
    private static final int MAX_SIDE = 1024;
    private static final int JPEG_QUALITY = 85;

    /** 读取照片的旋转角度 (0, 90, 180 or 270) from its EXIF orientation. */
    public static int readPictureDegree(String path) {
        try {
            // Flipped and transposed orientations, and files without EXIF data, all give 0.
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 等比压缩: decodes the photo at a power-of-two reduction that brings both sides to
     * MAX_SIDE or less. Null when the file is not a readable image.
     */
    public static Bitmap resizeImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass reads only the size, not the pixels. For a file that is not an image, the size
        // stays at -1, the loop below does not run, and the second decode returns null.
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // For example, a 4000x3000 photo gives 2000x1500 at 2 and 1000x750 at 4, so the sample
        // size is 4.
        while (options.outWidth / sampleSize > MAX_SIDE || options.outHeight / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /** 旋转图片 by angle degrees clockwise. */
    public static Bitmap rotatingImageView(int angle, Bitmap bitmap) {
        if (angle == 0) {
            // Angle 0 returns the same instance, not a copy, so the result may be the input
            // bitmap.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // At 90 or 270 degrees the width and height of the result are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** 保存为 JPEG, replacing the file at path. */
    public static void saveBitmap(String path, Bitmap bitmap) {
        // Opening the stream empties any existing file. An error is only printed, not passed to
        // the caller.
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
