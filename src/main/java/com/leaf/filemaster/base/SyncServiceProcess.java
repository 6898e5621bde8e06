/*
 * IntentService that rebuilds the duplicate-image table. It loads the camera image records, clears
 * the table, then writes one row per record with a non-empty path. Each row holds an MD5 of the
 * path and, when one is computed, the perceptual hash. LeafApplication starts it in processes not
 * named after the package.
 */
package com.leaf.filemaster.base;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.leaf.filemaster.databases.duplimage.DuplimageDao;
import com.leaf.filemaster.duplimage.scan.DuplicateImageManager;
import com.leaf.filemaster.duplimage.scan.PerceptualHash;
import com.leaf.filemaster.recycle.model.RecycleRecord;
import com.leaf.filemaster.util.FormatUtils;

import java.util.List;

public class SyncServiceProcess extends IntentService {

	private Context appContext;

	public SyncServiceProcess() {
		super("SynchroService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		appContext = getApplicationContext();
		syncDuplicateImages();
	}

	private synchronized void syncDuplicateImages() {
		List<RecycleRecord> records = DuplicateImageManager.loadCameraImages();
		// Records are loaded before the table is cleared, so the table stays empty only while rows
		// are being inserted.
		DuplimageDao.resetTable(appContext);
		if (records != null) {
			for (RecycleRecord itemRec : records) {
				String path = itemRec.name;
				if (!TextUtils.isEmpty(path)) {
					ContentValues record = new ContentValues();
					String hash = PerceptualHash.computeHash(path);
					record.put("pmd", FormatUtils.md5(path));
					// A row whose hash comes back empty is stored without an fp value.
					if (!TextUtils.isEmpty(hash)) {
						record.put("fp", hash);
					}
					DuplimageDao.insertRecord(appContext, record);
				}
			}
		}
	}

}
