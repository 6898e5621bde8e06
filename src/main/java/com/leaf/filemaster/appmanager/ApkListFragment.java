/*
 * Scans the device's media files for APKs on a background thread and shows them in a list with two
 * groups, installed and not installed, each led by a header row that stays pinned at the top while
 * scrolling. reloadList makes fresh lists and starts an ApkScanThread that fills them. The thread
 * posts message 1 with itself to the handler, and handleMessage then builds displayItems from the
 * groups on the main thread and gives them to the adapter. The ApkInfo.checked flags and
 * selectedItems together hold the selection, which the install and delete actions read.
 */
package com.leaf.filemaster.appmanager;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.leaf.filemaster.appmanager.apk.ApkInfo;
import com.leaf.filemaster.util.FormatUtils;
import com.leaf.filemaster.util.MediaFileUtils;
import com.leaf.filemaster.widget.dialog.BaseDialog;
import com.leaf.filemaster.widget.material.MaterialRippleButton;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import superfile.file.manager.R;

public class ApkListFragment extends Fragment implements View.OnClickListener {

	private static final String[] PROJECTION = {
		"_id",
		"_data",
		"_size",
		"title",
		"media_type"
	};
	
	/**
	 * A Handler created with no looper argument is bound to the looper of the thread that builds
	 * the fragment; handleMessage touches views, so that has to be the main thread.
	 */
	private Handler messageHandler;

	private ListView listView;
	private ImageView batchCheckButton;
	private MaterialRippleButton deleteAllButton, installAllButton;
	private ApkListAdapter apkAdapter;
	private FrameLayout listSectionLayout;
	private TextView listSectionText;

	/**
	 * The most recently started scan; handleMessage drops a finished-scan message whose obj is any
	 * other thread.
	 */
	private ApkScanThread scanThread;
	protected AppManager manager;
	/**
	 * Each ApkInfo passed to installApk is added here.
	 */
	private List<ApkInfo> pendingInstalls;
	/**
	 * A copy-on-write set, so its loops iterate over a snapshot and tolerate the set changing
	 * during a pass.
	 */
	private final CopyOnWriteArraySet<ApkInfo> selectedItems = new CopyOnWriteArraySet<ApkInfo>();
	private List<ApkInfo> installedItems = null;
	private List<ApkInfo> notInstalledItems = null;
	private List<ApkInfo> displayItems = null;
	/**
	 * Set by installSelected and consumed once by onResume, so coming back from the installers
	 * triggers one rescan.
	 */
	private boolean needsReload = false;
	private HashMap<String, String> extraParams;

	public ApkListFragment() {
		pendingInstalls = new ArrayList<ApkInfo>();
		extraParams = new HashMap<String, String>();
		messageHandler = new WeakMessageHandler(this);
	}
	
	private static class WeakMessageHandler extends Handler{
		
		/**
		 * The weak reference keeps a queued message from holding the fragment in memory.
		 */
		private WeakReference<ApkListFragment> fragmentRef;
		
		public WeakMessageHandler(ApkListFragment fragment) {
			fragmentRef = new WeakReference<ApkListFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
	        if(fragmentRef.get() != null) {
	        	fragmentRef.get().handleMessage(msg);
	        }
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(
				R.layout.fragment_manager_apks, container, false);
		
		initViews(root);
		
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Kept across recreations of the activity; only fetched when it is still null.
		if(manager == null){
			manager = AppManager.getInstance(getActivity());
		}
		
		// Needs listView, which initViews sets in onCreateView, so it has to run after the view
		// exists.
		setupAdapter();
	}
	
	private void initViews(View root) {
		listView = (ListView) root.findViewById(R.id.listview);
		listSectionLayout = (FrameLayout) root.findViewById(R.id.list_section_layout);
		listSectionText = (TextView) listSectionLayout.findViewById(R.id.list_section);
		
		batchCheckButton = (ImageView) root.findViewById(R.id.batch_check);
		batchCheckButton.setOnClickListener(this);
		
		installAllButton = (MaterialRippleButton) root.findViewById(R.id.install_all);
		installAllButton.setOnClickListener(this);

		deleteAllButton = (MaterialRippleButton) root.findViewById(R.id.delete_all);
		deleteAllButton.setOnClickListener(this);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Pinned header: its text is the nearest header at or above the first visible row,
				// and it is pushed up when the next header row reaches it.
				if(totalItemCount != 0){
					ApkInfo header = findSectionHeader(firstVisibleItem);
					if(header != null) {
						listSectionText.setText(header.appLabel);
						int move = 1;
						// 获取分组header位置偏移
						int offset = findNextSectionOffset(firstVisibleItem, visibleItemCount);
						// 判断偏移是否有效
						if(offset >= 0){
							// The offset counts from the first visible row, which matches
							// getChildAt because child 0 is the first visible row.
							View nextSectionView = listView.getChildAt(offset);
							if(nextSectionView != null) {
								int sectionHeight = listSectionLayout.getHeight();
								int listTop = nextSectionView.getTop();
								// Example: a pinned header 48 px tall and a next header row whose
								// top is 20 px gives move = 20 - 48 = -28, so the pinned header
								// slides up by 28 px as the new section arrives.
								if(listTop < sectionHeight) {
									// 自定义 header 向上滑动的距离
									move = listTop - sectionHeight;
									com.nineoldandroids.view.ViewHelper.setTranslationY(listSectionLayout, move);
								}else {
									com.nineoldandroids.view.ViewHelper.setTranslationY(listSectionLayout, 0.0F);
								}
							}
						}
					}
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (needsReload) {
			needsReload = false;
			reloadList();
		}
    }
    
	/**
	 * Walks back from item to index 0 and stops at the first header row; if none is found it
	 * returns whatever sits at index 0, and it returns null for a negative item.
	 */
	private ApkInfo findSectionHeader(int item) {
		ApkInfo header = null;
		if (item >= 0) {
			for (int index = item; index >= 0; --index) {
				header = (ApkInfo) apkAdapter.getItem(index);
				if (header != null && header.sectionHeader) {
					break;
				}
			}
		}
		return header;
	}
	
	/**
	 * Example: first visible row 3, 5 rows visible, header at row 5 gives offset 2; with no header
	 * among them the result is 4, the last visible child.
	 */
	private int findNextSectionOffset(int item, int visibleCount) {
		int offset = visibleCount - 1;
		if (item >= 0) {
			for (int index = 1; index < visibleCount; ++index) {
				final ApkInfo section = (ApkInfo) apkAdapter.getItem(item + index);
				if (section != null && section.sectionHeader) {
					offset = index;
					break;
				}
			}
		}
		return offset;
	}
	
	private void setupAdapter() {
		apkAdapter = new ApkListAdapter(getActivity());
		listView.setAdapter(apkAdapter);
		
		// Runs the first scan as soon as the adapter is attached.
		reloadList();
	}

	/**
	 * Replaces all three lists and clears every selection before rescanning. A result still
	 * arriving from an older scan fills lists that are no longer shown and builds nothing.
	 */
	private void reloadList() {
		// The new lists must exist before new ApkScanThread(), because the thread's field
		// initialisers capture them at that moment.
		installedItems = new ArrayList<ApkInfo>();
		notInstalledItems =  new ArrayList<ApkInfo>();
		displayItems = new ArrayList<ApkInfo>();
		selectedItems.clear();
		if (batchCheckButton != null)
			batchCheckButton.setSelected(false);
		scanThread = new ApkScanThread();
		scanThread.start();
	}
	
	@Override
	public void onClick(View v) {
		ApkInfo app = null;
		switch (v.getId()) {
		// getView tags each checkbox with its row's ApkInfo, so the click resolves to the item
		// currently bound to that row.
		case R.id.app_cbcheck:
			app = (ApkInfo) v.getTag();
			toggleItem(app);
			apkAdapter.notifyDataSetChanged();
			break;
		case R.id.batch_check:
			// The button's new state decides whether every row is checked or cleared.
			batchCheckButton.setSelected(!batchCheckButton.isSelected());
			selectAll(batchCheckButton.isSelected());
			apkAdapter.notifyDataSetChanged();
			break;
		case R.id.install_all:
			installSelected();
			break;
		case R.id.delete_all:
			deleteSelected();
			break;
		default:
			break;
		}
	}
	
	private void deleteSelected() {
		// The dialog is shown only when at least one item is selected.
		if (selectedItems != null && selectedItems.size() != 0) {
			showDeleteDialog(getActivity());
		}
	}
	
	private void installSelected() {
		// 当取消安装之后，应该用reloadList
		synchronized (selectedItems) {
			// Set before the installers are started, so onResume reloads the list once when the user
			// comes back.
			needsReload = true;
			
			// Only items with a non-empty label are queued and handed to installApk, one installer
			// per file.
			for (ApkInfo app : selectedItems) {
				if (app != null && app.appLabel != null
						&& app.appLabel.length() > 0) {
					pendingInstalls.add(app);
					AppManager.getInstance(getActivity()).installApk(new File(app.filePath));
				}
			}
		}
	}
	
	/**
	 * The checked field is the per-row check state, and selectedItems mirrors it. Every entry
	 * equal to app is toggled, and the batch button is checked only if all rows end up checked.
	 */
	private void toggleItem(ApkInfo app) {
		if (app == null)
			return;
		// Header rows are skipped when checking whether all rows are checked, so they never hold
		// the batch button back.
		boolean checkAll = true;
		for (ApkInfo item : displayItems) {
			if (item.equals(app)) {
				item.checked = !item.checked;
				if (item.checked) {
					selectedItems.add(item);
				} else {
					selectedItems.remove(item);
				}
			}
			if (!item.checked && !item.sectionHeader)
				checkAll = false;
		}
		if (batchCheckButton != null)
			batchCheckButton.setSelected(checkAll);
	}
	
	/**
	 * With no rows, checkAll stays true and the batch button appears selected.
	 */
	private void updateBatchCheckState() {
		boolean checkAll = true;
		for (ApkInfo item : displayItems) {
			if (!item.checked && !item.sectionHeader)
				checkAll = false;
		}
		if (batchCheckButton != null)
			batchCheckButton.setSelected(checkAll);
	}
	
	private void selectAll(boolean checked) {
		for (ApkInfo item : displayItems) {
			// Headers are never checked and never enter selectedItems.
			if (item.sectionHeader)
				continue;
			item.checked = checked;
			if (item.checked) {
				selectedItems.add(item);
			} else {
				selectedItems.remove(item);
			}
		}
	}
	
	private void loadIcon(String filePath, ImageView imageView) {
		// Messages and list binds can arrive after the fragment is detached; no image load starts
		// then.
		if(isAdded()){
			ImageLoader.getInstance().displayImage(filePath, imageView);
		}
	}
	
	public void handleMessage(Message msg) {
		// Every message is dropped once the fragment is no longer added.
		if(isAdded()){
			switch (msg.what) {
			case 0: {
					ApkInfo item = (ApkInfo) msg.obj;
					// Status 1 or 2 goes to installed and 0 or 3 to not installed; any other value
					// is dropped.
					if (item.installStatus == 1 || item.installStatus == 2) {
						installedItems.add(item);
					} else if (item.installStatus == 0
							|| item.installStatus == 3) {
						notInstalledItems.add(item);
					}
					break;
				}
			case 1: {
					// A stale scan's result is ignored here, so only the latest scan builds
					// displayItems.
					if (msg.obj != scanThread)
						break;
					if (installedItems != null && installedItems.size() > 0) {
						ApkInfo section = new ApkInfo();
						// Example: three installed items give the label text followed by "( 3 )";
						// the not-installed label below uses " (n)" spacing.
						section.appLabel = getString(R.string.already_installed) + "( " + installedItems.size() + " )";
						section.sectionHeader = true;
						displayItems.add(section);
						displayItems.addAll(installedItems);
					}
					if (notInstalledItems != null && notInstalledItems.size() > 0) {
						ApkInfo section = new ApkInfo();
						section.appLabel = getString(R.string.not_installed) + " (" + String.valueOf(notInstalledItems.size()) + ")";
						section.sectionHeader = true;
						displayItems.add(section);
						displayItems.addAll(notInstalledItems);
					}
					// After reloadList, displayItems is a fresh empty list, so the two groups are
					// appended to it in order: installed first, then not installed.
					if (displayItems != null) {
						apkAdapter.setItems(displayItems);
						updateBatchCheckState();
					}
					break;
				}
			case 2:{
					ApkInfo item = (ApkInfo) msg.obj;
					// Removes one item from both the rows and the selection, then recomputes the
					// batch button.
					if (displayItems != null) {
						displayItems.remove(item);
						selectedItems.remove(item);
						updateBatchCheckState();
						apkAdapter.notifyDataSetChanged();
					}
					break;
				}
			default:break;
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pending messages of kinds 0, 1 and 2 are removed as well, so no queued result reaches a
		// fragment whose view is gone.
		if(scanThread != null){
			scanThread.interrupt();
		}
		if(messageHandler != null){
			messageHandler.removeMessages(0);
			messageHandler.removeMessages(1);
			messageHandler.removeMessages(2);
		}
	}
	
	/**
	 * 扫描本地apk文件的线程
	 */
	private class ApkScanThread extends Thread {
		// The lists current when this scan was created; a later reload replaces the fragment's.
		private final List<ApkInfo> installedItems = ApkListFragment.this.installedItems;
		private final List<ApkInfo> notInstalledItems = ApkListFragment.this.notInstalledItems;

		@Override
		public void run() {
			// isAdded is checked once at the start; getActivity is then called from this
			// background thread for the query and for each ApkInfo.
			if(isAdded()){
				// Only the _data column (the file path) is read from each row.
				Cursor cursor = MediaFileUtils.queryMediaFiles(getActivity(), ".apk");
				if (cursor != null) {
					try {
						if (cursor.getCount() > 0) {
							cursor.moveToFirst();
							do {
								String path = cursor.getString(cursor
										.getColumnIndexOrThrow("_data"));
								File file = new File(path);
								// Paths whose file no longer exists are skipped, so APKs deleted
								// by the dialog drop out even if the query still returns them.
								if (file != null && file.exists()) {
									ApkInfo item = new ApkInfo(getActivity(), file);
									// Items whose label came out null or empty are never listed.
									if (item != null && item.appLabel != null && item.appLabel.length() > 0) {
										if (item.installStatus == 1
												|| item.installStatus == 2) {
											installedItems.add(item);
										} else if (item.installStatus == 0
												|| item.installStatus == 3) {
											notInstalledItems.add(item);
										}
									}
								}
							} while (cursor.moveToNext());
						}
					} catch (Exception e) {
					} finally {
						cursor.close();
					}
				}
				// Sent even when the cursor is null or the loop threw, so the list then shows
				// whatever was gathered, possibly nothing.
				messageHandler.obtainMessage(1, this).sendToTarget();
			}
		}
	}
	
	private class ApkListAdapter extends BaseAdapter {
		private Context context;
		private List<ApkInfo> items;

		public ApkListAdapter(Context ctx) {
			context = ctx;
		}

		@Override
		public int getCount() {
			// Until setItems runs, the list is empty.
			return items == null ? 0 : items.size();
		}

		public void setItems(List<ApkInfo> list) {
			items = list;
			notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			// Returns null past the end; the header finders rely on this when they look beyond the
			// last row.
			if (items != null && items.size() > position) {
				return items.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Header rows are the ApkInfo entries with sectionHeader set to true, so this flag picks
			// the section layout; headers for both groups set it.
			return items.get(position).sectionHeader ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ApkItemHolder itemHolder = null;
			SectionHolder sectionHolder = null;
			// Two view types mean a recycled view always carries the holder that matches its type.
			final int type = getItemViewType(position);
			if (convertView == null) {
				switch (type) {
				case 1:
					sectionHolder = new SectionHolder();
					convertView = ApkListFragment.this.getLayoutInflater(null).inflate(
							R.layout.fragment_appmanager_applist_section, null);
					sectionHolder.titleView = (TextView) convertView
							.findViewById(R.id.list_section);
					convertView.setTag(sectionHolder);
					break;
				default:
					itemHolder = new ApkItemHolder();
					convertView = ApkListFragment.this.getLayoutInflater(null).inflate(
							R.layout.fragment_manager_apklist_item, null);
					itemHolder.titleView = (TextView) convertView.findViewById(R.id.app_title);
					itemHolder.versionView = (TextView) convertView.findViewById(R.id.app_version);
					itemHolder.sizeView = (TextView) convertView.findViewById(R.id.app_size);
					itemHolder.newVersionView = (TextView) convertView.findViewById(R.id.app_new_version);
					itemHolder.iconView = (ImageView) convertView.findViewById(R.id.app_icon);
					itemHolder.checkBox = (ImageView) convertView.findViewById(R.id.app_cbcheck);
					// The fragment itself handles checkbox clicks and tells rows apart by the tag
					// set on each bind.
					itemHolder.checkBox.setOnClickListener(ApkListFragment.this);
					convertView.setTag(itemHolder);
					break;
				}
			} else {
				switch (type) {
				case 1:
					sectionHolder = (SectionHolder) convertView.getTag();
					break;
				default:
					itemHolder = (ApkItemHolder) convertView.getTag();
					break;
				}
			}
			// Size is formatted for header rows too, but only item rows display it.
			final ApkInfo apkInfo = items.get(position);
			String title = apkInfo.appLabel;
			String version = apkInfo.versionName;
			String size = FormatUtils.formatFileSize(context, apkInfo.fileSize);

			switch (type) {
			case 1:
				if (sectionHolder != null) {
					sectionHolder.titleView.setText(title);
				}
				break;
			default:
				if (itemHolder != null) {
					// The new-version label shows only for installStatus 2, one of the two
					// installed statuses.
					if (apkInfo.installStatus == 2) {
						itemHolder.newVersionView.setVisibility(View.VISIBLE);
					} else {
						itemHolder.newVersionView.setVisibility(View.GONE);
					}
					// The tag and the checked state are set on every bind, because recycled rows
					// would otherwise keep a previous item's values.
					itemHolder.checkBox.setTag(apkInfo);
					itemHolder.checkBox.setSelected(apkInfo.checked);
					itemHolder.titleView.setText(title);
					itemHolder.versionView.setText(ApkListFragment.this.getString(R.string.version_colon, version));
					itemHolder.sizeView.setText(size);
					loadIcon("apk://" + apkInfo.filePath, itemHolder.iconView);
				}
				break;
			}

			return convertView;
		}
	}

	static class ApkItemHolder {
		TextView titleView;
		TextView versionView;
		TextView sizeView;
		TextView newVersionView;
		ImageView iconView;
		ImageView checkBox;
	}

	static class SectionHolder {
		TextView titleView;
	}
	
	/**
	 * 显示删除判断对话框
	 */
	public void showDeleteDialog(Context context) {
		DeleteConfirmDialog dialog = new DeleteConfirmDialog(context);
		dialog.show();
	}

	public class DeleteConfirmDialog extends BaseDialog {

		private Context context;

		public DeleteConfirmDialog(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		protected View createContentView() {
			View rootView = LayoutInflater.from(context).inflate(
					R.layout.dialog_simple_app, null);
			rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			TextView deleteButton = (TextView) rootView.findViewById(R.id.dialog_delete);
			TextView cancelButton = (TextView) rootView.findViewById(R.id.dialog_cancel);
			TextView content = (TextView) rootView.findViewById(R.id.confirm_content);
			
			// The count is taken when the dialog is built.
			content.setText(ApkListFragment.this.getString(R.string.tip_delete, selectedItems.size()));
			
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					synchronized (selectedItems) {
						for (ApkInfo app : selectedItems) {
							if (app != null) {
								if (!TextUtils.isEmpty(app.filePath)) {
									File file = new File(app.filePath);
									// Only regular files that were actually deleted are removed
									// from the list the adapter currently holds.
									if (file != null && file.isFile() && file.delete()) {
										// 删除显示行
										displayItems.remove(app);
									}
								}
							}
						}
						// Rescans and clears the selection; the adapter gets the new rows when
						// that scan posts its result.
						reloadList();
						dismiss();
					}
				}
			});
			
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});

			return rootView;
		}

	};
}
