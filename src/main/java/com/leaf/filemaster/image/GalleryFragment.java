/*
 * Lists the device's image folders from the external images MediaStore, each row with its name,
 * total size, image count and a thumbnail of one image. Each load swaps in fresh collections and
 * fills them on a background thread. The thread then posts the sorted bucket list back through
 * handleMessage with what code 1, where the adapter takes it only if it is still the current list.
 * Tapping a row opens ImagesBucketActivity with that bucket's id and name as extras. A load runs
 * from onActivityCreated and again on each later resume.
 */
package com.leaf.filemaster.image;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.leaf.filemaster.base.BaseFragment;
import com.leaf.filemaster.image.bean.BucketSortKey;
import com.leaf.filemaster.image.bean.ImageItem;
import com.leaf.filemaster.util.FormatUtils;
import com.leaf.filemaster.util.MediaFileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import superfile.file.manager.R;

public class GalleryFragment extends BaseFragment {
	private ListView listView;
	/**
	 * Bucket list of the most recent load; handleMessage compares the posted list against this
	 * field by reference.
	 */
	private List<BucketSortKey> buckets;
	private BucketAdapter adapter;
	private List<String> bucketNames;
	/**
	 * Images grouped by MediaStore bucket id; each load replaces this map.
	 */
	private Map<Integer, List<ImageItem>> bucketImages;
	// Set after the first load so the following resume does not load again
	private boolean skipReload = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.fragment_gallery, container, false);
		initViews(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter must exist before loadBuckets runs, since handleMessage calls setBuckets on
		// it when the result arrives.
		adapter = new BucketAdapter(getActivity());
		listView.setAdapter(adapter);
		// Set before loading, so the onResume() call right after this does not start a second load.
		skipReload = true;
		loadBuckets();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(!skipReload) {
			loadBuckets();
		}
		// Cleared on every call, so only the first onResume() after onActivityCreated() is skipped and later ones reload.
		skipReload = false;
	}
	
	private void initViews(View view) {
		listView = (ListView) view.findViewById(R.id.listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {			
				// getItem returns null before the first load or past the end of the list, hence
				// the null check.
				BucketSortKey item = (BucketSortKey) listView.getAdapter()
						.getItem(position);
				if (item != null) {
					// The fragment must still be attached here, because getActivity() is used to
					// start the next screen.
					if(isAdded()) {
						Intent intent = new Intent();
		    			intent.setClass(getActivity(), ImagesBucketActivity.class);
		    			Bundle extra = new Bundle();
		    			// ImagesBucketActivity reads bucket_name for its title and passes all
		    			// extras on to ImageSelectFragment.
		    			extra.putInt("bucket_id", item.bucketId);
		    			extra.putString("bucket_name", item.folderName);
		    			intent.putExtras(extra);
		    			getActivity().startActivity(intent);
		    			getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}
			}
		});
	}

	private void loadBuckets() {
		// New collections are made rather than clearing the old ones, so a load still running
		// keeps filling its own, and its late result fails the reference check in handleMessage.
		bucketImages = new HashMap<Integer, List<ImageItem>>();
		buckets = new ArrayList<BucketSortKey>();
		bucketNames = new ArrayList<String>();
		// The MediaStore query runs off the main thread; the result comes back through the
		// fragment's handler.
		new LoadBucketsThread().start();
	}

	private class LoadBucketsThread extends Thread {
		// Taken when the load starts, so an earlier load still running fills only its own collections.
		private final Map<Integer, List<ImageItem>> images = bucketImages;
		private final List<BucketSortKey> sorted = buckets;

		public void run() {
			// If the fragment is detached, no query runs and no message is sent, so the adapter
			// keeps its previous list.
			if(isAdded()) {
				queryBuckets(images, sorted);
				// The what value 1 matches the only case in handleMessage.
				handler.obtainMessage(1, sorted).sendToTarget();
			}
		}
	};

	/**
	 * Fills both given collections. It groups each MediaStore image whose path is an existing file
	 * under its bucket id, then adds one summary per non-empty group to buckets and sorts them.
	 * Any exception while reading rows ends the scan quietly and keeps the groups built so far;
	 * the cursor is closed in every case.
	 */
	public void queryBuckets(Map<Integer, List<ImageItem>> bucketImages, List<BucketSortKey> buckets) {
		if(isAdded()) {
			Cursor cursor = null;
			try {
				cursor = getActivity().getContentResolver()
						.query(Media.EXTERNAL_CONTENT_URI, null, null, null,
								Media.DATE_ADDED + " DESC");
				if (cursor != null && cursor.moveToFirst()) {
					do {
						String title = cursor.getString(cursor
								.getColumnIndexOrThrow(Media.TITLE));
						String displayName = cursor.getString(cursor
								.getColumnIndexOrThrow(Media.DISPLAY_NAME));
						String path = cursor.getString(cursor
								.getColumnIndexOrThrow(Media.DATA));
						long size = cursor.getLong(cursor
								.getColumnIndexOrThrow(Media.SIZE));
						String bucket = cursor.getString(cursor
								.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME));
						
						ImageItem image = new ImageItem();
						image.title = title;
						image.name = displayName;
						image.path = path;
						image.size = size;
						image.type = 2;
						image.bucketName = bucket;
						image.bucketId = cursor.getInt(cursor.getColumnIndexOrThrow(Media.BUCKET_ID));
						// Rows whose path is not an existing file are left out of every group and
						// of the counts and sizes.
						if(MediaFileUtils.isFile(image.path)) {
							if (bucketImages.containsKey(image.bucketId)) {
								List<ImageItem> images = bucketImages.get(image.bucketId);
								// An image already in its group is skipped, as judged by
								// ImageItem's equals.
								if(!images.contains(image))
									images.add(image);
							} else {
								List<ImageItem> images = new ArrayList<ImageItem>();
								images.add(image);
								bucketImages.put(image.bucketId, images);
							}
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			// Each group yields one BucketSortKey. Its folder name, id and path come from the
			// group's first image, the newest one because of the query order.
			for (int key : bucketImages.keySet()) {
				List<ImageItem> images = bucketImages.get(key);
				if(images != null && images.size() > 0) {
					BucketSortKey bucket = new BucketSortKey();
					long size = 0;
					for(ImageItem item : images) {
						size += item.size;
					}
					bucket.folderName = images.get(0).bucketName;
					// The click handler sends bucketId on as the bucket_id extra.
					bucket.bucketId = images.get(0).bucketId;
					bucket.count = images.size();
					// totalSize holds the total byte size, shown through formatFileSize; images
					// of 1000 and 2500 bytes give 3500.
					bucket.totalSize = size;
					bucket.path = images.get(0).path;
					buckets.add(bucket);
				}
			}
			// The order comes from BucketSortKey's own compareTo.
			Collections.sort(buckets);
		}
	}
	
	/**
	 * Caches a row's child views; it is stored as the row's tag so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder {
		TextView nameView;
		TextView sizeView;
		TextView countView;
		ImageView iconView;
	}
	
	class BucketAdapter extends BaseAdapter {
		/**
		 * Null until the first setBuckets call, in which case getCount reports 0.
		 */
		private List<BucketSortKey> buckets;

		private Context context;

		public BucketAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return buckets != null ? buckets.size() : 0;
		}

		public void setBuckets(List<BucketSortKey> buckets) {
			this.buckets = buckets;
			notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {
			return buckets != null && position < buckets.size() ? buckets.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The row id is just its position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			BucketSortKey item = (BucketSortKey) getItem(position);
			// A recycled row already carries its ViewHolder in the tag, so only new rows are
			// inflated.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.gallery_list_item, parent, false);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.bucket_name);
				holder.sizeView = (TextView) convertView
						.findViewById(R.id.bucket_size);
				holder.countView = (TextView) convertView
						.findViewById(R.id.bucket_count);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if(item != null) {
				holder.nameView.setText(item.folderName);
				holder.sizeView.setText(FormatUtils.formatFileSize(context,item.totalSize));
				holder.countView.setText(String.valueOf(item.count));
				ImageLoader.getInstance().displayImage("file://" + item.path, holder.iconView,
						createImageOptions());
			}
			return convertView;
		}
	}
	
	/**
	 * Builds new options on each getView call. The bucket icon shows while loading, for an empty
	 * URI and on failure. Images are cached in memory and on disk, and the view is reset before
	 * each load so a recycled row does not keep the previous bucket's thumbnail.
	 */
	private DisplayImageOptions createImageOptions() {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_bucket_icon)
				.showImageForEmptyUri(R.drawable.img_bucket_icon)
				.showImageOnFail(R.drawable.img_bucket_icon)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(false)
				.resetViewBeforeLoading(true)
				.build();
	}
	
	@Override
	protected void handleMessage(Message msg) {
		// Messages that arrive after the fragment is detached are ignored.
		if(isAdded()) {
			switch(msg.what) {
				case 1:
					// Only the latest load's list is shown; an earlier load's late message is dropped.
					if (msg.obj == buckets) {
						adapter.setBuckets(buckets);
					}
					break;
			}
		}
	}
}
