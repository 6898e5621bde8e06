/*
 * Plain mutable record describing one recycled file: its dates, type, naming, location,
 * visibility, size, MIME type and status.
 */
package com.leaf.filemaster.recycle.model;

public class RecycleRecord {
    public long dateAdded;
    public long dateDeleted;
    public int type;
    public String name;
    public String extension;
    public String path;
    public int position;
    public boolean hidden;
    public long size;
    public String mimeType;
    public int status;

}
