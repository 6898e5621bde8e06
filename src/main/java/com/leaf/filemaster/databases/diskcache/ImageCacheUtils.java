package com.leaf.filemaster.databases.diskcache;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies of recycled files, each kept under its original full path inside the app's "recycle"
 * folder, so the recycle bin can put it back.
 */
public class ImageCacheUtils {

    /**
     * Where the copy of the file at key is kept.
     */
    public static File getFile(Context context, String key) {
        // The key is a full path nested under the folder: "/sdcard/DCIM/a.jpg" becomes
        // recycle/sdcard/DCIM/a.jpg.
        return new File(context.getExternalFilesDir("recycle"), key);
    }

    public static void saveFile(Context context, String key, File file) {
        copy(file, getFile(context, key));
    }

    /**
     * Copies the kept file back to target; false when there is none or it cannot be written.
     */
    public static boolean restoreFile(Context context, String key, File target) {
        return copy(getFile(context, key), target);
    }

    public static void removeFile(Context context, String key) {
        getFile(context, key).delete();
    }

    private static boolean copy(File from, File to) {
        // The nested folders of the original path may not exist yet.
        to.getParentFile().mkdirs();
        try {
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            Log.w("ImageCacheUtils", "copy " + from + " -> " + to, e);
            return false;
        }
    }
}
