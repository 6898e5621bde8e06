/*
 * Plain holder for one document file's name, path, size, modification time, MIME type and
 * selection flag.
 */
package com.leaf.filemaster.document.model;

/**
 * 记录文档文件信息
 */
public class DocumentInfo {

    public String name;
    public String path;
    public long size;
    public boolean selected = false;
    public long lastModified;
    public String mimeType;


}
