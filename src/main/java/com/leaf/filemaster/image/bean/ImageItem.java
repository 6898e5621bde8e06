/*
 * Image entry that adds to FileItem a title, media bucket id and name, a subtitle and an optional
 * recycle record.
 */
package com.leaf.filemaster.image.bean;

import com.leaf.filemaster.file.bean.FileItem;
import com.leaf.filemaster.recycle.model.RecycleRecord;

public class ImageItem extends FileItem {
    public String title;
    public int bucketId;
    public String bucketName;
    public String subtitle;
    public RecycleRecord recycleItem;
}
