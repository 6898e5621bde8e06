/*
 * Shows the images of one MediaStore bucket in a three-column grid and lets the user select
 * several of them to share or delete. onActivityCreated reads the bucket id, sets an empty adapter
 * and starts loadImages. Its worker thread posts the list to handler, and handleMessage then gives
 * the list to the adapter. Tapping a cell's checkbox toggles its grid position in
 * selectedPositions, and the operation bar stays visible while any position is selected; tapping
 * the image itself opens the full-screen viewer. Share and delete map the selected positions back
 * to paths through the adapter, and a finished delete clears the selection and reloads.
 */
package com.leaf.filemaster.image;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.leaf.filemaster.base.BaseFragment;
import com.leaf.filemaster.util.DisplayUtils;
import com.leaf.filemaster.util.MediaFileUtils;
import com.leaf.filemaster.util.Navigator;
import com.leaf.filemaster.util.ShareUtils;
import com.leaf.filemaster.model.DeleteItem;
import com.leaf.filemaster.image.bean.ImageItem;
import com.leaf.filemaster.widget.dialog.DeleteDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import superfile.file.manager.R;

public class ImageSelectFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * The what code of the message that carries a loaded list from the worker thread to
	 * handleMessage.
	 */
	private static final int LOAD_SUCCESS = 1;
	private GridView gridView;
	private ImageGridAdapter gridAdapter;
	private Thread loadThread;
	/**
	 * Holds grid positions rather than items, so they index whatever list the adapter holds at the
	 * time. It is created in onActivityCreated, and onClick, getView and the share and delete
	 * helpers all read it.
	 */
	private ArrayList<Integer> selectedPositions = null;
	private int bucketId;
	private LinearLayout operationLayout;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.image_select_fragment_layout,
				container, false);
		initViews(root);
		return root;
	}

	private void initViews(View root) {
		gridView = (GridView) root.findViewById(R.id.image_gridview);
		operationLayout = (LinearLayout) root.findViewById(R.id.operation_layout);
		TextView shareButton = (TextView) root.findViewById(R.id.image_share);
		TextView deleteButton = (TextView) root.findViewById(R.id.image_delete);
		shareButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openImageAt(bucketId, position);
			}
		});
	}

	/**
	 * The 2 is the source type that ImagePreviewFragment maps to ImageRepository's list for the
	 * bucket, so imagePos is read against that list.
	 */
	private void openImageAt(int bucketId, int imagePos) {
		Navigator.openImageViewer(getActivity(),
				2, bucketId, imagePos, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		selectedPositions = new ArrayList<Integer>();
		Bundle args = getArguments();
		if(args != null) {
			bucketId = args.getInt("bucket_id");
			initAdapter();
		}
	}

	/**
	 * The adapter starts empty, and the grid fills once the load message arrives.
	 */
	private void initAdapter() {
		gridAdapter = new ImageGridAdapter(getActivity());
		gridView.setAdapter(gridAdapter);
		loadImages();
	}

	private void loadImages() {
		// The MediaStore query runs on a worker thread. The list is handed back through handler as
		// LOAD_SUCCESS rather than set on the adapter here. The activity is taken here, as the
		// fragment may be detached by the time the thread runs.
		final Context context = getActivity();
		loadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String where = MediaStore.Images.ImageColumns.BUCKET_ID + " = " + bucketId;
				Cursor cursor = context.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						null,
						where,
						null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
				// A null cursor sends no message, so the grid keeps whatever it already shows. An
				// empty one sends an empty list, so a bucket whose images were all deleted shows none.
				if (null != cursor) {
					List<ImageItem> bucketImages = readImages(cursor);
					Message msg = handler.obtainMessage();
					msg.obj = bucketImages;
					msg.what = LOAD_SUCCESS;
					handler.sendMessage(msg);
				}
			}
		});
		loadThread.start();
	}
	
	/**
	 * Makes one ImageItem per row whose DATA path is an existing file. Rows for missing files are
	 * dropped, so list positions can differ from cursor rows. The cursor is closed here.
	 */
	public List<ImageItem> readImages(Cursor cursor) {
		List<ImageItem> images = new ArrayList<ImageItem>();
		if (null != cursor && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				// get the image file item
				ImageItem image = new ImageItem();
				String absolutePath = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
				image.subtitle = absolutePath;
				long size = cursor.getLong(cursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE));
				if (MediaFileUtils.isFile(absolutePath)) {
					images.add(image);
				}
			} while (cursor.moveToNext());
		}
		if (null != cursor) {
			cursor.close();
		}
		return images;
	}
	DeleteDialog.DeleteConfirmListener deleteListener = new DeleteDialog.DeleteConfirmListener() {
		
		@Override
		public void onDeleteFinished() {
			// Clearing the selection also hides the action bar after a delete; the reload then
			// redraws the grid without the deleted images.
			selectedPositions.clear();
			operationLayout.setVisibility(View.GONE);
			loadImages();
		}
		
		@Override
		public void onDeleteCancelled() {
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.checkbox:
			// getView tags each checkbox with its current position, so the tapped cell's position
			// is read back here.
			int position = (Integer) v.getTag();
			if(selectedPositions.contains(position)) {
				// Boxing the position makes this remove the value itself, not the element at that
				// index.
				selectedPositions.remove(new Integer(position));
			} else {
				selectedPositions.add(position);
			}
			if(selectedPositions != null && operationLayout != null) {
				if(selectedPositions.size() > 0) {
					operationLayout.setVisibility(View.VISIBLE);
				} else { 
					operationLayout.setVisibility(View.GONE);
				}
			}
			// Redraws every checkbox from the updated selection.
			gridAdapter.notifyDataSetChanged();
			break;
		case R.id.image_share:
			ArrayList<String> sharePaths = getSharePaths(selectedPositions);
			ShareUtils.shareFiles(getActivity(), sharePaths);
			break;
		case R.id.image_delete:
			ArrayList<DeleteItem> items = getDeleteItems(selectedPositions);
			// An empty list, as when every selected image has an empty path, opens no dialog.
			if(items.size() > 0) {
				showDeleteDialog(getActivity(), items);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Images with an empty path are left out of the shared list.
	 */
	private ArrayList<String> getSharePaths(ArrayList<Integer> selectedPositions) {
		ArrayList<String> paths = new ArrayList<String>();
		for (int position : selectedPositions) {
			ImageItem image = (ImageItem) gridAdapter.getItem(position);
			if (!TextUtils.isEmpty(image.subtitle)) {
				paths.add(image.subtitle);
			}
		}
		return paths;
	}
	/**
	 * Each DeleteItem gets the image path and type 1, the same type ImagePreviewFragment uses for
	 * a single image.
	 */
	private ArrayList<DeleteItem> getDeleteItems(ArrayList<Integer> selectedPositions) {
		ArrayList<DeleteItem> items = new ArrayList<DeleteItem>();
		for (int position : selectedPositions) {
			DeleteItem item = new DeleteItem();
			ImageItem image = (ImageItem) gridAdapter.getItem(position);
			if (!TextUtils.isEmpty(image.subtitle)) {
				item.path = image.subtitle;
				item.type = 1;
				items.add(item);
			}
		}
		return items;
	}
	/**
	 * Grid adapter over the loaded images. setImages replaces the list as a whole and redraws the
	 * grid.
	 */
	private class ImageGridAdapter extends BaseAdapter {
		private Context context;
		private List<ImageItem> images;
		private int itemWidth;
		private int itemHeight;

		public ImageGridAdapter(Context context) {
			this.context = context;
			int[] screenSize = DisplayUtils.getScreenSize();
			// Each cell is a square a third of the screen width, less the horizontal margin
			// dimension. With integer division, a 1080 px screen and a 30 px margin give 350 px
			// cells.
			this.itemWidth = (screenSize[0] - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_distance)) / 3;
			this.itemHeight = itemWidth;
		}

		public void setImages(List<ImageItem> images) {
			this.images = images;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (images != null) ? images.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			if (images == null || position >= images.size()) {
				return null;
			}
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageViewHolder holder;
			// Recycled rows keep their holder in the tag, so views are looked up and sized only
			// when a row is inflated.
			if (convertView == null) {
				convertView = getLayoutInflater(null).inflate(
						R.layout.image_list_item, null);
				holder = new ImageViewHolder();
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.image);
				holder.nameView = (TextView) convertView.findViewById(R.id.file_name);
				holder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox);
				// The fragment itself handles checkbox clicks, in onClick under R.id.checkbox.
				holder.checkBox.setOnClickListener(ImageSelectFragment.this);
				ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
				params.width = itemWidth;
				params.height = itemHeight;
				holder.imageView.setLayoutParams(params);
				convertView.setTag(holder);
			} else {
				holder = (ImageViewHolder) convertView.getTag();
			}

			ImageItem image = images.get(position);
			// The tag is reset on every bind, because a recycled view may have shown a different
			// position before.
			holder.checkBox.setTag(position);
			if (selectedPositions.contains(position)) {
				holder.checkBox.setSelected(true);
			} else {
				holder.checkBox.setSelected(false);
			}
			File file = new File(image.subtitle);
			holder.nameView.setText(file.getName());
			if (!TextUtils.isEmpty(image.subtitle)) {
				ImageLoader.getInstance().displayImage("file://" + image.subtitle, holder.imageView,
						createDisplayOptions());
			}
			return convertView;
		}
	}

	static class ImageViewHolder {
		ImageView imageView;
		ImageView checkBox;
		TextView nameView;
	}

	/**
	 * Only LOAD_SUCCESS is handled, and a null list leaves the grid as it is.
	 */
	@Override
	protected void handleMessage(Message msg) {
		switch (msg.what) {
		case LOAD_SUCCESS:
			List<ImageItem> images = (List<ImageItem>) msg.obj;
			if (images != null) {
				gridAdapter.setImages(images);
			}
			break;
		default:
			break;
		}
	}

	private DisplayImageOptions createDisplayOptions() {
		// RGB_565 stores two bytes per pixel. resetViewBeforeLoading clears the old image from a
		// recycled cell while the new one loads, and results are cached in memory and on disk.
		return new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(false).build();
	}

	public void showDeleteDialog(Context context, ArrayList<DeleteItem> items) {
		new DeleteDialog(context, items, deleteListener).show();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(loadThread != null) {
			// The load thread is interrupted and dropped. Messages already queued on handler are
			// then removed, so a pending LOAD_SUCCESS does not reach the adapter.
			loadThread.interrupt();
			loadThread = null;
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}
}
