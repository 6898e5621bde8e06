/*
 * Scans camera images on a background thread through BlurryFilter, groups the results by date and
 * shows them in an always-expanded list whose child rows hold two or three thumbnails each. The
 * scan thread reports progress and completion as handler messages, and handleMessage turns them
 * into progress updates, adapter data or the empty layout. A tapped checkbox toggles a record's
 * selection, kept both in selectedItems and in the record's hidden flag, and the delete button
 * opens DeleteDialog, whose finished callback removes the selected records from the lists. Each
 * later resume also removes the records that DuplicateImageManager lists.
 */
package com.leaf.filemaster.blurry;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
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
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.leaf.filemaster.base.BaseFragment;
import com.leaf.filemaster.blurry.detect.BlurryFilter;
import com.leaf.filemaster.duplimage.scan.DuplicateImageManager;
import com.leaf.filemaster.duplimage.scan.DuplicateListener;
import com.leaf.filemaster.model.DeleteItem;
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

public class BlurryFragment extends BaseFragment implements
        View.OnClickListener {

    private ExpandableListView expandList;
    /**
     * groups and groupedChildren are parallel: index g holds a group header and that group's
     * records, and removeItem, updateSelection and GroupAdapter all depend on this pairing.
     */
    public List<RecycleEntry> groups;
    private GroupAdapter adapter;
    /**
     * Records currently checked, each also carrying hidden set to true. It is emptied after a
     * finished delete.
     */
    private final CopyOnWriteArraySet<RecycleRecord> selectedItems = new CopyOnWriteArraySet<RecycleRecord>();
    public List<List<RecycleRecord>> groupedChildren;
    private MaterialRippleTextView deleteButton;
    /**
     * Every record in display order, so a record's index here equals the type number given to it
     * in startScan.
     */
    public List<RecycleRecord> allItems;
    private Thread scanThread;
    private LinearLayout loadingLayout;
    private ProgressBar progressBar;
    private TextView progressText;
    private Thread workerThread;
    private LinearLayout emptyLayout;
    private LinkedHashMap<String, List<RecycleRecord>> groupedItems;
    private LinearLayout operationLayout;
    private boolean needsRefresh = false;
    /**
     * Cleared in onActivityCreated() so the first onResume() call after it skips message 4. Every
     * later onResume() call sends it.
     */
    private boolean autoRefresh = true;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blur_layout, container,
                false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        initAdapter();
        autoRefresh = false;
        // Clearing the shared list here means message 4 starts with no pending removals for this
        // screen.
        DuplicateImageManager.setDuplicateList(null);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if( autoRefresh ){
            handler.sendEmptyMessage(4);
        }
        autoRefresh = true;
    }

    private void initViews(View view) {
        expandList = (ExpandableListView) view.findViewById(R.id.expand_list);
        operationLayout = (LinearLayout)view.findViewById(R.id.id_operation_layout);
        loadingLayout = (LinearLayout)view.findViewById(R.id.loading_layout);
        progressText = (TextView)view.findViewById(R.id.progress_dec);
        // The loading view shows from the start, and handleMessage hides it once message 0 or 1
        // arrives.
        loadingLayout.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) view.findViewById(R.id.duplimage_progressBar);
        emptyLayout = (LinearLayout)view.findViewById(R.id.empty_layout);
        deleteButton = (MaterialRippleTextView)view.findViewById(R.id.operation_delete);
        deleteButton.setOnClickListener(this);
    }

    private void initAdapter() {
        adapter = new GroupAdapter(getActivity());
        expandList.setAdapter(adapter);

        // Groups stay expanded; clicking a group header does nothing.
        expandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                return true;
            }
        });
        // initData starts the scan, so the adapter has to be set first because message 1 calls
        // adapter.updateData.
        initData();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.checkbox:
            // Checkbox and shade views carry their RecycleRecord as a tag, set on each bind in
            // getChildView.
            RecycleRecord item = (RecycleRecord) v.getTag();
            toggleItem(item);
            break;
        case R.id.shade_layout:
            RecycleRecord info = (RecycleRecord) v.getTag();
            if(info != null){
                // The record's type is its running number across all groups, assigned in
                // startScan, and is passed on as the position to open.
                openImage(info.type);
            }
            break;
        case R.id.operation_delete:
            confirmDelete();
            break;
        default:
            break;
        }

    }
    
    private void toggleItem(RecycleRecord item){
        updateSelection(item);
        // A full refresh redraws the checkbox states, since the selection lives in each record's
        // hidden flag.
        adapter.notifyDataSetChanged();
    }
    
    private void openImage(int position){
    	Navigator.openImageViewer(getActivity(), 4, 0, position, null);
    }
    
    /**
     * The item's group is searched for, since a group dropped earlier in the same batch shifts the
     * later ones. A group left empty is dropped from both lists, which share positions.
     */
    private void removeItem(RecycleRecord item){
        if (item == null) {
            return;
        }
        for (int g = 0; g < groupedChildren.size(); g++) {
            List<RecycleRecord> targetList = groupedChildren.get(g);
            if (targetList.remove(item)) {
                if (targetList.size() == 0) {
                    groupedChildren.remove(g);
                    groups.remove(g);
                }
                break;
            }
        }
    }
    
    /**
     * item.status must hold the record's current group index, which getChildView writes on each
     * bind. The matching record has its hidden flag flipped and selectedItems is updated to match,
     * and the group is marked checked only when every record in it is now selected. For example, a
     * group of 3 with 2 already selected becomes checked once the third is toggled on.
     */
    private void updateSelection(RecycleRecord item){
        if (item == null) {
            return;
        }
        List<RecycleRecord> targetList = groupedChildren.get(item.status);
        RecycleEntry group = groups.get(item.status);
        boolean groupChecked = true;
        for (RecycleRecord child : targetList) {
            if (child.equals(item)) {
                child.hidden = !child.hidden;
                if (child.hidden) {
                    selectedItems.add(child);
                } else {
                    selectedItems.remove(child);
                }
            }
            if(!child.hidden){
                groupChecked = false;
            }
        }
        if (!groupChecked) {
            needsRefresh = true;
        }
        group.checked = groupChecked;
    }
    
    /**
     * An empty selection shows a toast instead of the dialog. Only path and position are copied
     * into each DeleteItem.
     */
    private void confirmDelete(){
    	if (selectedItems != null && selectedItems.size() > 0) {

            ArrayList<DeleteItem> dataList = new ArrayList<DeleteItem>();
            for (RecycleRecord item : selectedItems) {
                DeleteItem deleteItem = new DeleteItem();
                deleteItem.path = item.name;
                deleteItem.position = item.position;
                dataList.add(deleteItem);
            }
            showDeleteDialog(getActivity(), dataList);
        } else {
            Toast.makeText(getActivity(), getActivity()
                    .getString(R.string.select_item_tip), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * RGB_565 stores 2 bytes per pixel instead of 4. Thumbnails are cached in memory and on disk,
     * EXIF orientation is not applied, and the view is reset before each load. A new options
     * object is built on every bind.
     */
    private DisplayImageOptions createDisplayOptions(){
    	return new DisplayImageOptions.Builder()
        .bitmapConfig(Bitmap.Config.RGB_565)
        .resetViewBeforeLoading(true)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(false)
        .build();
    }

    /**
     * Maps each group to one header row and each run of up to columns records to one child row of
     * thumbnails.
     */
    class GroupAdapter extends BaseExpandableListAdapter {

        private List<RecycleEntry> groupInfos;
        private List<List<RecycleRecord>> childLists;
        private int itemWidth = 0;
        private Activity activity;
        private int columns;
        private ImageSize imageSize;

        public GroupAdapter(Activity activity) {
            this.activity = activity;
            // A 1080 px wide screen gives 3 columns of 360 px, so images are requested at 360x360,
            // while a 320 px screen gives 2 columns of 160 px.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            if (screenWidth >= 480) {
                columns = 3;
            } else {
                columns = 2;
            }
            itemWidth = screenWidth / columns;
            imageSize = new ImageSize(itemWidth, itemWidth);
        }

        public void updateData(List<RecycleEntry> groupInfo,
                List<List<RecycleRecord>> childInfo) {
            // Keeps the fragment's own lists, not copies, so removals made later through
            // removeItem show after the next notifyDataSetChanged.
            childLists = childInfo;
            groupInfos = groupInfo;
            
            notifyDataSetChanged();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int cSize = 0;
            if (childLists != null) {
                if (groupPosition < childLists.size()) {
                    cSize = childLists.get(groupPosition).size();
                    // One child row holds up to "columns" images.
                    cSize = cSize % columns == 0 ? cSize / columns : cSize
                            / columns + 1;
                }
            }
            // With 7 images and 3 columns, 7 % 3 is 1, so the result is 7 / 3 + 1 = 3 rows; before
            // updateData, or for a group index past the end, it is 0.
            return cSize;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (childLists != null) {
                if( childLists.size() < groupPosition){
                }
            }
            return childLists.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {

            ChildViewHolder childViewHolder = null;
            LinearLayout lineChildLayout = null;
            // A new row gets one item layout per column, all inflated into a LinearLayout, which
            // is horizontal by default. Both the shade layout and the checkbox in each cell send
            // their clicks to the fragment's onClick.
            if (convertView == null) {
                lineChildLayout = new LinearLayout(getActivity());
                convertView = lineChildLayout;
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                childViewHolder = new ChildViewHolder();
                childViewHolder.shadeLayouts = new RelativeLayout[columns];
                childViewHolder.checkboxes = new ImageView[columns];
                childViewHolder.thumbnails = new ImageView[columns];
                childViewHolder.sizeLabels = new TextView[columns];
                for (int i = 0; i < columns; i++) {
                    View childView = layoutInflater.inflate(
                            R.layout.fragment_duplimag_list_item,
                            lineChildLayout, false);
                    childViewHolder.shadeLayouts[i] = (RelativeLayout) childView
                            .findViewById(R.id.shade_layout);
                    childViewHolder.checkboxes[i] = (ImageView) childView
                            .findViewById(R.id.checkbox);
                    childViewHolder.shadeLayouts[i].setOnClickListener(BlurryFragment.this);
                    childViewHolder.checkboxes[i].setOnClickListener(BlurryFragment.this);
                    childViewHolder.thumbnails[i] = (ImageView) childView
                            .findViewById(R.id.ivIcon);
                    childViewHolder.sizeLabels[i] = (TextView) childView.findViewById(R.id.file_size);
                    lineChildLayout.addView(childView);
                    lineChildLayout.setTag(childViewHolder);
                }
            } else {
                childViewHolder = (ChildViewHolder) convertView.getTag();
            }
            int size = childLists.get(groupPosition).size();
            for (int i = 0; i < columns; i++) {
                // Row childPosition covers records childPosition * columns up to that plus columns
                // - 1. Row 2 with 3 columns covers indices 6, 7 and 8, so with 7 records only slot
                // 0 is filled.
                int itemIndex = childPosition * columns + i;
                if (itemIndex < size) {
                    RecycleRecord item = childLists.get(groupPosition).get(itemIndex);
                    // Written on every bind because updateSelection uses status as the group
                    // index.
                    item.status = groupPosition;
                    childViewHolder.checkboxes[i].setSelected(item.hidden);
                    childViewHolder.shadeLayouts[i].setVisibility(View.VISIBLE);
                    childViewHolder.shadeLayouts[i].setTag(item);
                    childViewHolder.checkboxes[i].setTag(item);
                    childViewHolder.checkboxes[i].setVisibility(View.VISIBLE);
                    // The placeholder is set first so a recycled cell does not keep showing an
                    // earlier image while the new one loads.
                    childViewHolder.thumbnails[i].setImageResource(R.drawable.picture_background_small_or_middle);
                    if (!TextUtils.isEmpty(item.name) && !TextUtils.isEmpty(item.path)) {
                        childViewHolder.shadeLayouts[i].setVisibility(View.VISIBLE);
                        if (expandList != null) {
                            childViewHolder.thumbnails[i].setTag(item.name);
                            Log.d("BlurryFragment", "info.size:" + item.size);
                            childViewHolder.sizeLabels[i].setText(FormatUtils.formatFileSizeAppContext(item.size));
                            // Loads from the local file URI at the cell size computed in the
                            // constructor.
                            ImageLoader.getInstance().displayImage("file://" + item.name, new ImageViewAware(childViewHolder.thumbnails[i]), createDisplayOptions(), imageSize, null, null);
                        }
                    }
                    childViewHolder.thumbnails[i].setVisibility(View.VISIBLE);
                } else {
                    // Unused slots in a group's last row are hidden.
                    childViewHolder.checkboxes[i].setVisibility(View.GONE);
                    childViewHolder.thumbnails[i].setVisibility(View.GONE);
                    childViewHolder.shadeLayouts[i].setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupInfos.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            // Before the first updateData there are no groups to show.
            return groupInfos != null ? groupInfos.size() : 0;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            GroupViewHolder groupViewHolder = null;
            if (convertView == null) {
                // Group headers show only the group's label, set from the RecycleEntry at this
                // position.
                convertView = getLayoutInflater(null).inflate(
                        R.layout.fragment_duplimage_group_list_item, null);
                groupViewHolder = new GroupViewHolder();
                groupViewHolder.timeLabel = (TextView) convertView
                        .findViewById(R.id.pictureTime);
                convertView.setTag(groupViewHolder);
            } else {
                groupViewHolder = (GroupViewHolder) convertView.getTag();
            }
            RecycleEntry entry = groupInfos.get(groupPosition);
            // Written on every bind, like each record's status.
            entry.rank = groupPosition;
            if (entry != null) {
                groupViewHolder.timeLabel.setText(entry.label);
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    /**
     * Fresh lists for each scan. They are shared with the scan thread, which fills them before it
     * posts message 1.
     */
    private void initData() {
        groups = new ArrayList<RecycleEntry>();
        groupedChildren = new ArrayList<List<RecycleRecord>>();
        allItems = new ArrayList<RecycleRecord>();
        groupedItems = new LinkedHashMap<String, List<RecycleRecord>>();
        startScan();
    }
    
    private void startScan(){
        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A fragment detached before the thread starts skips the whole scan.
                if (!isAdded()) {
                    return;
                }
                // Each progress report becomes message 3 with the percentage in arg1.
                List<RecycleRecord> items = BlurryFilter
                        .filterBlurry(DuplicateImageManager.loadCameraImages(),
                                new DuplicateListener() {
                                    @Override
                                    public void onProgress(int progress) {
                                        Message msg = handler.obtainMessage();
                                        msg.what = 3;
                                        msg.arg1 = progress;
                                        handler.sendMessage(msg);
                                    }
                                });
                // groupByDate receives the fragment's own lists, which case 1 of handleMessage
                // then reads.
                BlurryFilter.groupByDate(items,
                        groupedChildren, groups);
                if (groupedChildren != null) {
                    // Number all images in display order for the image viewer.
                    int counter = 0;
                    // Numbers run across groups in order, so with groups of 2 and 3 records the
                    // second group gets 2, 3 and 4.
                    for (int i = 0; i < groupedChildren.size(); i++) {
                        List<RecycleRecord> groupItems = groupedChildren.get(i);
                        for (RecycleRecord item : groupItems) {
                            item.type = counter;
                            allItems.add(item);
                            counter++;
                        }
                    }
                    handler.sendEmptyMessage(1);
                    DuplicateImageManager.setImageList(allItems);
                } else {
                    handler.sendEmptyMessage(0);
                }

            }
        });
        scanThread.start();
    }
    
    /**
     * Each selected record is taken out of its group, and groups left empty are dropped along with
     * their header.
     */
    private void removeSelectedItems(){
        if (selectedItems != null && selectedItems.size() > 0) {
            for (RecycleRecord item : selectedItems) {
                removeItem(item);
            }
           
        }
    }

    public void showDeleteDialog(Context ctx, ArrayList<DeleteItem> data) {
        new DeleteDialog(ctx, data, dialogListener).show();
    }

    /**
     * Only a finished delete changes the list, through message 2, while a cancel leaves the
     * selection as it was.
     */
    DeleteDialog.DeleteConfirmListener dialogListener = new DeleteDialog.DeleteConfirmListener() {
        @Override
        public void onDeleteFinished() {
            handler.sendEmptyMessage(2);
        }

        @Override
        public void onDeleteCancelled() {
        }
    };
    
    /**
     * interrupt only requests a stop. A scan still running can post messages later, and
     * handleMessage drops them whenever isAdded() is false.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        if( null != scanThread && scanThread.isAlive()){
            scanThread.interrupt();
            scanThread = null;
        }
        
        if( null != workerThread && workerThread.isAlive()){
            workerThread.interrupt();
            workerThread = null;
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        // Messages that arrive after the fragment is detached are dropped, since the views may no
        // longer be usable.
        if(!isAdded()){
            return;
        }
        switch (msg.what) {
        // Message 0 leaves the list hidden and shows only the empty layout.
        case 0:
            loadingLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            break;
        case 1:
            // With no groups the empty layout is shown. Otherwise every group is expanded here,
            // because group clicks are consumed and could not expand them.
            if(groups.size() == 0){
                loadingLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }else{
                for (int i = 0; i < groups.size(); i++) {
                    expandList.expandGroup(i);
                }
                loadingLayout.setVisibility(View.GONE);
                adapter.updateData(groups, groupedChildren);
            }
            break;
        case 2:
            // The selected records are removed before the set is cleared, so the lists lose
            // exactly what the dialog deleted.
            removeSelectedItems();
            adapter.notifyDataSetChanged();
            if (selectedItems != null) {
                selectedItems.clear();
            }
            break;
        case 3:
            int progress = msg.arg1;
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
            if (progressText != null) {
                // A progress of 42 shows as "42%".
                progressText.setText(String.valueOf(progress) + "%");
            }
            break;
        case 4:
            // Message 4 comes from onResume and removes each record found in
            // DuplicateImageManager's list from its group, dropping groups that become empty.
            List<RecycleRecord> duplicateItems = DuplicateImageManager
                    .getDuplicateList();
            if (duplicateItems != null && duplicateItems.size() > 0) {
                for (RecycleRecord item : duplicateItems) {
                    removeItem(item);
                }
                adapter.notifyDataSetChanged();
                // Reset so the same removals are not applied again on the next onResume() call.
                DuplicateImageManager.setDuplicateList(null);
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Each array holds one entry per column and is sized in getChildView when a row is first
     * built.
     */
    class ChildViewHolder {
        RelativeLayout[] shadeLayouts;
        ImageView[] checkboxes;
        ImageView[] thumbnails;
        TextView[] sizeLabels;
    }

    static class GroupViewHolder {
        TextView timeLabel;
    }

    
}
