package com.leaf.filemaster.duplimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.leaf.filemaster.duplimage.scan.DuplicateImageManager;
import com.leaf.filemaster.duplimage.scan.PerceptualHashTest;
import com.leaf.filemaster.recycle.model.RecycleRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import superfile.file.manager.R;

/** The duplicate-photo screen on Camera pictures made here: scan, viewer, delete. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class DuplimageFragmentTest {

    /** A picture split into a black and a white half, left/right or top/bottom. */
    public static File picture(String name, boolean vertical) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 80, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        // Vertical paints a 32-pixel-wide black left half, otherwise a 40-pixel-high black top
        // half; the two layouts must fingerprint far apart.
        canvas.drawRect(0, 0, vertical ? 32 : 64, vertical ? 80 : 40, black);
        return save(bitmap, name);
    }

    /**
     * Writes a lossless PNG into DCIM/Camera, where the scans look, and returns the file.
     */
    public static File save(Bitmap bitmap, String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // The result is ignored because it is false when the folder already exists.
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Waits for the start's image loader and threshold, then for the scan to end. */
    public static void waitForScan(View root) throws Exception {
        // The scan compares against the threshold, so it must be set before the scan's progress
        // means anything.
        PerceptualHashTest.threshold();
        // Up to 500 rounds of 10 ms, about 5 s; each idle runs the results the scan posts to the
        // main looper.
        for (int i = 0; i < 500 && root.findViewById(R.id.loading_layout).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the scan has not ended within the wait.
        assertEquals(View.GONE, root.findViewById(R.id.loading_layout).getVisibility());
    }

    /** Ticks the first picture's box, deletes it directly through the dialog. */
    public static void deleteFirst(View root, ExpandableListAdapter adapter) {
        // AsyncTasks then run inline, so the deletion has finished by the idle at the end.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        View row = adapter.getChildView(0, 0, false, null, null);
        row.findViewById(R.id.checkbox).performClick();
        root.findViewById(R.id.operation_delete).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.dialog_direct_layout).performClick();
        dialog.findViewById(R.id.dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanGroupsTheCopiesOpensTheViewerAndDeletes() throws Exception {
        Robolectric.setupContentProvider(host.MediaProvider.class, "media");
        File a = picture("a.png", true);
        // Decoding and saving again gives the same pixels in another file, so the two must group
        // together.
        File copy = save(android.graphics.BitmapFactory.decodeFile(a.getPath()), "copy.png");
        // Split the other way, this picture must stay out of the group.
        File other = picture("other.png", false);

        ActivityController<DuplimageActivity> controller = Robolectric.buildActivity(DuplimageActivity.class).setup();
        DuplimageActivity activity = controller.get();
        DuplimageFragment fragment = (DuplimageFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DuplimageFragment.class.getName());
        View root = fragment.getView();
        waitForScan(root);

        assertEquals(1, fragment.groups.size());
        assertEquals("Group 1", fragment.groups.get(0).label);
        List<String> paths = new ArrayList<String>();
        for (RecycleRecord record : fragment.groupedImages.get(0)) {
            paths.add(record.name);
        }
        // Compared as sets, because the order inside a group is not fixed.
        assertEquals(new HashSet<String>(Arrays.asList(a.getPath(), copy.getPath())), new HashSet<String>(paths));
        // The viewer reads the manager's list, so it must hold the fragment's scan result.
        assertEquals(fragment.allImages, DuplicateImageManager.getImageList());

        // a tap opens the viewer on the scanned list at that picture
        ExpandableListAdapter adapter = ((ExpandableListView) root.findViewById(R.id.sticky_content)).getExpandableListAdapter();
        adapter.getChildView(0, 0, false, null, null).findViewById(R.id.shade_layout).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(4, viewer.getIntExtra("type_source_from", 0));
        // The viewer opens at index 0, the tapped picture.
        assertEquals(0, viewer.getIntExtra("IMAGE_BUCKET_POSITION", -1));

        // Read before deleting, because the delete changes the group's list.
        RecycleRecord first = fragment.groupedImages.get(0).get(0);
        RecycleRecord second = fragment.groupedImages.get(0).get(1);
        deleteFirst(root, adapter);
        assertFalse(new File(first.name).exists());
        assertTrue(new File(second.name).exists());
        assertTrue(other.exists());
        // A group left with one picture stays while the screen is shown.
        assertEquals(Arrays.asList(second), fragment.groupedImages.get(0));

        // a picture deleted in the viewer leaves the groups on return
        DuplicateImageManager.setDuplicateList(new ArrayList<RecycleRecord>(Arrays.asList(second)));
        // Resuming makes the fragment apply the manager's list, and the emptied group goes away.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, fragment.groups.size());
        assertEquals(0, fragment.groupedImages.size());
    }

    @Test
    public void deletingAcrossGroupsTakesEachPictureFromItsOwnGroup() throws Exception {
        Robolectric.setupContentProvider(host.MediaProvider.class, "media");
        File a = picture("a.png", true);
        save(android.graphics.BitmapFactory.decodeFile(a.getPath()), "a2.png");
        File b = picture("b.png", false);
        save(android.graphics.BitmapFactory.decodeFile(b.getPath()), "b2.png");
        DuplimageActivity activity = Robolectric.buildActivity(DuplimageActivity.class).setup().get();
        DuplimageFragment fragment = (DuplimageFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(DuplimageFragment.class.getName());
        View root = fragment.getView();
        waitForScan(root);
        // Two groups: a with a2, and b with b2.
        assertEquals(2, fragment.groups.size());

        // both pictures of the first group, then the first of the second: the first group empties
        // before the second group's picture is taken out
        ExpandableListAdapter adapter = ((ExpandableListView) root.findViewById(R.id.sticky_content)).getExpandableListAdapter();
        // A child row holds the group's pictures as its own children, so children 0 and 1 are both
        // pictures of the first group.
        android.view.ViewGroup firstRow = (android.view.ViewGroup) adapter.getChildView(0, 0, false, null, null);
        firstRow.getChildAt(0).findViewById(R.id.checkbox).performClick();
        firstRow.getChildAt(1).findViewById(R.id.checkbox).performClick();
        // The second group's unticked picture, read before the delete changes the lists.
        RecycleRecord kept = fragment.groupedImages.get(1).get(1);
        ((android.view.ViewGroup) adapter.getChildView(1, 0, false, null, null)).getChildAt(0)
                .findViewById(R.id.checkbox).performClick();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        root.findViewById(R.id.operation_delete).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.dialog_direct_layout).performClick();
        dialog.findViewById(R.id.dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With the first group gone, the second group moves to index 0.
        assertEquals(1, fragment.groups.size());
        assertEquals(Arrays.asList(kept), fragment.groupedImages.get(0));
        assertTrue(new File(kept.name).exists());
    }

    @Test
    public void leavingWhileTheScanRunsDoesNotCrashIt() throws Exception {
        host.MediaProvider media = Robolectric.setupContentProvider(host.MediaProvider.class, "media");
        File a = picture("a.png", true);
        save(android.graphics.BitmapFactory.decodeFile(a.getPath()), "a2.png");
        // The threshold is ready first, so the scan gets as far as the Camera query.
        PerceptualHashTest.threshold();
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on the scan thread would not fail the test on its own, so it is caught
        // here.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        Thread scan = null;
        // the scan waits for the Camera pictures while the user leaves the screen
        synchronized (media) {
            ActivityController<DuplimageActivity> controller = Robolectric.buildActivity(DuplimageActivity.class).setup();
            // The scan thread is found by a loadCameraImages frame in its stack, within about 5 s.
            for (int i = 0; i < 500 && scan == null; i++) {
                Thread.sleep(10);
                for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    if (Arrays.toString(t.getValue()).contains("loadCameraImages")) {
                        scan = t.getKey();
                    }
                }
            }
            // The screen is destroyed while the provider is still held, so the scan goes on only
            // after it is gone.
            controller.pause().stop().destroy();
        }
        // The scan is let finish against the destroyed screen before the check.
        scan.join();
        // Restored so later tests see the usual handler.
        Thread.setDefaultUncaughtExceptionHandler(old);
        assertNull(crash[0]);
    }
}
