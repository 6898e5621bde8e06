/*
 * Lists files on device storage and lets the user open, create, rename, inspect, copy, move and
 * extract them. onCreateView finds the views and adds a scroll listener that slides the floating
 * create button. onActivityCreated then reads the storage roots and sets up the header. When
 * storage is ready, it also builds a FileNavigator, which tracks the current path, and a
 * FileBrowser with its list adapter, which holds names and selection. Tapping a row either enters
 * a folder or starts a viewer chosen by the file's extension. Back presses clear the selection
 * first and then move up toward the root. Selection, paste mode and the held-extract state are
 * shared by the action-bar click handlers, the back handling and the dialogs, so fileBrowser and
 * fileNavigator must exist before those handlers can run.
 */
package com.leaf.filemaster.file;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.leaf.filemaster.file.browser.FileBrowser;
import com.leaf.filemaster.file.browser.FileNavigator;
import com.leaf.filemaster.file.browser.StorageHelper;
import com.leaf.filemaster.main.HomeActivity;
import com.leaf.filemaster.util.DisplayUtils;
import com.leaf.filemaster.util.FormatUtils;
import com.leaf.filemaster.util.MediaFileUtils;
import com.leaf.filemaster.widget.dialog.BaseDialog;
import com.leaf.filemaster.widget.local.LocaleListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import superfile.file.manager.R;

/**
 * Receives back presses through FileTaskManager.BackHandler once onStart has registered it,
 * handles bar and button taps through View.OnClickListener, and listens to the light sensor
 * between onResume and onPause.
 */
public class FileBrowserFragment extends Fragment implements SensorEventListener, View.OnClickListener, FileTaskManager.BackHandler {

    private LocaleListView fileListView;
    private FileBrowser fileBrowser;
    private FileNavigator fileNavigator;
    private TextView detailText;
    private ImageButton creationButton;
    private LinearLayout operationCopyLayout;
    private LinearLayout hiddenShareLayout, hiddenDeleteLayout, hiddenCopyLayout, hiddenMoveLayout;
    private LinearLayout hiddenOverflowLayout, operationActionLayout, operationCancelLayout;
    private RelativeLayout backLayout, pathLayout;
    /**
     * Full path of the zip picked with "Extract to...". The paste action in onClick reads it while
     * extracting is true.
     */
    private String zipPath;
    /**
     * True from choosing "Extract to..." until paste or cancel is pressed. While it is set, the
     * paste action unzips zipPath instead of pasting the selection.
     */
    private boolean extracting = false;
    /**
     * List scroll position saved at each scroll-state change. onScroll measures how far the list
     * has moved from it to decide whether to slide the button.
     */
    private int scrollOffset = 0;
    /**
     * Whether the create button is currently slid out of view. It keeps each scroll callback from
     * starting the same animation again.
     */
    private boolean fabHidden = false;
    private LinearLayout sdcardSelectLayout;
    /**
     * Read from the "open_system_root_dir" argument. When true, handleBackPress treats "/" as the
     * top level instead of the external storage directory.
     */
    private boolean openSystemRoot = false;
    private TextView noFileText;
    SensorManager sensorManager;
    private TextView sdcardPathText;
    Sensor lightSensor;
    /**
     * Labels and paths are parallel lists: the label at index i names the root at storagePaths
     * index i, and a popup row's position indexes both.
     */
    List<String> storageLabels;
    List<String> storagePaths;
    private File sdCardDir;
    private File externalSdCardDir;
    boolean popupShowing = false;
    PopupWindow storagePopup;
    private ImageView popupButton;
    /**
     * Position of the storage root last picked in the popup. It is updated only when that root's
     * path is non-empty.
     */
    int selectedIndex = 0;
    /**
     * Created from fileBrowser in initFileBrowser and null until storage is ready, which is why
     * handleBackPress checks it before use.
     */
    private FileBrowser.FileListAdapter itemAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_file_layout, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment registers itself as current only when its host is HomeActivity; any other
        // host is left alone.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).setCurrentFragment(this);
        }
        // Registered again on every start. FileTaskManager's back presses then reach handleBack,
        // which forwards to handleBackPress.
        FileTaskManager.getInstance().setBackHandler(this);
    }

    private void initViews(View rootView) {
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments Bundle.
        openSystemRoot = getArguments().getBoolean("open_system_root_dir", false);
        fileListView = (LocaleListView) rootView.findViewById(R.id.select_file_lv);
        creationButton = (ImageButton) rootView.findViewById(R.id.file_creation_floating);
        creationButton.setOnClickListener(this);
        pathLayout = (RelativeLayout) rootView.findViewById(R.id.file_path_layout);
        sdcardSelectLayout = (LinearLayout) rootView.findViewById(R.id.sdcard_select_layout);
        backLayout = (RelativeLayout) rootView.findViewById(R.id.file_back_layout);
        hiddenOverflowLayout = (LinearLayout) rootView.findViewById(R.id.hidden_overflow);
        operationCopyLayout = (LinearLayout) rootView.findViewById(R.id.operation_copy_layout);
        popupButton = (ImageView) rootView.findViewById(R.id.iv_popu);
        detailText = (TextView) rootView.findViewById(R.id.detail_label);
        sdcardPathText = (TextView) rootView.findViewById(R.id.sdcard_path);
        noFileText = (TextView) rootView.findViewById(R.id.no_file_tv);
        hiddenShareLayout = (LinearLayout) rootView.findViewById(R.id.hidden_share);
        hiddenDeleteLayout = (LinearLayout) rootView.findViewById(R.id.hidden_delete);
        hiddenCopyLayout = (LinearLayout) rootView.findViewById(R.id.hidden_copy);
        hiddenMoveLayout = (LinearLayout) rootView.findViewById(R.id.hidden_move);
        operationActionLayout = (LinearLayout) rootView.findViewById(R.id.operation_action);
        operationCancelLayout = (LinearLayout) rootView.findViewById(R.id.operation_cancel);
        fileListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // The baseline is reset at each scroll-state change, so the offset in onScroll
                // counts only movement since the last drag or fling state change.
                scrollOffset = fileListView.getScroll();
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (fileListView != null) {
                    if (fileListView.getChildCount() > 0) {
                        // Distance from the saved baseline. For example, a baseline of 300 and a
                        // current value of 420 gives 120. That exceeds 100, so the button slides
                        // away if it is still shown.
                        int currentOffset = fileListView.getScroll() - scrollOffset;
                        // hide fab
                        int translationY = creationButton.getHeight() + DisplayUtils.dpToPx(48.0F);
                        // The ±100 thresholds together with fabHidden form a hysteresis. Each
                        // direction animates only once until scrolling reverses past the opposite
                        // threshold.
                        if (currentOffset > 100 && !fabHidden) {
                            fabHidden = true;
                            slideFab(creationButton, translationY);
                        } else if (currentOffset < -100 && fabHidden) {
                            fabHidden = false;
                            slideFab(creationButton, 0);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is only registered when isAdded() holds. onPause() unregisters without that check.
        if (isAdded()) {
            // Light readings are delivered to onSensorChanged at the normal rate while the
            // fragment is resumed.
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes this listener from every sensor it was registered on.
        sensorManager.unregisterListener(this);
    }

    /**
     * Animates translationY to an absolute target over 100 ms. An offset of 0 returns the button
     * to where its layout placed it.
     */
    private void slideFab(View view, int offset) {
        // With a single value, the animator starts from the property's current value. An
        // interrupted slide therefore continues from wherever the button is.
        ObjectAnimator translateAnim = ObjectAnimator.ofFloat(view, "translationY", new float[]{offset});
        com.nineoldandroids.animation.AnimatorSet animeSet = new com.nineoldandroids.animation.AnimatorSet();
        animeSet.setDuration(100);
        animeSet.playTogether(translateAnim);
        animeSet.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initSensor must run here because onResume, which follows, uses sensorManager.
        // loadStorageLabels must run before updateStorageUi, which reads both storage lists.
        initSensor();
        loadStorageLabels();
        updateStorageUi();
        // Without ready storage, no navigator, browser or adapter is created and the list stays
        // empty. Handlers that test for null then do nothing.
        if (StorageHelper.isStorageReady()) {
            initFileBrowser();
            // Delete and share go to the adapter. Copy, move, paste, cancel and overflow go to
            // this fragment's onClick. They are only wired up when storage is ready, because
            // fileBrowser exists only then.
            hiddenDeleteLayout.setOnClickListener(fileBrowser);
            hiddenShareLayout.setOnClickListener(fileBrowser);
            hiddenCopyLayout.setOnClickListener(this);
            hiddenMoveLayout.setOnClickListener(this);
            operationActionLayout.setOnClickListener(this);
            operationCancelLayout.setOnClickListener(this);
            hiddenOverflowLayout.setOnClickListener(this);
        }
    }

    private void initSensor() {
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    }

    private void updateStorageUi() {
        // if just have one storage
        if (storagePaths != null && storagePaths.size() == 1) {
            pathLayout.setVisibility(View.VISIBLE);
            sdcardSelectLayout.setVisibility(View.GONE);
            backLayout.setVisibility(View.VISIBLE);
            detailText.setText(Environment.getExternalStorageDirectory().getPath());
        } else {
            pathLayout.setVisibility(View.VISIBLE);
            sdcardSelectLayout.setVisibility(View.VISIBLE);
            backLayout.setVisibility(View.GONE);
            sdcardPathText.setText(storageLabels.get(0));
        }
        // If popupShowing is set, any visible popup is dismissed. Otherwise a new popup is built.
        popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupShowing) {
                    if (storagePopup != null && storagePopup.isShowing()) {
                        storagePopup.dismiss();
                    }
                } else {
                    showStoragePopup();
                }
            }
        });
    }

    /**
     * Builds a new drop-down each time, listing storageLabels. Picking a row switches the
     * navigator's root to the path at the same position and shows that root's listing.
     */
    protected void showStoragePopup() {
        // Once the fragment is detached there is no activity to inflate from or show on, so
        // nothing is built.
        if (!isAdded()) {
            return;
        }
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.file_select_popuwindow, null);
        final ListView listView = (ListView) contentView.findViewById(R.id.file_select_popu_lv);
        listView.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, storageLabels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's items are the storageLabels strings, which is why the item is cast
                // to String.
                Adapter storageAdapter = listView.getAdapter();
                if (storageAdapter != null) {
                    String storageTitle = (String) storageAdapter.getItem(position);
                    // update button text
                    if (!TextUtils.isEmpty(storageTitle)) {
                        sdcardPathText.setText(storageTitle);
                    }
                    // update file navigator
                    String storagePath = storagePaths.get(position);
                    if (!TextUtils.isEmpty(storagePath)) {
                        // setRootPath returns the listing for the new root, and fileBrowser shows
                        // it. This needs fileBrowser, which exists only when storage was ready.
                        fileBrowser.setFileNames(fileNavigator.setRootPath(storagePath));
                        selectedIndex = position;
                    }
                    // anyway, dismiss the popup window
                    if (storagePopup.isShowing()) {
                        storagePopup.dismiss();
                    }
                }
            }
        });
        // The popup is focusable, and it has outside touch and a non-null background, so touching
        // outside it closes it.
        storagePopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        storagePopup.setTouchable(true);
        storagePopup.setOutsideTouchable(true);
        // Takes the selector's measured width, so the selector must already be laid out when the
        // popup opens.
        storagePopup.setWidth(sdcardSelectLayout.getWidth());
        // A BitmapDrawable with no bitmap gives a background that draws nothing but is not null.
        storagePopup.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        storagePopup.showAsDropDown(sdcardSelectLayout);
    }

    /**
     * Rebuilds both lists from the StorageHelper map keys "sdCard" and "externalSdCard". The
     * internal root is added first. A root that is missing or has an empty path is skipped, so the
     * lists hold zero, one or two entries.
     */
    private void loadStorageLabels() {
        storageLabels = new ArrayList<String>();
        storagePaths = new ArrayList<String>();
        Map<String, File> storagesMap = StorageHelper.getStorageDirectories();
        sdCardDir = storagesMap.get("sdCard");
        externalSdCardDir = storagesMap.get("externalSdCard");
        if (sdCardDir != null && !TextUtils.isEmpty(sdCardDir.getAbsolutePath())) {
            storageLabels.add(getString(R.string.file_internal_SD_title));
            storagePaths.add(sdCardDir.getAbsolutePath());
        }
        if (externalSdCardDir != null && !TextUtils.isEmpty(externalSdCardDir.getAbsolutePath())) {
            storageLabels.add(getString(R.string.file_external_SD_title));
            storagePaths.add(externalSdCardDir.getAbsolutePath());
        }
    }

    /**
     * sdCardDir must be non-null here, or getAbsolutePath throws. The only caller,
     * onActivityCreated, reaches this after StorageHelper.isStorageReady().
     */
    private void initFileBrowser() {
        if (!isAdded()) {
            return;
        }
        // The navigator starts at the internal card's root. The mode value is passed through as
        // given.
        fileNavigator = new FileNavigator();
        fileNavigator.setEnabled(true);

        fileNavigator.setRootPath(sdCardDir.getAbsolutePath());
        fileNavigator.setMode(2);

        // Init file browser
        fileBrowser = new FileBrowser(getActivity(), fileNavigator);
        fileBrowser.setEnabled(true);
        // adapter for listview
        itemAdapter = fileBrowser.new FileListAdapter();
        fileBrowser.setAdapter(itemAdapter);
        fileListView.setAdapter(itemAdapter);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isAdded()) {
                    return;
                }
                // Any row tap switches the header to path mode and hides the root selector.
                pathLayout.setVisibility(View.VISIBLE);
                sdcardSelectLayout.setVisibility(View.GONE);
                backLayout.setVisibility(View.VISIBLE);
                final String filename = fileBrowser.getFileName(position);
                // The row's full path is the current path and the row's name joined with "/".
                File sel = new File(fileNavigator.getCurrentPath()
                        + "/" + filename);
                if (!sel.exists()) {
                    Toast.makeText(getActivity(),
                            "file not exist",
                            Toast.LENGTH_SHORT).show();
                } else if (sel.isDirectory()) {
                    // Unreadable folders are not entered; a toast is shown instead.
                    if (sel.canRead()) {
                        // The selection is cleared before entering, so items chosen in the parent
                        // cannot be deleted from inside the child. A pending paste keeps them.
                        itemAdapter.hideHiddenButtons(!fileBrowser.isPasting());
                        // enterDirectory returns the child's listing, which replaces the shown
                        // names. The header then shows the new current path.
                        fileBrowser.setFileNames(fileNavigator.enterDirectory(filename, false));
                        detailText.setText(fileNavigator.getCurrentPath());
                    } else {
                        Toast.makeText(getActivity(),
                                "Can't read folder due to permissions",
                                Toast.LENGTH_SHORT).show();
                    }
                } else if (sel.isFile()) {
                    // Files are dispatched by extension. Most types open with ACTION_VIEW and a
                    // MIME type, while zip files open an extract dialog instead.
                    Intent newIntent;
                    String extensionString = "";
                    // The extension runs from the last "." to the end, dot included. For example,
                    // "song.MP3" gives ".MP3", which matches audio because comparisons ignore
                    // case. A name with no dot makes substring throw; the exception is caught, the
                    // extension stays "", and the file falls to the last branch.
                    try {
                        extensionString = filename.substring(
                                filename.lastIndexOf("."),
                                filename.length());
                    } catch (IndexOutOfBoundsException e) {
                    }
                    if (extensionString.equalsIgnoreCase(".mp3")
                            || extensionString
                            .equalsIgnoreCase(".m4a")) {
                        newIntent = new Intent();
                        newIntent.setAction(android.content.Intent.ACTION_VIEW);
                        newIntent.setDataAndType(Uri.fromFile(sel), "audio/*");
                        startActivity(newIntent);
                    } else if (extensionString.equalsIgnoreCase(".jpeg")
                            || extensionString.equalsIgnoreCase(".jpg")
                            || extensionString.equalsIgnoreCase(".png")
                            || extensionString.equalsIgnoreCase(".gif")
                            || extensionString.equalsIgnoreCase(".tiff")
                            ) {
                        if (sel.exists()) {
                            newIntent = new Intent();
                            newIntent.setAction(android.content.Intent.ACTION_VIEW);
                            newIntent.setDataAndType(Uri.fromFile(sel), "image/*");
                            startActivity(newIntent);
                        }
                    } else if (extensionString.equalsIgnoreCase(".m4v")
                            || extensionString.equalsIgnoreCase(".3gp")
                            || extensionString.equalsIgnoreCase(".wmv")
                            || extensionString.equalsIgnoreCase(".mp4")
                            || extensionString.equalsIgnoreCase(".ogg")
                            || extensionString.equalsIgnoreCase(".wav")
                            ) {
                        if (sel.exists()) {
                            newIntent = new Intent();
                            newIntent.setAction(android.content.Intent.ACTION_VIEW);
                            newIntent.setDataAndType(Uri.fromFile(sel), "video/*");
                            startActivity(newIntent);
                        }
                    } else if (extensionString.equalsIgnoreCase(".pdf")) {
                        if (sel.exists()) {
                            newIntent = new Intent();
                            newIntent.setAction(android.content.Intent.ACTION_VIEW);
                            newIntent.setDataAndType(Uri.fromFile(sel), "application/pdf");
                            try {
                                startActivity(newIntent);
                            }
                            catch (ActivityNotFoundException e) {
                                Toast.makeText(getActivity(), "Sorry, couldn't find a pdf viewer", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (extensionString.equalsIgnoreCase(".apk")) {
                        if (sel.exists()) {
                            newIntent = new Intent();
                            newIntent.setAction(android.content.Intent.ACTION_VIEW);
                            newIntent.setDataAndType(Uri.fromFile(sel), "application/vnd.android.package-archive");
                            startActivity(newIntent);
                        }
                    } else if (extensionString.equalsIgnoreCase(".zip")) {

                        final android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
                        // The zip's path is saved now so "Extract to..." can use it after the user
                        // has moved to another folder.
                        zipPath = fileNavigator.getCurrentPath() + "/" + filename;
                        CharSequence[] titles = {"Extract here", "Extract to..."};
                        dialog.setTitle("Extract");
                        dialog.setItems(titles, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index into titles: 0 is "Extract here" and 1 is
                                // "Extract to...".
                                switch (which) {
                                    case 0:
                                        final String path = fileNavigator.getCurrentPath();
                                        // Extracts into the folder that holds the zip, passed with
                                        // a trailing "/".
                                        fileBrowser.unzip(filename, path + "/");
                                        break;
                                    case 1:
                                        // hold for new path
                                        detailText.setText("Holding " + filename + " to extract");
                                        // "Extract to..." holds the zip and shows the paste bar;
                                        // paste extracts it into the folder current then.
                                        extracting = true;
                                        // Showing the paste bar lets the user browse to a
                                        // destination. Paste then goes through the extracting
                                        // branch of onClick.
                                        operationCopyLayout.setVisibility(View.VISIBLE);
                                        break;
                                }
                            }
                        });
                        dialog.create().show();
                    } else if (extensionString.equalsIgnoreCase(".html")) {
                        if (sel.exists()) {
                            newIntent = new Intent();
                            newIntent.setAction(android.content.Intent.ACTION_VIEW);
                            newIntent.setDataAndType(Uri.fromFile(sel), "text/html");
                            try {
                                startActivity(newIntent);
                            }
                            catch (ActivityNotFoundException e) {
                                Toast.makeText(getActivity(), "Sorry, couldn't find a HTML viewer", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (extensionString.equalsIgnoreCase(".txt")) {
                        if (sel.exists()) {
                            newIntent = new Intent();
                            newIntent.setAction(android.content.Intent.ACTION_VIEW);
                            newIntent.setDataAndType(Uri.fromFile(sel), "text/plain");
                            try {
                                startActivity(newIntent);
                            }
                            catch (ActivityNotFoundException e) {
                                newIntent.setDataAndType(Uri.fromFile(sel), "text/*");
                                try {
                                    startActivity(newIntent);
                                }
                                catch (ActivityNotFoundException e2) {
                                    Toast.makeText(getActivity(), "Sorry, couldn't find a text viewer", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else if (sel.exists()) {
                        newIntent = new Intent();
                        newIntent.setAction(android.content.Intent.ACTION_VIEW);
                        newIntent.setDataAndType(Uri.fromFile(sel), "text/plain");
                        try {
                            startActivity(newIntent);
                        }
                        catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity(),
                                    "Sorry, couldn't find anything to open " + sel.getName(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Call this method to process backpress.
     *
     * @return true if consume the backpress otherwise false
     */
    public boolean handleBackPress() {
        // Clearing the selection takes priority unless a paste is in progress with the bar
        // visible. During a paste, back moves up instead, so the user can pick a destination
        // without losing the selection. If itemAdapter is null, the method falls through and
        // returns false.
        if (fileBrowser != null && fileBrowser.isSelectionMode()
                && (operationCopyLayout == null || operationCopyLayout.getVisibility() != View.VISIBLE || !fileBrowser.isPasting())) {
            // clear the selection list
            if (itemAdapter != null) {
                itemAdapter.hideHiddenButtons(true);
                return true;
            }
        } else if (fileNavigator != null && fileBrowser != null) {
            // The top level is the external storage directory, or "/" when the fragment was opened
            // at the system root. At the top, false is returned so the caller can handle back
            // itself.
            String rootPath = Environment.getExternalStorageDirectory().getPath();
            if (openSystemRoot) {
                rootPath = "/";
            }
            // The check is an exact string match against the navigator's current path.
            if (!fileNavigator.getCurrentPath().equals(rootPath)) {
                // The selection is cleared before moving up so that selected items do not carry
                // over into the parent listing. A pending paste keeps them.
                itemAdapter.hideHiddenButtons(!fileBrowser.isPasting());
                // navigateUp returns the parent's listing, which replaces the shown names.
                fileBrowser.setFileNames(fileNavigator.navigateUp());
                // reset the detail text
                if (detailText != null) {
                    detailText.setText(fileNavigator.getCurrentPath());
                }
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shared task manager and the browser when the fragment is destroyed.
        // fileBrowser is null when storage was never ready.
        FileTaskManager.getInstance().release();
        if (fileBrowser != null) {
            fileBrowser.release();
        }
    }

    @Override
    public boolean handleBack() {
        // FileTaskManager calls this hook. It returns the same consumed flag as handleBackPress.
        return handleBackPress();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float value = event.values[0];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.file_creation_floating:
                // show a dialog to create a new file or folder, once storage is ready and the
                // navigator exists
                if (fileNavigator != null) {
                    // Without a navigator, which happens when storage was not ready, the button
                    // does nothing.
                    showNewFileDialog(getActivity());
                }
                break;
            case R.id.operation_action:
                if (extracting) {
                    // Passes the held zip, the folder now open as destination, and the zip's own
                    // folder.
                    fileBrowser.unzipTo(zipPath, fileNavigator.getCurrentPath(), new File(zipPath).getParent());
                    extracting = false;
                    operationCopyLayout.setVisibility(View.GONE);
                    // This break returns early so an extract does not also paste the selection.
                    break;
                }
                // Otherwise the current selection is pasted into the folder now open.
                fileBrowser.copySelectedTo(fileNavigator.getCurrentPath());
                break;
            case R.id.operation_cancel:
                // Cancel hides the paste bar and ends pasting or a held extract. The selection
                // itself is left to the back handling.
                operationCopyLayout.setVisibility(View.GONE);
                extracting = false;
                fileBrowser.setPasting(false);
                break;
            case R.id.hidden_copy:
                // The flag tells a move (true) from a copy (false). Both enter paste mode.
                fileBrowser.startPaste(false);
                break;
            case R.id.hidden_move:
                fileBrowser.startPaste(true);
                break;
            case R.id.hidden_overflow:
                // Opens the details and rename menu above the bottom of the screen, using the
                // overflow button as its anchor.
                final PopupWindow operationMenu = showOperationMenu(getActivity(), hiddenOverflowLayout);
                if (operationMenu.isShowing()) {

                }
                break;

        }
    }

    /**
     * Opens a dialog that creates a file or folder through fileNavigator and then refreshes
     * fileBrowser.
     */
    public void showNewFileDialog(Context context) {
        new NewFileDialog(context).show();
    }

    /**
     * Opens a dialog that renames the single selected item.
     */
    public void showRenameDialog(Context context) {
        new RenameDialog(context).show();
    }

    /**
     * Opens a details dialog for the given paths. One path shows the single-file layout; any other
     * count shows totals.
     */
    public void showFileInfoDialog(Context context, ArrayList<String> selectedList) {
        new FileInfoDialog(context, selectedList).show();
    }

    /**
     * Dialog whose name field starts filled with the selected item's current name. OK asks
     * fileNavigator to rename the item and refreshes the list only if the rename succeeds.
     */
    public class RenameDialog extends BaseDialog {

        private Context context;

        public RenameDialog(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        protected View createContentView() {
            ViewGroup content = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_rename_file_layout, null);
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            content.setLayoutParams(params);
            TextView okButton = (TextView) content.findViewById(R.id.dialog_ok);
            TextView cancelButton = (TextView) content.findViewById(R.id.dialog_cancel);
            ImageView fileImage = (ImageView) content.findViewById(R.id.dialog_image);
            final EditText nameEdit = (EditText) content.findViewById(R.id.dialog_name);
            // get the first selected items
            final ArrayList<String> selectedFiles = fileBrowser.getSelectedFiles();
            if (selectedFiles != null && selectedFiles.size() == 1) {
                final String path = selectedFiles.get(0);
                File file = new File(path);
                // set thumbnail
                MediaFileUtils.setThumbnail(fileImage, file, true);
                nameEdit.setText(file.getName());
            }
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty name closes the dialog without renaming anything.
                    if (!TextUtils.isEmpty(nameEdit.getText())) {
                        String newName = nameEdit.getText().toString();
                        // rename returns whether it succeeded. A failed rename leaves the list as
                        // it was and closes the dialog silently.
                        if (fileNavigator.rename(selectedFiles.get(0), newName)) {
                            fileBrowser.refresh();
                        }
                    }
                    dismiss();
                }
            });
            return content;
        }
    }

    /**
     * Dialog with two selectable icons: file is mode 0 and folder is mode 1. OK passes the typed
     * name and the chosen mode to fileNavigator.create and then refreshes the list.
     */
    public class NewFileDialog extends BaseDialog {

        private Context context;

        // file as default
        private int selectedMode = 0;

        public NewFileDialog(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        protected View createContentView() {
            ViewGroup content = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_new_file_layout, null);
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            content.setLayoutParams(params);
            TextView okButton = (TextView) content.findViewById(R.id.dialog_ok);
            TextView cancelButton = (TextView) content.findViewById(R.id.dialog_cancel);
            RelativeLayout fileLayout = (RelativeLayout) content.findViewById(R.id.dialog_file_layout);
            RelativeLayout folderLayout = (RelativeLayout) content.findViewById(R.id.dialog_folder_layout);
            final EditText nameEdit = (EditText) content.findViewById(R.id.dialog_name);
            final ImageView fileImage = (ImageView) content.findViewById(R.id.dialog_file);
            final ImageView folderImage = (ImageView) content.findViewById(R.id.dialog_folder);
            // file as default
            fileImage.setSelected(true);
            folderImage.setSelected(false);
            // Reset each time the view is built, so the dialog always opens with "file" chosen and
            // the file hint showing.
            selectedMode = 0;
            fileLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only one icon is marked selected at a time, and the hint follows the choice.
                    fileImage.setSelected(true);
                    folderImage.setSelected(false);
                    nameEdit.setHint(R.string.create_file);
                    selectedMode = 0;
                }
            });
            folderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fileImage.setSelected(false);
                    folderImage.setSelected(true);
                    nameEdit.setHint(R.string.create_folder);
                    selectedMode = 1;
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty name closes the dialog without creating anything.
                    if (!TextUtils.isEmpty(nameEdit.getText())) {
                        String name = nameEdit.getText().toString();
                        if (selectedMode == 0) {
                            fileNavigator.create(name, 0);
                        } else {
                            fileNavigator.create(name, 1);
                        }
                        fileBrowser.refresh();
                    }
                    dismiss();
                }
            });
            return content;
        }
    }

    /**
     * Details dialog for a list of paths. It picks a layout by list size and fills it from File
     * and MediaFileUtils.
     */
    public class FileInfoDialog extends BaseDialog {

        private Context context;
        private ArrayList<String> files;

        public FileInfoDialog(Context context, ArrayList<String> files) {
            super(context);
            this.context = context;
            this.files = files;
        }

        @Override
        protected View createContentView() {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewGroup content;
            // load single or muti file info
            if (files != null && files.size() == 1) {
                content = (ViewGroup) inflater.inflate(R.layout.dialog_file_info_layout, null);
            } else {
                content = (ViewGroup) inflater.inflate(R.layout.dialog_muti_files_info_layout, null);
            }
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            content.setLayoutParams(params);
            TextView okButton = (TextView) content.findViewById(R.id.dialog_ok);
            TextView fileName = (TextView) content.findViewById(R.id.dialog_name);
            ImageView fileImage = (ImageView) content.findViewById(R.id.dialog_image);
            TextView fileSize = (TextView) content.findViewById(R.id.dialog_size);
            // fill the data
            if (files != null) {
                if (files.size() == 1) {
                    TextView filePath = (TextView) content.findViewById(R.id.dialog_path);
                    TextView fileModiTime = (TextView) content.findViewById(R.id.dialog_modi_time);
                    TextView fileMd5 = (TextView) content.findViewById(R.id.dialog_md5);
                    TextView filePermission = (TextView) content.findViewById(R.id.dialog_permission);
                    // fill the data
                    File file = new File(files.get(0));
                    fileName.setText(file.getName());
                    filePath.setText(file.getAbsolutePath());
                    fileSize.setText(Formatter.formatFileSize(context, file.length()));
                    fileModiTime.setText(FormatUtils.formatDate(file.lastModified()));
                    fileMd5.setText(MediaFileUtils.fileMd5(file.getAbsolutePath()));
                    filePermission.setText(MediaFileUtils.getPermissionString(file));
                    MediaFileUtils.setThumbnail(fileImage, file, true);
                } else {
                    TextView fileNumber = (TextView) content.findViewById(R.id.dialog_number);
                    // The code reads index 0 as the file count, index 1 as the folder count and
                    // index 2 as the total size in bytes, all as strings.
                    String[] totalInfo = MediaFileUtils.getSelectionStats(files);
                    // fill the data
                    if (Integer.parseInt(totalInfo[0]) > 0 && Integer.parseInt(totalInfo[1]) > 0) {
                        fileNumber.setText(getString(R.string.files_colon, totalInfo[0]) + "," + getString(R.string.folders_colon, totalInfo[1]));
                    } else if (Integer.parseInt(totalInfo[0]) > 1) {
                        fileNumber.setText(getString(R.string.files_colon, totalInfo[0]));
                    } else if (Integer.parseInt(totalInfo[1]) > 1) {
                        fileNumber.setText(getString(R.string.folders_colon, totalInfo[1]));
                    }
                    // total size
                    fileSize.setText(Formatter.formatFileSize(context, Long.valueOf(totalInfo[2])));

                }
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return content;
        }
    }

    /**
     * Builds a bottom popup with Details and Rename entries, shows it, and returns it. Each entry
     * dismisses the popup after opening its dialog, and tapping the popup's own background also
     * dismisses it.
     */
    public PopupWindow showOperationMenu(Context context, View anchor) {
        final PopupWindow menu = new PopupWindow(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.pop_window_layout, null);
        LinearLayout renameLayout = (LinearLayout) view.findViewById(R.id.rename_layout);
        // Rename is shown for exactly one selected item and hidden for any other count. If
        // fileBrowser or its selection is null, the layout's own visibility is kept.
        if (fileBrowser != null && fileBrowser.getSelectedFiles() != null && fileBrowser.getSelectedFiles().size() == 1) {
            renameLayout.setVisibility(View.VISIBLE);
        } else if (fileBrowser != null && fileBrowser.getSelectedFiles() != null) {
            renameLayout.setVisibility(View.GONE);
        }
        Button detailButton = (Button) view.findViewById(R.id.pop_detail);
        Button renameButton = (Button) view.findViewById(R.id.pop_rename);
        detailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Details covers every selected path, so several items give the totals layout.
                showFileInfoDialog(getActivity(), fileBrowser.getSelectedFiles());
                menu.dismiss();
            }
        });
        renameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRenameDialog(getActivity());
                menu.dismiss();
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                menu.dismiss();
            }
        });
        // The popup is focusable so it takes key input and back closes it. The transparent
        // drawable gives it a non-null background.
        menu.setFocusable(true);
        menu.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        menu.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparent));
        menu.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        menu.setContentView(view);
        // Placed at the bottom of the window and lifted 56 dp. The anchor only supplies the window
        // to show in.
        menu.showAtLocation(anchor, Gravity.BOTTOM, 0, DisplayUtils.dpToPx(56.0F));
        return menu;
    }
}
