package com.leaf.filemaster.util;

import android.content.Context;
import android.text.format.Formatter;

import com.leaf.filemaster.base.LeafApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {

    /**
     * Hex MD5 of the given string (not of a file's content); keys the fingerprint table.
     */
    public static String md5(String text) {
        try {
            // Android's default charset is UTF-8, so non-ASCII text is hashed by its UTF-8 bytes.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The mask gives 0 to 255, so each byte is exactly two digits: -1 prints "ff".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Size in bytes as text with its unit, e.g. "1.00 kB".
     */
    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    public static String formatFileSizeAppContext(long size) {
        return formatFileSize(LeafApplication.getAppContext(), size);
    }

    /**
     * The day of a time in milliseconds, "yyyy-MM-dd"; callers group by it and read the year
     * from its start.
     */
    public static String formatDate(long millis) {
        // A new format per call, since SimpleDateFormat is not thread-safe. Locale.US keeps ASCII
        // digits; the device time zone decides the day.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    /**
     * A duration in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            // 3725000 ms gives "1:02:05"; 65000 ms gives "1:05". Fractions of a second are
            // dropped.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
