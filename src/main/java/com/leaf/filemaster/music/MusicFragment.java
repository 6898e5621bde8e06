/*
 * Lists the device's audio files from MediaStore and lets the user open, multi-select, share or
 * delete them. setupList and onResume start a LoadThread that queries with the stored sort order
 * and posts the result as message 1 to the handler; handleMessage puts that list into MusicAdapter
 * and clears any selection. Tapping a row's checkbox toggles selection and shows the share/delete
 * bar while anything is selected, and while the bar is visible a row tap toggles instead of
 * opening the file. A finished delete posts message 2, which removes the selected items from the
 * shown list. The sort type is kept in the "easyclean" preferences under one key, defaulting to 3.
 */
package com.leaf.filemaster.music;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.leaf.filemaster.base.BaseFragment;
import com.leaf.filemaster.model.DeleteItem;
import com.leaf.filemaster.music.model.MediaFileItem;
import com.leaf.filemaster.util.MediaFileUtils;
import com.leaf.filemaster.util.ShareUtils;
import com.leaf.filemaster.widget.dialog.DeleteDialog;
import com.leaf.filemaster.widget.dialog.SortDialog;
import com.leaf.filemaster.widget.local.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import superfile.file.manager.R;

public class MusicFragment extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Latest load started; read from worker threads so an older LoadThread can see it has been
	 * replaced and drop its result.
	 */
	private volatile LoadThread loadThread;
	private MusicAdapter adapter;
	/**
	 * Null until setupList runs in onActivityCreated; onResume and the sort menu check for null
	 * before reading it.
	 */
	private SharedPreferences preferences;

	private ListView listView;
	private LinearLayout emptyLayout;
	
	private TextView shareButton;
	private TextView deleteButton;
	private LinearLayout operationLayout;
	
	/**
	 * Holds the same instances as musicItems, so case 2 in handleMessage can remove exactly the
	 * checked rows with removeAll.
	 */
	private final CopyOnWriteArraySet<MediaFileItem> selectedItems = new CopyOnWriteArraySet<MediaFileItem>();
	/**
	 * The same list object the adapter shows, so removing from it changes what the list displays.
	 * Null until the first load arrives.
	 */
	private List<MediaFileItem> musicItems = null;
	/**
	 * Set by initViews so the next onResume() call skips reloading; onResume() then clears it, so later calls
	 * reload with the stored sort type.
	 */
	private boolean skipRefresh = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_music_layout, container, false);
		// Needed for this fragment's onOptionsItemSelected to receive the sort item.
		setHasOptionsMenu(true);
		
		initViews(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so listView exists and getActivity() can supply the adapter
		// context and preferences.
		setupList();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_sort:
			if(preferences != null) {
				// 3 is used when nothing was saved; queryMusic treats any type other than 0, 1 or
				// 2 as newest-modified first.
				showSortDialog(preferences.getInt("sort_type_file_music", 3));
			}
			return true;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(!skipRefresh && preferences != null) {
			startLoading(preferences.getInt("sort_type_file_music", 3));
		}
		skipRefresh = false;
	}
	
	private void initViews(View view) {
		listView = (ListView)view.findViewById(R.id.music_list);
		emptyLayout = (LinearLayout)view.findViewById(R.id.empty_layout);
		
		operationLayout = (LinearLayout)view.findViewById(R.id.operation_layout);
		shareButton = (TextView)view.findViewById(R.id.operation_share);
		deleteButton = (TextView)view.findViewById(R.id.operation_delete);
		
		shareButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		
		skipRefresh = true;
	}
	
	private void setupList() {
		// When not attached the adapter, listeners and preferences all stay null and no load
		// starts.
		if(isAdded()) {
			adapter = new MusicAdapter(getActivity());
			listView.setAdapter(adapter);
			
			preferences = getActivity().getSharedPreferences("easyclean", Context.MODE_PRIVATE);
			startLoading(preferences.getInt("sort_type_file_music", 3));
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (!isAdded()) {
						return;
					}
					if (position > 0 && !isAdded()) {
						return;
					}
					// getItem returns null for a position at or past the end of the list, which
					// the null check below catches.
					if (adapter == null || adapter.getCount() < position) {
						return;
					}
					MediaFileItem item = (MediaFileItem) adapter.getItem(position);
					if (item == null || operationLayout == null) {
						return;
					}

					// A visible bar means selection mode: the tap toggles this row, and the bar
					// hides once nothing is selected. Otherwise the tap opens the track.
					if (operationLayout.getVisibility() == View.VISIBLE) {
						toggleSelection(item);
						adapter.notifyDataSetChanged();
						if (selectedItems.size() == 0) {
							operationLayout.setVisibility(View.GONE);
						}
					} else {
						File file = new File(item.path);
						openFile(file);
					}
				}
			});
			
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// Returning true consumes the long press so it does not also fire a click.
					return true;
				}
			});
		}
	}
	
	/**
	 * Queries off the UI thread and hands the list to the handler as message 1. Nothing is sent
	 * when queryMusic returns null or a newer load has replaced this one.
	 */
	private class LoadThread extends Thread {
		private int sortType = 0;
		
		public LoadThread(int sortType) {
			super();
			
			this.sortType = sortType;
		}
		
		@Override
		public void run() {
			// isAdded is checked on the worker thread here and again inside queryMusic.
			if(isAdded()) {
				List<MediaFileItem> list = queryMusic(sortType);
				// loadThread == this discards results from any load started before the latest one,
				// so a slow earlier query cannot overwrite a newer sort.
				if(list != null && loadThread == this) {
					Message message = handler.obtainMessage();
					message.obj = list;
					message.what = 1;
					handler.sendMessage(message);
				}
			}
		}
	}
	
	/**
	 * The dialog opens with the current type preselected; picking a type saves it and reloads.
	 */
	private void showSortDialog(final int sortType) {
		final SortDialog sortDialog = new SortDialog(getActivity(), sortType, new SortDialog.OnSortListener() {
			
			@Override
			public void onSortSelected(int type) {
				// Stored before reloading so that later reloads from onResume() use the same order.
				preferences.edit().putInt("sort_type_file_music", type).commit();
				
				startLoading(type);
			}
		});
		
		sortDialog.show();
	}
	
	/**
	 * Replacing loadThread before start makes any earlier thread still running fail its loadThread
	 * == this check; earlier threads are not stopped.
	 */
	private void startLoading(int sortType) {
		loadThread = new LoadThread(sortType);
		loadThread.start();
	}
	
	@Override
	public void onClick(View v) {
		// The checkbox's tag is its row's MediaFileItem, set in getView; after toggling, the bar
		// is shown whenever at least one item is selected.
		switch (v.getId()) { case R.id.checkbox:
			toggleSelection((MediaFileItem) v.getTag());
			adapter.notifyDataSetChanged();
			if (selectedItems != null && selectedItems.size() > 0 && operationLayout != null) {
				operationLayout.setVisibility(View.VISIBLE);
			} else if (operationLayout != null){
				operationLayout.setVisibility(View.GONE);
			}
			break;
		// One DeleteItem of type 2 per selected track, with the album art URI as its icon; the
		// dialog opens only when something is selected.
		case R.id.operation_delete:
			ArrayList<DeleteItem> list = new ArrayList<DeleteItem>();
			if(selectedItems != null) {
				for(MediaFileItem item : selectedItems) {
					DeleteItem deleteItem = new DeleteItem();
					deleteItem.path = item.path;
					deleteItem.iconUri = item.albumArtUri;
					deleteItem.type = 2;
					list.add(deleteItem);
				}
			}
			if(list.size() > 0) {
				showDeleteDialog(getActivity(), list);
			}
			break;
		// Tracks with an empty or null path are left out of the share list.
		case R.id.operation_share:
			ArrayList<String> paths = new ArrayList<String>();
			if(selectedItems != null) {
				for(MediaFileItem item : selectedItems) {
					if(!TextUtils.isEmpty(item.path)) {
						paths.add(item.path);
					}
				}
			}
			ShareUtils.shareFiles(getActivity(), paths);
			break;
		default:
			break;
		}
	}
	
	public void showDeleteDialog(Context context, ArrayList<DeleteItem> list) {
		DeleteDialog dialog = new DeleteDialog(context, list, dialogListener);
		dialog.show();
	}
	
	/**
	 * A finished deletion posts message 2 so the list update runs in handleMessage; cancelling
	 * leaves the selection and bar as they were.
	 */
	DeleteDialog.DeleteConfirmListener dialogListener = new DeleteDialog.DeleteConfirmListener() {
		
		@Override
		public void onDeleteFinished() {
			handler.sendEmptyMessage(2);
		}
		
		@Override
		public void onDeleteCancelled() {
			
		}
	};
	
	/**
	 * Flips selected on every loaded item that equals the given one and keeps selectedItems in
	 * step. Does nothing before a list has loaded.
	 */
	private void toggleSelection(MediaFileItem selectedItem) {
		if(musicItems == null || selectedItem == null) {
			return;
		}
		
		// Example: tapping an unselected row sets selected to true and adds that item; tapping it
		// again sets false and removes it.
		for(MediaFileItem musicItem : musicItems) {
			if(musicItem.equals(selectedItem)) {
				musicItem.selected = !musicItem.selected;
				if(musicItem.selected) {
					selectedItems.add(musicItem);
				} else {
					selectedItems.remove(musicItem);
				}
			}
		}
	}
	
	/**
	 * Shows the default music thumbnail when the URI is empty or loading fails, caching images in
	 * memory and on disk; a new options object is built on each call.
	 */
	private DisplayImageOptions createImageOptions() {
		return new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.thumb_music_item_icon).showImageOnFail(R.drawable.thumb_music_item_icon).cacheInMemory(true).cacheOnDisk(true).considerExifParams(false).build();
	}
	
	/**
	 * Returns null when isAdded() is false or the query fails. Otherwise it returns a list,
	 * possibly empty.
	 */
	public List<MediaFileItem> queryMusic(int sortType) {
		List<MediaFileItem> list = null;
		
		if(!isAdded()) {
			return list;
		}
		
		list = new ArrayList<MediaFileItem>();
		try {
			// sort types: 1 = name, 0 = type, 2 = size, anything else = date
			String orderby = MediaStore.Audio.Media.DATE_MODIFIED + " DESC ";
			if(sortType == 1) {
				orderby = MediaStore.Audio.Media.TITLE + " ASC";
			} else if(sortType == 0) {
				orderby = MediaStore.Audio.Media.MIME_TYPE + " ASC";
			} else if(sortType == 2) {
				orderby = MediaStore.Audio.Media.SIZE + " DESC";
			}
			// A null projection fetches every column and a null selection matches every external
			// audio entry.
			Cursor cur = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
					null, 
					null, 
					null, 
					orderby);
			// A null or empty cursor leaves the list empty, so the caller gets an empty list, not
			// null.
			if (null != cur && cur.getCount() > 0) {
				cur.moveToFirst();
				do { 
					String title = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
					String path = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					String artist = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
					long size = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
					
					long albumId = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
					long duration = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.DURATION));
					long modifyTime = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
					
					// The album id is appended as the last path segment of the album art URI;
					// getView later resolves that URI to a file path.
					Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
							
					MediaFileItem item = new MediaFileItem();
					item.title = title;
					item.duration = duration;
					item.albumId = albumId;
					item.path = path;
					item.size = size;
					item.dateModified = modifyTime;
					item.albumArtUri = uri.toString();
					item.artist = artist;
					
					list.add(item);
				} while (cur.moveToNext());
			}
			
			if (cur != null) {
				cur.close();
			}
		} catch (Exception e) {
			// Any exception, such as a missing column, gives null, so LoadThread sends nothing and
			// the previous list stays on screen.
			return null;
		}
		
		return list;
	}
	
	// what: 1 = music list loaded, 2 = selected items deleted
	@Override
	protected void handleMessage(Message message) {
		// Messages can arrive after the fragment detaches; the views are left alone then.
		if(!isAdded()) {
			return;
		}
		
		switch (message.what) {
		case 1:
			// An empty result shows emptyLayout, and the adapter still receives the list so it
			// shows no rows.
			musicItems = (List<MediaFileItem>) message.obj;
			if(musicItems == null || musicItems.size() == 0) {
				emptyLayout.setVisibility(View.VISIBLE);
			} else {
				emptyLayout.setVisibility(View.GONE);
			}
			if(adapter != null) {
				adapter.updateItems(musicItems);
			}
			
			// A reload builds new item objects, so any earlier selection no longer matches them
			// and is cleared along with the bar.
			if(selectedItems != null && operationLayout != null) {
				selectedItems.clear();
				operationLayout.setVisibility(View.GONE);
			}
			break;
		case 2:
			if(musicItems != null) {
				// The adapter holds this same list, so notifyDataSetChanged alone is enough to
				// show the removal.
				musicItems.removeAll(selectedItems);
			}
			adapter.notifyDataSetChanged();
			
			if(selectedItems != null && operationLayout != null) {
				selectedItems.clear();
				operationLayout.setVisibility(View.GONE);
			}
		default:
			break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Interrupting does not stop the running query, but clearing loadThread makes that thread
		// fail its loadThread == this check, so it sends nothing.
		if(loadThread != null && loadThread.isAlive()) {
			loadThread.interrupt();
			loadThread = null;
		}
	}
	
	private void openFile(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "audio/*");

		startActivity(intent);
	}
	
	/**
	 * Returns true only when it closed the share/delete bar and cleared every item's selection;
	 * MusicActivity then skips its default back handling.
	 */
	public boolean handleBackPressed() {
		if(!isAdded() || operationLayout == null) {
			return false;
		}
		
		if(operationLayout.getVisibility() == View.VISIBLE) {
			operationLayout.setVisibility(View.GONE);
			selectAll(false);
			adapter.notifyDataSetChanged();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sets the same flag on every loaded item and adds or removes each one from selectedItems;
	 * does nothing when no list is loaded or it is empty.
	 */
	private void selectAll(boolean select) {
		if(musicItems == null || musicItems.size() <= 0) {
			return;
		}
		
		for(MediaFileItem item : musicItems) {
			item.selected = select;
			if(select) {
				selectedItems.add(item);
			} else {
				selectedItems.remove(item);
			}
		}
	}
	
	/**
	 * Keeps the list passed to updateItems without copying it, so changes made to musicItems show
	 * after notifyDataSetChanged.
	 */
	class MusicAdapter extends BaseAdapter {
		private Context context;
		private List<MediaFileItem> items = null;
		
		public MusicAdapter(Context context) {
			super();
			
			this.context = context;
		}
		
		public void updateItems(List<MediaFileItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns null for a position at or past the end instead of throwing.
			return items != null && position < items.size() ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click listener above does not use the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			ViewHolder holder = null;
			// Row views are inflated only when none can be recycled; the holder kept in the row's
			// tag saves repeated lookups, and the fragment becomes the checkbox's listener at
			// inflation.
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.fragment_music_list_item, parent, false);
				holder.nameView = (TextView)convertView.findViewById(R.id.name);
				holder.artistView = (TextView)convertView.findViewById(R.id.artist);
				holder.sizeView = (TextView)convertView.findViewById(R.id.size);
				holder.durationView = (TextView)convertView.findViewById(R.id.duration);
				holder.iconView = (CircleImageView)convertView.findViewById(R.id.icon);
				holder.checkboxView = (ImageView)convertView.findViewById(R.id.checkbox);
				holder.checkboxView.setOnClickListener(MusicFragment.this);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			MediaFileItem item = items.get(position);
			if(item != null) {
				// The tag lets onClick find which item this checkbox belongs to, and the selected
				// state drives the checkbox's look.
				holder.checkboxView.setTag(item);
				holder.checkboxView.setSelected(item.selected);
				holder.nameView.setText(item.title);
				holder.artistView.setText(item.artist);
				
				// The album art content URI is resolved to a file path, then loaded by ImageLoader
				// with a file scheme prefix.
				String path = MediaFileUtils.getInstance().getPathFromUri(getActivity(), Uri.parse(item.albumArtUri));
				ImageLoader.getInstance().displayImage("file://" + path, holder.iconView, createImageOptions());
			}
			
			return convertView;
		}
	}
	
	/**
	 * Cached child views of one list row, stored in that row's tag.
	 */
	static class ViewHolder {
		TextView nameView;
		TextView artistView;
		TextView sizeView;
		TextView durationView;
		CircleImageView iconView;
		ImageView checkboxView;
	}
}
