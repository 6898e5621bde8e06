package com.leaf.filemaster.recycle;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.leaf.filemaster.databases.diskcache.ImageCacheUtils;
import com.leaf.filemaster.databases.recycle.TrashBackupManager;
import com.leaf.filemaster.recycle.model.RecycleRecord;
import com.leaf.filemaster.util.MediaFileUtils;

import java.io.File;

import superfile.file.manager.R;

/**
 * The trash rows, newest first. Restore puts the kept copy back where the file was; delete drops
 * the kept copy. Both then remove the row, and the cursor's notification refreshes the list.
 */
public class RecycleBinFragment extends Fragment implements View.OnClickListener {
	private ListView listView;
	private TrashAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_recycle_bin, container, false);
		listView = (ListView) layout.findViewById(R.id.recycle_list);
		listView.setEmptyView(layout.findViewById(R.id.recycle_empty));
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new TrashAdapter(getActivity(), TrashBackupManager.queryAll(getActivity()));
		listView.setAdapter(adapter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// changeCursor closes the old cursor, so the query's cursor is not kept past the view.
		adapter.changeCursor(null);
	}

	@Override
	public void onClick(View v) {
		// bindView leaves the row's record on each button.
		final RecycleRecord record = (RecycleRecord) v.getTag();
		final boolean restore = v.getId() == R.id.recycle_restore;
		// Application context, because the thread may run after the fragment is detached and
		// getActivity gives null.
		final Context context = getActivity().getApplicationContext();
		// Copying and database work stay off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The same full path is the kept copy's key: "/sdcard/DCIM" and "a.jpg" give
				// "/sdcard/DCIM/a.jpg".
				String path = record.path + File.separator + record.name;
				if (restore) {
					if (!ImageCacheUtils.restoreFile(context, path, new File(path))) {
						// A failed restore keeps the copy and the row, so it can be tried again.
						return;
					}
					// The media store lists the restored file again.
					MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
				}
				// The copy goes before the row; removing the row refreshes the list.
				ImageCacheUtils.removeFile(context, path);
				TrashBackupManager.deleteRecord(record.path, record.name);
			}
		}).start();
	}

	private class TrashAdapter extends CursorAdapter {

		public TrashAdapter(Context context, Cursor cursor) {
			// autoRequery: a row removed through the provider refreshes the list.
			super(context, cursor, true);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = LayoutInflater.from(context).inflate(R.layout.recycle_bin_item, parent, false);
			// Listeners are set once per view; the record they act on comes from the tags.
			view.findViewById(R.id.recycle_restore).setOnClickListener(RecycleBinFragment.this);
			view.findViewById(R.id.recycle_delete).setOnClickListener(RecycleBinFragment.this);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			RecycleRecord record = new RecycleRecord();
			record.path = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
			record.name = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
			record.dateDeleted = cursor.getLong(cursor.getColumnIndexOrThrow("delete_time"));
			int days = TrashBackupManager.daysSince(record.dateDeleted);
			// The thumbnail comes from the kept copy, since the original path no longer holds the
			// file.
			MediaFileUtils.setThumbnail((ImageView) view.findViewById(R.id.recycle_icon),
					ImageCacheUtils.getFile(context, record.path + File.separator + record.name), true);
			((TextView) view.findViewById(R.id.recycle_name)).setText(record.name);
			((TextView) view.findViewById(R.id.recycle_folder)).setText(record.path);
			((TextView) view.findViewById(R.id.recycle_days)).setText(
					context.getResources().getQuantityString(R.plurals.recycle_days_ago, days, days));
			// Views are reused, so the tags are replaced on every bind.
			view.findViewById(R.id.recycle_restore).setTag(record);
			view.findViewById(R.id.recycle_delete).setTag(record);
		}
	}
}
