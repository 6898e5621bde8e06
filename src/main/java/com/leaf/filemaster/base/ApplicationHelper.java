package com.leaf.filemaster.base;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.b.a.b.a.g;
import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.b.a.b.e_2;
import com.leaf.filemaster.duplimage.scan.PerceptualHash;

public class ApplicationHelper extends Application {

	private static Context appContext;

	/**
	 * Sets the shared static context, so the background work below can run before onCreate.
	 */
	public ApplicationHelper(Context context) {
		appContext = context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	public void startBackgroundInit() {
		// Image loader setup and the threshold call run off the calling thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initImageLoader(appContext);
				startDuplicateScan();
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
		c_2 defaultOptions = new c_2.a().a(0).b(true).c(true).d(false).a(true).a();
		// 10 * 1024 * 1024 = 10,485,760 and 2 * 1024 * 1024 = 2,097,152.
		e_2 config = new e_2.a(context).a(3).a(new com.b.a.a.b.a.c()).c(10 * 1024 * 1024).b(2 * 1024 * 1024).a(new com.b.a.a.a.b.c()).a(g.LIFO).a(defaultOptions).a();
		d_2.a().a(config);
	}

	private void startDuplicateScan() {
		// Only sets the threshold; no scan is started here.
		PerceptualHash.setDistanceThreshold(15);
	}

}
