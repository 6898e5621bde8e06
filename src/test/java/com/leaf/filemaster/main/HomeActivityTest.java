package com.leaf.filemaster.main;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.leaf.filemaster.appmanager.AppManagerActivity;
import com.leaf.filemaster.blurry.BlurryActivity;
import com.leaf.filemaster.document.DocumentActivity;
import com.leaf.filemaster.duplimage.DuplimageActivity;
import com.leaf.filemaster.file.FileBrowserFragment;
import com.leaf.filemaster.image.ImageHomeActivity;
import com.leaf.filemaster.image.ImagesViewPageActivity;
import com.leaf.filemaster.info.InfoFragment;
import com.leaf.filemaster.info.InfoPage;
import com.leaf.filemaster.info2.DeviceInfoHelper;
import com.leaf.filemaster.main.drawer.DrawerItem;
import com.leaf.filemaster.music.MusicActivity;
import com.leaf.filemaster.recycle.RecycleBinActivity;
import com.leaf.filemaster.storage.StorageActivity;
import com.leaf.filemaster.util.FormatUtils;
import com.leaf.filemaster.video.VideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import superfile.file.manager.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    @Before
    public void startHome() {
        // Same media provider setup as the image tests, so the latest photos query has a provider
        // to read.
        Robolectric.setupContentProvider(host.MediaProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 1000 blocks, 400 free and 300 available, so "available" is less than the 700
        // that are not available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 400, 300);
        // Gives the browser a first entry that goUpInTheBrowser can open.
        new File(Environment.getExternalStorageDirectory(), "Docs").mkdirs();
        // the device's battery state, which Android always holds as a sticky broadcast
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // Level 45 on a scale of 100 reads as 45%.
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 45);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        battery.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        app.sendStickyBroadcast(battery);
        // Starts from the launch intent, as a launcher would.
        home = Robolectric.buildActivity(HomeActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        settle();
    }

    /** Lets the screen's worker threads report back to the main looper. */
    private void settle() {
        // 50 rounds of idling plus 20 ms of real sleep, about 1 s; an interrupt ends the wait
        // early.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Test
    public void startsToHomeWithTilesAndAvailableStorage() {
        assertEquals(3, ((ViewGroup) home.findViewById(R.id.home_menu_first)).getChildCount());
        assertEquals(3, ((ViewGroup) home.findViewById(R.id.home_menu_second)).getChildCount());
        long[] sizes = DeviceInfoHelper.getInstance().getStorageSizes();
        // sizes[0] is the total and sizes[1] the available space; with 300 of 1000 blocks,
        // available must be below the rest.
        assertTrue(sizes[1] > 0 && sizes[1] < sizes[0] - sizes[1]);
        assertEquals(home.getString(R.string.total_available, FormatUtils.formatFileSizeAppContext(sizes[1]),
                FormatUtils.formatFileSizeAppContext(sizes[0])),
                ((TextView) home.findViewById(R.id.memory_storage)).getText().toString());
    }

    @Test
    public void eachTileAndCardOpensItsScreen() {
        ViewGroup first = home.findViewById(R.id.home_menu_first);
        ViewGroup second = home.findViewById(R.id.home_menu_second);
        // The tiles and screens arrays are paired by index.
        View[] tiles = {first.getChildAt(0), first.getChildAt(1), first.getChildAt(2),
                second.getChildAt(0), second.getChildAt(1), second.getChildAt(2),
                home.findViewById(R.id.storage_layout), home.findViewById(R.id.home_duplicate_layout),
                home.findViewById(R.id.home_blurry_layout)};
        Class<?>[] screens = {ImageHomeActivity.class, MusicActivity.class, VideoActivity.class,
                AppManagerActivity.class, DocumentActivity.class, RecycleBinActivity.class,
                StorageActivity.class, DuplimageActivity.class, BlurryActivity.class};
        String[] opened = new String[tiles.length];
        String[] expected = new String[tiles.length];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i].performClick();
            // Reading the started intent consumes it, so each click is checked against its own
            // intent.
            opened[i] = shadowOf(home).getNextStartedActivity().getComponent().getClassName();
            expected[i] = screens[i].getName();
        }
        assertArrayEquals(expected, opened);
    }

    @Test
    public void latestPhotosOpenTheViewerAtTheTappedPhoto() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        File photo = new File(camera, "latest.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // the home screen loads the latest photos each time it resumes
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        settle();
        home.findViewById(R.id.home_image_1).performClick();
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(ImagesViewPageActivity.class.getName(), viewer.getComponent().getClassName());
        // Source 3 marks the home screen's latest photos.
        assertEquals(3, viewer.getIntExtra("type_source_from", 0));
        assertEquals(photo.getAbsolutePath(), viewer.getStringExtra("IMAGE_URL"));
    }

    private void clickDrawerRow(int row) {
        ListView drawer = home.findViewById(R.id.left_drawer);
        // the header is child 0
        drawer.getChildAt(row + 1).findViewById(R.id.item_layout).performClick();
        settle();
    }

    private String rows(ListView list) {
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convert view builds every row fresh, including rows that are off screen.
            View row = list.getAdapter().getView(i, null, list);
            keys.append(((TextView) row.findViewById(R.id.item_key)).getText()).append(';');
        }
        return keys.toString();
    }

    @Test
    public void deviceInfoListsDeviceAndBatteryRows() {
        clickDrawerRow(1);
        InfoPage info = (InfoPage) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ViewPager pager = info.getView().findViewById(R.id.viewPager);
        String device = rows((ListView) pager.getChildAt(0).findViewById(R.id.listview));
        // The row keys must come in this order.
        assertTrue(device, device.startsWith("Android version;API level;Model;"));
        assertTrue(device, device.contains("Resolution;Density;"));
        String batteryRows = rows((ListView) pager.getChildAt(1).findViewById(R.id.listview));
        assertTrue(batteryRows, batteryRows.startsWith("Health;Level;Power source;Status;"));
    }

    private boolean homeRowChecked() {
        ListView drawer = home.findViewById(R.id.left_drawer);
        // Adapter item 0 is the header, so item 1 is drawer row 0, the home row.
        return ((DrawerItem) drawer.getAdapter().getItem(1)).checked;
    }

    @Test
    public void feedbackHandsAnEmailToAChooser() {
        clickDrawerRow(2);
        // the content stays home, and so does the checked row
        assertTrue(homeRowChecked());
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"feedback@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    private void pressBack() {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** Swipes the home pager to the browser, opens its first folder and presses back once. */
    private void goUpInTheBrowser() {
        ViewPager pager = home.findViewById(R.id.viewPager);
        // Page 1 of the home pager is the file browser.
        pager.setCurrentItem(1);
        settle();
        View browser = null;
        // The browser is a child fragment of the pager fragment in content_frame.
        for (Fragment page : home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager().getFragments()) {
            if (page instanceof FileBrowserFragment) {
                browser = page.getView();
            }
        }
        ListView files = browser.findViewById(R.id.select_file_lv);
        files.performItemClick(files.getChildAt(0), 0, 0);
        settle();
        pressBack();
    }

    @Test
    public void backGoesUpInTheBrowserThenHomeThenLeavesOnASecondPress() {
        goUpInTheBrowser();
        // the browser takes the first press and goes back up to the storage root
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        pressBack();
        // At home the first press only warns and keeps the activity open.
        assertEquals(home.getString(R.string.press_back_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        clickDrawerRow(1);
        pressBack();
        // Back from device info returns to the home pager rather than counting toward exit.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ViewPagerFragment);
        assertTrue(homeRowChecked());
        assertFalse(home.isFinishing());
        // a second press within four seconds of the first leaves
        pressBack();
        assertTrue(home.isFinishing());
    }

    @Test
    public void backTakesOneBackStackEntryAndTheScreensItShowsStillWork() {
        // Two back stack entries, so one Back pops only the top one.
        home.switchFragment(InfoPage.class, null, InfoPage.class.getName(), true);
        settle();
        home.switchFragment(ViewPagerFragment.class, null, ViewPagerFragment.class.getName(), true);
        settle();
        pressBack();
        assertFalse(home.isFinishing());
        // device info is back with its two tabs in the strip
        InfoPage info = (InfoPage) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ViewGroup strip = info.getView().findViewById(R.id.tabs);
        // The tab strip still holds two tabs, not a doubled set.
        assertEquals(2, ((ViewGroup) strip.getChildAt(0)).getChildCount());
        pressBack();
        // the first home pager is back and still tells the activity that the browser shows
        goUpInTheBrowser();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
    }

    private int infoReceivers() {
        int count = 0;
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED))) {
            // Prefix matching also counts nested and anonymous classes of InfoFragment.
            if (receiver.getClass().getName().startsWith(InfoFragment.class.getName())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void leavingDeviceInfoUnregistersItsBatteryReceivers() {
        clickDrawerRow(1);
        // Device info registers two battery receivers, and going home must remove both.
        assertEquals(2, infoReceivers());
        clickDrawerRow(0);
        assertEquals(0, infoReceivers());
    }
}
