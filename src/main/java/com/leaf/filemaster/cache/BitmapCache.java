package com.leaf.filemaster.cache;

import android.support.v4.c.g;

public class BitmapCache extends g {
	
	private static BitmapCache instance;

	public BitmapCache(int maxSize) {
		super(maxSize);
	}
	
	/**
	 * maxSize only counts on the first call; later calls return the existing cache.
	 */
	public static BitmapCache getInstance(int maxSize) {
		if (instance == null) {
			instance = new BitmapCache(maxSize);
		}
		return instance;
	}
}
