package com.leaf.filemaster.duplimage.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * the perceptual hash algorithm (average hash) and its related implementation
 */
public class PerceptualHash {
    /**
     * Static and shared by all calls. The threshold is set once, at the application start.
     */
    private static int hashSize = 0;                  // height of the sampled image, set by resetDefaults()
    private static int distanceThreshold = 0;               // images are similar when their hamming distance is below this value

    public static int getDistanceThreshold() {
        return distanceThreshold;
    }

    public static void setDistanceThreshold(int val) {
        distanceThreshold = val;
    }

    public static int getHashSize() {
        return hashSize;
    }

    public static void resetDefaults() {
        hashSize = 20;
    }

    /**
     * compute the fingerprint of an image file
     *
     * @param imgPath source file
     * @return the fingerprint as a hex string, or null if the image can't be decoded
     */
    public static String computeHash(String imgPath) {
        resetDefaults();

        // 16 x 20 gives 320 gray values, then 320 bits, then an 80-digit hex fingerprint.
        int wid = 16;
        int hei = getHashSize() > 0 ? getHashSize() : 20;
        int avg;

        String fingerPrint;
        Bitmap scaledImage = decodeScaled(imgPath, wid, hei);
        if (scaledImage != null) {
            int[] grays = toGrayPixels(scaledImage, wid, hei);
            //compute avg, and then compare every gray value with average
            avg = average(grays);
            int[] bits = binarize(grays, avg, wid, hei);

            fingerPrint = toHexString(bits);
        } else {
            fingerPrint = null;
        }

        return fingerPrint;
    }

    /**
     * scale a large original image file to a small image
     *
     * @param imgPath    source file
     * @param basicWidth expected width
     */
    public static Bitmap decodeScaled(String imgPath, int basicWidth, int basicHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the bounds. If the file can't be decoded, the sizes stay
        // non-positive, the sample size stays 1, and the second decode returns null.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, opts);
        int width = opts.outWidth;
        int height = opts.outHeight;
        opts.inSampleSize = computeSampleSize(width, height, basicWidth, basicHeight);
        opts.inJustDecodeBounds = false;
        Bitmap decodedBitmap = BitmapFactory.decodeFile(imgPath, opts);
        return decodedBitmap != null ? scaleBitmap(decodedBitmap, decodedBitmap.getWidth(), decodedBitmap.getHeight(), basicWidth, basicHeight) : null;
    }

    /**
     * compute the sample size used to decode the image
     */
    private static int computeSampleSize(int width, int height, int basicWidth, int basicHeight) {
        int scale = 1;
        // Decodes to about 8 times the target before the exact scale. For example, 4000x3000
        // against 128x160 gives min(31, 19) = 19. BitmapFactory rounds this down to a power of 2,
        // here 16.
        basicWidth *= 8;
        basicHeight *= 8;

        if (height > basicHeight && width > basicWidth) {
            int widthScale = Math.round((float) width / (float) basicWidth);
            int heightScale = Math.round((float) height / (float) basicHeight);
            scale = heightScale < widthScale ? heightScale : widthScale;
        }

        return scale;
    }

    /**
     * scale a bitmap to the expected width and height
     *
     * @param bitmap      the source bitmap
     * @param origWidth   original width
     * @param origHeight  original height
     * @param basicWidth  expected width
     * @param basicHeight expected height
     * @return the scaled bitmap
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int origWidth, int origHeight, int basicWidth, int basicHeight) {
        float width = origWidth;
        float height = origHeight;
        // Width and height are scaled separately, so the aspect ratio is not kept.
        float sx = basicWidth / width;
        float sy = basicHeight / height;
        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy);
        return Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
    }

    /**
     * get the gray pixel matrix
     *
     * @param bitmap
     * @return
     */
    private static int[] toGrayPixels(Bitmap bitmap, int wid, int hei) {
        int[] grays = new int[wid * hei];
        for (int i = 0; i < wid; i++) {
            for (int j = 0; j < hei; j++) {
                int color = bitmap.getPixel(i, j);
                // Column-major: index = i * hei + j, so each group of 4 bits lies within one
                // column.
                grays[i * hei + j] = toGray(color);
            }
        }
        return grays;
    }

    /**
     * get a single gray value from an ARGB color value
     *
     * @param color 0xAARRGGBB
     * @return
     */
    private static int toGray(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // BT.601 luma weights, with alpha ignored. For example, pure red gives 0.299 * 255 = 76.
        return (int) (0.299 * r + 0.587 * g + 0.114 * b);
    }

    /**
     * compute the integral average value of gray matrix
     *
     * @param grays
     * @return
     */
    private static int average(int[] grays) {
        int avg = 0;
        for (int i = 0; i < grays.length; i++) {
            avg += grays[i];
        }
        // Integer division truncates. The array always has 320 entries here, so the divisor is
        // never zero.
        avg = avg / grays.length;
        return avg;
    }

    /**
     * binarize the gray matrix by the given threshold
     *
     * @param grays
     * @param threshold
     * @return
     */
    private static int[] binarize(int[] grays, int threshold, int wid, int hei) {
        int[] bits = new int[wid * hei];
        for (int i = 0; i < bits.length; ++i) {
            // A value equal to the average counts as 1, so a uniform image gives all ones.
            if (grays[i] >= threshold) {
                bits[i] = 1;
            } else {
                bits[i] = 0;
            }
        }
        return bits;
    }

    /**
     * construct the fingerPrint from groups of 4 bits, each group transformed to a hex digit
     *
     * @return
     */
    private static String toHexString(int[] bits) {
        StringBuffer buf = new StringBuffer();
        // Steps by 4. The bit count (320) is a multiple of 4, so i + 3 stays in range.
        for (int i = 0; i < bits.length; i += 4) {
            int v = bits[i] * (int) Math.pow(2, 3) + bits[i + 1] * (int) Math.pow(2, 2) + bits[i + 2] * (int) Math.pow(2, 1)
                    + bits[i + 3];
            buf.append(Integer.toHexString(v));
        }
        return buf.toString();
    }

    /**
     * compare two strings which represent the finger print of images
     *
     * @return
     */
    public static int hammingDistance(String a, String b) {
        // Counts differing hex digits, not bits, so the range is 0 to 80. The length is taken from
        // a, so b must be at least as long.
        int distance = 0;
        int len = a.length();
        for (int i = 0; i < len; i++) {
            if (a.charAt(i) != b.charAt(i)) {
                distance++;
            }
        }
        return distance;
    }
}
