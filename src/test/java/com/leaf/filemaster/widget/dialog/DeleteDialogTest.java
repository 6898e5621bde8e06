package com.leaf.filemaster.widget.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.leaf.filemaster.databases.diskcache.ImageCacheUtils;
import com.leaf.filemaster.databases.recycle.TrashBackupManager;
import com.leaf.filemaster.model.DeleteItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import superfile.file.manager.R;

/** The delete dialog as a list screen opens it for one picked song. */
@RunWith(RobolectricTestRunner.class)
public class DeleteDialogTest {

    private Activity activity;
    private File song;
    private String result;

    @Before
    public void setUp() throws Exception {
        // Registered before anything queries it, so MediaStore URIs under the media authority
        // reach this provider.
        Robolectric.setupContentProvider(host.MediaProvider.class, "media");
        activity = Robolectric.setupActivity(Activity.class);
        song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
        song.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(song);
        out.write("not really a song".getBytes());
        out.close();
        // The provider indexes storage on each query, so the new file counts at once and the later
        // zeros show the delete removed it.
        assertEquals(1, mediaRows());

        DeleteItem item = new DeleteItem();
        item.path = song.getPath();
        item.type = 2;
        item.name = "song.mp3";
        item.iconUri = "content://media/external/audio/albumart/7";
        ArrayList<DeleteItem> items = new ArrayList<DeleteItem>();
        items.add(item);
        new DeleteDialog(activity, items, new DeleteDialog.DeleteConfirmListener() {
            @Override
            public void onDeleteFinished() {
                result = "finished";
            }

            @Override
            public void onDeleteCancelled() {
                result = "cancelled";
            }
        }).show();
        // Runs what show() posted to the main thread before the tests look up the dialog's views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int mediaRows() {
        Cursor cursor = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                null, "_data=?", new String[]{song.getPath()}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private int trashRows() {
        Cursor cursor = TrashBackupManager.queryAll(activity);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Always acts on the most recently shown dialog.
     */
    private void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Taps OK and waits for the delete task and the trash row written after it. */
    private void confirm(int expectedTrashRows) throws Exception {
        click(R.id.dialog_ok);
        // At most 500 rounds of 10 ms, about 5 s. Idling each round delivers what the delete task
        // posts to the main thread; with 0 expected rows only the result is awaited.
        for (int i = 0; i < 500 && (result == null || trashRows() < expectedTrashRows); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("finished", result);
    }

    @Test
    public void recycleIsPreselectedAndKeepsACopyAndATrashRow() throws Exception {
        // Read before confirming, to compare with the copy kept for recycle.
        byte[] content = Files.readAllBytes(song.toPath());
        assertEquals("Delete 1 item?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.confirm_content)).getText().toString());
        confirm(1);

        assertFalse(song.exists());
        assertEquals(0, mediaRows());
        Cursor trash = TrashBackupManager.queryAll(activity);
        assertTrue(trash.moveToFirst());
        // The trash row keeps the parent folder and the name apart.
        assertEquals(song.getParent(), trash.getString(trash.getColumnIndex("file_path")));
        assertEquals("song.mp3", trash.getString(trash.getColumnIndex("file_name")));
        assertEquals(2, trash.getInt(trash.getColumnIndex("file_type")));
        assertEquals("content://media/external/audio/albumart/7", trash.getString(trash.getColumnIndex("album_url")));
        trash.close();
        assertArrayEquals(content, Files.readAllBytes(ImageCacheUtils.getFile(activity, song.getPath()).toPath()));
    }

    @Test
    public void directDeleteLeavesNoTrace() throws Exception {
        // Switches from the preselected recycle option to direct delete.
        click(R.id.dialog_direct_layout);
        confirm(0);

        assertFalse(song.exists());
        assertEquals(0, mediaRows());
        assertEquals(0, trashRows());
        assertFalse(ImageCacheUtils.getFile(activity, song.getPath()).exists());
        // the choice is remembered for the next dialog
        new DeleteDialog(activity, new ArrayList<DeleteItem>(), null).show();
        // This second dialog has no items and a null listener; it is only inspected.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_file).isSelected());
    }

    @Test
    public void cancelChangesNothing() {
        click(R.id.dialog_cancel);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("cancelled", result);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(song.exists());
        assertEquals(1, mediaRows());
        assertEquals(0, trashRows());
    }
}
