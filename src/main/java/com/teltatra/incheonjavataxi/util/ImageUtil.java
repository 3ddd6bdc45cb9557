/*
 * Two independent static helpers; the upload code can chain them in either order. Both return a
 * new bitmap only when a change is needed; otherwise they return the source itself.
 */
package com.teltatra.incheonjavataxi.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Static bitmap helpers for the profile picture upload: scale down to a maximum side and rotate by
 * the EXIF angle. Neither recycles its argument; the result may be the argument itself.
 */
public class ImageUtil {

    /**
     * Scales the bitmap so that its longer side is at most maxSize, keeping the aspect ratio.
     * A bitmap that already fits is returned unchanged.
     */
    public static Bitmap resizeBitmapImageFn(Bitmap source, int maxSize) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return source;
        }
        int newWidth;
        int newHeight;
        // A square image takes this branch, so both sides become maxSize.
        if (width >= height) {
            newWidth = maxSize;
            // For example, 4000x3000 with maxSize 1000 scales by 0.25 to 1000x750. Math.max keeps
            // a very thin side from rounding to 0, which createScaledBitmap would reject. maxSize
            // itself must be positive.
            newHeight = Math.max(1, Math.round(height * (maxSize / (float) width)));
        } else {
            newHeight = maxSize;
            newWidth = Math.max(1, Math.round(width * (maxSize / (float) height)));
        }
        return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
    }

    /**
     * Rotates the bitmap clockwise by degrees (0, 90, 180, 270 from EXIF). 0 returns it unchanged.
     */
    public static Bitmap rotatedBitmap(Bitmap source, int degrees) {
        // 360 and -360 also return the source unchanged. Negative angles rotate counter-clockwise.
        if (degrees % 360 == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, source.getWidth() / 2f, source.getHeight() / 2f);
        // The output takes the rotated bounds, so 90 or 270 swaps the sides; for example, 1000x750
        // becomes 750x1000. Passing true filters the rotated pixels.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
