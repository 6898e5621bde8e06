package com.leaf.filemaster.file.browser;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the storage roots the file browser can show.
 */
public class StorageHelper {

    public static boolean isStorageReady() {
        // A read-only mount does not count as ready.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * "sdCard" is the primary shared storage; "externalSdCard" a mounted removable card, when there
     * is one.
     */
    public static Map<String, File> getStorageDirectories() {
        Map<String, File> storages = new HashMap<String, File>();
        File sdCard = Environment.getExternalStorageDirectory();
        storages.put("sdCard", sdCard);
        // Some devices list removable storage in this variable as colon-separated paths; without
        // it, only "sdCard" is returned.
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String path : secondary.split(":")) {
                File dir = new File(path);
                if (dir.isDirectory() && dir.canRead() && !dir.equals(sdCard)) {
                    // Only the first readable folder other than primary storage is kept.
                    storages.put("externalSdCard", dir);
                    break;
                }
            }
        }
        return storages;
    }
}
