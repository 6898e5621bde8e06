/*
 * Shows every image in the device's external MediaStore as a grid of tiles grouped under date
 * labels, with an edit mode for sharing or deleting a selection. A LoadImagesThread queries the
 * MediaStore off the main thread into lists of its own. It posts them through MessageHandler as
 * message 1, and dispatchMessage then installs them in the groups and childLists fields and in
 * ImageGroupAdapter. Edit mode is the operation layout being visible; long press, setEditMode and
 * handleBackPress switch it. Selection is kept in three places that must stay in step: each
 * record's hidden flag, each group's checked flag and the selectedItems set. A finished delete
 * posts message 2, which reloads the images and leaves edit mode.
 */
package com.leaf.filemaster.image;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.leaf.filemaster.model.DeleteItem;
import com.leaf.filemaster.recycle.model.RecycleEntry;
import com.leaf.filemaster.recycle.model.RecycleRecord;
import com.leaf.filemaster.util.FormatUtils;
import com.leaf.filemaster.util.MediaFileUtils;
import com.leaf.filemaster.util.Navigator;
import com.leaf.filemaster.util.ShareUtils;
import com.leaf.filemaster.widget.dialog.DeleteDialog;
import com.leaf.filemaster.widget.dialog.DeleteDialog.DeleteConfirmListener;
import com.leaf.filemaster.widget.material.MaterialRippleTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import superfile.file.manager.R;

public class ImageAllFragment extends Fragment implements OnClickListener,OnLongClickListener {

	private ExpandableListView listView;
	private LinearLayout operationLayout;
	private MaterialRippleTextView deleteButton;
	private MaterialRippleTextView shareButton;
	private LinearLayout emptyLayout;
	/**
	 * Holds the records that are currently checked. Each record enters or leaves it together with
	 * its hidden flag being set or cleared. As a copy-on-write set, iteration in share and delete
	 * walks a snapshot.
	 */
	private final CopyOnWriteArraySet<RecycleRecord> selectedItems = new CopyOnWriteArraySet<RecycleRecord>();
	/**
	 * Set by onCreateView and cleared by the next onResume, so that resume does not start a second
	 * load after initAdapter has already started one.
	 */
	private boolean viewCreated = false;
	private Thread loadThread;
	private Thread refreshThread;
	private Thread operationThread;
	/**
	 * Date groups, with their records in childLists at the same index. Both are null until the
	 * first message 1, and each later load replaces them with new lists.
	 */
	public List<RecycleEntry> groups;
	public List<List<RecycleRecord>> childLists;

	private ImageGroupAdapter adapter;
	
	/**
	 * Delivers load and delete results to dispatchMessage on the looper of the thread that
	 * constructs the fragment.
	 */
	private Handler handler = new MessageHandler(this);
	
	DeleteConfirmListener deleteListener = new DeleteConfirmListener() {

		@Override
		public void onDeleteFinished() {
			// Message 2 reloads the images and leaves edit mode. A cancel changes nothing, so the
			// selection stays.
			handler.sendEmptyMessage(2);
		}

		@Override
		public void onDeleteCancelled() {
		}
		
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image_all_layout,
				container, false);
		setHasOptionsMenu(true);
		initViews(view);
		// Lets the first onResume after this skip its reload, because onActivityCreated starts one
		// through initAdapter.
		viewCreated = true;
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initAdapter();
	}
	
	private void initViews(View view) {
		listView = (ExpandableListView) view.findViewById(R.id.sticky_content);
		operationLayout = (LinearLayout) view
				.findViewById(R.id.id_operation_layout);
		emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
		deleteButton = (MaterialRippleTextView) view
				.findViewById(R.id.operation_delete);
		deleteButton.setOnClickListener(this);
		shareButton = (MaterialRippleTextView) view
				.findViewById(R.id.operation_share);
		shareButton.setOnClickListener(this);
	}
	
	private void initAdapter() {
		adapter = new ImageGroupAdapter(getActivity());

		listView.setAdapter(adapter);
		// Returning true consumes every group click, so a header tap never collapses a group.
		// dispatchMessage expands all groups after each load.
		listView.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				return true;
			}
		});

		resetData();
	}
	
	/**
	 * Enters edit mode only when it is off, and redraws so the tiles show their checkboxes.
	 * Returns false when edit mode is already on, so the long press is not consumed.
	 */
	@Override
	public boolean onLongClick(View view) {
		boolean result = false;
		if (View.GONE == operationLayout.getVisibility()) {
			operationLayout.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			// The Edit button exists only in ImageHomeActivity; ImageAllActivity hosts this too.
			if (getActivity() instanceof ImageHomeActivity) {
				((ImageHomeActivity) getActivity()).setEditButtonState(true);
			}
			result = true;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Checkbox and tile tags carry the RecycleRecord that getChildView bound to that cell.
		case R.id.checkbox:
			RecycleRecord data = (RecycleRecord) v.getTag();
			Log.d("debug", "22imagesbucked data:" + data.name);
			onItemChecked(data);

			break;
		case R.id.operation_delete:
			delete();
			break;
		case R.id.operation_share:
			share();
			break;
		case R.id.shade_layout:
			data = (RecycleRecord) v.getTag();
			if (isEditMode()) {
				onItemChecked(data);
			} else {
				// Outside edit mode, a tap opens the viewer at the record's type, which is its
				// index among the loaded images.
				openImage(data.type);
			}
			break;

		default:
			break;
		}
	}

	private void onItemChecked(RecycleRecord data) {
		toggleItem(data);
		adapter.notifyDataSetChanged();
	}

	private void openImage(int index) {
		Navigator.openImageViewer(getActivity(),
				1, 0, index, null);
	}

	/**
	 * Flips the tapped record's hidden flag, which marks it selected, and updates selectedItems to
	 * match. item.status must hold the record's group index, which getChildView writes when it
	 * draws the tile. The group's checked flag is recomputed as true only if every record is now
	 * selected. For example, in a group of three with two selected, checking the third turns the
	 * group on, and unchecking any record turns it off.
	 */
	private void toggleItem(RecycleRecord item) {
		if (item != null) {
			List<RecycleRecord> list = childLists.get(item.status);
			RecycleEntry group = groups.get(item.status);
			boolean childSelected = true;
			for (RecycleRecord child : list) {
				if (child.equals(item)) {
					child.hidden = !child.hidden;
					if (child.hidden) {
						selectedItems.add(child);
					} else {
						selectedItems.remove(child);
					}
				}
				// Once any child is unselected, the flag stays false for the rest of the loop.
				childSelected = !child.hidden ? false : childSelected;
			}
			group.checked = childSelected;
		}
	}

	/**
	 * Sets one group's flag and every record in it to the same state, adding each record to
	 * selectedItems or removing it. A null or empty list changes only the group flag.
	 */
	private void setGroupChecked(List<RecycleRecord> list, boolean checked,
			int groupPosition) {
		RecycleEntry group = groups.get(groupPosition);
		group.checked = checked;
		if (list != null && list.size() > 0) {
			for (RecycleRecord item : list) {
				item.hidden = checked;
				if (checked) {
					selectedItems.add(item);
				} else {
					selectedItems.remove(item);
				}
			}
		}
	}

	/**
	 * Does the same as setGroupChecked for every group. It returns without effect before the first
	 * load has installed the lists, and it leaves redrawing to the caller.
	 */
	private void setAllChecked(boolean checked) {
		if(groups == null || childLists == null){
			return;
		}
		for (int i = 0; i < groups.size(); i++) {
			RecycleEntry group = groups.get(i);
			group.checked = checked;
			List<RecycleRecord> list = childLists.get(i);
			if (list != null && list.size() > 0) {
				for (RecycleRecord item : list) {
					item.hidden = checked;
					if (checked) {
						selectedItems.add(item);
					} else {
						selectedItems.remove(item);
					}
				}
			}
		}
	}

	/**
	 * Shares the record names, which hold the file path from the DATA column. With nothing
	 * selected, it shows a hint instead.
	 */
	private void share() {
		if (selectedItems != null && selectedItems.size() > 0) {
			ArrayList<String> paths = new ArrayList<String>();
			for (RecycleRecord item : selectedItems) {
				if (!TextUtils.isEmpty(item.name)) {
					paths.add(item.name);
				}
			}
			// Records with an empty name are left out. The selection is cleared once the share
			// is handed off.
			ShareUtils.shareFiles(getActivity(), paths);
			setAllChecked(false);
			adapter.notifyDataSetChanged();
		} else {
			Toast.makeText(getActivity(), getActivity().getString(R.string.select_item_tip),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Hands every selected record to DeleteDialog, with the position copied from the record;
	 * loadImages sets that position to 1 for each image. The selection stays until the dialog
	 * reports a finished delete.
	 */
	private void delete() {
		if (selectedItems != null && selectedItems.size() > 0) {
			ArrayList<DeleteItem> list = new ArrayList<DeleteItem>();
			for (RecycleRecord item : selectedItems) {
				DeleteItem file = new DeleteItem();
				// DeleteDialog deletes DeleteItem.path, which is the record's name (the DATA path).
				file.path = item.name;
				file.position = item.position;
				list.add(file);
			}
			showDeleteDialog(getActivity(), list);
		} else {
			Toast.makeText(getActivity(), getActivity().getString(R.string.select_item_tip),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Toggles the whole group from its stored checked flag at click time, not from the switch's
	 * own state. Each bind replaces the listener, so a recycled switch acts on the group it now
	 * shows.
	 */
	private void bindGroupSwitch(Switch groupSwitch, final int groupPosition) {
		groupSwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RecycleEntry group = groups.get(groupPosition);
				boolean checked = group.checked;
				List<RecycleRecord> list = childLists.get(groupPosition);
				setGroupChecked(list, !checked, groupPosition);
				adapter.notifyDataSetChanged();
			}
		});
	}

	static class GroupHolder {
		TextView dateView;
		Switch cbSwitch;
	}

	/**
	 * One grid row; each array has one entry per column, at the same index.
	 */
	class GridItemHolder {

		ImageView[] checkbox;
		ImageView[] ivIcon;
		RelativeLayout[] shadeLayout;
	}

	/**
	 * Presents each date group as a header and its records as rows of columnCount tiles, so a
	 * child position here is a row index, not a record index. Its own groups and childLists fields
	 * are set only through setData.
	 */
	class ImageGroupAdapter extends BaseExpandableListAdapter {
		private List<RecycleEntry> groups;
		private List<List<RecycleRecord>> childLists;
		private int columnCount;
		private int itemWidth = 0;
		private Activity activity;
		private ImageSize imageSize; // to limit bitmap size

		/**
		 * Screens at least 480 pixels wide get three columns and narrower ones get two. Tiles are
		 * square with side screenWidth / columnCount; for example, 1080 / 3 gives 360. That size
		 * also caps decoded bitmaps.
		 */
		public ImageGroupAdapter(Activity activity) {
			this.activity = activity;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int screenWidth = metrics.widthPixels;
			if (screenWidth >= 480) {
				columnCount = 3;
			} else {
				columnCount = 2;
			}
			itemWidth = screenWidth / columnCount;
			imageSize = new ImageSize(itemWidth, itemWidth);
		}

		public void setData(List<RecycleEntry> groups,
				List<List<RecycleRecord>> childLists) {
			this.groups = groups;
			this.childLists = childLists;
			notifyDataSetChanged();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if (childLists != null && groupPosition < childLists.size()) {
				return childLists.get(groupPosition).get(childPosition);
			}
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			GridItemHolder holder = null;
			LinearLayout content = null;
			LayoutInflater inflater = null;
			View listItemView = null;
			// A new row is a plain LinearLayout, whose default horizontal orientation puts the
			// tiles side by side. Every tile sends its clicks and long clicks to the fragment.
			if (convertView == null) {
				convertView = new LinearLayout(getActivity());
				content = (LinearLayout) convertView;
				inflater = LayoutInflater.from(getActivity());
				holder = new GridItemHolder();
				holder.shadeLayout = new RelativeLayout[columnCount];
				holder.checkbox = new ImageView[columnCount];
				holder.ivIcon = new ImageView[columnCount];
				for (int i = 0; i < columnCount; i++) {
					listItemView = inflater.inflate(R.layout.fragment_image_all_list_item, content, false);
					holder.shadeLayout[i] = (RelativeLayout) listItemView.findViewById(R.id.shade_layout);
					holder.checkbox[i] = (ImageView) listItemView.findViewById(R.id.checkbox);
					holder.shadeLayout[i].setOnClickListener(ImageAllFragment.this);
					holder.shadeLayout[i].setOnLongClickListener(ImageAllFragment.this);
					holder.checkbox[i].setOnClickListener(ImageAllFragment.this);
					holder.ivIcon[i] = (ImageView) listItemView.findViewById(R.id.ivIcon);
					content.addView(listItemView);
					convertView.setTag(holder);
				}
			} else {
				holder = (GridItemHolder) convertView.getTag();
			}

			// Row childPosition shows records from start to start + columnCount - 1. For example,
			// with three columns, row 2 shows records 6, 7 and 8. Cells past the end of the group
			// are hidden.
			final int start = columnCount * childPosition;
			int size = childLists.get(groupPosition).size();
			for (int i = 0; i < columnCount; i++) {
				int childPos = start + i;
				if (childPos < size) {
					RecycleRecord data = childLists.get(groupPosition).get(
							childPos);
					// Stores the group index on the record so toggleItem can find its list and
					// group.
					data.status = groupPosition;
					// The checkbox's selected state shows the record's hidden flag, which is the
					// selection mark.
					holder.checkbox[i].setSelected(data.hidden);
					holder.shadeLayout[i].setVisibility(View.VISIBLE);
					holder.shadeLayout[i].setTag(data);
					holder.checkbox[i].setTag(data);
					if (isEditMode()) {
						holder.checkbox[i].setVisibility(View.VISIBLE);
					} else {
						holder.checkbox[i].setVisibility(View.GONE);
					}
					// Setting the placeholder first keeps a recycled tile from showing its
					// previous image while the new one loads.
					holder.ivIcon[i]
							.setImageResource(R.drawable.picture_background_small_or_middle);
					if (!TextUtils.isEmpty(data.name) && listView != null) {
						holder.ivIcon[i].setTag(data.name);
						// Loads from the file path, scaled to the tile size, with the options
						// built by createDisplayOptions.
						ImageLoader.getInstance().displayImage(
								"file://" + data.name, new ImageViewAware(holder.ivIcon[i]),
								createDisplayOptions(), imageSize,
								null, null);
					}
					holder.ivIcon[i].setVisibility(View.VISIBLE);
				} else {
					holder.checkbox[i].setVisibility(View.GONE);
					holder.ivIcon[i].setVisibility(View.GONE);
					holder.shadeLayout[i].setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (childLists != null && groupPosition < childLists.size()) {
				int childSize = childLists.get(groupPosition).size();
				int count = 0;
				// Rows needed, rounded up. For example, 7 records in 3 columns give 7 / 3 + 1 = 3
				// rows, and 6 give exactly 2.
				if(childSize % columnCount == 0){
					count = childSize / columnCount;
				}else{
					count = childSize/ columnCount + 1;
				}
				return count;
			}
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups != null ? groups.get(groupPosition) : null;
		}

		@Override
		public int getGroupCount() {
			// Returns zero groups until setData has supplied lists.
			return groups != null ? groups.size() : 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater(null).inflate(R.layout.fragment_all_images_list_item, null);
				holder = new GroupHolder();
				holder.dateView = (TextView) convertView
						.findViewById(R.id.pictureTime);
				holder.cbSwitch = (Switch) convertView
						.findViewById(R.id.pictureSelected);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			RecycleEntry group = groups.get(groupPosition);
			group.rank = groupPosition;
			if (group != null) {
				holder.dateView.setText(group.label);
				// The group switch appears only in edit mode on API 14 or later. It is re-checked
				// and rebound on every draw because header views are recycled across groups.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && isEditMode()) {
					holder.cbSwitch.setVisibility(View.VISIBLE);
					holder.cbSwitch.setChecked(group.checked);
					bindGroupSwitch(holder.cbSwitch, groupPosition);
					holder.cbSwitch.setTag(Integer.valueOf(groupPosition));
				} else {
					holder.cbSwitch.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Builds a new options object for each tile. RGB_565 uses two bytes per pixel, images are
	 * cached in memory and on disk, and EXIF orientation is not applied.
	 */
	private DisplayImageOptions createDisplayOptions() {
		return new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(false).build();
	}

	private void resetData() {
		// The thread fills new lists of its own, so the adapter and the fields keep the previous
		// ones until message 1 passes these to both.
		loadThread = new LoadImagesThread();
		loadThread.start();
	}
	
	/**
	 * Runs on LoadImagesThread, off the main thread. It fills the given groups and childLists and
	 * touches no views.
	 */
	public void loadImages(List<RecycleEntry> groups, List<List<RecycleRecord>> childLists) {
		if (!isAdded()) {
			return;
		}
		// Keyed by date label in the order labels are first seen. The cursor is sorted by
		// modification date, newest first.
		LinkedHashMap<String, List<RecycleRecord>> dateGroups = new LinkedHashMap<String, List<RecycleRecord>>();
		ContentResolver cr;
		Cursor cursor = null;

		try {
			cr = getActivity().getContentResolver();
			String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
			cursor = cr.query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null,
					null, sortOrder);
			RecycleRecord record;
			int index = 0;
			if (cursor != null && cursor.moveToFirst()) {
				for (;;) {
					String displayName = cursor
							.getString(cursor
									.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
					String filePath = cursor
							.getString(cursor
									.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
					long size = cursor
							.getLong(cursor
									.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
					long date = cursor
							.getLong(cursor
									.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED));
					record = new RecycleRecord();
					// path takes the display name and name takes the full file path; the rest of
					// the fragment treats name as the path.
					record.path = displayName;
					record.name = filePath;
					record.size = size;
					record.dateAdded = date ;
					record.position = 1;
					// DATE_MODIFIED is in seconds, so it is multiplied by 1000 to get
					// milliseconds.
					String time = FormatUtils
							.formatDate(date * 1000L);
					
					// Labels starting with 1970 are grouped under the localized unknown string
					// instead.
					if(time.startsWith("1970")){
						time = getString(R.string.unknown);
					}
					Log.d("ImageAllFragment", "imagepath:" + record.name + "  size:" + size);
						// Rows that fail the file check are skipped and use no index, so the
						// indexes stay dense over the kept images.
						if (MediaFileUtils.isFile(record.name)) {
							// type holds the index among the existing files in the date-descending
							// cursor order (the viewer's list), and openImage passes it as the position.
							record.type = index++;
							if (dateGroups.containsKey(time)) {
								List<RecycleRecord> list = dateGroups.get(time);
								if(!list.contains(record)){
									list.add(record);
								}
							} else {
								List<RecycleRecord> list = new ArrayList<RecycleRecord>();
								list.add(record);
								dateGroups.put(time, list);
							}
						}

						// The loop ends after the last row has been handled.
						if (!cursor.moveToNext()) {
							break;
						}
					}
				}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		Iterator<String> groupIt = dateGroups.keySet().iterator();
		// Refills the thread's own lists from the map. Every map entry holds at least one record,
		// so each group gets a child list at the same index and both lists end the same length.
		groups.clear();
		childLists.clear();
		while (groupIt.hasNext()) {
			String groupName = groupIt.next();
			RecycleEntry group = new RecycleEntry();
			group.label = groupName;
			groups.add(group);
			List<RecycleRecord> list = dateGroups.get(groupName);
			if (list != null && list.size() > 0) {
				childLists.add(list);
			}
		}
	}

	/**
	 * Drops every message once the fragment is no longer added.
	 */
	public void dispatchMessage(Message msg) {
		if (!isAdded()) {
			return;
		}
		switch (msg.what) {
		case 1:
			// Message 1 arrives when loading finishes; only the latest load replaces the lists, and
			// the selection, which holds records of the previous ones, is dropped. Groups are expanded
			// before setData. With no images, the empty layout is shown and the adapter is emptied too.
			if (msg.obj != loadThread) {
				break;
			}
			groups = ((LoadImagesThread) msg.obj).groups;
			childLists = ((LoadImagesThread) msg.obj).childLists;
			selectedItems.clear();
			if(groups.size() == 0){
				emptyLayout.setVisibility(View.VISIBLE);
			}else{
				emptyLayout.setVisibility(View.GONE);
				for (int i = 0; i < groups.size(); i++) {
					listView.expandGroup(i);
				}
			}
			adapter.setData(groups, childLists);
			break;
		case 2:
			// Starts a reload and leaves edit mode. The old lists stay on screen until the
			// reload's message 1 arrives.
			resetData();
			if (selectedItems != null) {
				selectedItems.clear();
				operationLayout.setVisibility(View.GONE);
				if (getActivity() instanceof ImageHomeActivity) {
					((ImageHomeActivity) getActivity()).setEditButtonState(false);
				}
			}
			break;
		default:
			break;
		}
	}
	
	public void showDeleteDialog(final Context context,
			ArrayList<DeleteItem> list) {
		new DeleteDialog(context, list,
				deleteListener).show();
	}
	

	/**
	 * Owns its result lists, so the message it posts names both the thread, which dispatchMessage
	 * compares with loadThread, and its data.
	 */
	private class LoadImagesThread extends Thread {
		private final List<RecycleEntry> groups = new ArrayList<RecycleEntry>();
		private final List<List<RecycleRecord>> childLists = new ArrayList<List<RecycleRecord>>();

		@Override
		public void run() {
			if (!isAdded()) {
				return;
			}
			loadImages(groups, childLists);
			handler.obtainMessage(1, this).sendToTarget();
		}
	}

	/**
	 * Holds the fragment weakly and drops messages once it has been collected.
	 */
	private static class MessageHandler extends Handler {
		WeakReference<ImageAllFragment> fragmentRef;

		public MessageHandler(ImageAllFragment fragment) {
			this.fragmentRef = new WeakReference<ImageAllFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			if (fragmentRef.get() != null) {
				fragmentRef.get().dispatchMessage(msg);
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on each resume except the first one after onCreateView.
		if (!viewCreated) {
			resetData();
		}
		viewCreated = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (getActivity() instanceof ImageHomeActivity) {
			((ImageHomeActivity) getActivity()).setCurrentFragment(this);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing loadThread makes dispatchMessage discard the message 1 from a load that is
		// still running. interrupt only sets the thread's flag, and loadImages never checks it.
		if (loadThread != null && loadThread.isAlive()) {
			loadThread.interrupt();
			loadThread = null;
		}
		if (refreshThread != null && refreshThread.isAlive()) {
			refreshThread.interrupt();
			refreshThread = null;
		}
		if (operationThread != null && operationThread.isAlive()) {
			operationThread.interrupt();
			operationThread = null;
		}
	}
	
	/**
	 * Edit mode has no flag of its own; it is the operation layout being visible.
	 */
	private boolean isEditMode(){
		return operationLayout != null && operationLayout.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Consumes back by leaving edit mode and clearing the selection, and returns false otherwise.
	 * When edit mode is on, it requires an ImageHomeActivity host, which it casts to.
	 */
	public boolean handleBackPress() {
		if (!isAdded()) {
			return false;
		}
		if(operationLayout != null && operationLayout.getVisibility() == View.VISIBLE){
			operationLayout.setVisibility(View.GONE);
			setAllChecked(false);
			ImageHomeActivity activity = (ImageHomeActivity) getActivity();
			activity.setEditButtonState(false);
			return true;
		}
		return false;
	}
	
	/**
	 * Does nothing before the views exist. Leaving edit mode clears the selection but does not
	 * redraw the adapter.
	 */
	public void setEditMode(boolean isEditMode){
		if(operationLayout != null){
			if (isEditMode) {
				operationLayout.setVisibility(View.VISIBLE);
			} else {
				operationLayout.setVisibility(View.GONE);
				setAllChecked(false);
			}
		}
	}
}
