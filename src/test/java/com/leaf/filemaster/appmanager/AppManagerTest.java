package com.leaf.filemaster.appmanager;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannedString;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.leaf.filemaster.appmanager.apk.ApkInfo;
import com.leaf.filemaster.base.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import superfile.file.manager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app manager screens against a shadow package manager holding one user app and one
 * system app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowPackageManager pm;

    @Before
    public void installApps() {
        pm = shadowOf(app.getPackageManager());
        install("com.example.notes", "Notes", 3, 0);
        // FLAG_SYSTEM keeps Clock off the apps tab and puts it on the system apps screen.
        install("com.android.clock", "Clock", 1, ApplicationInfo.FLAG_SYSTEM);
        // The sync runs after both installs, so the apps table the screens read holds them.
        Robolectric.setupService(SyncService.class).syncInstalledApps(app);
    }

    private PackageInfo install(String pkg, String label, int versionCode, int flags) {
        PackageInfo info = packageInfo(pkg, label, versionCode);
        // The flags are ORed onto a fresh ApplicationInfo whose flags start at 0.
        info.applicationInfo.flags |= flags;
        pm.installPackage(info);
        pm.setApplicationIcon(pkg, new ColorDrawable(Color.GREEN));
        // A MAIN/LAUNCHER activity gives the package a launch intent, which the open test expects
        // to reach com.example.notes.Main.
        ComponentName launcher = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        return info;
    }

    private static PackageInfo packageInfo(String pkg, String label, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The version name follows the code: 3 gives "1.3".
        info.versionName = "1." + versionCode;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // Points at the test app's own code file, so the source path names a file that exists.
        info.applicationInfo.sourceDir = RuntimeEnvironment.getApplication().getPackageCodePath();
        return info;
    }

    /** Lets background loaders post their results and runs them on the main thread, until done. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s. It returns without failing, and the asserts
        // after it report a timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // Sleeping before idling gives background work time to post to the main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Fragment tab(FragmentActivity activity, int index) {
        AppManagerTabs tabs = (AppManagerTabs) activity.getSupportFragmentManager()
                .findFragmentByTag(AppManagerTabs.class.getName());
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(index);
        // Idling lets the pager create the selected page's fragment; the child fragment list is
        // then indexed by page.
        shadowOf(Looper.getMainLooper()).idle();
        return tabs.getChildFragmentManager().getFragments().get(index);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void appsTabListsUserAppsAndOpensAndUninstallsThem() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
        View root = tab(activity, 0).getView();
        final ListView list = (ListView) root.findViewById(R.id.app_list);
        settle(() -> list.getCount() == 3);
        // the user apps: this app itself and Notes, without the system app
        assertEquals(3, list.getCount());
        // The header counts the two apps; the list's third entry is not counted.
        assertEquals("Items: 2", text(root, R.id.head_item));
        // The test does not fix the order of the two apps, so Notes is found at position 1 or 2.
        int position = "Notes".equals(((ApkInfo) list.getItemAtPosition(1)).appLabel) ? 1 : 2;
        assertEquals("Notes", ((ApkInfo) list.getItemAtPosition(position)).appLabel);
        // The row is built through the adapter, so clicks on it run the adapter's listeners.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals("Notes", text(row, R.id.app_title));

        list.performItemClick(row, position, position);
        // The root view reached from a known button holds the whole dialog.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_open).getRootView();
        assertEquals("Package: com.example.notes", text(dialog, R.id.dialog_package));
        dialog.findViewById(R.id.dialog_open).performClick();
        // Peek leaves the intent queued, so getNextStartedActivity below still returns it.
        settle(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"), open.getComponent());

        row.findViewById(R.id.app_uninstall).performClick();
        // Runs posted work before the uninstall intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // ACTION_DELETE with a package: URI asks the system to uninstall that package.
        assertEquals(Uri.parse("package:com.example.notes"), uninstall.getData());
    }

    @Test
    public void systemAppsScreenListsSystemAppsOpensTheirDetailsAndClosesItsCursor() throws Exception {
        FragmentActivity manager = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
        tab(manager, 0).getView().findViewById(R.id.app_view).performClick();
        // The system screen is not really launched; its intent is read here and the activity built
        // from it below.
        Intent next = shadowOf(manager).getNextStartedActivity();
        assertEquals(AppSystemActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<AppSystemActivity> controller = Robolectric.buildActivity(AppSystemActivity.class, next).setup();
        Activity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // Only Clock carries FLAG_SYSTEM, so it is the single row.
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Clock", text(row, R.id.app_title));
        list.performItemClick(row, 0, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.android.clock", details.getDataString());
        // The cursor is taken before destroy, so the check covers the adapter's cursor after the
        // screen is gone.
        Cursor cursor = ((CursorAdapter) list.getAdapter()).getCursor();
        controller.destroy();
        assertTrue(cursor.isClosed());
    }

    private File apk(String name, PackageInfo archive) throws Exception {
        // The files go under Download on external storage.
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // The 1024 zero bytes only give the file a size; setPackageArchiveInfo supplies what the
        // package manager reports for the path.
        out.write(new byte[1024]);
        out.close();
        pm.setPackageArchiveInfo(file.getPath(), archive);
        return file;
    }

    @Test
    public void apkTabSortsFilesIntoSectionsAndDeletesTheSelectedOnes() throws Exception {
        // The test provider serves the media authority before any screen opens.
        Robolectric.setupContentProvider(host.MediaProvider.class, "media");
        // Same package and version code (3) as the installed Notes; the next file is version 4,
        // and Game is not installed.
        File same = apk("notes.apk", packageInfo("com.example.notes", "Notes", 3));
        File newer = apk("notes-new.apk", packageInfo("com.example.notes", "Notes", 4));
        PackageInfo game = packageInfo("com.example.game", "Game", 1);
        // a styled label, as a label resource with markup gives
        game.applicationInfo.nonLocalizedLabel = new SpannedString("Game");
        File absent = apk("game.apk", game);

        FragmentActivity activity = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
        View root = tab(activity, 1).getView();
        final ListView list = (ListView) root.findViewById(R.id.listview);
        settle(() -> list.getCount() == 5);
        // Two section headers plus three files. The headers differ in spacing, and each is matched
        // character for character.
        assertEquals(5, list.getCount());
        assertEquals("Installed( 2 )", ((ApkInfo) list.getItemAtPosition(0)).appLabel);
        assertEquals("Not installed (1)", ((ApkInfo) list.getItemAtPosition(3)).appLabel);
        assertEquals(absent.getPath(), ((ApkInfo) list.getItemAtPosition(4)).filePath);
        // The order within the installed section is not fixed, so the newer file is row 1 or 2.
        View newerRow = list.getAdapter().getView(newer.getPath().equals(
                ((ApkInfo) list.getItemAtPosition(1)).filePath) ? 1 : 2, null, list);
        assertEquals(View.VISIBLE, newerRow.findViewById(R.id.app_new_version).getVisibility());
        // the row's icon is the archive's own, loaded through the image loader
        final ImageView icon = (ImageView) newerRow.findViewById(R.id.app_icon);
        // The icon arrives asynchronously, so this waits for the bitmap.
        settle(() -> icon.getDrawable() instanceof BitmapDrawable);
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
        // a recycled row of a same-version file drops the badge
        View sameRow = list.getAdapter().getView(newer.getPath().equals(
                ((ApkInfo) list.getItemAtPosition(1)).filePath) ? 2 : 1, newerRow, list);
        assertEquals(View.GONE, sameRow.findViewById(R.id.app_new_version).getVisibility());

        // select all, then unselect the same-version file: 2 of the 3 files stay selected
        root.findViewById(R.id.batch_check).performClick();
        // After select-all picks all three files, unchecking one must clear the select-all state.
        sameRow.findViewById(R.id.app_cbcheck).performClick();
        assertFalse(root.findViewById(R.id.batch_check).isSelected());
        root.findViewById(R.id.delete_all).performClick();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete).getRootView();
        assertEquals("Delete 2 selected file(s)?", text(dialog, R.id.confirm_content));
        dialog.findViewById(R.id.dialog_delete).performClick();
        // After deletion only the installed header and the same-version file remain; the empty
        // not-installed section goes away.
        settle(() -> list.getCount() == 2);
        assertTrue(same.exists());
        assertFalse(newer.exists() || absent.exists());
        assertEquals(2, list.getCount());
        assertEquals(same.getPath(), ((ApkInfo) list.getItemAtPosition(1)).filePath);
    }
}
