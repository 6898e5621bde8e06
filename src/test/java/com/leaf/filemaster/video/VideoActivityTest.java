package com.leaf.filemaster.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.leaf.filemaster.cache.BitmapCache;
import com.leaf.filemaster.music.MediaListTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import superfile.file.manager.R;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest extends MediaListTestBase {

    @Test
    public void listsVideosNewestFirstAndSortsBySize() throws Exception {
        // Newest first gives c, b, a. The .mp3 file is not video, so the count is 3.
        file("movies/a.mp4", 30, 1000);
        file("b.3gp", 10, 2000);
        file("c.mp4", 20, 3000);
        file("song.mp3", 50, 4000);
        VideoActivity activity = Robolectric.setupActivity(VideoActivity.class);
        ListView list = activity.findViewById(R.id.video_list);
        waitFor(() -> list.getCount() == 3);
        assertEquals(Arrays.asList("c", "b", "a"), names(list));

        // Size order puts the largest first: a 30, c 20, b 10.
        assertEquals(R.id.radio_date, sortBy(activity, R.id.radio_size));
        waitFor(() -> names(list).get(0).equals("a"));
        assertEquals(Arrays.asList("a", "c", "b"), names(list));
        // The default passed to getInt is 3, so 2 proves the size choice was stored.
        assertEquals(2, activity.getSharedPreferences("easyclean", 0).getInt("sort_type_file_video", 3));
    }

    @Test
    public void sharesAndDeletesTheSelection() throws Exception {
        File keep = file("keep.mp4", 10, 1000);
        // gone is newer, so it is row 0.
        File gone = file("gone.mp4", 10, 2000);
        VideoActivity activity = Robolectric.setupActivity(VideoActivity.class);
        ListView list = activity.findViewById(R.id.video_list);
        waitFor(() -> list.getCount() == 2);

        shareAndDeleteFirstRow(activity, list, gone, keep, "keep");
    }

    @Test
    public void aRecycledRowKeepsTheThumbnailOfItsNewVideo() throws Exception {
        file("old.mp4", 10, 1000);
        File shown = file("shown.mp4", 10, 2000);
        Bitmap thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Put in the cache before the screen starts, keyed by the absolute path of shown.
        BitmapCache.getInstance(1 << 20).put(shown.getAbsolutePath(), thumbnail);
        VideoActivity activity = Robolectric.setupActivity(VideoActivity.class);
        ListView list = activity.findViewById(R.id.video_list);
        waitFor(() -> list.getCount() == 2);

        // The row starts a thumbnail for "old", then is recycled for "shown" before it finishes.
        View recycled = list.getAdapter().getView(1, null, list);
        // Position 0 is "shown", the newer file, bound into the row first built for "old".
        list.getAdapter().getView(0, recycled, list);
        // About half a second of idle rounds lets the load for "old" finish. Its result must not
        // replace the thumbnail of "shown".
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Drawable icon = ((ImageView) recycled.findViewById(R.id.icon)).getDrawable();
        // The icon may or may not be a BitmapDrawable. Either way it must be the cached bitmap
        // itself.
        assertSame(thumbnail, icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : icon);
    }
}
