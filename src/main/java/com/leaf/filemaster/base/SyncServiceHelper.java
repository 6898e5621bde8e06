/*
 * IntentService whose onHandleIntent only stores the application context and does no other work.
 */
package com.leaf.filemaster.base;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class SyncServiceHelper extends IntentService {

	private Context appContext;

	public SyncServiceHelper() {
		super("SyncServiceHelper");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		appContext = getApplicationContext();
	}

}
