/*
 * Sort key for an image folder. Folders named camera or DCIM, in any case, sort first, other named
 * folders follow alphabetically ignoring case, and folders with no name sort last. compareTo casts
 * its argument, so comparing against any other type throws ClassCastException.
 */
package com.leaf.filemaster.image.bean;

import android.text.TextUtils;

/**
 * The bucket sort key
 */
public class BucketSortKey implements Comparable {
    /** The folder name **/
    public String folderName;
    /**
     * Folder path, total byte size, image count and media bucket id travel with the key; the
     * comparison reads only folderName.
     */
    public String path;
    public long totalSize;
    public int count;

    public int bucketId;

    public BucketSortKey() {
    }

    @Override
    public int compareTo(Object another) {
        return compareWithKey((BucketSortKey) another);
    }

    /**
     * Returns a negative value when this key should come first. A null another is treated like an
     * unnamed key.
     */
    public int compareWithKey(BucketSortKey another) {
        // A key with an empty folderName returns 1 against a named key (0 against another empty
        // one), so such keys sort after named ones.
        int result = another == null || TextUtils.isEmpty(another.folderName) ? 0 : 1;
        if (!TextUtils.isEmpty(this.folderName)) {
            if (another == null || TextUtils.isEmpty(another.folderName)) {
                result = -1;
            } else if ((this.folderName.equalsIgnoreCase("camera") || this.folderName.equalsIgnoreCase("DCIM"))
                    && !another.folderName.equalsIgnoreCase("camera") && !another.folderName.equalsIgnoreCase("DCIM")) {
                // This is camera or DCIM and the other is not, so this comes first; for example
                // "DCIM" against "Download" gives -1.
                result = -1;
            } else if ((another.folderName.equalsIgnoreCase("camera") || another.folderName.equalsIgnoreCase("DCIM"))
                    && !this.folderName.equalsIgnoreCase("camera") && !this.folderName.equalsIgnoreCase("DCIM")) {
                result = 1;
            } else if ((this.folderName.equalsIgnoreCase("camera") || this.folderName.equalsIgnoreCase("DCIM")) && another.folderName.matches("\\d*")) {
                result = -1;
            } else if ((another.folderName.equalsIgnoreCase("camera") || another.folderName.equalsIgnoreCase("DCIM")) && this.folderName.matches("\\d*")) {
                result = 1;
            } else {
                // Reached when both names are camera/DCIM or neither is; for example "download"
                // against "Screenshots" gives a negative value because 'd' precedes 's' ignoring
                // case.
                result = this.folderName.compareToIgnoreCase(another.folderName);
            }
        }
        return result;
    }
}
