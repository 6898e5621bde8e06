package com.leaf.filemaster.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import superfile.file.manager.R;

/** Files on external storage indexed by the media replacement, and the steps a user takes on a list screen. */
public abstract class MediaListTestBase {

    /**
     * Runs before every test in a subclass, so the "media" authority is answered before any screen
     * starts its query.
     */
    @Before
    public void registerMediaStore() {
        Robolectric.setupContentProvider(host.MediaProvider.class, "media");
    }

    /**
     * Writes size zero bytes under external storage and creates missing folders. The time is in
     * seconds: 2000 becomes 2,000,000 ms. It is set after close, because writing to the file would
     * move the time again.
     */
    public static File file(String name, int size, long modifiedSeconds) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        file.setLastModified(modifiedSeconds * 1000);
        return file;
    }

    /** Runs the main looper until the condition holds; the screens load on their own threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of idle plus 10 ms, about five seconds. The condition is checked once
        // more so a timeout fails the test here.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    public static View row(ListView list, int position) {
        // A null convertView inflates a fresh row, so what is read never depends on a recycled
        // view.
        return list.getAdapter().getView(position, null, list);
    }

    public static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** Opens Sort from the options menu and picks one of the dialog's choices; returns the choice it opened with. */
    public static int sortBy(Activity activity, int radioId) {
        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Read before the click, so the result is the choice the dialog opened with.
        int current = ((RadioGroup) dialog.findViewById(R.id.radioGroup)).getCheckedRadioButtonId();
        dialog.findViewById(radioId).performClick();
        return current;
    }

    /** Ticks the row's checkbox, then Share; returns the paths handed to the chooser. */
    public static List<String> selectAndShare(Activity activity, ListView list, int position) {
        row(list, position).findViewById(R.id.checkbox).performClick();
        // Ticking one row must bring up the operation bar before Share can be clicked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.operation_layout).getVisibility());
        activity.findViewById(R.id.operation_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Object stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getExtras().get(Intent.EXTRA_STREAM);
        List<String> paths = new ArrayList<>();
        // EXTRA_STREAM is a single Uri for one file and a list for several, and both give plain
        // paths.
        for (Object uri : stream instanceof Uri ? Collections.singletonList(stream) : (List<?>) stream) {
            paths.add(((Uri) uri).getPath());
        }
        return paths;
    }

    /** Delete on the operation bar, then the dialog's OK (direct delete when it offers the recycle bin). */
    public static void delete(Activity activity) {
        activity.findViewById(R.id.operation_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The direct option has to be picked before OK.
        dialog.findViewById(R.id.dialog_direct_layout).performClick();
        dialog.findViewById(R.id.dialog_ok).performClick();
    }

    /** Shares the first row's file, then deletes it: only that file and its row go. */
    public static void shareAndDeleteFirstRow(Activity activity, ListView list, File gone, File keep, String keepName) throws Exception {
        assertEquals(Collections.singletonList(gone.getAbsolutePath()), selectAndShare(activity, list, 0));
        delete(activity);
        // The delete finishes off the main thread, so the list shrinks later.
        waitFor(() -> list.getCount() == 1);
        assertFalse(gone.exists());
        assertTrue(keep.exists());
        assertEquals(Collections.singletonList(keepName), names(list));
    }
}
