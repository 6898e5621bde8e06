/*
 * Scans for duplicate photos on a background thread, shows each duplicate group as a list of
 * thumbnail rows that stays expanded, and deletes the images the user ticks. startScan gets camera
 * images and their duplicate groups from DuplicateImageManager, builds a labelled RecycleEntry for
 * each group and numbers every image, then posts UPDATE_VIEW to the fragment's handler. The
 * handler then passes the shared groups and groupedImages lists to the adapter. Selection is kept
 * both in each record's hidden flag and in selectedImages, and the adapter writes each record's
 * group index into status on every bind. Deletion goes through DeleteDialog, whose finish callback
 * posts DELETE_NOTIFY to drop the selected records, and on resume REFRESH drops images the manager
 * reports in its duplicate list.
 */
package com.leaf.filemaster.duplimage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.leaf.filemaster.model.DeleteItem;
import com.leaf.filemaster.base.BaseFragment;
import com.leaf.filemaster.base.LeafApplication;
import com.leaf.filemaster.duplimage.scan.DuplicateImageManager;
import com.leaf.filemaster.duplimage.scan.DuplicateListener;
import com.leaf.filemaster.recycle.model.RecycleEntry;
import com.leaf.filemaster.recycle.model.RecycleRecord;
import com.leaf.filemaster.util.FormatUtils;
import com.leaf.filemaster.util.Navigator;
import com.leaf.filemaster.widget.dialog.DeleteDialog;
import com.leaf.filemaster.widget.material.MaterialRippleTextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import superfile.file.manager.R;

/**
 * 重复图片扫描与删除界面
 */

public class DuplimageFragment extends BaseFragment implements
        View.OnClickListener {
    private Thread workerThread;
    /**
     * Background thread that runs the scan; onDestroy interrupts it if it is still alive.
     */
    private Thread scanThread;
    private ExpandableListView listView;
    private ImageGroupAdapter adapter;
    private LinkedHashMap<String, List<RecycleRecord>> imageGroups;
    /**
     * One header entry per duplicate group, index-aligned with groupedImages; removeImage deletes
     * from both lists at the same index so they stay aligned.
     */
    public List<RecycleEntry> groups;
    /**
     * Duplicate groups exactly as findDuplicates returned them; a null result leads to the empty
     * view instead of UPDATE_VIEW.
     */
    public List<List<RecycleRecord>> groupedImages;
    /**
     * 所有图片
     */
    public List<RecycleRecord> allImages;
    /**
     * 操作的菜单界面布局
     */
    private LinearLayout operationLayout;

    private LinearLayout loadingLayout;
    private MaterialRippleTextView deleteButton;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Holds exactly the records whose hidden flag is true; being a set, a record appears at most
     * once, and the copy-on-write set lets confirmDelete and deleteSelected iterate over a
     * snapshot.
     */
    private final CopyOnWriteArraySet<RecycleRecord> selectedImages =
            new CopyOnWriteArraySet<RecycleRecord>();
    private LinearLayout emptyLayout;
    private boolean partialSelection = false;
    /**
     * 创建视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_duplimage_layout, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setting up the adapter also starts the scan through initData, so the views from
        // onCreateView must already exist.
        initAdapter();
        // Skips the REFRESH in the onResume that directly follows creation.
        refreshOnResume = false;
        // Clears any leftover removal list, so a later REFRESH handles only removals reported
        // after this point.
        DuplicateImageManager.setDuplicateList(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // True except right after onActivityCreated; REFRESH drops images listed by
        // DuplicateImageManager.getDuplicateList() from the groups.
        if (refreshOnResume) {
            handler.sendEmptyMessage(REFRESH);
        }
        refreshOnResume = true;

    }

    private void initViews(View view) {

        listView = (ExpandableListView) view.findViewById(
                R.id.sticky_content);
        operationLayout = (LinearLayout) view
                .findViewById(R.id.id_operation_layout);
        loadingLayout = (LinearLayout) view.findViewById(R.id.loading_layout);
        progressText = (TextView) view.findViewById(R.id.progress_dec);
        // The loading view shows from the start and is hidden once the scan posts UPDATE_VIEW or
        // SHOW_EMPTY_VIEW.
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) view.findViewById(R.id.duplimage_progressBar);
        emptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
        deleteButton = (MaterialRippleTextView) view.findViewById(
                R.id.operation_delete);
        deleteButton.setOnClickListener(this);
    }

    private void initAdapter() {
        adapter = new ImageGroupAdapter(getActivity());
        listView.setAdapter(adapter);
        // 拦截分组点击，分组保持展开
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                return true;
            }
        });
        initData();
    }

    @Override
    public void onClick(View v) {
        // The checkbox and the thumbnail's shade layout both use this listener; getChildView tags
        // each with its bound RecycleRecord.
        switch (v.getId()) {
            case R.id.checkbox:
                RecycleRecord info = (RecycleRecord) v.getTag();
                toggleSelection(info);
                break;
            case R.id.operation_delete:
                confirmDelete();
                break;
            case R.id.shade_layout:
                RecycleRecord image = (RecycleRecord) v.getTag();
                // type is the record's position in allImages, assigned in startScan.
                if (image != null)
                    previewImage(image.type);
                break;
            default:
                break;
        }
    }

    /**
     * Flips the record's selection, then redraws so the checkbox and the group state match.
     */
    private void toggleSelection(RecycleRecord info) {
        updateSelection(info);
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes the record's flat index from startScan to Navigator.openImageViewer; the other
     * arguments are fixed.
     */
    private void previewImage(int imageIndex) {
        Navigator
                .openImageViewer(getActivity(), 4, 0,
                imageIndex, null);
    }


    /**
     * 从分组图片列表中移除该图片
     *
     * @param image
     */
    private void removeImage(RecycleRecord image) {
        // The group is searched for: a group removed earlier in the same batch shifts the later
        // groups, so the index from the adapter's last bind may be stale.
        if (image == null) {
            return;
        }
        for (int g = 0; g < groupedImages.size(); g++) {
            List<RecycleRecord> groupImages = groupedImages.get(g);
            boolean removed = groupImages.remove(image);
            // Only the first group containing the record (matched by equals) loses it; if that
            // group becomes empty it is dropped from both lists at the same index. For example,
            // removing the last image of group 2 shifts group 3 to index 2.
            if (removed && groupImages.size() == 0) {
                groupedImages.remove(g);
                groups.remove(g);
            }
            if (removed) {
                break;
            }
        }
    }

    private void updateSelection(RecycleRecord image) {
        if (image == null) {
            return;
        }
        // status must hold the record's current group index; getChildView rewrites it on each
        // bind, so the list must have been redrawn since the last removal.
        List<RecycleRecord> groupImages = groupedImages.get(image.status);
        RecycleEntry entry = groups.get(image.status);
        // selectAll starts true and becomes false on any unticked record, so the header's checked
        // flag is true only when every image in the group is ticked. For example, 2 of 3 ticked
        // gives false.
        boolean selectAll = true;
        for (RecycleRecord info : groupImages) {
            if (info.equals(image)) {
                // hidden serves as the ticked flag; getChildView draws it as the checkbox's
                // selected state.
                info.hidden = !info.hidden;
                if (info.hidden) {
                    selectedImages.add(info);
                } else {
                    selectedImages.remove(info);
                }
            }
            if (!info.hidden) {
                selectAll = false;
            }
        }

        if (!selectAll) {
            partialSelection = true;
        }
        entry.checked = selectAll;
    }

    private void confirmDelete() {
        // Each selected record becomes a DeleteItem for the dialog; with nothing selected, a toast
        // asks the user to pick items instead.
        if (selectedImages != null && selectedImages.size() > 0) {
            ArrayList<DeleteItem> deleteRecords = new ArrayList<>();
            for (RecycleRecord record : selectedImages) {
                DeleteItem item = new DeleteItem();
                // name holds the file path, the same value getChildView loads thumbnails from;
                // position is passed as the media id.
                item.path = record.name;
                item.mediaId = record.position;
                deleteRecords.add(item);
            }
            showDeleteDialog(getActivity(), deleteRecords);
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.select_item_tip), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 重复图片分组适配器
     *
     *
     */
    class ImageGroupAdapter extends BaseExpandableListAdapter {

        /**
         * The adapter's children are rows of up to columnCount images, not single images.
         */
        private List<RecycleEntry> groups;
        /**
         * setData stores the fragment's own lists by reference, so removals made in the fragment
         * show up after notifyDataSetChanged without another setData.
         */
        private List<List<RecycleRecord>> childImages;
        private Activity activity;
        private int columnCount;
        private int itemSize = 0;
        private com.nostra13.universalimageloader.core.assist.ImageSize imageSize;

        public ImageGroupAdapter(Activity activity) {
            this.activity = activity;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            // Screens at least 480 px wide get three columns, narrower ones two. Each cell is a
            // square of screenWidth / columnCount; for example, 1080 px gives 360 px cells, and
            // the image loader decodes thumbnails to that size.
            if (screenWidth >= 240 * 2) {
                columnCount = 3;
            } else {
                columnCount = 2;
            }
            itemSize = screenWidth / columnCount ;
            imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(itemSize,
                    itemSize);
        }

        /**
         * 给适配器 设置数据
         *
         * @param groups      分组信息，包括分组名称
         * @param childImages 每组里的照片信息
         */
        public void setData(List<RecycleEntry> groups,
                            List<List<RecycleRecord>> childImages) {
            this.childImages = childImages;
            this.groups = groups;
            notifyDataSetChanged();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (childImages != null && childImages.size() < groupPosition) {
            }
            return childImages.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder childHolder = null;
            LinearLayout rowLayout = null;
            // A new row is a horizontal LinearLayout of columnCount inflated cells; the holder
            // keeps one array slot per column so a recycled row is rebound without lookups.
            if (convertView == null) {
                rowLayout = new LinearLayout(getActivity());
                convertView = rowLayout;
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                childHolder = new ChildViewHolder();
                childHolder.shadeLayouts = new RelativeLayout[columnCount];
                childHolder.checkboxes = new ImageView[columnCount];
                childHolder.thumbnails = new ImageView[columnCount];
                childHolder.sizeLabels = new TextView[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    View childView = inflater.inflate(
                            R.layout.fragment_duplimag_list_item, rowLayout, false);

                    childHolder.shadeLayouts[i] = (RelativeLayout) childView.findViewById(R.id.shade_layout);
                    childHolder.checkboxes[i] = (ImageView) childView.findViewById(R.id.checkbox);
                    childHolder.shadeLayouts[i].setOnClickListener(DuplimageFragment.this);
                    childHolder.checkboxes[i].setOnClickListener(DuplimageFragment.this);
                    childHolder.thumbnails[i] = (ImageView) childView.findViewById(R.id.ivIcon);
                    childHolder.sizeLabels[i] = (TextView) childView.findViewById(R.id.file_size);
                    rowLayout.addView(childView);

                    rowLayout.setTag(childHolder);
                }
            } else {
                childHolder = (ChildViewHolder) convertView.getTag();
            }

            int groupSize = childImages.get(groupPosition).size();
            for (int i = 0; i < columnCount; i++) {
                // Row childPosition shows images columnCount*childPosition through the next
                // columnCount-1. For example, with 3 columns, row 1 of a 5-image group shows
                // images 3 and 4 and hides its third cell.
                int imageIndex = columnCount * childPosition + i;
                if (imageIndex < groupSize) {
                    RecycleRecord image = childImages.get(groupPosition).get(imageIndex);
                    // Records learn their group index here, and updateSelection reads it back from
                    // the clicked record.
                    image.status = groupPosition;
                    childHolder.checkboxes[i].setSelected(image.hidden);
                    childHolder.shadeLayouts[i].setVisibility(View.VISIBLE);
                    childHolder.shadeLayouts[i].setTag(image);
                    childHolder.checkboxes[i].setTag(image);

                    childHolder.checkboxes[i].setVisibility(View.VISIBLE);
                    // A placeholder is set first so a recycled cell does not keep showing the
                    // previous image while the new one loads.
                    childHolder.thumbnails[i]
                            .setImageResource(R.drawable.picture_background_small_or_middle);
                    // The size label and the thumbnail load happen only when both path and name
                    // are non-empty; the load reads the file at name.
                    if (!TextUtils.isEmpty(image.path)
                            && !TextUtils.isEmpty(image.name)) {
                        childHolder.shadeLayouts[i]
                                .setVisibility(View.VISIBLE);
                        if (listView != null) {
                            childHolder.thumbnails[i].setTag(image.name);
                            Log.d("DuplimageFragment", "info.size:" + image.size);
                            childHolder.sizeLabels[i].setText(FormatUtils.formatFileSizeAppContext(image.size));
                            ImageLoader.getInstance().displayImage("file://" + image.name,
                                    new ImageViewAware(childHolder.thumbnails[i]),
                                    createDisplayOptions(), imageSize, null, null);
                        }
                    }
                    childHolder.thumbnails[i].setVisibility(View.VISIBLE);
                } else {
                    // Cells past the end of the group are hidden, leaving blanks in a short last
                    // row.
                    childHolder.checkboxes[i].setVisibility(View.GONE);
                    childHolder.thumbnails[i].setVisibility(View.GONE);
                    childHolder.shadeLayouts[i].setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Before setData, or for a position past the list, a group has no rows.
            if (childImages == null || groupPosition >= childImages.size()) {
                return 0;
            }
            int groupSize = childImages.get(groupPosition).size();
            // Row count is the image count divided by columnCount, rounded up; for example, 7
            // images in 3 columns give 3 rows.
            return groupSize % columnCount == 0 ? groupSize / columnCount
                    : groupSize / columnCount + 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // Reports zero groups until setData has supplied a list.
            return groups != null ? groups.size() : 0;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            View groupView;
            GroupViewHolder groupViewHolder;
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater(null);
                groupView = inflater
                        .inflate(R.layout.fragment_duplimage_group_list_item, null);
                groupViewHolder = new GroupViewHolder();
                groupViewHolder.titleView = (TextView) groupView
                        .findViewById(R.id.pictureTime);

                groupView.setTag(groupViewHolder);
            } else {
                groupView = convertView;
                groupViewHolder = (GroupViewHolder) convertView.getTag();
            }

            RecycleEntry entry = groups.get(groupPosition);
            // Position is rewritten on each bind, like the children's status.
            entry.rank = groupPosition;
            if (entry != null) {
                groupViewHolder.titleView.setText(entry.label);
            }

            return groupView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which change whenever a group or image is removed, so they
            // are not reported as stable.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    static class GroupViewHolder {
        TextView titleView;
    }

    /**
     * Views of one child row, one array slot per column.
     */
    class ChildViewHolder {
        RelativeLayout[] shadeLayouts;
        ImageView[] checkboxes;
        ImageView[] thumbnails;
        TextView[] sizeLabels;
    }

    // 显示图片的配置
    private DisplayImageOptions createDisplayOptions() {
        // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4. The view is reset before each
        // load, results are cached in memory and on disk, and EXIF orientation is not applied.
        return new DisplayImageOptions.Builder().bitmapConfig(
                 Bitmap.Config.RGB_565).resetViewBeforeLoading(true).cacheInMemory(
                true).cacheOnDisk(true).considerExifParams(false).build();
    }

    private void initData() {
        // groups and allImages must exist before the scan thread appends to them; groupedImages is
        // assigned by the scan itself.
        groups = new ArrayList<>();
        allImages = new ArrayList<>();
        imageGroups = new LinkedHashMap<>();
        startScan();


    }


    private void startScan() {

        // Loads and groups images off the main thread, reporting findDuplicates' progress as
        // UPDATE_PROGRESS messages; every view change goes through the handler.
        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {


                // If the fragment is already detached when the thread runs, nothing is scanned or
                // posted.
                if (isAdded()) {
                    List<RecycleRecord> images =
                            DuplicateImageManager.loadCameraImages();
                    groupedImages = DuplicateImageManager.findDuplicates(images, new DuplicateListener() {
                        @Override
                        public void onProgress(int progress) {
                            Message msg = handler.obtainMessage();
                            msg.what = UPDATE_PROGRESS;
                            msg.arg1 = progress;
                            handler.sendMessage(msg);
                        }
                    });
                    // index runs across all groups, so each record's type is its position in
                    // allImages. For example, groups of 2 and 3 get indices 0–1 and 2–4.
                    int index = 0;
                    if (null != groupedImages) {
                        for (int i = 0; i < groupedImages.size(); i++) {
                            RecycleEntry entry = new RecycleEntry();
                            // Group labels are numbered from 1 in scan order.
                            entry.label = LeafApplication.getAppContext().getString(R.string.group_dupli, String.valueOf(i + 1));
                            groups.add(entry);
                            List<RecycleRecord> records = groupedImages.get(i);
                            for (RecycleRecord record : records) {
                                record.type = index;
                                allImages.add(record);
                                index++;
                            }
                        }
                        handler.sendEmptyMessage(UPDATE_VIEW);
                        DuplicateImageManager.setImageList(allImages);
                    }else {
                        // A null result shows the empty view directly; an empty list goes through
                        // UPDATE_VIEW, which shows it too.
                        handler.sendEmptyMessage(SHOW_EMPTY_VIEW);
                    }
                }
            }
        });
        scanThread.start();
    }

    /**
     * Only updates the in-memory groups; it runs after DeleteDialog reports that deletion
     * finished.
     */
    private void deleteSelected() {
        if (selectedImages != null && selectedImages.size() > 0) {
            for (RecycleRecord info : selectedImages) {
                removeImage(info);
            }
        }
    }

    public void showDeleteDialog(Context context, ArrayList<DeleteItem> deleteRecords) {
        DeleteDialog deleteDialog = new DeleteDialog(context, deleteRecords, deleteDialogListener);
        deleteDialog.show();
    }

    DeleteDialog.DeleteConfirmListener deleteDialogListener = new DeleteDialog.DeleteConfirmListener() {
        @Override
        public void onDeleteFinished() {
            // Completion is posted as DELETE_NOTIFY, so the list changes happen in handleMessage.
            handler.sendEmptyMessage(DELETE_NOTIFY);
        }

        @Override
        public void onDeleteCancelled() {

        }
    };
    /**
     * Lets onResume skip its REFRESH only on the first resume after onActivityCreated clears it.
     */
    private boolean refreshOnResume=true;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Late messages from a scan that is still running are dropped by the isAdded check in
        // handleMessage.
        if (scanThread != null && scanThread.isAlive()) {
            scanThread.interrupt();
            scanThread = null;
        }

        if (workerThread != null && workerThread.isAlive()) {
            workerThread.interrupt();
            workerThread = null;
        }

    }

    /**
     * Message codes that the scan thread, the delete callback and onResume send to handleMessage.
     */
    private static final int UPDATE_VIEW = 1;
    private static final int DELETE_NOTIFY = 2;
    private static final int UPDATE_PROGRESS = 3;
    private static final int REFRESH = 4;
    private static final int SHOW_EMPTY_VIEW = 0;
    @Override
    protected void handleMessage(Message msg) {
        // Messages that arrive after the fragment is detached are ignored, so no view is touched
        // without an attached fragment.
        if (isAdded()) {

            switch (msg.what) {
                case SHOW_EMPTY_VIEW:
                    loadingLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    break;
                case UPDATE_VIEW:
                    // An empty result falls back to the empty view and never reaches the adapter.
                    if (groups.size() == 0) {
                        loadingLayout.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                    // Every group is expanded once, and the group click listener keeps them from
                    // collapsing.
                    for (int i = 0; i < groups.size(); i++) {
                        listView.expandGroup(i);
                    }
                    loadingLayout.setVisibility(View.GONE);
                    adapter.setData(groups, groupedImages);
                    break;
                case DELETE_NOTIFY:
                    // Removal must run before the set is cleared, or nothing would be removed;
                    // records not yet rebound may still carry the old group index.
                    deleteSelected();
                    adapter.notifyDataSetChanged();
                    if (selectedImages != null) {
                        selectedImages.clear();
                    }
                    break;
                case UPDATE_PROGRESS:
                    int progress = msg.arg1;
                    if (progressBar != null) {
                        progressBar.setProgress(progress);
                    }
                    if (progressText != null) {
                        // progress is shown as a whole-number percentage with a trailing percent
                        // sign.
                        progressText.setText(String.valueOf(progress) + "%");
                    }
                    break;
                case REFRESH:
                    // Removes the images the manager reports, then clears that list so the same
                    // removals are not repeated on the next resume.
                    List<RecycleRecord> duplicateImageList = DuplicateImageManager.getDuplicateList();
                    if (duplicateImageList != null && duplicateImageList.size() > 0) {
                        for (RecycleRecord recycleRecord : duplicateImageList) {
                            removeImage(recycleRecord);
                        }
                        adapter.notifyDataSetChanged();
                        DuplicateImageManager.setDuplicateList(null);
                    }
                default:
                    break;
            }
        }
    }

}
