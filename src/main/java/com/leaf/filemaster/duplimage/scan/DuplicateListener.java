/*
 * Receives scan progress from findDuplicates as an integer percentage, once per image.
 */
package com.leaf.filemaster.duplimage.scan;

public interface DuplicateListener {
    void onProgress(int progress);
}
