package com.leaf.filemaster.image;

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

import com.b.a.b.c_2;
import com.b.a.b.d_2;
import com.leaf.filemaster.util.DisplayUtils;
import com.leaf.filemaster.util.PrefKeys;
import com.leaf.filemaster.widget.dialog.CircularProgressBar;

import superfile.file.manager.R;
import uk.co.senab.photoview.PhotoView;

public class ImageDetailFragment extends Fragment {

	private boolean zoomedIn = false;
	private ImageLoadListener loadListener = new ImageLoadListener();// 定义ImageLoader监听器
	private ZoomTypeListener zoomListener = new ZoomTypeListener();// 定义放大缩小监听器
	private c_2 displayOptions;
	private PhotoView photoView;
	private CircularProgressBar progressBar;
	/**
	 * This field is static, so one listener serves every instance. The last setTapListener call
	 * wins, and clearTapListener releases it.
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
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_image_details,
				container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		// The saved zoom state is read only when prefs is first obtained. Later view rebuilds keep
		// the in-memory zoomedIn.
		if (prefs == null) {
			prefs = i().getSharedPreferences("easyclean", 0);
			zoomedIn = prefs.getBoolean(PrefKeys.VIEW_GALLERY_TYPE_KEY, false);
		}
		photoView = (PhotoView) view.findViewById(R.id.id_image);
		progressBar = (CircularProgressBar) view
				.findViewById(R.id.loading_progress);
		progressBar.setVisibility(View.VISIBLE);
		photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
		displayOptions = new c_2.a()
				.a(0)
				.b(false).c(true)
				.d(false)
				.a(Bitmap.Config.RGB_565)
				.a(true).a();

		Bundle bundle = h();
		// Without arguments there is nothing to show, so the host is finished. An empty IMAGE_URL
		// starts no load and leaves the spinner visible.
		if (bundle != null) {
			String path = bundle.getString("IMAGE_URL");
			if (!TextUtils.isEmpty(path)) {
				final String imageUrl = "file://" + path;
				int[] screenSize = DisplayUtils.getScreenSize();
				final com.b.a.b.a.e minImageSize = new com.b.a.b.a.e(screenSize[0],
						screenSize[1]);
				// The load starts 200 ms after this call and requests the screen size as the
				// target.
				photoView.postDelayed(new Runnable() {

					@Override
					public void run() {
						d_2.a().a(imageUrl, photoView,
								displayOptions, loadListener, null,
								minImageSize);
					}
				}, 200);
			}
		} else {
			i().finish();
		}

	}

	/**
	 * 图片加载监听器
	 * 
	 */
	private class ImageLoadListener extends com.b.a.b.f.c {
		@Override
		public void a(String imageUri, View view) {
			super.a(imageUri, view);
		}

		@Override
		public void a(String imageUri, View view,
				com.b.a.b.a.b failReason) {
			super.a(imageUri, view, failReason);
		}

		@Override
		public void a(String imageUri, View view, Bitmap loadedImage) {
			if (progressBar != null) {

				progressBar.setVisibility(View.GONE);
			}
			if (view instanceof PhotoView) {
				final PhotoView imageView = (PhotoView) view;
				if (loadedImage != null && imageView != null) {
					// Gesture handling is attached only after a bitmap arrives, so taps before the
					// load completes do not reach tapListener.
					imageView.setSpecialType(imageView, loadedImage);
					imageView.setOnZoomTypeListener(zoomListener);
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
									// The value returned by b becomes the zoom state and is
									// written back with commit, so the next viewer starts from it.
									zoomedIn = imageView.b(imageView);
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
	private class ZoomTypeListener implements uk.co.senab.photoview.d.f {
		@Override
		public void a(boolean isZoomed) {
			// Keeps zoomedIn in step with zoom changes reported by the PhotoView. It is persisted
			// only on double tap.
			zoomedIn = isZoomed;
		}
	}

	public interface OnImageTapListener {

		void onImageTap();

	}
}
