/*
 * Lists the device's videos from MediaStore in an order kept in shared preferences, and lets the
 * user select rows to share or delete. A VideoLoadThread queries the provider in the background
 * and posts message 1 with the list; handleMessage then gives it to the adapter and clears any
 * selection. A finished delete posts message 2, which removes the selected items from the list
 * already shown. Selection is held twice, in each item's selected flag and in selectedItems, and
 * the operation bar is visible while selection mode is on. Row thumbnails are made on an executor
 * and cached by file path.
 */
package com.leaf.filemaster.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.leaf.filemaster.model.DeleteItem;
import com.leaf.filemaster.base.BaseFragment;
import com.leaf.filemaster.cache.BitmapCache;
import com.leaf.filemaster.music.model.MediaFileItem;
import com.leaf.filemaster.util.FormatUtils;
import com.leaf.filemaster.util.ShareUtils;
import com.leaf.filemaster.widget.dialog.DeleteDialog;
import com.leaf.filemaster.widget.dialog.SortDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import superfile.file.manager.R;

/**
 * Video fragment
 *
 */
@SuppressLint("HandlerLeak")
public class VideoFragment extends BaseFragment implements OnClickListener {

	private ListView videoList;

	/**
	 * Cached thread pool created in initVideoList that runs thumbnail jobs; onDestroy shuts it
	 * down and sets it to null.
	 */
	private ExecutorService executor;

	private VideoAdapter adapter;

	private LinearLayout emptyLayout;

	private TextView shareButton;
	private TextView deleteButton;

	private LinearLayout operationLayout;

	/**
	 * The most recently started load. It is volatile because each load thread reads it from the
	 * background to check whether it is still current.
	 */
	private volatile VideoLoadThread loadThread;

	/**
	 * Selected items, kept in step with each item's selected flag. As a set it ignores duplicates,
	 * and it matches items through MediaFileItem equality.
	 */
	private final CopyOnWriteArraySet<MediaFileItem> selectedItems
			= new CopyOnWriteArraySet<MediaFileItem>();

	/**
	 * The list last delivered by a load. The adapter holds this same reference, so changes made to
	 * it here show up in the adapter.
	 */
	private List<MediaFileItem> videoItems = null;

	/**
	 * Null until initVideoList runs, which is why onResume and the sort menu check it before use.
	 */
	private SharedPreferences preferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_video_layout,
				container, false);
		// Without this, the fragment would not receive the menu_sort selection in
		// onOptionsItemSelected.
		setHasOptionsMenu(true);
		bindViews(rootView);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initVideoList();
	}

	/**
	 * Set in bindViews so the first onResume() after view creation skips loading, since initVideoList
	 * already started one. Later returns to the page rescan.
	 */
	private boolean skipNextResume = false;

	/**
	 * 返回到该页面后进行扫描
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The default of 3 matches none of the sort types queryVideos checks (0, 1 and 2), so the
		// list falls back to date modified, newest first.
		if (!skipNextResume && preferences != null) {
			startLoading(preferences.getInt("sort_type_file_video", 3));
		}
		skipNextResume = false;
	}

	/**
	 * 绑定控件
     */
	private void bindViews(View rootView) {
		videoList = (ListView) rootView.findViewById(R.id.video_list);
		emptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_layout);
		operationLayout = (LinearLayout) rootView
				.findViewById(R.id.operation_layout);
		shareButton = (TextView) rootView
				.findViewById(R.id.operation_share);
		deleteButton = (TextView) rootView
				.findViewById(R.id.operation_delete);

		shareButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		skipNextResume = true;
	}

	/**
	 * 对列表进行初始化
	 */
	private void initVideoList() {
		if (!isAdded()) {
			return;
		}
		// A pool is created on every call, so a second call would leave the earlier pool without a
		// shutdown.
		executor = Executors.newCachedThreadPool();
		adapter = new VideoAdapter(getActivity());
		videoList.setAdapter(adapter);
		preferences = getActivity()
				.getSharedPreferences("easyclean", Context.MODE_PRIVATE);
		int sortType = preferences.getInt("sort_type_file_video", 3);
		startLoading(sortType);

		videoList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

				if (!isAdded()) {
					return;
				}
				if (!isAdded()) {
					return;
				}
				if (position > 0 && !isAdded()) {
					return;
				}
				// Position can equal the count, for example 5 with 5 items; getItem then returns
				// null, and the null check below skips the tap.
				if (adapter != null && adapter.getCount() >= position) {
					MediaFileItem item =
							(MediaFileItem) adapter.getItem(position);
					if (item != null && operationLayout != null) {
						// A visible operation bar marks selection mode: a tap toggles the row, and
						// hiding the bar after the last deselection ends the mode.
						if (operationLayout.getVisibility() == View.VISIBLE) {
							toggleSelection(item);
							adapter.notifyDataSetChanged();
							if (selectedItems.size() == 0) {
								operationLayout.setVisibility(View.GONE);
							}
						} else {
							File file = new File(item.path);
							openVideo(file);
						}
					}
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.menu_sort:
				// The item is still reported as handled when preferences have not loaded yet, even
				// though no dialog opens.
				if (preferences != null) {
					int lastSortType = preferences.getInt("sort_type_file_video", 3);
					showSortDialog(lastSortType);
				}
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * 通过类型加载多媒体文件
     */
	private void startLoading(int sortType) {
		// Replacing loadThread makes any older load that is still running fail its loadThread ==
		// this check, so its results are dropped.
		loadThread = new VideoLoadThread(sortType);
		loadThread.start();
	}

	/**
	 * 排序对话框显示
     */
	private void showSortDialog(int sortType) {
		SortDialog dialog = new SortDialog(getActivity(),
				sortType, new SortDialog.OnSortListener() {

			@Override
			public void onSortSelected(int sort) {
				// commit writes synchronously, so the reload and later onResume() calls see the new sort.
				preferences.edit().putInt("sort_type_file_video", sort).commit();
				startLoading(sort);
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.checkbox:
				// getView stores the row's item in the checkbox tag, so the click reaches the list
				// entry it belongs to.
				MediaFileItem item = (MediaFileItem) v.getTag();
				toggleSelection(item);
				adapter.notifyDataSetChanged();
				// The bar is shown while at least one item is selected and hidden once the
				// selection is empty, which also switches selection mode on and off.
				if (selectedItems != null && selectedItems.size() > 0 && operationLayout != null) {
					operationLayout.setVisibility(View.VISIBLE);
				} else {
					if (operationLayout != null) {
						operationLayout.setVisibility(View.GONE);
					}
				}
				break;
			case R.id.operation_share:
				ArrayList<String> paths = new ArrayList<String>();
				if (selectedItems != null) {
					// Items with an empty path are skipped, so the list handed to ShareUtils can
					// be empty.
					for (MediaFileItem cur : selectedItems) {
						if (!TextUtils.isEmpty(cur.path)) {
							paths.add(cur.path);
						}
					}
				}
				ShareUtils.shareFiles(getActivity(), paths);
				break;
			case R.id.operation_delete:
				ArrayList<DeleteItem> deleteItems = new ArrayList<DeleteItem>();
				if (selectedItems != null) {
					for (MediaFileItem cur : selectedItems) {
						DeleteItem deleteItem = new DeleteItem();
						deleteItem.path = cur.path;
						deleteItem.thumbnailPath = cur.thumbnailPath;
						deleteItem.type = 3;
						deleteItems.add(deleteItem);
					}
				}
				// The delete dialog opens only when at least one item is selected.
				if (deleteItems.size() > 0) {
					showDeleteDialog(getActivity(), deleteItems);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 显示弹窗
     */
	public void showDeleteDialog(Context context, ArrayList<DeleteItem> items) {
		DeleteDialog dialog = new DeleteDialog(context, items,deleteListener);
		dialog.show();
	}

	DeleteDialog.DeleteConfirmListener deleteListener = new DeleteDialog.DeleteConfirmListener() {
		@Override
		public void onDeleteFinished() {
			// Message 2 makes handleMessage drop the deleted items from the list and leave
			// selection mode.
			handler.sendEmptyMessage(2);
		}

		@Override
		public void onDeleteCancelled() {

		}
	};

	/**
	 * Flips the flag on each entry of videoItems that equals the given item and adds it to or
	 * removes it from selectedItems to match. Nothing happens when the list has not loaded or the
	 * item is null.
	 */
	private void toggleSelection(MediaFileItem item) {
		if (videoItems != null && item != null) {
			for (MediaFileItem cur : videoItems) {
				if (cur.equals(item)) {
					cur.selected = !cur.selected;
					if (cur.selected) {
						selectedItems.add(cur);
					} else {
						selectedItems.remove(cur);
					}
				}
			}
		}
	}

	/**
	 * Video loading thread
	 *
	 */
	private class VideoLoadThread extends Thread {

		/**
		 * Sort type as passed to queryVideos. It is fixed for the life of the thread, so a new
		 * sort needs a new thread.
		 */
		private int sortType = 0;

		public VideoLoadThread(int sortType) {
			this.sortType = sortType;
		}

		@Override
		public void run() {
			// A load started after the fragment detached exits without querying.
			if (!isAdded()) {
				return;
			}
			Message msg = handler.obtainMessage();
			List<MediaFileItem> videos = queryVideos(sortType);
			// A null result, or one from a load that a newer one replaced, sends no message, so the
			// list keeps its previous contents.
			if (videos != null && loadThread == this) {
				msg.obj = videos;
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	protected void handleMessage(Message msg) {
		if (!isAdded()) {
			return;
		}
		switch (msg.what) {
			case 1:
				// Case 1 replaces the whole list, so selections made on the previous list are
				// cleared below rather than carried over.
				videoItems = (List<MediaFileItem>) msg.obj;
				if (videoItems == null || videoItems.size() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.GONE);
				}

				if (adapter != null) {
					adapter.setData(videoItems);
				}
				if (selectedItems != null && operationLayout != null) {
					selectedItems.clear();
					operationLayout.setVisibility(View.GONE);
				}
				break;
			case 2: //删除后
				if (videoItems != null) {
					// Removal uses MediaFileItem equality. Because the adapter shares this list
					// object, notifyDataSetChanged alone is enough to show the shorter list.
					videoItems.removeAll(selectedItems);
				}
				adapter.notifyDataSetChanged();
				if (selectedItems != null && operationLayout != null) {
					selectedItems.clear();
					operationLayout.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Runs on the load thread and returns null if the fragment is detached or any step throws. It
	 * returns an empty list when the provider has no rows. Sort types map as 0 to MIME type
	 * ascending, 1 to title ascending, 2 to size descending, and anything else to date modified
	 * descending.
	 */
	public List<MediaFileItem> queryVideos(int sortType) {
		if (!isAdded()) {
			return null;
		}
		List<MediaFileItem> videos = new ArrayList<MediaFileItem>();
		Cursor cursor = null;
		try {
			String[] projection = null;
			String selection = null;
			String[] selectionArgs = null;
			String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC ";
			if (sortType == 1) {
				sortOrder = MediaStore.Video.Media.TITLE + " ASC";
			} else if (sortType == 0) {
				sortOrder = MediaStore.Video.Media.MIME_TYPE + " ASC";
			} else if (sortType == 2) {
				sortOrder = MediaStore.Video.Media.SIZE + " DESC";
			}
			// A null projection returns every column, which the reads below depend on.
			cursor = getActivity().getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
					selection, selectionArgs, sortOrder);

			// The row count is checked first, so moveToFirst always lands on a row before the
			// do-while reads it.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();

				do {
					String title = cursor.getString(cursor.getColumnIndexOrThrow(
							MediaStore.MediaColumns.TITLE));
					String data = cursor.getString(cursor.getColumnIndexOrThrow(
							MediaStore.Video.Media.DATA));
					long size = cursor.getLong(cursor.getColumnIndexOrThrow(
							MediaStore.MediaColumns.SIZE));

					long duration = cursor.getLong(cursor.getColumnIndex(
							MediaStore.Video.VideoColumns.DURATION));
					long dateModified = cursor.getLong(cursor.getColumnIndex(
							MediaStore.MediaColumns.DATE_MODIFIED));

					int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));

					String thumbnailPath = null;
					try {
						String[] thumbProjection = {MediaStore.Video.Thumbnails.DATA};
						// One extra query runs per video to find its thumbnail by video ID, so
						// load time grows with the number of videos.
						String[] idArgs = {id + ""};
						Cursor thumbnail =
								getActivity()
										.getContentResolver().query(
										MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
										thumbProjection,
										MediaStore.Video.Thumbnails.VIDEO_ID
												+ "=?", idArgs,
										null);
						try {
							// thumbnailPath stays null when the provider has no thumbnail row for
							// this video.
							if (thumbnail != null && thumbnail.moveToFirst()) {
								thumbnailPath =
										thumbnail.getString(thumbnail.getColumnIndexOrThrow(
												MediaStore.Video.Thumbnails.DATA));
							}
						} catch (Exception e1) {

						}
						// The close has its own try, so a failure while reading the thumbnail does
						// not stop the cursor from being closed.
						try {
							if (thumbnail != null) {
								thumbnail.close();
							}
						} catch (Exception e1) {

						}

					} catch (Exception e) {

					}
					MediaFileItem item = new MediaFileItem();
					item.title = title;
					item.duration = duration;
					item.id = id;
					item.path = data;
					item.size = size;
					item.dateModified = dateModified;
					item.thumbnailPath = thumbnailPath;
					videos.add(item);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// A failed query posts nothing, so the list keeps its previous contents.
			return null;
		} finally {
			// This runs on both the normal path and the early null return, so the main cursor is
			// closed either way.
			if (cursor != null) {
				cursor.close();
			}
		}
		return videos;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Setting loadThread to null also makes a running load fail its loadThread == this check,
		// so it posts nothing.
		if (loadThread != null && loadThread.isAlive()) {
			loadThread.interrupt();
			loadThread = null;
		}
		// shutdown stops new thumbnail jobs from being accepted but does not stop jobs already
		// running.
		if (executor != null) {
			executor.shutdown();
			executor = null;
		}
	}

	private void openVideo(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(file);
		intent.setDataAndType(uri, "video/*");
		startActivity(intent);
	}

	static class ViewHolder {
		TextView nameView;
		TextView durationView;
		TextView sizeView;
		ImageView iconView;
		ImageView checkBox;
	}

	/**
	 * Adapter over the shared video list that loads each row's thumbnail from the cache or in the
	 * background.
	 */
	class VideoAdapter extends BaseAdapter {

		private List<MediaFileItem> videos = null;
		private BitmapCache bitmapCache = null;

		private Context context;

		public VideoAdapter(Context context) {
			super();
			this.context = context;
			// totalMemory is the heap the runtime currently holds, in bytes, so maxSize is an
			// eighth of it; for example, 64 MiB gives 8 MiB.
			int totalMemory = (int) Runtime.getRuntime().totalMemory();
			int maxSize = totalMemory / 8;
			bitmapCache = BitmapCache.getInstance(maxSize);
		}

		public void setData(List<MediaFileItem> videos) {
			// Keeps the caller's list object itself, so later changes the fragment makes to that
			// list appear after notifyDataSetChanged.
			this.videos = videos;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return videos != null ? videos.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return (videos != null && position < videos.size()) ? videos
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.fragment_video_list_item, parent, false);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.sizeView = (TextView) convertView.findViewById(R.id.size);
				holder.durationView =
						(TextView) convertView.findViewById(R.id.duration);
				holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
				holder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox);
				// Checkbox clicks go to the fragment's onClick, which handles them under
				// R.id.checkbox.
				holder.checkBox.setOnClickListener(VideoFragment.this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// getView is called only for positions below getCount, so videos is non-null here.
			final MediaFileItem item = videos.get(position);
			if (item != null) {
				holder.checkBox.setTag(item);
				holder.checkBox.setSelected(item.selected);
				holder.nameView.setText(item.title);
				holder.sizeView
						.setText(FormatUtils.formatFileSize(getActivity(), item.size));
				holder.durationView.setText(FormatUtils.formatDuration(item.duration));

				if (!TextUtils.isEmpty(item.path)) {
					// This String object is the tag the thumbnail handler compares against when it
					// decides whether the row still shows this video.
					holder.iconView.setTag(item.path);
					Bitmap cachedBitmap = (Bitmap) bitmapCache.get(item.path);
					if (cachedBitmap == null) {
						final ViewHolder itemHolder = holder;
						loadThumbnail(holder.iconView, item.path, new BitmapCallback() {

							@Override
							public void onFailure() {
								itemHolder.iconView
										.setImageResource(R.drawable.thumb_video_item_icon);
							}

							@Override
							public void onBitmapLoaded(Bitmap bitmap) {
								// Only successful thumbnails are cached, so a failed path is tried
								// again the next time its row is bound.
								bitmapCache.put(item.path, bitmap);
							}
						});
					} else {
						holder.iconView.setImageBitmap(cachedBitmap);
					}
				} else {
					holder.iconView.setImageResource(R.drawable.thumb_video_item_icon);
				}
			}
			return convertView;
		}
	}

	/**
	 * Returns true only when selection mode was active and has now been cleared, which lets
	 * VideoActivity consume the back key.
	 */
	public boolean exitSelectionMode() {
		boolean result = false;
		if (isAdded()) {
			if (operationLayout != null
					&& operationLayout.getVisibility() == View.VISIBLE) {
				operationLayout.setVisibility(View.GONE);
				selectAll(false);
				adapter.notifyDataSetChanged();
				result = true;
			}
		}
		return result;
	}

	/**
	 * With false, clears every item's flag and removes each item from selectedItems, leaving the
	 * set empty.
	 */
	private void selectAll(boolean isSelected) {
		if (videoItems != null && videoItems.size() > 0) {
			for (MediaFileItem cur : videoItems) {
				cur.selected = isSelected;
				if (cur.selected) {
					selectedItems.add(cur);
				} else {
					selectedItems.remove(cur);
				}
			}
		}
	}

	/**
	 * Makes the thumbnail on the executor and then hands it to a Handler built on the calling
	 * thread. When called from getView, that means the image is set and the callback runs on the
	 * UI thread.
	 */
	public void loadThumbnail(final ImageView imageView, final String path,
							  final BitmapCallback callback) {

		// The no-argument Handler constructor binds to the Looper of the thread that calls
		// loadThumbnail.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				// Rows are recycled, so the tag is compared by reference with the path string set
				// in getView. If no thumbnail was made, onFailure runs instead; if the row now shows
				// another video, it is left alone.
				if (imageView != null
						&& imageView.getTag() == path
						&& msg.obj != null) {
					Bitmap bitmap = (Bitmap) msg.obj;
					imageView.setImageBitmap(bitmap);
					callback.onBitmapLoaded(bitmap);
				} else if (imageView != null && imageView.getTag() == path) {
					callback.onFailure();
				}
			}
		};
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// createVideoThumbnail can return null, and the handler above then reports that as
				// onFailure.
				Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path,
						MediaStore.Video.Thumbnails.MINI_KIND);
				Message msg = handler.obtainMessage();
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});

	}

}
