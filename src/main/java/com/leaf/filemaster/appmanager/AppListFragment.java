/*
 * Lists the app rows from AppsDao.queryUserApps under a header that opens the system-apps screen,
 * with a details dialog, launching and uninstalling for each row. Loading runs on a plain thread
 * that sends numbered messages through the inherited handler: code 1 for each row with the running
 * size total, then code 5 with the finished list. handleMessage switches on these codes and also
 * on 2 (reload), 3 (launch) and 4 (uninstall). A content observer registered in bindViews posts
 * code 2 when the provider URI changes, so the list refreshes itself. Row icons load on the
 * executor and are kept in a BitmapCache.
 */
package com.leaf.filemaster.appmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.leaf.filemaster.appmanager.apk.ApkInfo;
import com.leaf.filemaster.base.BaseFragment;
import com.leaf.filemaster.base.LeafApplication;
import com.leaf.filemaster.cache.BitmapCache;
import com.leaf.filemaster.databases.myapps.AppsContentProvider;
import com.leaf.filemaster.databases.myapps.AppsDao;
import com.leaf.filemaster.util.AppUtils;
import com.leaf.filemaster.util.FormatUtils;
import com.leaf.filemaster.video.DrawableCallback;
import com.leaf.filemaster.widget.dialog.BaseDialog;
import com.leaf.filemaster.widget.material.MaterialRippleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import superfile.file.manager.R;

/****
 * APP 列表
 * 
 */
public class AppListFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * appManager is fetched once in onActivityCreated and kept for later calls; executor is created
	 * in onActivityCreated and set back to null in onDestroy.
	 */
	protected AppManager appManager;
	private ListView appList;
	private View headerView;
	private TextView occupiedText;
	private TextView itemCountText;
	private AppListAdapter adapter;
	private AppsObserver observer;
	/**
	 * Each startLoading call replaces this reference, so onDestroy can only interrupt the most recent
	 * loader.
	 */
	private Thread loaderThread;
	private ExecutorService executor = null;

	/**
	 * bindViews runs here, before onActivityCreated, so the header, the item listener and the
	 * content observer exist before the adapter and the first load are set up.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_app_layout, container,
				false);
		bindViews(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (appManager == null) {
			appManager = AppManager.getInstance(getActivity());
		}
		// The executor must exist before getView can run, because loadIcon hands every uncached
		// icon to it, so initAdapter comes after this line.
		executor = Executors.newCachedThreadPool();
		initAdapter();
	}

	@SuppressWarnings("deprecation")
	private View createHeaderView() {
		// The header is inflated without a parent. Tapping the whole header or its app_view button
		// leads to openAppSystem; the button goes through this fragment's onClick.
		View view = getLayoutInflater(null).inflate(R.layout.fragment_manager_apps_header, null);
		MaterialRippleButton viewApps = (MaterialRippleButton) view
				.findViewById(R.id.app_view);
		viewApps.setOnClickListener(this);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAppSystem();
			}
		});
		return view;
	}

	private void openAppSystem() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), AppSystemActivity.class);
		getActivity().startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	private void bindViews(View view) {
		appList = (ListView) view.findViewById(R.id.app_list);
		occupiedText = (TextView) view.findViewById(R.id.head_occupied);
		itemCountText = (TextView) view.findViewById(R.id.head_item);
		headerView = createHeaderView();
		if (headerView != null) {
			appList.addHeaderView(headerView);
		}
		appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The header sits at position 0, so list position n maps to adapter item n-1. For
				// example, position 3 shows item 2, and the count check keeps n-1 inside the list.
				if (position >= 1 && isAdded()) {
					if (adapter != null && adapter.getCount() >= position) {
						ApkInfo info = (ApkInfo) adapter
								.getItem(position - 1);
						if (info != null) {
							showDetailDialog(getActivity(), info);
						}
					}
				}
			}
		});
		// The observer is built only once, so onDestroy unregisters the same instance that was
		// registered here.
		if (observer == null) {
			observer = new AppsObserver(handler);
		}
		// This is registered for this exact URI only (notifyForDescendants is false). Changes to
		// it reach AppsObserver, which schedules a reload.
		getActivity().getContentResolver().registerContentObserver(
				AppsContentProvider.getContentUri(getActivity(), 1), false, observer);
	}

	/**
	 * num is the cursor's row count and occupied is the running total of apksize, formatted by
	 * FormatUtils for the label.
	 */
	private void updateStats(int num, long occupied) {
		occupiedText.setText(getString(R.string.occupied_colon, FormatUtils
				.formatFileSize(getActivity(), occupied)));
		itemCountText.setText(getString(R.string.itme_colon, String.valueOf(num)));
	}

	private void initAdapter() {
		adapter = new AppListAdapter(getActivity());
		appList.setAdapter(adapter);
		startLoading();
	}

	private void startLoading() {
		// Each call starts a new thread and overwrites loaderThread. If the query yields no rows,
		// no code 5 message is sent, so the adapter keeps its previous list.
		loaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<ApkInfo> list = queryApps();
				if (list != null) {
					Message msg = handler.obtainMessage();
					msg.what = 5;
					msg.obj = list;
					handler.sendMessage(msg);
				}
			}
		});
		loaderThread.start();
	}

	/**
	 * Runs on the loader thread. Returns null when the cursor is null or empty; otherwise it
	 * returns one ApkInfo per row read.
	 */
	private List<ApkInfo> queryApps() {
		Cursor cursor = AppsDao.queryUserApps(getActivity());
		List<ApkInfo> list = null;
		if (cursor != null && cursor.getCount() > 0) {
			list = new ArrayList<ApkInfo>();
			cursor.moveToFirst();
			// This is the sum of apksize over the rows read so far. With rows of 10, 20 and 30,
			// the three code 1 messages carry 10, 30 and 60, each with arg1 set to 3.
			long occupied = 0;
			// An exception ends the walk but keeps the rows already added, so a partial list can
			// still be returned.
			try {
				do {
					String name = cursor.getString(cursor
							.getColumnIndex("name"));
					String version = cursor.getString(cursor
							.getColumnIndex("version"));
					long totalSize = cursor.getLong(cursor
							.getColumnIndex("apksize"));
					long firstTime = cursor.getLong(cursor
							.getColumnIndex("fisttime"));
					String pkg = cursor.getString(cursor
							.getColumnIndex("package"));
					// 取得信息
					ApkInfo info = new ApkInfo();
					info.appLabel = name;
					info.versionName = version;
					info.installTime = firstTime;
					info.packageName = pkg;
					info.fileSize = totalSize;
					list.add(info);
					occupied += totalSize;

					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.arg1 = cursor.getCount();
					msg.obj = occupied;
					handler.sendMessage(msg);
				} while (cursor.moveToNext());
			} catch (Exception e) {
			}
		}
		// The cursor is closed after the loop, including when the loop ended through the caught
		// exception.
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * A null or empty package name is ignored; otherwise AppManager performs the uninstall.
	 */
	public void uninstallPackage(String pkg) {
		if (!TextUtils.isEmpty(pkg)) {
			appManager.uninstall(pkg);
		}
	}

	// 打开app
	public void openApp(Context context, String pkg) {
		AppUtils.launchApp(context, pkg);
	}

	@Override
	public void onClick(View v) {
		// An uninstall click doesn't act directly. The row's package, stored as the button's tag
		// in getView, travels through message 4 to uninstallPackage.
		if (isAdded()) {
			switch (v.getId()) {
			case R.id.app_uninstall:
				// 卸载app
				String pkg = (String) v.getTag();
				if (!TextUtils.isEmpty(pkg)) {
					Message msg = handler.obtainMessage();
					msg.obj = pkg;
					msg.what = 4;
					handler.sendMessage(msg);
				}
				break;
			case R.id.app_view:
				openAppSystem();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Built with the fragment's handler, so onChange is delivered on that handler's thread.
	 */
	private class AppsObserver extends ContentObserver {
		public AppsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);
			if (isAdded()) {
				// The reload is posted 100 ms later as message 2 rather than run inline.
				handler.sendEmptyMessageDelayed(2, 100);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handleMessage(Message msg) {
		// Messages that arrive after the fragment is detached are dropped.
		if (isAdded()) {
			switch (msg.what) {
			case 1:
				// arg1 is the cursor's row count and obj is the boxed running total from
				// queryApps.
				long occupied = (Long) msg.obj;
				updateStats(msg.arg1, occupied);
				break;
			case 2:
				startLoading();
				break;
			case 3:
				openApp(getActivity(), (String) msg.obj);
				break;
			case 4:
				uninstallPackage((String) msg.obj);
				break;
			case 5:
				// The list built on the loader thread replaces the adapter's list as a whole.
				List<ApkInfo> list = (List<ApkInfo>) msg.obj;
				if (adapter != null && list != null) {
					adapter.setApps(list);
				}
				break;
			default:
				break;
			}
		}
	}

	public void showDetailDialog(Context context, ApkInfo info) {
		AppDetailDialog dialog = new AppDetailDialog(context, info);
		dialog.show();
	}

	/**
	 * Shows one ApkInfo's label, version, size, install date and package, with the icon read from
	 * PackageManager. If that package isn't found, the icon stays as laid out.
	 */
	private class AppDetailDialog extends BaseDialog {
		private ApkInfo appInfo;
		private Context context;

		public AppDetailDialog(Context context, ApkInfo info) {
			super(context);
			this.context = context;
			this.appInfo = info;
		}

		@Override
		protected View createContentView() {
			LayoutInflater inflater = LayoutInflater.from(context);
			ViewGroup root = (ViewGroup) inflater.inflate(
					R.layout.dialog_detail_open, null);
			root.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			ImageView icon = (ImageView) root.findViewById(R.id.dialog_appicon);
			TextView appname = (TextView) root
					.findViewById(R.id.dialog_appname);
			TextView version = (TextView) root
					.findViewById(R.id.dialog_version);
			TextView size = (TextView) root.findViewById(R.id.dialog_size);
			TextView date = (TextView) root
					.findViewById(R.id.dialog_installdate);
			TextView pkg = (TextView) root.findViewById(R.id.dialog_package);
			TextView open = (TextView) root.findViewById(R.id.dialog_open);
			TextView cancel = (TextView) root.findViewById(R.id.dialog_cancel);
			appname.setText(appInfo.appLabel);
			version.setText(context.getString(R.string.version_colon,
					appInfo.versionName));
			size.setText(context.getString(R.string.size_colon,
					FormatUtils.formatFileSizeAppContext(appInfo.fileSize)));
			date.setText(context.getString(R.string.date_colon,
					FormatUtils.formatDate(appInfo.installTime)));
			pkg.setText(context.getString(R.string.apk_colon,
					appInfo.packageName));
			if (!TextUtils.isEmpty(appInfo.packageName)) {
				try {
					icon.setImageDrawable(context.getPackageManager()
							.getApplicationIcon(appInfo.packageName));
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			open.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Launching goes through message 3 to openApp on the handler's thread; the
					// dialog is dismissed right away without waiting for it.
					new Thread(new Runnable() {

						@Override
						public void run() {
							Message msg = AppListFragment.this.handler.obtainMessage();
							msg.what = 3;
							msg.obj = appInfo.packageName;
							AppListFragment.this.handler.sendMessage(msg);
						}
					}).start();
					dismiss();
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			// Setting an empty listener makes the root clickable, so taps on the content itself do
			// nothing.
			root.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			return root;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleanup runs only if isAdded() still holds at this point.
		if (isAdded()) {
			if (loaderThread != null && loaderThread.isAlive()) {
				loaderThread.interrupt();
				loaderThread = null;
			}

			if (observer != null) {
				getActivity().getContentResolver().unregisterContentObserver(observer);
			}
			if (executor != null) {
				// shutdownNow interrupts running icon loads and drops the ones still queued.
				executor.shutdownNow();
				executor = null;
			}

		}
	}

	/**
	 * 加载图标
	 * 
	 * @param imageView
	 * @param packageName
	 * @param callback
	 */
	public void loadIcon(final ImageView imageView, final String packageName,
			final DrawableCallback callback) {
		// A new Handler is created for each call on the calling thread (the UI thread when called
		// from getView), so the result is applied on that thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// only touch the view if it still shows this package
				if (imageView != null && imageView.getTag() == packageName) {
					if (msg.obj != null) {
						Drawable drawable = (Drawable) msg.obj;
						imageView.setImageDrawable(drawable);
						// Only successful loads reach the callback, so the cache receives only
						// non-null drawables.
						callback.onDrawableLoaded(drawable);
					} else {
						imageView
								.setImageResource(R.drawable.thumb_home_apk_icon);
					}
				}
			}
		};
		// The icon lookup uses the application context's PackageManager off the calling thread. An
		// unknown package yields a null drawable, which leads to the default apk icon.
		executor.execute(new Runnable() {
			public void run() {
				Drawable drawable = null;
				try {
					PackageManager pm = LeafApplication.getAppContext()
							.getPackageManager();
					drawable = pm.getApplicationIcon(packageName);
				} catch (PackageManager.NameNotFoundException e) {
				}
				Message msg = handler.obtainMessage();
				msg.obj = drawable;
				handler.sendMessage(msg);
			}
		});
	}

	/**
	 * Backs the list with the latest ApkInfo list from setApps. That list is null before the first
	 * load, and getCount reports zero for it.
	 */
	private class AppListAdapter extends BaseAdapter {

		private Context context;
		private List<ApkInfo> apps = null;
		private BitmapCache iconCache;
		private PackageManager packageManager;

		public AppListAdapter(Context context) {
			this.context = context;
			this.packageManager = this.context.getPackageManager();
			// The size is the max heap cast to int and then divided by eight; for example, a
			// 268435456-byte heap gives 33554432.
			iconCache = BitmapCache
					.getInstance((int) Runtime.getRuntime().maxMemory() / 8);
		}

		public void setApps(List<ApkInfo> list) {
			this.apps = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return apps != null ? apps.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			if (apps != null && position < apps.size()) {
				return apps.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			AppViewHolder holder;
			// Uses the view holder pattern: the uninstall listener is set once per inflated row,
			// while its package tag is updated on each bind.
			if (convertView == null) {
				convertView = getLayoutInflater(null).inflate(
						R.layout.fragment_app_list_item, null);
				holder = new AppViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.app_icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.app_title);
				holder.size = (TextView) convertView
						.findViewById(R.id.app_size);
				holder.uninstallButton = (TextView) convertView
						.findViewById(R.id.app_uninstall);
				holder.uninstallButton.setOnClickListener(AppListFragment.this);
				convertView.setTag(holder);
			} else {
				holder = (AppViewHolder) convertView.getTag();
			}

			// 设置holder属性的值
			final ApkInfo info = apps.get(position);
			holder.title.setText(info.appLabel);
			holder.size.setText(FormatUtils
					.formatFileSizeAppContext(info.fileSize));
			// 加载icon
			if (!TextUtils.isEmpty(info.packageName)) {
				// The tag records which package this icon view now shows. loadIcon compares
				// against it before applying a late result to a recycled row.
				holder.icon.setTag(info.packageName);
				// 首先检查imagecache中是否存在，减少重复加载，提高性能
				Drawable cachedIcon = (Drawable) iconCache
						.get(info.packageName);
				if (cachedIcon != null) {
					holder.icon.setImageDrawable(cachedIcon);
				} else {
					loadIcon(holder.icon, info.packageName,
							new DrawableCallback() {

								@Override
								public void onDrawableLoaded(Drawable drawable) {
									// 缓存到cache里面去
									iconCache.put(info.packageName, drawable);
								}
							});
				}

				holder.uninstallButton.setTag(info.packageName);
			}
			return convertView;
		}
	}

	/**
	 * Holds the cached child views of one row, stored as that row's tag.
	 */
	static class AppViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView size;
		public TextView uninstallButton;
	}
}
