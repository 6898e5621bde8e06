/*
 * Marks a video entry as a FileItem subtype, adding no fields or behavior.
 */
package com.leaf.filemaster.file.bean;

public class VideoItem extends FileItem {
}
