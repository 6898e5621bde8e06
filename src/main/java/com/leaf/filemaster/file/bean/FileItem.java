package com.leaf.filemaster.file.bean;

/**
 * A media file; two items are equal when their paths are.
 */
public class FileItem {
    public String path;
    public String name;
    public long size;
    public int type;

    @Override
    public boolean equals(Object o) {
        // A null path equals nothing, not even itself; hashCode gives such items 0.
        return o instanceof FileItem && path != null && path.equals(((FileItem) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
