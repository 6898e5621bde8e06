package com.leaf.filemaster.model;

/**
 * One file handed to DeleteDialog: path is deleted, type picks the media table (1 image, 2 audio
 * or document, 3 video).
 */
public class DeleteItem {
    public String path;
    public String name;
    public int type;
    public int position;
    public long mediaId;
    public String thumbnailPath;
    public String iconUri;
}
