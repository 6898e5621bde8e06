package com.leaf.filemaster.music.model;

/**
 * One audio or video row of the media store, with its selection flag.
 */
public class MediaFileItem {

	public int id;
	public String title;
	public String path;
	public String artist;
	public long size;
	public long duration;
	public long albumId;
	public long dateModified;
	public String albumArtUri;
	public String thumbnailPath;
	public boolean selected;
}
