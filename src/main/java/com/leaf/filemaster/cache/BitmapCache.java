/*
 * LRU cache of bitmaps keyed by string, with a lazily created shared instance and entries sized in
 * bytes.
 */
package com.leaf.filemaster.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

public class BitmapCache extends LruCache<String, Object> {
	
	private static BitmapCache instance;

	public BitmapCache(int maxSize) {
		super(maxSize);
	}
	
	public static BitmapCache getInstance(int maxSize) {
		// Only the first call's maxSize takes effect; later values are ignored.
		if (instance == null) {
			instance = new BitmapCache(maxSize);
		}
		return instance;
	}

	public Bitmap getBitmap(String key) {
		// Values put as a BitmapDrawable must be read with get, because this cast expects a
		// Bitmap.
		return (Bitmap) get(key);
	}

	public void addBitmap(String key, Bitmap bitmap) {
		put(key, bitmap);
	}

	/**
	 * Callers give maxSize in bytes, so entries are measured in bytes too.
	 */
	@Override
	protected int sizeOf(String key, Object value) {
		if (value instanceof BitmapDrawable) {
			value = ((BitmapDrawable) value).getBitmap();
		}
		// For example, a 100 by 100 ARGB_8888 bitmap counts 40000; any value that is not a bitmap
		// counts 1.
		return value instanceof Bitmap ? ((Bitmap) value).getByteCount() : 1;
	}
}
