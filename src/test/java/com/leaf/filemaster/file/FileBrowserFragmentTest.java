package com.leaf.filemaster.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import superfile.file.manager.R;

/** The file browser as FileActivity hosts it, on files under external storage. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserFragmentTest {

    private File root;
    private FileActivity activity;
    private ListView list;

    @Before
    public void setUp() throws IOException {
        // The browser lists storage only when it is mounted; theCreateButtonWaitsForStorage
        // changes this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the browser's copy / delete / unzip tasks run at once; their results post to the looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        root = Environment.getExternalStorageDirectory();
        // Fixture: a folder Docs holding note.txt, and b.txt at the root.
        write(new File(root, "Docs"), "note.txt", "note");
        write(root, "b.txt", "bee");
        activity = Robolectric.setupActivity(FileActivity.class);
        list = (ListView) activity.findViewById(R.id.select_file_lv);
        idle();
    }

    private static File write(File dir, String name, String text) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        // "bee" in UTF-8 is 3 bytes, the size the first test expects on b.txt's row.
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    private View row(String name) {
        int position = names().indexOf(name);
        // getChildAt counts from the first visible row, not from the adapter's start.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void open(String name) {
        int position = names().indexOf(name);
        list.performItemClick(row(name), position, position);
        idle();
    }

    private void select(String name) {
        row(name).findViewById(R.id.select_icon).performClick();
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String path() {
        return ((TextView) activity.findViewById(R.id.detail_label)).getText().toString();
    }

    private boolean back() {
        // Sends down then up, and reports whether the down event was handled.
        boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        return handled;
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsTheRootEntersAFolderAndBackGoesUpThenLeaves() {
        // Folders come before files.
        assertEquals(Arrays.asList("Docs", "b.txt"), names());
        assertEquals(root.getPath(), path());
        assertEquals("b.txt", ((TextView) row("b.txt").findViewById(R.id.top_view)).getText().toString());
        assertEquals(Formatter.formatFileSize(activity, 3), ((TextView) row("b.txt").findViewById(R.id.bottom_view)).getText().toString());

        open("Docs");
        assertEquals(Arrays.asList("note.txt"), names());
        assertEquals(new File(root, "Docs").getPath(), path());

        assertTrue(back());
        assertEquals(Arrays.asList("Docs", "b.txt"), names());
        assertEquals(root.getPath(), path());
        assertFalse(activity.isFinishing());

        // At the root, back leaves the activity.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copyThenPasteInAnotherFolder() {
        select("b.txt");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hidden_buttons).getVisibility());
        click(R.id.hidden_copy);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.operation_copy_layout).getVisibility());

        open("Docs");
        click(R.id.operation_action);

        // After the paste Docs lists b.txt before note.txt.
        assertEquals(Arrays.asList("b.txt", "note.txt"), names());
        assertTrue(new File(root, "b.txt").exists());
        assertEquals("Pasted successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.operation_copy_layout).getVisibility());
    }

    @Test
    public void moveThenPasteRemovesTheSourceOnlyWhenItWasCopied() {
        select("b.txt");
        click(R.id.hidden_move);
        open("Docs");
        click(R.id.operation_action);
        // The move's source goes only after its copy succeeded.
        assertFalse(new File(root, "b.txt").exists());
        assertEquals(Arrays.asList("b.txt", "note.txt"), names());

        // pasted into its own folder the copy fails, and the file stays
        select("b.txt");
        click(R.id.hidden_move);
        click(R.id.operation_action);
        assertEquals("Paste failed", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "Docs/b.txt").exists());

        // a cancelled move leaves the next copy a copy
        select("b.txt");
        click(R.id.hidden_move);
        click(R.id.operation_cancel);
        select("b.txt");
        click(R.id.hidden_copy);
        // Back to the root before pasting, so Docs/b.txt is copied there and both files exist.
        back();
        click(R.id.operation_action);
        assertTrue(new File(root, "b.txt").exists());
        assertTrue(new File(root, "Docs/b.txt").exists());
    }

    @Test
    public void pasteReportsAFileThatWasNotCopied() {
        // Docs can't go into itself; b.txt, picked last, can
        select("Docs");
        select("b.txt");
        click(R.id.hidden_copy);
        open("Docs");
        click(R.id.operation_action);
        assertTrue(new File(root, "Docs/b.txt").exists());
        // One failed item makes the whole paste report failure, though b.txt arrived.
        assertEquals("Paste failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBrowsersOwnCopyButtonKeepsTheSelectionForThePaste() {
        // The listener set on hidden_delete is fired with the copy view, so the copy goes through
        // that listener.
        View.OnClickListener browser = shadowOf((View) activity.findViewById(R.id.hidden_delete)).getOnClickListener();
        select("b.txt");
        browser.onClick(activity.findViewById(R.id.hidden_copy));
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.operation_copy_layout).getVisibility());
        open("Docs");
        click(R.id.operation_action);
        assertEquals(Arrays.asList("b.txt", "note.txt"), names());
    }

    @Test
    public void aTextFileWithoutAPlainTextViewerGoesToAnyTextViewerOrSaysSo() {
        // Starting an activity nothing resolves now fails, so the first open finds no viewer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        open("b.txt");
        assertEquals("Sorry, couldn't find a text viewer", ShadowToast.getTextOfLatestToast());

        ComponentName viewer = new ComponentName("viewer", "viewer.Html");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter html = IntentFilter.create(Intent.ACTION_VIEW, "text/html");
        html.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, html);
        open("b.txt");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File(root, "b.txt")), started.getData());
        assertEquals("text/*", started.getType());
    }

    @Test
    public void theCreateButtonWaitsForStorage() {
        // Set before a new activity starts, since the one setUp built saw mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Robolectric.setupActivity(FileActivity.class).findViewById(R.id.file_creation_floating).performClick();
        idle();
        assertNull(dialog());
    }

    @Test
    public void deleteAfterConfirming() {
        select("Docs");
        click(R.id.hidden_delete);
        // Nothing is deleted until the dialog's OK.
        dialog().findViewById(R.id.dialog_ok).performClick();
        idle();

        assertFalse(new File(root, "Docs").exists());
        assertEquals(Arrays.asList("b.txt"), names());
    }

    @Test
    public void renameFromTheMoreMenu() {
        select("b.txt");
        click(R.id.hidden_overflow);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_rename).performClick();
        // The rename dialog starts with the current name.
        EditText name = (EditText) dialog().findViewById(R.id.dialog_name);
        assertEquals("b.txt", name.getText().toString());
        name.setText("c.txt");
        dialog().findViewById(R.id.dialog_ok).performClick();
        idle();

        assertEquals(Arrays.asList("Docs", "c.txt"), names());
        assertFalse(new File(root, "b.txt").exists());
    }

    @Test
    public void newFolderFromTheFloatingButton() {
        click(R.id.file_creation_floating);
        dialog().findViewById(R.id.dialog_folder_layout).performClick();
        ((EditText) dialog().findViewById(R.id.dialog_name)).setText("New one");
        dialog().findViewById(R.id.dialog_ok).performClick();
        idle();

        assertTrue(new File(root, "New one").isDirectory());
        // "New one" is a folder, so it sorts after Docs and before the files.
        assertEquals(Arrays.asList("Docs", "New one", "b.txt"), names());
    }

    /** Writes Docs/pack.zip of name, text pairs, opens it in Docs and picks item of its dialog. */
    private void extract(int item, String... entries) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "Docs/pack.zip")));
        // entries holds name, text pairs, so its length must be even.
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry(entries[i]));
            zip.write(entries[i + 1].getBytes("UTF-8"));
            zip.closeEntry();
        }
        zip.close();
        open("Docs");

        open("pack.zip");
        android.support.v7.app.AlertDialog extract = (android.support.v7.app.AlertDialog) dialog();
        ListView items = extract.getListView();
        // Item 0 extracts in place, item 1 fills the paste bar to extract elsewhere.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        idle();
    }

    @Test
    public void extractAZipHere() throws IOException {
        extract(0, "inner/x.txt", "x");

        assertTrue(new File(root, "Docs/inner/x.txt").isFile());
        // Extraction makes the inner folder and keeps the zip.
        assertEquals(Arrays.asList("inner", "note.txt", "pack.zip"), names());
    }

    @Test
    public void extractAZipToAnotherFolderThroughThePasteBar() throws IOException {
        extract(1, "x.txt", "ex", "inner/y.txt", "why");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.operation_copy_layout).getVisibility());

        // Back moves to the root, where the paste extracts the entries.
        back();
        click(R.id.operation_action);

        assertEquals("ex", read(new File(root, "x.txt")));
        assertEquals("why", read(new File(root, "inner/y.txt")));
        assertTrue(new File(root, "Docs/pack.zip").isFile());
        // Both folders come before both files.
        assertEquals(Arrays.asList("Docs", "inner", "b.txt", "x.txt"), names());
        assertEquals(View.GONE, activity.findViewById(R.id.operation_copy_layout).getVisibility());
    }

    private static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
