/*
 * Home page showing storage totals, a two-row grid of six feature entries, up to three of the
 * newest images and shortcut tiles. The menu items are built on one background thread, and each
 * onResume starts another thread that queries the newest images. Both threads send their results
 * to the inherited handler with what codes 3 and 1, and handleMessage turns those into views on
 * the main thread. Code 2 fills the storage text. onDestroy interrupts the threads and drops all
 * pending messages, and handleMessage ignores anything that arrives while the fragment is not
 * added.
 */
package com.leaf.filemaster.main;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrenex.android.adsdk.view.PelrenexAdBannerView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.leaf.filemaster.appmanager.AppManagerActivity;
import com.leaf.filemaster.base.BaseFragment;
import com.leaf.filemaster.document.DocumentActivity;
import com.leaf.filemaster.image.ImageHomeActivity;
import com.leaf.filemaster.image.bean.ImageItem;
import com.leaf.filemaster.info2.DeviceInfoHelper;
import com.leaf.filemaster.model.HomeMenuItem;
import com.leaf.filemaster.music.MusicActivity;
import com.leaf.filemaster.recycle.RecycleBinActivity;
import com.leaf.filemaster.util.DisplayUtils;
import com.leaf.filemaster.util.FormatUtils;
import com.leaf.filemaster.util.MediaFileUtils;
import com.leaf.filemaster.util.Navigator;
import com.leaf.filemaster.video.VideoActivity;

import java.util.ArrayList;
import java.util.List;

import superfile.file.manager.R;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout storageLayout;
    private RelativeLayout latestDecLayout;
    private LinearLayout homeMenuFirst;
    private LinearLayout homeMenuSecond;

    private RelativeLayout duplicateLayout;
    private RelativeLayout blurryLayout;

    /**
     * Each menu cell's size, computed from the screen width in bindViews before any menu view is
     * created.
     */
    private int menuItemWidth;
    private int menuItemHeight;

    private ProgressBar memoryProgress;
    private TextView memoryText;
    private LinearLayout latestLayout;
    private PelrenexAdBannerView adBanner;

    /**
     * Thread references are kept so that onDestroy can interrupt them if they are still running.
     */
    private Thread menuThread;
    private ImageLoadThread loadThread;

    /**
     * Newest image from the last non-empty list that was shown; onClick reads it to decide whether
     * the latest-images header opens the image home.
     */
    private ImageItem latestImage = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        bindViews(view);
        return view;
    }

    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The menu thread runs in parallel while message 2 fills the storage text on the main
        // thread.
        loadMenu();
        handler.sendEmptyMessage(2);
        handler.sendEmptyMessage(4);
    }

    private void loadMenu() {
        startMenuThread();
    }

    private void bindViews(View view) {
        homeMenuFirst = (LinearLayout) view.findViewById(R.id.home_menu_first);
        homeMenuSecond = (LinearLayout) view.findViewById(R.id.home_menu_second);
        latestDecLayout = (RelativeLayout) view.findViewById(R.id.latest_dec_layout);
        latestLayout = (LinearLayout) view.findViewById(R.id.latest_layout);

        storageLayout = (LinearLayout) view.findViewById(R.id.storage_layout);

        duplicateLayout = (RelativeLayout) view.findViewById(R.id.home_duplicate_layout);
        blurryLayout = (RelativeLayout) view.findViewById(R.id.home_blurry_layout);

        memoryProgress = (ProgressBar) view.findViewById(R.id.memory_probar);
        memoryText = (TextView) view.findViewById(R.id.memory_storage);

        storageLayout.setOnClickListener(this);
        latestDecLayout.setOnClickListener(this);

        duplicateLayout.setOnClickListener(this);
        blurryLayout.setOnClickListener(this);

        // Example: on a 1080-pixel-wide screen where dpToPx gives 48 for 16 and 60 for 20, cells
        // are (1080-48)/3 = 344 wide and (1080-60)/3 = 340 tall.
        int twentyPx = DisplayUtils.dpToPx(20.0F);
        int sixteenPx = DisplayUtils.dpToPx(16.0F);
        menuItemWidth = (DisplayUtils.getScreenWidth() - sixteenPx) / 3;
        menuItemHeight = (DisplayUtils.getScreenWidth() - twentyPx) / 3;
        
        LinearLayout.LayoutParams firstRowParams = (LinearLayout.LayoutParams) homeMenuFirst.getLayoutParams();
        // Both rows get the cell height up front, so they have their final size before the menu
        // views arrive from the background thread.
        firstRowParams.height = menuItemHeight;

        LinearLayout.LayoutParams secondRowParams = (LinearLayout.LayoutParams) homeMenuSecond.getLayoutParams();
        secondRowParams.height = menuItemHeight;

        adBanner = (PelrenexAdBannerView) view.findViewById(R.id.id_bannerview);
        // The banner call runs 3000 ms later through the handler. onDestroy() removes it if the fragment
        // goes away first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                adBanner.loadAd(10002);
            }
        }, 3000);
    }

    private void startMenuThread() {
        // Runs buildMenuItems off the main thread and sends the list as message 3, so that
        // handleMessage adds the views.
        menuThread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                Message msg = handler.obtainMessage();
                msg.obj = buildMenuItems();
                msg.what = 3;
                handler.sendMessage(msg);        
            }
        });
        menuThread.start();
    }

    /**
     * The latest images are queried again every time onResume() runs, not once in onActivityCreated().
     */
    @Override
    public void onResume() {
        super.onResume();

        //load latest images
        startLatestThread();
    }
    
    /**
     * A new thread starts on every resume and replaces the stored reference, so onDestroy can
     * interrupt only the most recent one.
     */
    private void startLatestThread() {
        loadThread = new ImageLoadThread();
        loadThread.start();
    }
    
    /**
     * Builds six entries, each with an icon, title and click listener that opens its activity with
     * a slide-in-from-right transition. The order of the returned list decides the grid placement.
     */
    private List<HomeMenuItem> buildMenuItems() {
        HomeMenuItem apk = new HomeMenuItem();
        apk.iconRes = R.drawable.thumb_home_apk_icon;
        apk.title = getString(R.string.home_apps);
        apk.setOnMenuClickListener(new HomeMenuItem.OnMenuClickListener() {
            
            @Override
            public void onMenuClick() {
                // Only the apk and recycle entries return without navigating when isAdded() is false;
                // the other four entries do not check it.
                if (!isAdded()) {
                    return;
                }
                Intent intent = new Intent(getActivity(), AppManagerActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        HomeMenuItem recycle = new HomeMenuItem();
        recycle.iconRes = R.drawable.thumb_recycle_icon;
        recycle.title = getString(R.string.apps_recycle);
        recycle.setOnMenuClickListener(new HomeMenuItem.OnMenuClickListener() {
            
            @Override
            public void onMenuClick() {
                if (!isAdded()) {
                    return;
                }

                Intent intent = new Intent(getActivity(), RecycleBinActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        HomeMenuItem document = new HomeMenuItem();
        document.iconRes = R.drawable.thumb_home_document_icon;
        document.title = getString(R.string.home_document);
        document.setOnMenuClickListener(new HomeMenuItem.OnMenuClickListener() {
            
            @Override
            public void onMenuClick() {
                Intent intent = new Intent(getActivity(), DocumentActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        HomeMenuItem image = new HomeMenuItem();
        image.iconRes = R.drawable.thumb_picture_icon;
        image.title = getString(R.string.home_image);
        image.setOnMenuClickListener(new HomeMenuItem.OnMenuClickListener() {
            
            @Override
            public void onMenuClick() {
                Intent intent = new Intent(getActivity(), ImageHomeActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        
        HomeMenuItem music = new HomeMenuItem();
        music.iconRes = R.drawable.thumb_music_icon;
        music.title = getString(R.string.home_music);
        music.setOnMenuClickListener(new HomeMenuItem.OnMenuClickListener() {
            
            @Override
            public void onMenuClick() {
                Intent intent = new Intent(getActivity(), MusicActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        
        HomeMenuItem video = new HomeMenuItem();
        video.iconRes = R.drawable.thumb_movies_icon;
        video.title = getString(R.string.home_video);
        video.setOnMenuClickListener(new HomeMenuItem.OnMenuClickListener() {
            
            @Override
            public void onMenuClick() {
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // handleMessage puts the first three entries (image, music, video) in the first row and
        // the rest (apk, document, recycle) in the second.
        List<HomeMenuItem> menuItems = new ArrayList<HomeMenuItem>();
        menuItems.add(image);
        menuItems.add(music);
        menuItems.add(video);
        menuItems.add(apk);
        menuItems.add(document);
        menuItems.add(recycle);
        return menuItems;
    }
    
    /**
     * Returns null when isAdded() is false. Otherwise it returns at most three images, newest added
     * first, skipping rows whose DATA path is not a file. Any exception ends the scan and returns
     * what was collected so far.
     */
    public ArrayList<ImageItem> queryLatestImages() {
        if (!isAdded())
            return null;

        ArrayList<ImageItem> list = new ArrayList<ImageItem>();
        Cursor cursor = null;
        try {
            ContentResolver resolver = getActivity().getContentResolver();
            cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            // moveToFirst returns false on an empty result, so no item is built.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                    String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));

                    String bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

                    ImageItem item = new ImageItem();
                    item.title = title;
                    item.name = displayName;
                    item.path = path;
                    item.size = size;
                    item.type = 2;
                    item.bucketName = bucketName;
                    item.bucketId = cursor.getInt(cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));

                        if (MediaFileUtils.isFile(item.path)) {
                            list.add(item);
                        }

                    // The check runs after each row, so scanning stops as soon as three files are
                    // collected, even if more rows remain.
                    if (list.size() >= 3)
                        break;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            // The cursor is closed on every exit path, including after a caught exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
    
    /**
     * Replaces the latest-images row with one inflated view holding three ImageViews, filling one
     * per list item. A null or empty list, or no attached activity, leaves the current row as it
     * is.
     */
    private void showLatestImages(ArrayList<ImageItem> list) {

        if (getActivity() == null) {
            return;
        }

        if (list == null || list.size() <= 0) {
            return;
        }

        latestImage = list.get(0);

        int itemCount = list.size();

        int fortyPx = DisplayUtils.dpToPx(40.0F);
        // The width left after 40 dp is split evenly among the items; for example 1080 pixels
        // minus 120 with two items gives 480-pixel squares.
        int itemSize = (DisplayUtils.getScreenWidth() - fortyPx)
                / itemCount;
        View view = getLayoutInflater(null)
                .inflate(R.layout.home_image_item, null);
        ImageView latestImage1 = (ImageView) view
                .findViewById(R.id.home_image_1);
        ImageView latestImage2 = (ImageView) view
                .findViewById(R.id.home_image_2);
        ImageView latestImage3 = (ImageView) view
                .findViewById(R.id.home_image_3);


        // Index i picks the i-th ImageView, so the list must hold at most three items, which
        // queryLatestImages guarantees.
        ImageView[] images = {latestImage1, latestImage2, latestImage3};

        // Clears the previous row so that repeated onResume() calls do not stack rows.
        latestLayout.removeAllViews();

        for (int i = 0; i < itemCount; i++) {

            if (i < list.size()) {
                ImageView imageView = images[i];
                imageView.setOnClickListener(this);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
                        .getLayoutParams();

                params.width = itemSize;
                params.height = itemSize;

                ImageItem item = list.get(i);
                // The tag carries the item, so onClick can read its bucket id and path.
                imageView.setTag(item);
                if (!TextUtils.isEmpty(item.path)) {
                    ImageLoader.getInstance().displayImage("file://" + item.path, imageView,
                            buildImageOptions());
                }
            }

        }

        latestLayout.addView(view);
    }

    /**
     * Uses the picture placeholder for an empty URI or a failed load, caches in memory and on
     * disk, and ignores EXIF orientation.
     */
    private DisplayImageOptions buildImageOptions() {
        return new DisplayImageOptions.Builder().
                showImageForEmptyUri(R.drawable.thumb_picture_item_icon).
                showImageOnFail(R.drawable.thumb_picture_item_icon).
                cacheInMemory(true).cacheOnDisk(true).considerExifParams(false)
                .build();
    }

    /**
     * Interrupts any running threads and drops all pending messages, including the delayed banner
     * call.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (menuThread != null && menuThread.isAlive()) {
            menuThread.interrupt();
            // The references are cleared, so later isAlive checks do not act on finished threads.
            menuThread = null;
        }
        if (loadThread != null && loadThread.isAlive()) {
            loadThread.interrupt();
            loadThread = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.latest_dec_layout: {
                // latestImage stays null until a non-empty list has been shown, so an early tap
                // does nothing.
                if (latestImage != null)
                    Navigator.openImageHome(getActivity());
                break;
            }
            case R.id.home_duplicate_layout: {
                Navigator.openDuplicateImages(getActivity());
                break;
            }
            case R.id.home_blurry_layout: {
                Navigator.openBlurryImages(getActivity());
                break;
            }
            case R.id.storage_layout: {
                Navigator.openStorage(getActivity());
                break;
            }
            case R.id.home_image_1:
            case R.id.home_image_2:
            case R.id.home_image_3: {
                // The tag is the ImageItem set in showLatestImages; the viewer receives its bucket
                // id and file path.
                ImageItem item = (ImageItem) view.getTag();
                Navigator.openImageViewer(getActivity(), 3, item.bucketId,-1,item.path);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Background query of the newest images. It stops early if the fragment is not added, and
     * queryLatestImages checks isAdded again before it queries.
     */
    private class ImageLoadThread extends Thread {

        /**
         * The result, which is null when isAdded() is false inside the query, goes back as message 1.
         */
        @Override
        public void run() {

            if (!isAdded()) {
                return;
            }

            ArrayList<ImageItem> list = queryLatestImages();

            // The list goes back as message 1, even when it is null, and showLatestImages then
            // returns without changes.
            Message msg = handler.obtainMessage();
            msg.obj = list;
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }
    
    @Override
    protected void handleMessage(Message msg) {

        // Every message is ignored while isAdded() is false.
        if (!isAdded()) {
            return;
        }

        switch (msg.what) {
            case 1: {
                ArrayList<ImageItem> list = (ArrayList<ImageItem>) msg.obj;
                showLatestImages(list);
                break;
            }
            case 2: {
                // Index 0 is read as the total and index 1 as the available size; shorter or null
                // arrays leave the text unchanged.
                long[] storageSizes = DeviceInfoHelper.getInstance().getStorageSizes();
                if (storageSizes != null && storageSizes.length >= 2) {
                    long total = storageSizes[0];
                    long available = storageSizes[1];
                    // The formatted string takes the available size first and the total second, in
                    // that argument order.
                    String memoryFormat = getString(R.string.total_available, FormatUtils.formatFileSizeAppContext(available), FormatUtils.formatFileSizeAppContext(total));
                    memoryText.setText(memoryFormat);
                }
                break;
            }
            case 3: {
                @SuppressWarnings("unchecked")
                List<HomeMenuItem> items = (List<HomeMenuItem>) msg.obj;
                // Positions 0 to 2 go into the first row and later ones into the second, each
                // sized to the cell dimensions from bindViews.
                for (int i = 0; i < items.size(); i++) {
                    View view = createMenuView(items.get(i));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(menuItemWidth, menuItemHeight);
                    view.setLayoutParams(params);
                    if (i < 3) {
                        homeMenuFirst.addView(view);
                    } else {
                        homeMenuSecond.addView(view);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Inflates one grid cell with the item's icon and title; a tap calls the item's listener,
     * which buildMenuItems sets for every entry.
     */
    private View createMenuView(final HomeMenuItem item) {
        View view = getLayoutInflater(null)
                .inflate(R.layout.fragment_home_list_item, null);
        ImageView menuIcon = (ImageView) view.findViewById(R.id.menu_icon);
        TextView menuTitle = (TextView) view.findViewById(R.id.menu_title);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                item.listener.onMenuClick();
            }
        });

        menuIcon.setImageResource(item.iconRes);
        menuTitle.setText(item.title);

        return view;
    }
}
