/*
 * Scores how sharp an image is: the file is decoded small, resized to 24x24, turned into grey
 * levels, and scored by edgeEnergy, where a higher number means more strong local contrast.
 * loadScaledBitmap reads the bounds first to choose a sample size, then decodes and resizes with
 * scaleBitmap, and toGrayMatrix feeds each pixel through toGray. No state is kept between calls.
 */
package com.leaf.filemaster.blurry.detect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

public class BlurScorer {
    /**
     * Score returned when the file can't be decoded; BlurryFilter counts it as below its threshold
     * of 500.
     */
    private static int defaultValue = 0;

    public static long blurScore(String path) {

        // 1. 读取缩略图
        Bitmap bitmap = loadScaledBitmap(path, 24, 24);
        if(bitmap == null){
            return defaultValue;
        }
        int width = 24;
        int height = 24;

        // Indexed [x][y], column first, matching getPixel(x, y).
        int[][] grayscale = toGrayMatrix(bitmap, 24, 24); //获得图片像素矩阵
        // 2. 计算模糊度分数
        return edgeEnergy(grayscale, width, height);
    }


    private static int[][] toGrayMatrix(Bitmap image, int width, int height) {
        int[][] grayscale = new int[width][height]; //像素矩阵

        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                grayscale[x][y] = BlurScorer.toGray(image.getPixel(x, y));
            }
        }
        return grayscale;
    }

    private static long edgeEnergy(int[][] grayscale, int width, int height) {
        long sum = 0L;
        if (width >= 1 && height >= 1) {
            int pixelCount = width * height;

            // 纵向与横向相邻像素差的乘积之和
            for (int x = 0; x < width - 1; ++x) {
                for (int y = 1; y < height; ++y) {
                    // A term is large only where a pixel differs from both the pixel above it and
                    // the one to its right, so soft edges add little. The last column and first
                    // row are skipped to stay in bounds. Each term is at most 255*255, so the 529
                    // terms fit easily in a long.
                    sum += Math.abs(grayscale[x][y] - grayscale[x][y - 1]) * Math.abs(grayscale[x][y] - grayscale[x + 1][y]);
                }
            }
            // Divides by all 576 pixels, not by the 529 terms summed; for example, a sum of 288000
            // gives 500.
            sum /= pixelCount;
        }
        return sum;

    }


    public static Bitmap loadScaledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Example: a 4000x3000 photo against 192x192 (8 times 24) gives ratios 21 and 16, and the
        // smaller, 16, decodes it near 250x187 before the final resize.
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, width, height);

        options.inJustDecodeBounds = false;
        Bitmap result = BitmapFactory.decodeFile(path, options);
        if (result != null) {
            result = scaleBitmap(result, result.getWidth(), result.getHeight(), width, height);
        }
        return result;
    }

    private static int calculateSampleSize(int srcWidth, int srcHeight, int newWidth, int newHeight) {
        int inSampleSize = 1;
        int neededWidth = newWidth * 8;
        int neededHeight = newHeight * 8;

        // Images that are not larger than 192 on both sides decode at full size.
        if (srcHeight > neededHeight && srcWidth > neededWidth) {
            int widthRatio = Math.round((float) srcWidth / (float) neededWidth);
            int heightRatio = Math.round((float) srcHeight / (float) neededHeight);
            if (heightRatio < widthRatio) {
                inSampleSize = heightRatio;
            } else {
                inSampleSize = widthRatio;
            }
        }
        return inSampleSize;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int srcWidth, int srcHeight, int newWidth, int newHeight) {
        float width = srcWidth;
        float height = srcHeight;
        Matrix matrix = new Matrix();
        // Each axis is scaled separately, so the aspect ratio isn't kept and the result comes out
        // at newWidth by newHeight.
        matrix.postScale(newWidth / width, newHeight / height);
        return Bitmap.createBitmap(bitmap, 0, 0, (int) width, (int) height, matrix, true);
    }


    private static int toGray(int color) {
        // Weighted sum of the green, red and blue channels of the ARGB int, giving roughly 0 to
        // 255; alpha is ignored.
        return (int) ((color >> 8 & 255) * 0.587D + 0.299D * (color >> 16 & 255) + (color & 255) * 0.114D);
    }


}
