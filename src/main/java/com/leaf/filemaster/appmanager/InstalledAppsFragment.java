/*
 * Lists the rows of AppsDao.querySystemApps through a CursorAdapter and shows their count and
 * total apksize in the header. Tapping a row opens the platform's application details settings for
 * that package. The cursor is queried on the calling thread in onActivityCreated and handed both
 * to the adapter and, through a message, to handleMessage, which walks it to sum the sizes.
 * SystemAppHandler reaches the fragment only through a weak reference, and onDestroyView detaches
 * the cursor from the adapter.
 */
package com.leaf.filemaster.appmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.leaf.filemaster.databases.myapps.AppsDao;
import com.leaf.filemaster.util.FormatUtils;

import java.lang.ref.WeakReference;

import superfile.file.manager.R;

/****
 * Apps 列表
 * 
 *
 */
public class InstalledAppsFragment extends Fragment {
	protected AppManager appManager;
	private ListView listView;
	private TextView occupiedText;
	private TextView itemCountText;
	private SystemAppAdapter cursorAdapter;

	/**
	 * Created along with the fragment, so it is bound to the looper of the thread that constructs
	 * the fragment.
	 */
	private Handler handler = new SystemAppHandler(this);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(
				R.layout.fragment_manager_apps, container, false);
		bindViews(layout);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (appManager == null) {
			appManager = AppManager.getInstance(getActivity());
		}
		loadCursor();
	}

	private void bindViews(View layout) {
		listView = (ListView) layout.findViewById(R.id.listview);
		occupiedText = (TextView) layout.findViewById(R.id.head_occupied);
		itemCountText = (TextView) layout.findViewById(R.id.head_item);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (position <= 0 || isAdded()) {
					// There is no header here, so position is the adapter index directly. getItem
					// returns the shared cursor moved to that row.
					if (cursorAdapter != null
							&& cursorAdapter.getCount() > position) {
						Cursor cursor = (Cursor) cursorAdapter
								.getItem(position);
						if (cursor != null && cursor.getCount() > 0) {
							String pkg = cursor.getString(cursor
									.getColumnIndexOrThrow("package"));
							// 跳转到系统详细页面
							openAppDetails(pkg);
						}
					}
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (cursorAdapter != null) {
			// Closes the cursor this view's list was showing.
			cursorAdapter.changeCursor(null);
		}
	}

	private void openAppDetails(String appPackageName) {
		Intent intent = new Intent(
				android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package-scheme URI selects which app the settings screen shows.
		intent.setData(Uri.fromParts("package", appPackageName, null));
		startActivity(intent);
	}

	private void loadCursor() {
		// Queried synchronously. A null cursor leaves the list without an adapter and the header
		// stats unchanged.
		Cursor cursor = AppsDao.querySystemApps(getActivity());
		if (cursor != null) {
			cursorAdapter = new SystemAppAdapter(getActivity(), cursor);
			listView.setAdapter(cursorAdapter);
			if(handler != null){
				// The stats are computed later in handleMessage, after the adapter already holds
				// the same cursor.
				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.obj = cursor;
				handler.sendMessage(msg);
			}
		}
	}

	private void updateStats(int num, long occupied) {
		occupiedText.setText(getString(R.string.occupied_colon, FormatUtils
				.formatFileSize(getActivity(), occupied)));
		itemCountText.setText(getString(R.string.itme_colon, String.valueOf(num)));
	}

	/**
	 * Static, with a WeakReference, so queued messages don't keep the fragment reachable. Once the
	 * fragment is collected, messages are dropped.
	 */
	private static class SystemAppHandler extends Handler {
		private WeakReference<InstalledAppsFragment> fragmentRef;

		public SystemAppHandler(InstalledAppsFragment fragment) {
			fragmentRef = new WeakReference<InstalledAppsFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			if (fragmentRef.get() != null) {
				fragmentRef.get().handleMessage(msg);
			}
		}
	}

	public void handleMessage(Message msg) {
		if (isAdded()) {
			switch (msg.what) {
			case 1:
				Cursor cursor = (Cursor) msg.obj;
				// An empty cursor leaves the header unchanged. Walking the shared cursor doesn't
				// disturb the list, because CursorAdapter moves it to each row before binding.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					long occupied = 0;
					// Sums apksize over all rows. For example, rows of 100, 200 and 300 give
					// occupied 600 and a count of 3.
					do {
						long totalSize = cursor.getLong(cursor
								.getColumnIndexOrThrow("apksize"));
						occupied += totalSize;
					} while (cursor.moveToNext());
					updateStats(cursor.getCount(), occupied);
				}
				break;
			default:
				break;
			}
		}
	}

	private class SystemAppAdapter extends CursorAdapter {
		private Context context;
		private PackageManager packageManager;

		public SystemAppAdapter(Context context, Cursor cursor) {
			// With autoRequery set to true, the adapter watches the cursor for content changes and
			// requeries it.
			super(context, cursor, true);
			this.context = context;
			packageManager = this.context.getPackageManager();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates without a parent and caches the child views in a holder, so bindView does
			// no lookups.
			View view = getLayoutInflater(null).inflate(
					R.layout.fragment_systemapp_item, null);
			SystemAppViewHolder holder = new SystemAppViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.app_icon);
			holder.title = (TextView) view.findViewById(R.id.app_title);
			holder.size = (TextView) view.findViewById(R.id.app_size);
			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View convertView, Context context, Cursor cursor) {
			SystemAppViewHolder holder = (SystemAppViewHolder) convertView
					.getTag();

			String pkg = cursor.getString(cursor
					.getColumnIndexOrThrow("package"));
			String title = cursor.getString(cursor
					.getColumnIndexOrThrow("name"));
			long size = cursor.getLong(cursor.getColumnIndexOrThrow("apksize"));

			holder.title.setText(title);
			holder.size.setText(FormatUtils.formatFileSize(context, size));
			// 加载图标
			if (!TextUtils.isEmpty(pkg)) {
				Drawable drawable;
				try {
					drawable = packageManager.getApplicationIcon(pkg);
					holder.icon.setImageDrawable(drawable);
				} catch (PackageManager.NameNotFoundException e) {
					holder.icon.setImageResource(R.drawable.thumb_home_apk_icon);
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Holds the child views of one row, kept as that row's tag.
	 */
	static class SystemAppViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView size;
	}
}
