package com.leaf.filemaster.recycle;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.leaf.filemaster.databases.diskcache.ImageCacheUtils;
import com.leaf.filemaster.databases.recycle.TrashBackupManager;
import com.leaf.filemaster.model.DeleteItem;
import com.leaf.filemaster.widget.dialog.DeleteDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import superfile.file.manager.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecycleBinTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] bytes = "a picture's bytes".getBytes();
    private File file;
    private ListView list;

    /** Deletes a file through DeleteDialog with recycle chosen, then opens the bin. */
    @Before
    public void recycleAFile() throws Exception {
        // Registered before DeleteDialog runs, since the delete goes through the provider.
        Robolectric.setupContentProvider(host.MediaProvider.class, "media");
        file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/cat.jpg");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        DeleteItem item = new DeleteItem();
        item.path = file.getPath();
        item.name = file.getName();
        item.type = 1;
        // DeleteDialog needs an activity to show on, and a plain Activity is enough.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new DeleteDialog(host, new ArrayList<>(Arrays.asList(item)), null).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Recycle is picked before OK, so the file moves to the bin and is not removed for good.
        dialog.findViewById(R.id.dialog_recycle_layout).performClick();
        dialog.findViewById(R.id.dialog_ok).performClick();
        // Waits for one trash row. Only then must the original path be empty.
        settle(1);
        assertFalse(file.exists());

        // Opened after the row exists, so its first load lists it.
        Activity bin = Robolectric.buildActivity(RecycleBinActivity.class).setup().get();
        list = (ListView) bin.findViewById(R.id.recycle_list);
    }

    /** Waits for the background work until the trash table holds the given number of rows. */
    private void settle(int rows) throws InterruptedException {
        // At most 100 rounds of 20 ms, about two seconds. It never fails on its own, so the
        // assertions after it catch a timeout.
        for (int i = 0; i < 100 && rows() != rows; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(100); // the provider notifies after its change
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rows() {
        // The cursor is closed as soon as it is counted, because settle calls this each round.
        Cursor cursor = TrashBackupManager.queryAll(app);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private View row() {
        // Each test expects exactly the one recycled file.
        assertEquals(1, list.getCount());
        return list.getAdapter().getView(0, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void deletedFileAppearsInTheBinAndRestoresToItsPath() throws Exception {
        View row = row();
        assertEquals("cat.jpg", text(row, R.id.recycle_name));
        assertEquals(file.getParent(), text(row, R.id.recycle_folder));
        // Just recycled, yet it shows 1: daysSince counts started days.
        assertEquals("Deleted 1 day ago", text(row, R.id.recycle_days));

        row.findViewById(R.id.recycle_restore).performClick();
        settle(0);
        // The restore gives back the same bytes at the same path.
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.recycle_empty).getVisibility());
        // Restoring also drops the copy the bin kept.
        assertFalse(ImageCacheUtils.getFile(app, file.getPath()).exists());
    }

    @Test
    public void deleteRemovesTheRowAndTheKeptCopy() throws Exception {
        // Recycling keeps a copy at the path ImageCacheUtils gives for the original path.
        assertTrue(ImageCacheUtils.getFile(app, file.getPath()).exists());
        row().findViewById(R.id.recycle_delete).performClick();
        settle(0);
        assertEquals(0, list.getCount());
        assertFalse(ImageCacheUtils.getFile(app, file.getPath()).exists());
        // Deleting from the bin must not recreate the original.
        assertFalse(file.exists());
    }

    @Test
    public void daysCountStartedDays() {
        // Started days: now gives 1, a minute short of a day gives 1, a day and a minute gives 2,
        // three days and a minute gives 4.
        long now = System.currentTimeMillis();
        long day = 24L * 60 * 60 * 1000;
        assertEquals(1, TrashBackupManager.daysSince(now));
        assertEquals(1, TrashBackupManager.daysSince(now - day + 60000));
        assertEquals(2, TrashBackupManager.daysSince(now - day - 60000));
        assertEquals(4, TrashBackupManager.daysSince(now - 3 * day - 60000));
    }
}
