package com.leaf.filemaster.storage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.leaf.filemaster.music.MediaListTestBase;
import com.leaf.filemaster.util.FormatUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import superfile.file.manager.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageActivityTest extends MediaListTestBase {

    private static String text(StorageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Colour of the ring at the given angle, clockwise from 12 o'clock. */
    private static int colorAt(Bitmap bitmap, double degrees) {
        double r = bitmap.getWidth() * 0.45, a = Math.toRadians(degrees); // ring: radius less 10dp of 100dp
        // sin gives x and cos gives y, so 0 degrees is the top and angles turn clockwise. y is
        // subtracted because pixel rows grow downward.
        return bitmap.getPixel((int) (bitmap.getWidth() / 2.0 + r * Math.sin(a)), (int) (bitmap.getHeight() / 2.0 - r * Math.cos(a)));
    }

    @Before
    public void registerStorage() {
        // 100 blocks of 4096 bytes, half of them free: 409600 bytes hold 360 degrees
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 50);
    }

    @Test
    public void sumsEachCategoryAndDrawsOneArcPerCategory() throws Exception {
        // Images 8192+12288=20480, video 40960, music 10240, documents pdf+txt 20480. Together
        // that is 92160, leaving 409600-204800-92160=112640 for other.
        file("DCIM/a.jpg", 8192, 1000);
        file("b.png", 12288, 1000);
        file("v.mp4", 40960, 1000);
        file("s.mp3", 10240, 1000);
        file("d.pdf", 10240, 1000);
        file("docs/e.txt", 10240, 1000);
        ActivityController<StorageActivity> controller = Robolectric.buildActivity(StorageActivity.class).setup();
        StorageActivity activity = controller.get();
        // The screen loads on its own thread. The other field is filled only after every sum
        // exists.
        waitFor(() -> text(activity, R.id.storage_other).length() > 0);

        assertEquals(FormatUtils.formatFileSizeAppContext(20480), text(activity, R.id.storage_image));
        assertEquals(FormatUtils.formatFileSizeAppContext(40960), text(activity, R.id.storage_video));
        assertEquals(FormatUtils.formatFileSizeAppContext(10240), text(activity, R.id.storage_music));
        assertEquals(FormatUtils.formatFileSizeAppContext(20480), text(activity, R.id.storage_document));
        assertEquals(FormatUtils.formatFileSizeAppContext(204800), text(activity, R.id.storage_available));
        assertEquals(FormatUtils.formatFileSizeAppContext(409600 - 204800 - 92160), text(activity, R.id.storage_other));
        // 204800 used of 409600 is 50 percent.
        assertEquals("50", text(activity, R.id.storage_percent));

        // image 18, video 36, music 9, document 18, other 99 and free 180 degrees, from the top
        controller.windowFocusChanged(true);
        // Runs the work posted after window focus before the chart is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View chart = activity.findViewById(R.id.storage_circle);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // Colours in arc order: image, video, music, document, other, free.
        int[] colors = {R.color.red, R.color.yellow, R.color.orange, R.color.blue, R.color.lime, R.color.lightGray};
        // Middle of each arc: 0–18, 18–54, 54–63, 63–81, 81–180 and 180–360. Each degree is
        // 409600/360 bytes, so 20480 bytes is 18 degrees.
        double[] middles = {9, 36, 58.5, 72, 130.5, 270};
        for (int i = 0; i < colors.length; i++) {
            assertEquals("arc " + i, activity.getResources().getColor(colors[i]), colorAt(bitmap, middles[i]));
        }
    }

    @Test
    public void manageOpensTheInternalStorageSettings() {
        StorageActivity activity = Robolectric.setupActivity(StorageActivity.class);
        activity.findViewById(R.id.storage_management).performClick();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
