/*
 * Decodes an image file in two passes: a bounds-only pass reads its size, then sampleSize picks a
 * power-of-two down-sampling, then the real decode runs with it.
 */
package app.profile;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import debug.Logger;

import java.io.File;
import java.io.FileDescriptor;

/**
 * Decodes a down-sampled bitmap of an image file for use as a thumbnail.
 */
public class ThumbnailLoader {
    private static final String TAG = "ThumbnailLoader";

    /**
     * Decodes the file with the largest power-of-two sample size that keeps the shorter side at
     * least minSideLength (-1: no limit) and the pixel count at most maxNumOfPixels (-1: no
     * limit). Returns null if the file is not a decodable image. useNative is accepted for the
     * callers' sake; current platforms decode into the Java heap either way.
     */
    public static Bitmap loadThumbnail(int minSideLength, int maxNumOfPixels, File file, ContentResolver cr, boolean useNative) {
        ParcelFileDescriptor pfd = null;
        try {
            // The file is opened through the ContentResolver as a file uri and read via its
            // descriptor.
            pfd = cr.openFileDescriptor(Uri.fromFile(file), "r");
            FileDescriptor fd = pfd.getFileDescriptor();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds only the size is read and no pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, options);
            // The bounds pass leaves a non-positive size when the data is not an image, so null is
            // returned without a second decode.
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;

            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, minSideLength, maxNumOfPixels);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFileDescriptor(fd, null, options);
        } catch (Exception | OutOfMemoryError e) {
            Logger.error(TAG, "loadThumbnail - file=" + file + ", Exception=" + e.getMessage(), e);
            return null;
        } finally {
            // The descriptor is closed in every case; a close failure is ignored because the
            // result is already decided.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Doubles the sample while the next step stays valid and the current one is still too big.
     * Example: 4000x3000 with no side limit and at most 1,000,000 pixels. Sample 1 (12M pixels)
     * and sample 2 (3M) are too big; sample 4 gives 1000x750 = 750,000, which fits, so 4 is
     * returned.
     */
    static int sampleSize(int width, int height, int minSideLength, int maxNumOfPixels) {
        int sample = 1;
        while (true) {
            int next = sample * 2;
            int w = width / next;
            int h = height / next;
            // Stops before a step that would shrink either side to zero pixels. This also ends the
            // loop for tiny images.
            if (w == 0 || h == 0) break;
            if (minSideLength != -1 && Math.min(w, h) < minSideLength) break;
            // With no limit at all the sample stays 1, the full size.
            if (maxNumOfPixels == -1 && minSideLength == -1) break;
            // Checks the pixel count at the current sample, not the next one, so the loop stops at
            // the first sample that fits. The long product keeps large images from overflowing
            // int.
            if (maxNumOfPixels != -1 && (long) (width / sample) * (height / sample) <= maxNumOfPixels) break;
            sample = next;
        }
        return sample;
    }
}
