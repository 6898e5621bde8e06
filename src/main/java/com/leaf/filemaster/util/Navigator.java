package com.leaf.filemaster.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.leaf.filemaster.blurry.BlurryActivity;
import com.leaf.filemaster.duplimage.DuplimageActivity;
import com.leaf.filemaster.image.ImageHomeActivity;
import com.leaf.filemaster.image.ImagesViewPageActivity;
import com.leaf.filemaster.storage.StorageActivity;

import superfile.file.manager.R;

/**
 * Starts the screens reached from more than one place.
 */
public class Navigator {

    /**
     * Slides the new screen in from the right, as the home tiles do.
     */
    private static void open(Activity activity, Class<? extends Activity> screen) {
        activity.startActivity(new Intent(activity, screen));
        // Must come right after startActivity, or the slide does not apply to this start.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public static void openImageHome(Activity activity) {
        open(activity, ImageHomeActivity.class);
    }

    public static void openDuplicateImages(Activity activity) {
        open(activity, DuplimageActivity.class);
    }

    public static void openBlurryImages(Activity activity) {
        open(activity, BlurryActivity.class);
    }

    public static void openStorage(Activity activity) {
        open(activity, StorageActivity.class);
    }

    public static void openInternalStorageSettings(Activity activity) {
        // Opened by action rather than by class, so it gets no slide, unlike the app's own
        // screens.
        activity.startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
    }

    /**
     * The viewer reads these extras; sourceType 1 all photos by date, 2 a bucket, 3 a bucket
     * opened at imageUrl, 4 the duplicate or blurry photos.
     */
    public static void openImageViewer(Context context, int sourceType, int bucketId, int position, String imageUrl) {
        Intent intent = new Intent(context, ImagesViewPageActivity.class);
        // The viewer matches these keys as exact strings; a key it does not find reads as its
        // default value.
        intent.putExtra("type_source_from", sourceType);
        intent.putExtra("IMAGE_BUCKET_ID", bucketId);
        intent.putExtra("IMAGE_BUCKET_POSITION", position);
        intent.putExtra("IMAGE_URL", imageUrl);
        context.startActivity(intent);
    }
}
