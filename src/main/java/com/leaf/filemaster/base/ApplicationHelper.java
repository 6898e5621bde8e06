/*
 * Keeps a static application context and offers helpers that start the three sync services and, on
 * a background thread, configure the shared ImageLoader and the perceptual-hash distance
 * threshold. The context comes from the constructor argument or from onCreate, and every start
 * method uses it, so one of the two must run before them.
 */
package com.leaf.filemaster.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.leaf.filemaster.duplimage.scan.PerceptualHash;

public class ApplicationHelper extends Application {

	private static Context appContext;

	public ApplicationHelper(Context context) {
		appContext = context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public void startBackgroundInit() {
		// Image-loader setup and the threshold run off the calling thread, so the loader is ready
		// only after this thread has finished.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initImageLoader(appContext);
				setDuplicateThreshold();
			}
		}).start();
	}

	public void startSyncProcess() {
		Intent intent = new Intent(appContext, SyncServiceProcess.class);
		appContext.startService(intent);
	}

	public void startSyncHelper() {
		Intent intent = new Intent(appContext, SyncServiceHelper.class);
		appContext.startService(intent);
	}

	public void startSyncService() {
		Intent intent = new Intent(appContext, SyncService.class);
		appContext.startService(intent);
	}

	public static void initImageLoader(Context context) {
		// Default display options cache in memory and on disk, ignore EXIF orientation and clear
		// the target view before each load.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().showImageOnLoading(0).cacheInMemory(true).cacheOnDisk(true).considerExifParams(false).resetViewBeforeLoading(true).build();
		// Three loader threads, last-in-first-out task order, a weak-reference memory cache with a
		// 2 MB size setting, a 10485760-byte disk cache with MD5-named files, and
		// ApkImageDownloader as the image source.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(3).memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache()).diskCacheSize(10 * 1024 * 1024).memoryCacheSize(2 * 1024 * 1024).diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).defaultDisplayImageOptions(defaultOptions).imageDownloader(new ApkImageDownloader(context)).build();
		ImageLoader.getInstance().init(config);
	}

	private void setDuplicateThreshold() {
		PerceptualHash.setDistanceThreshold(15);
	}

}
