package com.leaf.filemaster.image;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.leaf.filemaster.base.ApplicationHelper;
import com.leaf.filemaster.image.bean.ImageItem;
import com.leaf.filemaster.recycle.model.RecycleRecord;
import com.leaf.filemaster.duplimage.scan.DuplicateImageManager;
import com.leaf.filemaster.util.FormatUtils;
import com.leaf.filemaster.util.Navigator;
import com.leaf.filemaster.util.PrefKeys;
import com.leaf.filemaster.widget.dialog.ShareDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import superfile.file.manager.R;
import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private static final long NOON = 1577880000000L; // 2020-01-01 12:00 UTC

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registers the test MediaProvider under the "media" authority, so the MediaStore queries
        // of the screens and of bucketId reach it.
        Robolectric.setupContentProvider(host.MediaProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // screens are used by touch, where the tab strip holds no focus to take the Back key
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The loader is a process-wide singleton that outlives each test, so it is set up only the
        // first time.
        if (!ImageLoader.getInstance().isInited()) {
            ApplicationHelper.initImageLoader(app);
        }
    }

    /**
     * Three files share DCIM/Camera and are a day apart each, so date order within the bucket is
     * fixed.
     */
    @Test
    public void albumsListBucketsAndLeadToTheGridAndTheViewerAtTheTappedImage() throws Exception {
        File zoo = jpeg("Pictures/Zoo", "z.jpg", NOON);
        File old = jpeg("DCIM/Camera", "c1.jpg", NOON - 2 * DAY);
        File mid = jpeg("DCIM/Camera", "c2.jpg", NOON - DAY);
        File last = jpeg("DCIM/Camera", "c3.jpg", NOON);
        File album = jpeg("Download/Album", "a.jpg", NOON);

        ImageHomeActivity home = Robolectric.buildActivity(ImageHomeActivity.class).setup().get();
        ListView albums = home.findViewById(R.id.listview);
        // The album rows load in the background, so the test polls rather than reading them at
        // once.
        waitUntil(() -> albums.getChildCount() == 3);
        // camera first, then by name; each row: name, total size, count
        assertRow(albums.getChildAt(0), "Camera", old.length() + mid.length() + last.length(), 3);
        // "Album" sorts before "Zoo" by name, while Camera leads regardless of name.
        assertRow(albums.getChildAt(1), "Album", album.length(), 1);
        assertRow(albums.getChildAt(2), "Zoo", zoo.length(), 1);

        albums.performItemClick(albums.getChildAt(0), 0, 0);
        Intent bucket = shadowOf(home).getNextStartedActivity();
        assertEquals(ImagesBucketActivity.class.getName(), bucket.getComponent().getClassName());
        // The grid is opened by the bucket id the media store gave the Camera folder.
        assertEquals(bucketId(last), bucket.getIntExtra("bucket_id", 0));

        ImagesBucketActivity grid = Robolectric.buildActivity(ImagesBucketActivity.class, bucket).setup().get();
        assertEquals("Camera", grid.getTitle().toString());
        GridView cells = grid.findViewById(R.id.image_gridview);
        waitUntil(() -> cells.getChildCount() == 3);
        // The grid lists the newest image first: c3, c2, c1.
        assertEquals(paths(last, mid, old), gridPaths(cells));
        assertEquals("c2.jpg", ((TextView) cells.getChildAt(1).findViewById(R.id.file_name)).getText().toString());

        cells.performItemClick(cells.getChildAt(1), 1, 0);
        // The title is the shown image's 1-based position over the count, so the middle cell gives
        // "2/3".
        assertViewerShows(shadowOf(grid).getNextStartedActivity(), mid, "2/3");

        // the home screen's latest photos open the bucket at the image they name
        Navigator.openImageViewer(grid, 3, bucketId(last), -1, old.getAbsolutePath());
        // With a position of -1 and a path, the viewer still lands on the path's image, the third
        // of three.
        assertViewerShows(shadowOf(grid).getNextStartedActivity(), old, "3/3");
        // the duplicate and blurry screens hand on the camera images they list
        DuplicateImageManager.setImageList(DuplicateImageManager.loadCameraImages());
        // Position 1 of the camera list gives mid, so that list is also newest first.
        Navigator.openImageViewer(grid, 4, 0, 1, null);
        assertViewerShows(shadowOf(grid).getNextStartedActivity(), mid, "2/3");
    }

    @Test
    public void bucketGridSharesAndDeletesTheCheckedImages() throws Exception {
        File old = jpeg("DCIM/Camera", "c1.jpg", NOON - 2 * DAY);
        File mid = jpeg("DCIM/Camera", "c2.jpg", NOON - DAY);
        File last = jpeg("DCIM/Camera", "c3.jpg", NOON);
        // Any Camera file yields the same bucket id, since the bucket is the folder.
        Intent intent = new Intent(app, ImagesBucketActivity.class)
                .putExtra("bucket_id", bucketId(old)).putExtra("bucket_name", "Camera");
        ImagesBucketActivity grid = Robolectric.buildActivity(ImagesBucketActivity.class, intent).setup().get();
        GridView cells = grid.findViewById(R.id.image_gridview);
        View bar = grid.findViewById(R.id.operation_layout);
        waitUntil(() -> cells.getChildCount() == 3);
        // The operation bar stays hidden until at least one image is checked.
        assertEquals(View.GONE, bar.getVisibility());

        // Cells 0 and 2 are the newest and the oldest image.
        cells.getChildAt(0).findViewById(R.id.checkbox).performClick();
        cells.getChildAt(2).findViewById(R.id.checkbox).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());

        grid.findViewById(R.id.image_share).performClick();
        // Both checked images are shared in grid order, newest first.
        assertEquals(paths(last, old), sharedPaths(shadowOf(grid).getNextStartedActivity()));

        grid.findViewById(R.id.image_delete).performClick();
        deleteDirectly();
        // The grid reloads in the background after the delete.
        waitUntil(() -> cells.getChildCount() == 1);
        assertFalse(last.exists() || old.exists());
        assertTrue(mid.exists());
        assertEquals(paths(mid), gridPaths(cells));
        // After a delete the selection is cleared, so the bar hides and the remaining cell is
        // unchecked.
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(cells.getChildAt(0).findViewById(R.id.checkbox).isSelected());
    }

    @Test
    public void allPhotosGroupByDateNewestFirstAndOpenTheViewerAtTheTappedImage() throws Exception {
        // The three files sit in different folders, since All photos ignores buckets; two share a
        // day a minute apart, and the third is a day earlier.
        File early = jpeg("Pictures", "p2.jpg", NOON - 60 * 1000L);
        File late = jpeg("DCIM/Camera", "p1.jpg", NOON);
        File before = jpeg("Download", "p3.jpg", NOON - DAY);

        ImageHomeActivity home = start(1);
        ExpandableListView list = home.findViewById(R.id.sticky_content);
        // Four children: a date header, its row, then a second header and its row.
        waitUntil(() -> list.getChildCount() == 4);
        assertEquals(View.VISIBLE, home.findViewById(R.id.edit).getVisibility());
        assertEquals(FormatUtils.formatDate(late.lastModified()), groupLabel(list, 0));
        assertEquals(FormatUtils.formatDate(before.lastModified()), groupLabel(list, 2));
        // Within one date the newer photo comes first.
        assertEquals(paths(late, early), rowPaths(list.getChildAt(1)));
        assertEquals(paths(before), rowPaths(list.getChildAt(3)));

        cell(list, 1, 1).performClick();
        // Viewer positions count across all dates, so the second cell of the first row is 2/3.
        assertViewerShows(shadowOf(home).getNextStartedActivity(), early, "2/3");
        cell(list, 3, 0).performClick();
        assertViewerShows(shadowOf(home).getNextStartedActivity(), before, "3/3");
    }

    @Test
    public void allPhotosEditModeDeletesAndSharesTheSelectionAndBackLeavesItFirst() throws Exception {
        File early = jpeg("Pictures", "p2.jpg", NOON - 60 * 1000L);
        File late = jpeg("DCIM/Camera", "p1.jpg", NOON);
        File before = jpeg("Download", "p3.jpg", NOON - DAY);
        ImageHomeActivity home = start(1);
        ExpandableListView list = home.findViewById(R.id.sticky_content);
        TextView edit = home.findViewById(R.id.edit);
        View bar = home.findViewById(R.id.id_operation_layout);
        waitUntil(() -> list.getChildCount() == 4);

        edit.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Cancel", edit.getText().toString());
        // The checkboxes appear only after the list is laid out again in edit mode.
        waitUntil(() -> cell(list, 3, 0).findViewById(R.id.checkbox).getVisibility() == View.VISIBLE);
        cell(list, 3, 0).findViewById(R.id.checkbox).performClick();
        home.findViewById(R.id.operation_delete).performClick();
        deleteDirectly();
        // Only one date is left, so one header and one row remain.
        waitUntil(() -> list.getChildCount() == 2);
        assertFalse(before.exists());
        assertTrue(late.exists() && early.exists());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("Edit", edit.getText().toString());

        // a long press enters edit mode; the date's switch selects all of its photos
        cell(list, 1, 1).performLongClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Cancel", edit.getText().toString());
        // The date header's switch appears once edit mode is entered.
        waitUntil(() -> list.getChildAt(0).findViewById(R.id.pictureSelected).getVisibility() == View.VISIBLE);
        list.getChildAt(0).findViewById(R.id.pictureSelected).performClick();
        home.findViewById(R.id.operation_share).performClick();
        List<String> shared = sharedPaths(shadowOf(home).getNextStartedActivity());
        assertEquals(2, shared.size());
        assertTrue(shared.containsAll(paths(late, early)));

        // The first Back only leaves edit mode; the second one finishes the screen.
        pressBack(home);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("Edit", edit.getText().toString());
        assertFalse(home.isFinishing());
        pressBack(home);
        assertTrue(home.isFinishing());
    }

    @Test
    public void overlappingReloadsListEachImageOnceAndATapMeanwhileSelectsTheShownImage() throws Exception {
        File late = jpeg("DCIM/Camera", "p1.jpg", NOON);
        File early = jpeg("Pictures", "p2.jpg", NOON - 60 * 1000L);
        Intent intent = new Intent(app, ImageHomeActivity.class).putExtra("image_fragment_position", 1);
        ActivityController<ImageHomeActivity> screen = Robolectric.buildActivity(ImageHomeActivity.class, intent).setup();
        ExpandableListView list = screen.get().findViewById(R.id.sticky_content);
        ListView albums = screen.get().findViewById(R.id.listview);
        // One date gives one header and one row, while the two files sit in two buckets.
        waitUntil(() -> list.getChildCount() == 2 && albums.getChildCount() == 2);
        screen.get().findViewById(R.id.edit).performClick();

        // Each resume starts another reload while the previous one may still run.
        screen.pause().resume().pause().resume();
        View box = cell(list, 1, 0).findViewById(R.id.checkbox);
        box.performClick();
        // The checkbox's tag is the record it marks, and the tap has to set the flag on the record
        // that is shown.
        assertTrue(((RecycleRecord) box.getTag()).hidden);
        // Gives the overlapping loads time to finish: 40 rounds of 20 ms on the looper and 10 ms
        // of real sleep.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Overlapping reloads must not list an image twice or add a second row.
        assertEquals(2, list.getChildCount());
        assertEquals(paths(late, early), rowPaths(list.getChildAt(1)));
        assertEquals(2, albums.getAdapter().getCount());
    }

    @Test
    public void tabsStillSwitchPagesWhenTheyComeBackFromTheBackStack() throws Exception {
        ImageHomeActivity home = start(0);
        // Puts another page on the back stack, so Back brings the tabbed page back from it.
        home.switchFragment(GalleryFragment.class, null, "albums", true);
        shadowOf(Looper.getMainLooper()).idle();
        pressBack(home);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(0);
        // The returning page must not add its tabs to the strip a second time.
        assertEquals(2, strip.getChildCount());
        strip.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());
        // The edit button belongs to tab 1 and shows again when that tab is picked.
        assertEquals(View.VISIBLE, home.findViewById(R.id.edit).getVisibility());
    }

    @Test
    public void viewerDetailsSharesAndDeletesTheShownImage() throws Exception {
        File last = jpeg("DCIM/Camera", "q1.jpg", NOON);
        File mid = jpeg("Pictures", "q2.jpg", NOON - DAY);
        File old = jpeg("Download", "q3.jpg", NOON - 2 * DAY);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Source 1 lists all photos newest first, so position 1 is the middle file.
        Navigator.openImageViewer(from, 1, 0, 1, null);
        ImagesViewPageActivity viewer = assertViewerShows(shadowOf(from).getNextStartedActivity(), mid, "2/3");

        viewer.findViewById(R.id.operation_detail).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details instanceof ShareDialog);
        assertEquals(mid.getAbsolutePath(), ((TextView) details.findViewById(R.id.dialog_path)).getText().toString());
        details.dismiss();

        viewer.findViewById(R.id.operation_share).performClick();
        assertEquals(paths(mid), sharedPaths(shadowOf(viewer).getNextStartedActivity()));

        viewer.findViewById(R.id.operation_delete).performClick();
        deleteDirectly();
        ViewPager pager = viewer.findViewById(R.id.image_viewpager);
        // After the delete the pager drops to two images and shows the next one, old, as 2/2.
        waitUntil(() -> pager.getAdapter().getCount() == 2 && "2/2".equals(viewer.getTitle().toString()));
        assertFalse(mid.exists());
        assertTrue(last.exists() && old.exists());
        assertEquals(old.getAbsolutePath(), shownPath(pager));
    }

    @Test
    public void viewerStartsInTheSavedZoomTypeAndTapsToggleTheBarsAndTheZoom() throws Exception {
        File photo = jpeg("DCIM/Camera", "wide.jpg", NOON);
        // A stored true makes the viewer open at medium scale.
        app.getSharedPreferences("easyclean", 0).edit().putBoolean(PrefKeys.VIEW_GALLERY_TYPE_KEY, true).commit();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Navigator.openImageViewer(from, 1, 0, 0, null);
        ImagesViewPageActivity viewer = assertViewerShows(shadowOf(from).getNextStartedActivity(), photo, "1/1");
        PhotoView image = viewer.findViewById(R.id.id_image);
        waitUntil(() -> viewer.findViewById(R.id.loading_progress).getVisibility() == View.GONE);
        assertEquals(image.getMediumScale(), image.getScale(), 0.01f);

        // A single tap hides the bars. The 500 ms wait lets the tap count as single rather than as
        // the start of a double tap.
        tap(image, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, viewer.findViewById(R.id.operation_layout).getVisibility());
        // The operation bar goes GONE, while the toolbar only turns INVISIBLE.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.toolbar).getVisibility());
        tap(image, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.operation_layout).getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.toolbar).getVisibility());

        // Two taps 80 ms apart form a double tap, which zooms out to the minimum scale and stores
        // false for the zoom type.
        tap(image, 0);
        tap(image, 80);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(image.getMinimumScale(), image.getScale(), 0.01f);
        assertFalse(app.getSharedPreferences("easyclean", 0).getBoolean(PrefKeys.VIEW_GALLERY_TYPE_KEY, true));
    }

    /**
     * Sends DOWN and then UP 30 ms later at (50, 50). The event times start `after` ms from now,
     * so the gap between taps is set by event time.
     */
    private static void tap(View view, long after) {
        long t = SystemClock.uptimeMillis() + after;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    private ImageHomeActivity start(int tab) throws Exception {
        Intent intent = new Intent(app, ImageHomeActivity.class).putExtra("image_fragment_position", tab);
        return Robolectric.buildActivity(ImageHomeActivity.class, intent).setup().get();
    }

    /**
     * Checks the intent targets the viewer, starts it, then waits for the title before checking
     * which file the pager shows.
     */
    private ImagesViewPageActivity assertViewerShows(Intent intent, File file, String title) throws Exception {
        assertEquals(ImagesViewPageActivity.class.getName(), intent.getComponent().getClassName());
        ImagesViewPageActivity viewer = Robolectric.buildActivity(ImagesViewPageActivity.class, intent).setup().get();
        waitUntil(() -> title.equals(String.valueOf(viewer.getTitle())));
        assertEquals(file.getAbsolutePath(), shownPath((ViewPager) viewer.findViewById(R.id.image_viewpager)));
        return viewer;
    }

    private static String shownPath(ViewPager pager) {
        ImagePagerAdapter adapter = (ImagePagerAdapter) pager.getAdapter();
        // Each pager page carries its file in the "IMAGE_URL" argument.
        return adapter.getItem(pager.getCurrentItem()).getArguments().getString("IMAGE_URL");
    }

    /** Picks "delete directly" in the delete dialog and confirms. */
    private static void deleteDirectly() {
        // The delete dialog offers a choice; the direct option removes the files rather than
        // sending them to the recycle bin.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_direct_layout).performClick();
        dialog.findViewById(R.id.dialog_ok).performClick();
    }

    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void assertRow(View row, String name, long size, int count) {
        assertEquals(name, ((TextView) row.findViewById(R.id.bucket_name)).getText().toString());
        assertEquals(FormatUtils.formatFileSize(row.getContext(), size), ((TextView) row.findViewById(R.id.bucket_size)).getText().toString());
        assertEquals(String.valueOf(count), ((TextView) row.findViewById(R.id.bucket_count)).getText().toString());
    }

    private static String groupLabel(ExpandableListView list, int child) {
        return ((TextView) list.getChildAt(child).findViewById(R.id.pictureTime)).getText().toString();
    }

    private static View cell(ExpandableListView list, int child, int column) {
        // The children of a row view are its cells, one per column.
        return ((ViewGroup) list.getChildAt(child)).getChildAt(column);
    }

    /** The files the shown cells of one All photos row load. */
    private static List<String> rowPaths(View row) {
        // A row holds a fixed number of cells, and the ones it has no image for are not VISIBLE,
        // so they are skipped.
        List<String> paths = new ArrayList<>();
        ViewGroup cells = (ViewGroup) row;
        for (int i = 0; i < cells.getChildCount(); i++) {
            if (cells.getChildAt(i).getVisibility() == View.VISIBLE) {
                paths.add((String) cells.getChildAt(i).findViewById(R.id.ivIcon).getTag());
            }
        }
        return paths;
    }

    private static List<String> gridPaths(GridView grid) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            // An item's subtitle is compared with absolute paths, so it holds the file's path.
            paths.add(((ImageItem) grid.getItemAtPosition(i)).subtitle);
        }
        return paths;
    }

    /** The file paths a share intent (or the chooser around it) hands on. */
    private static List<String> sharedPaths(Intent intent) {
        // Sharing may wrap the send intent in a chooser, which carries it as EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        List<String> paths = new ArrayList<>();
        // One file is sent with ACTION_SEND and a single stream; more files use
        // ACTION_SEND_MULTIPLE with a list.
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            paths.add(((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        } else {
            assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
            for (Uri uri : intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
                paths.add(uri.getPath());
            }
        }
        return paths;
    }

    private static List<String> paths(File... files) {
        List<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getAbsolutePath());
        }
        return paths;
    }

    private int bucketId(File file) {
        Cursor cursor = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.BUCKET_ID}, MediaStore.Images.Media.DATA + "=?",
                new String[]{file.getAbsolutePath()}, null);
        // Fails if the media store has not indexed the file at this path.
        assertTrue(cursor.moveToFirst());
        int id = cursor.getInt(0);
        cursor.close();
        return id;
    }

    /**
     * The width grows with the name's length, so "c1.jpg" gives a 14 × 8 image.
     */
    private static File jpeg(String dir, String name, long modified) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        folder.mkdirs();
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8 + name.length(), 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The date order of every test rests on this timestamp, so a failed set must stop the
        // test.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    /** Runs the main looper (and its frames) until the background loads have been shown. */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // Up to 300 rounds of 20 ms looper time plus 10 ms of real sleep, about 3 s of real time.
        // The final assert fails if the condition never held.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }
}
