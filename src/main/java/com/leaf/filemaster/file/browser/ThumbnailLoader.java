package com.leaf.filemaster.file.browser;

/**
 * A thumbnail loader FileBrowser can stop on release.
 */
public interface ThumbnailLoader {

    void stop(boolean interrupt);
}
