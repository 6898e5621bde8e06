/*
 * Shows a full-screen, swipeable pager of images and acts on the one on screen. onActivityCreated
 * picks the image list by the source type in its arguments. setupPager then builds an
 * ImagePagerAdapter on that list and jumps to the start page, and scrolling writes the one-based
 * page and the total into the activity title. A tap listener, registered through
 * ImageDetailFragment in initViews and cleared in onDestroy, toggles the operation bar and the
 * toolbar. A finished delete removes the current item from the same list, rebuilds the pager and
 * records the item's recycleItem with DuplicateImageManager.
 */
package com.leaf.filemaster.image;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.leaf.filemaster.base.BaseFloatActionbarActivity;
import com.leaf.filemaster.image.base.ImageViewPager;
import com.leaf.filemaster.image.bean.ImageItem;
import com.leaf.filemaster.recycle.model.RecycleRecord;
import com.leaf.filemaster.duplimage.scan.DuplicateImageManager;
import com.leaf.filemaster.image.data.ImageRepository;
import com.leaf.filemaster.util.MediaFileUtils;
import com.leaf.filemaster.util.ShareUtils;
import com.leaf.filemaster.model.DeleteItem;
import com.leaf.filemaster.widget.dialog.DeleteDialog;
import com.leaf.filemaster.widget.dialog.ShareDialog;

import java.util.ArrayList;
import java.util.List;

import superfile.file.manager.R;

public class ImagePreviewFragment extends Fragment implements View.OnClickListener {
	/**
	 * Page count shown in the title; setupPager resets it from the list size.
	 */
	private int total = 1;
	/**
	 * One-based number of the page last reported by onPageScrolled; it feeds the title and the
	 * start page chosen after a delete.
	 */
	private int position = 0;
	/**
	 * Zero-based page to open. It comes from the arguments, from queryBucketImages or from a
	 * delete, and setupPager clamps it into range.
	 */
	private int startPosition = 0;
	private int sourceType = 0;
	private int bucketId = 0;
	private String imageUrl = null;
	private List<ImageItem> items = null;
	
	/**
	 * Item picked for deletion, kept so that the dialog callback, which runs later, knows what to
	 * remove.
	 */
	private ImageItem currentItem = null;
	
	private ImageViewPager viewPager;
	
	private LinearLayout deleteLayout;
	private LinearLayout shareLayout;
	private LinearLayout detailLayout;
	private LinearLayout operationLayout;
	private ImagePagerAdapter adapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_images_viewpage,
				container, false);
		initViews(rootView);
		return rootView;
	}

	private void initViews(View rootView) {
		viewPager = (ImageViewPager) rootView.findViewById(R.id.image_viewpager);
		operationLayout = (LinearLayout) rootView.findViewById(R.id.operation_layout);
		deleteLayout = (LinearLayout) rootView.findViewById(R.id.operation_delete);
		shareLayout = (LinearLayout) rootView.findViewById(R.id.operation_share);
		detailLayout = (LinearLayout) rootView.findViewById(R.id.operation_detail);
		deleteLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		detailLayout.setOnClickListener(this);
		ImageDetailFragment.setTapListener(tapListener);
	}
	
	/**
	 * Runs after onCreateView, so viewPager already exists when setupPager uses it. Without
	 * arguments, no list is loaded and no adapter is set.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if(args != null) {
			sourceType = args.getInt("type_source_from");
			startPosition = args.getInt("IMAGE_BUCKET_POSITION");
			bucketId = args.getInt("IMAGE_BUCKET_ID");
			imageUrl = args.getString("IMAGE_URL");
			// Source 2 is a bucket from the repository, and 1 or any unknown value is the whole
			// library by modification time. Source 3 is a direct MediaStore query of the bucket
			// that also locates IMAGE_URL, and 4 is the duplicate images.
			if(sourceType == 2) {
				items = ImageRepository.getInstance().getImagesInBucket(bucketId);
			} else if (sourceType == 1){
				items = ImageRepository.getInstance().getImagesByModified();
			} else if(sourceType == 3) {
				items = queryBucketImages(bucketId, imageUrl);
			} else if(sourceType == 4) {
				items = ImageRepository.getInstance().getDuplicateImages();
			} else {
				items = ImageRepository.getInstance().getImagesByModified();
			}
			setupPager(items);
		}
	}
	/**
	 * Scans the bucket newest first and sets startPosition to the index, among the rows that are
	 * existing files (the rows readImages keeps), of the row whose DATA equals imageUrl. If several
	 * rows match, the last one wins. The fragment must be attached to reach the content resolver.
	 */
	private List<ImageItem> queryBucketImages(int bucketId, String imageUrl) {
		List<ImageItem> candidates = null;
		// When the fragment is detached, this returns null and setupPager sets no adapter.
		if(isAdded()) {
			String where = MediaStore.Images.ImageColumns.BUCKET_ID + " = " + bucketId;
			Cursor cursor = getActivity().getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					null,
					where,
					null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
			// An empty imageUrl skips the scan and keeps the start position taken from the
			// arguments.
			if(cursor != null && cursor.getCount() > 0 && !TextUtils.isEmpty(imageUrl)) {
				cursor.moveToFirst();
				int index = 0;
				do {
					String absolutePath = cursor.getString(cursor
							.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
					if(imageUrl.equals(absolutePath)) {
						// Example: rows a, b (file gone) and c, with imageUrl equal to c, give
						// startPosition 1, which is c's place once b is dropped.
						startPosition = index;
					}
					if (MediaFileUtils.isFile(absolutePath)) {
						index++;
					}
				} while(cursor.moveToNext());
			}
			candidates = ImageRepository.getInstance().readImages(cursor);
			if (cursor != null) {
				cursor.close();
			}
		}
		return candidates;
	}
	private void setupPager(List<ImageItem> items) {
		if (items != null) {
			total = items.size();
			adapter = new ImagePagerAdapter(this, items);
			viewPager.setAdapter(adapter);
			// Keeps two pages alive on each side of the current one.
			viewPager.setOffscreenPageLimit(2);
			if (total > 0) {
				// Clamps into 0..total-1; for example, startPosition 5 with 4 items opens page 3.
				if(startPosition < 0) {
					startPosition = 0;
				} else if(startPosition >= total) {
					startPosition = total - 1;
				}
				viewPager.setCurrentItem(startPosition);
			}
		}

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// position is zero-based here and becomes the one-based number in the title, so
				// page 0 of 12 shows 1/12.
				if(isAdded() && position >= 0) {
					ImagePreviewFragment.this.position = position + 1;
					getActivity().setTitle(String.valueOf(ImagePreviewFragment.this.position) + "/" + String.valueOf(total));
				}
			}
			
			@Override
			public void onPageSelected(int selected) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.operation_delete:
			if (items != null) {
				// getCurrentItem indexes items directly, because the adapter was built on this
				// same list.
				ImageItem image = items.get(viewPager.getCurrentItem());
				currentItem = image;
				String absolutePath = image.path;
				if (!TextUtils.isEmpty(absolutePath)) {
					ArrayList<DeleteItem> deleteItems = new ArrayList<DeleteItem>();
					DeleteItem item = new DeleteItem();
					item.path = absolutePath;
					item.type = 1;
					deleteItems.add(item);
					showDeleteDialog(getActivity(), deleteItems);
				}
			}
			break;
		case R.id.operation_share:
			if (items != null) {
				ImageItem item = items.get(viewPager.getCurrentItem());
				String path = item.path;
				if (!TextUtils.isEmpty(path)) {
					ShareUtils.shareFile(getActivity(), path);
				}
			}
			break;
		case R.id.operation_detail:
			if (items != null) {
				ImageItem item = items.get(viewPager.getCurrentItem());
				String path = item.path;
				if (!TextUtils.isEmpty(path)) {
					ArrayList<String> paths = new ArrayList<String>();
					paths.add(path);
					showShareDialog(getActivity(), paths);
				}
			}
			break;
		default:
			break;
		}
	}
	public void showShareDialog(Context context, ArrayList<String> paths) {
		new ShareDialog(context, paths).show();
	}
	
	DeleteDialog.DeleteConfirmListener deleteListener = new DeleteDialog.DeleteConfirmListener() {
		@Override
		public void onDeleteFinished() {
			if(items != null) {
				// Removes currentItem by equals, not by index.
				items.remove(currentItem);
				// position is one-based, so position - 1 is the zero-based page last scrolled to.
				// Deleting the fifth of five pages gives 4, which setupPager clamps to 3 in the
				// new four-item list.
				startPosition = position - 1;
				setupPager(items);
				// The deleted item's recycleItem is appended to the shared duplicate list, which
				// is created and stored first if none exists yet.
				List<RecycleRecord> list = DuplicateImageManager.getDuplicateList();
				if (list == null) {
					list = new ArrayList<RecycleRecord>();
					list.add(currentItem.recycleItem);
					DuplicateImageManager.setDuplicateList(list);
				} else {
					list.add(currentItem.recycleItem);
				}
				currentItem = null;
			}
		}
		
		@Override
		public void onDeleteCancelled() {
		}
	};
	public void showDeleteDialog(Context context, ArrayList<DeleteItem> items) {
		new DeleteDialog(context, items, deleteListener).show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The tap listener was set through a static call on ImageDetailFragment, so it is cleared
		// here to stop it from reaching this destroyed fragment.
		ImageDetailFragment.clearTapListener();
	}
	ImageDetailFragment.OnImageTapListener tapListener = new ImageDetailFragment.OnImageTapListener() {
		@Override
		public void onImageTap() {
			// The casts below require the host activity to be a BaseFloatActionbarActivity.
			if(isAdded() && operationLayout != null) {
				if(operationLayout.getVisibility() == View.VISIBLE) {
					operationLayout.setVisibility(View.GONE);
					((BaseFloatActionbarActivity)getActivity()).hideToolbar();
					// Rewrites the title with the current page and total while the bar and toolbar
					// are hidden.
					getActivity().setTitle(position + "/" + total);
				} else {
					operationLayout.setVisibility(View.VISIBLE);
					((BaseFloatActionbarActivity)getActivity()).initToolbar();
				}
			}
		}
	};
}
