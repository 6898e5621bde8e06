/*
 * Shows one image file in a zoomable PhotoView, loaded through Universal Image Loader from the
 * path in the IMAGE_URL argument at screen size. When a bitmap arrives, ImageLoadListener applies
 * the saved zoom type and attaches tap handling. A confirmed single tap goes to the static
 * tapListener that the host registers. A double tap switches between the fitted and medium scale
 * and saves the choice in shared preferences. ZoomTypeListener keeps zoomedIn current as the user
 * zooms between taps.
 */
package com.leaf.filemaster.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.leaf.filemaster.util.DisplayUtils;
import com.leaf.filemaster.util.PrefKeys;
import com.leaf.filemaster.widget.dialog.CircularProgressBar;

import superfile.file.manager.R;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetailFragment extends Fragment {

	/**
	 * Whether the image is zoomed beyond its fitted scale. It is read from preferences when the
	 * view is first built and written back only on double tap.
	 */
	private boolean zoomedIn = false;
	private ImageLoadListener loadListener = new ImageLoadListener();// 定义ImageLoader监听器
	private ZoomTypeListener zoomListener = new ZoomTypeListener();// 定义放大缩小监听器
	private DisplayImageOptions displayOptions;
	private PhotoView photoView;
	private CircularProgressBar progressBar;
	/**
	 * Static, so a single listener is shared by every instance and stays set until
	 * clearTapListener is called.
	 */
	private static OnImageTapListener tapListener;
	private SharedPreferences prefs;

	public static void setTapListener(OnImageTapListener listener) {
		tapListener = listener;
	}

	public static void clearTapListener() {
		tapListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_image_details,
				container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		// Preferences are read once per fragment instance, so a rebuilt view keeps the zoomedIn
		// value already in memory.
		if (prefs == null) {
			prefs = getActivity().getSharedPreferences("easyclean", Context.MODE_PRIVATE);
			zoomedIn = prefs.getBoolean(PrefKeys.VIEW_GALLERY_TYPE_KEY, false);
		}
		photoView = (PhotoView) view.findViewById(R.id.id_image);
		progressBar = (CircularProgressBar) view
				.findViewById(R.id.loading_progress);
		// The spinner stays until the listener reports success or failure.
		progressBar.setVisibility(View.VISIBLE);
		photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Full-screen bitmaps are cached on disk only, not in memory.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(0)
				.cacheInMemory(false).cacheOnDisk(true)
				.considerExifParams(false)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).build();

		Bundle bundle = getArguments();
		if (bundle != null) {
			String path = bundle.getString("IMAGE_URL");
			if (!TextUtils.isEmpty(path)) {
				final String imageUrl = "file://" + path;
				int[] screenSize = DisplayUtils.getScreenSize();
				final ImageSize minImageSize = new ImageSize(screenSize[0],
						screenSize[1]);
				// Starts the load through the PhotoView's message queue 200 ms later, targeting
				// the screen dimensions.
				photoView.postDelayed(new Runnable() {

					@Override
					public void run() {
						ImageLoader.getInstance().displayImage(imageUrl, new ImageViewAware(photoView),
								displayOptions, minImageSize, loadListener,
								null);
					}
				}, 200);
			}
		} else {
			// With no arguments there is nothing to show, so the host activity is finished.
			getActivity().finish();
		}

	}

	/**
	 * 图片加载监听器
	 * 
	 */
	private class ImageLoadListener extends SimpleImageLoadingListener {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			super.onLoadingStarted(imageUri, view);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			super.onLoadingFailed(imageUri, view, failReason);
			// A failed load hides the spinner and leaves the PhotoView with no gesture listeners
			// attached.
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (progressBar != null) {

				progressBar.setVisibility(View.GONE);
			}
			if (view instanceof PhotoView) {
				final PhotoView imageView = (PhotoView) view;
				if (loadedImage != null && imageView != null) {
					// Gesture handling is attached only after a bitmap arrives, so taps before the
					// load completes do not reach tapListener.
					// The saved zoom type is applied to the new image: zoomed in or fitted.
					imageView.setScale(zoomedIn ? imageView.getMediumScale() : imageView.getMinimumScale(), false);
					imageView.setOnScaleChangeListener(zoomListener);
					imageView
							.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

								@Override
								public boolean onSingleTapConfirmed(MotionEvent e) {
									if (tapListener != null) {
										tapListener.onImageTap();
									}
									return true;
								}

								@Override
								public boolean onDoubleTapEvent(MotionEvent e) {
									return true;
								}

								@Override
								public boolean onDoubleTap(MotionEvent e) {
									// A double tap zooms a fitted image in and a zoomed one back
									// out; the new state is written back with commit, so the next
									// viewer starts from it.
									zoomedIn = imageView.getScale() < imageView.getMediumScale();
									// Zooms with animation around the tap point. For example, at
									// scale 1.0 with a medium scale of 1.75, zoomedIn becomes true
									// and the image zooms to 1.75.
									imageView.setScale(zoomedIn ? imageView.getMediumScale() : imageView.getMinimumScale(), e.getX(), e.getY(), true);
									if (prefs != null) {
										prefs.edit()
												.putBoolean(
														PrefKeys.VIEW_GALLERY_TYPE_KEY,
														zoomedIn).commit();

									}
									return true;
								}
							});
				}
			}
		}
	}

	/**
	 * 放大缩小监听器
	 * 
	 */
	private class ZoomTypeListener implements PhotoViewAttacher.OnScaleChangeListener {
		@Override
		public void onScaleChange(float scaleFactor, float focusX, float focusY) {
			// Keeps zoomedIn in step with zoom changes reported by the PhotoView (called before the
			// factor is applied). It is persisted only on double tap.
			zoomedIn = photoView.getScale() * scaleFactor > photoView.getMinimumScale();
		}
	}

	/**
	 * Implemented by the host to react to a confirmed single tap on a loaded image.
	 */
	public interface OnImageTapListener {

		void onImageTap();

	}
}
