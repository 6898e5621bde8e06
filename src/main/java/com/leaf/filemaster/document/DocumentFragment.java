/*
 * Lists documents from the external media store, loaded off the main thread in a saved sort order,
 * and lets the user pick them for sharing or deleting. loadDocuments starts a LoadThread that runs
 * queryDocuments and posts the list as message 1. handleMessage stores it in documents and hands
 * that same list to the adapter. Tapping a checkbox flips a DocumentInfo's selected flag and its
 * entry in selectedItems, and the operation bar shows while any are selected. A finished delete
 * posts message 2, which removes the selected entries from the shared list.
 */
package com.leaf.filemaster.document;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.leaf.filemaster.base.BaseFragment;
import com.leaf.filemaster.model.DeleteItem;
import com.leaf.filemaster.document.model.DocumentInfo;
import com.leaf.filemaster.util.FormatUtils;
import com.leaf.filemaster.util.MediaFileUtils;
import com.leaf.filemaster.util.ShareUtils;
import com.leaf.filemaster.widget.dialog.DeleteDialog;
import com.leaf.filemaster.widget.dialog.SortDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import superfile.file.manager.R;

/**
 * Lists the documents found in the media store.
 */
public class DocumentFragment extends BaseFragment implements View.OnClickListener {

    private ListView listView;
    private LinearLayout emptyLayout;

    private DocumentAdapter adapter;

    /**
     * Holds only the newest loader; a thread that finds itself no longer stored here drops its
     * result. It is volatile because LoadThread reads it on its own thread.
     */
    private volatile LoadThread loadThread;

    /**
     * Share and delete bar. While it is visible, row taps change the selection instead of opening
     * files.
     */
    private LinearLayout operationLayout;
    private TextView shareButton;
    private TextView deleteButton;

    private SharedPreferences preferences;

    /**
     * Holds the selected entries of documents. Because it is a set, selecting one item twice keeps
     * a single entry.
     */
    private final CopyOnWriteArraySet<DocumentInfo> selectedItems = new CopyOnWriteArraySet<>();
    /**
     * The last loaded list, which the adapter also holds through setItems. It is null until the
     * first load is handled.
     */
    private List<DocumentInfo> documents = null;

    private boolean skipReload = false; // skip the first reload in onResume, initList already loads

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_layout, container, false);

        // Without this, the fragment never receives onOptionsItemSelected for the sort item.
        setHasOptionsMenu(true);
        bindViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initList();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On creation, bindViews sets the flag and initList in onActivityCreated starts a load, so
        // the first resume only clears the flag. Later resumes reload with the stored sort.
        if (!skipReload) {
            if (preferences != null) {
                // A missing preference falls back to 0, which is MIME type order.
                loadDocuments(preferences.getInt("sort_type_file_document", 0));
            }
        }
        skipReload = false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_sort:
                if (preferences != null) {
                    int sortType = preferences.getInt("sort_type_file_document", 0);
                    showSortDialog(sortType);
                }
                break;
            default:
                result =  super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void showSortDialog(int sortType) {
        new SortDialog(getActivity(),
                sortType,
                new SortDialog.OnSortListener() {
                    @Override
                    public void onSortSelected(int which) {
                        // Saving the choice makes later resumes and the next dialog use the same
                        // order.
                        preferences.edit().putInt("sort_type_file_document", which).commit();

                        loadDocuments(which);
                    }
                }).show();
    }


    private void bindViews(View v) {
        listView = (ListView) v.findViewById(R.id.music_list);
        emptyLayout = (LinearLayout) v.findViewById(R.id.empty_layout);
        operationLayout = (LinearLayout) v.findViewById(R.id.operation_layout);

        shareButton = (TextView) v.findViewById(R.id.operation_share);
        deleteButton = (TextView) v.findViewById(R.id.operation_delete);

        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        skipReload = true;
    }


    private void initList() {
        if (!isAdded()) {
            return;
        }
        // The adapter and preferences are set up before the first load. onResume and the sort menu
        // both check preferences for null, so they do nothing until this has run.
        adapter = new DocumentAdapter(getActivity());
        listView.setAdapter(adapter);
        preferences = getActivity().getSharedPreferences("easyclean", Context.MODE_PRIVATE);
        loadDocuments(preferences.getInt("sort_type_file_document", 0));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isAdded())return;
                if (position > 0 && !isAdded()) return;

                // getItem returns null for a position past the list, and the next line turns that
                // into a no-op.
                if (adapter != null &&
                        adapter.getCount() >= position) {
                    DocumentInfo item = (DocumentInfo) adapter.getItem(position);
                    if (item == null || operationLayout == null) return;

                    // In selection mode, a tap toggles the row. Deselecting the last item hides
                    // the bar and leaves selection mode.
                    if (operationLayout.getVisibility() == View.VISIBLE) {
                        toggleSelection(item);
                        adapter.notifyDataSetChanged();
                        if (selectedItems.size() == 0) {
                            operationLayout.setVisibility(View.GONE);
                        }
                    } else {
                        // Outside selection mode, the file is handed to an app chosen by its
                        // stored MIME type.
                        File file = new File(item.path);
                        openFile(file, item.mimeType);
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Long presses are consumed and do nothing else.
                return true;
            }
        });
    }

    /**
     * Every call starts a new thread, and only the latest one is kept; only its result comes back,
     * as message 1 to handleMessage.
     */
    private void loadDocuments(int sortType) {
        // Older threads are not stopped; they still finish their query, and only the identity
        // check in run drops their results.
        loadThread = new LoadThread(sortType);
        loadThread.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkbox: {
                // getView tags each checkbox with its row's DocumentInfo, so this toggles that
                // row.
                toggleSelection((DocumentInfo) v.getTag());
                adapter.notifyDataSetChanged();

                // The bar follows the selection: it shows while at least one item is selected and
                // hides otherwise.
                if (selectedItems != null && selectedItems.size() > 0 &&
                        operationLayout != null) {
                    operationLayout.setVisibility(View.VISIBLE);
                } else {
                    if (operationLayout != null) {
                        operationLayout.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case R.id.operation_delete: {
                // Builds one DeleteItem per selected path. The dialog does the deleting and
                // reports back through operationListener.
                ArrayList<DeleteItem> items = new ArrayList<>();
                if (selectedItems != null) {
                    Iterator<DocumentInfo> iter = selectedItems.iterator();
                    while (iter.hasNext()) {
                        DocumentInfo document = iter.next();
                        DeleteItem deleteItem = new DeleteItem();
                        deleteItem.path = document.path;
                        deleteItem.type = 2;
                        items.add(deleteItem);
                    }
                }
                if (items.size() > 0) {
                    showOperationDialog(getActivity(), items);
                }
                break;
            }
            case R.id.operation_share: {
                if (selectedItems != null) {
                    ArrayList<String> listPaths = new ArrayList<>();
                    for (DocumentInfo value : selectedItems) {
                        // Entries with a null or empty path are left out of the shared files.
                        if (!TextUtils.isEmpty(value.path)) {
                            listPaths.add(value.path);
                        }
                    }
                    ShareUtils.shareFiles(getActivity(), listPaths);
                }
                break;
            }
            default:
                break;
        }
    }

    public void showOperationDialog(Context context, ArrayList<DeleteItem> items) {
        DeleteDialog dialog = new DeleteDialog(context, items, operationListener);
        // The recycle option is not offered here.
        dialog.setShowRecycleOption(false);
        dialog.show();
    }

    DeleteDialog.DeleteConfirmListener operationListener = new DeleteDialog.DeleteConfirmListener() {
        @Override
        public void onDeleteFinished() {
            // The list update runs in handleMessage through message 2, not in this callback.
            handler.sendEmptyMessage(2);
        }

        // Cancelling leaves the selection and the bar as they are.
        @Override
        public void onDeleteCancelled() {

        }
    };

    /**
     * Flips selected on each entry of documents that equals item and mirrors the change in
     * selectedItems. For example, a row tapped twice ends unselected and out of the set. Before
     * the first load, documents is null and nothing happens.
     */
    private void toggleSelection(DocumentInfo item) {
        if (documents != null && item != null) {
            for (DocumentInfo document : documents) {
                if (document.equals(item)) {
                    document.selected = !document.selected;
                    if (document.selected) {
                        selectedItems.add(document);
                    } else {
                        selectedItems.remove(document);
                    }
                }
            }
        }
    }

    /**
     * Sets every loaded document's flag to enable and adds it to or removes it from selectedItems
     * to match. hideOperationBar calls this with false.
     */
    private void setAllSelected(boolean enable) {
        if (documents != null && documents.size() > 0) {
            for (DocumentInfo value : documents) {
                value.selected = enable;
                if (value.selected) {
                    selectedItems.add(value);
                } else {
                    selectedItems.remove(value);
                }
            }
        }
    }

    /**
     * Sort types: 1 is title ascending, 0 is MIME type ascending, 3 is date modified descending,
     * and any other value is size descending. The query matches only the five listed MIME types
     * exactly. Any exception gives null, so the list shown is kept.
     */
    public List<DocumentInfo> queryDocuments(int sortType) {
        List<DocumentInfo> list = null;
        // Returning null before the fragment is attached makes LoadThread post nothing.
        if (!isAdded()) {
            return null;
        }
        list = new ArrayList<DocumentInfo>();
        try {

            String order;
            // For example, a saved value of 2 matches no branch and falls through to size order,
            // largest first.
            if(sortType == 1)
                order  = MediaStore.Files.FileColumns.TITLE + " ASC";
            else if(sortType == 0)
                order  = MediaStore.Files.FileColumns.MIME_TYPE + " ASC";
            else if(sortType == 3)
                order = MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";
            else
                order = MediaStore.Files.FileColumns.SIZE + " DESC";

            Uri uri = MediaStore.Files.getContentUri("external");
            Cursor cursor = getActivity().getContentResolver()
                    .query(uri, null,
                            "(mime_type=='application/pdf')OR(mime_type=='text/plain')OR(mime_type=='application/msword')OR(mime_type=='text/xml')OR(mime_type=='text/html')",
                            null, order);
            // moveToFirst is false for an empty result. That returns an empty list rather than
            // null, so handleMessage shows the empty layout.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // getColumnIndexOrThrow throws if a column is absent, and the catch below
                    // turns that into null.
                    String name = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE));
                    String path = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                    long size = cursor.getLong(cursor
                            .getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
                    long lastModified = cursor.getLong(
                            cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
                    String mimeType = cursor.getString(
                            cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));

                    // Each row becomes a new DocumentInfo, so selection flags from an earlier load
                    // are not carried over.
                    DocumentInfo item = new DocumentInfo();
                    item.name = name;
                    item.path = path;
                    item.size = size;
                    item.lastModified = lastModified;
                    item.mimeType = mimeType;
                    list.add(item);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close(); // 关闭
            }
        } catch (Exception e) {
            return null;
        }
        return list;
    }

    /**
     * The thread only queries. All view changes happen in handleMessage on the handler's thread. A
     * null result, or one from a load that a newer one replaced, posts nothing.
     */
    private class LoadThread extends Thread {
        private int sortType = 0;

        public LoadThread(int sortType) {
            this.sortType = sortType;
        }

        @Override
        public void run() {
            if (!isAdded()) return;

            List<DocumentInfo> items = queryDocuments(sortType);
            // The identity check drops the result of any load that a newer loadDocuments call
            // replaced, or that finished after onDestroyView cleared the field.
            if (items != null && loadThread == this) {
                Message msg = handler.obtainMessage();
                msg.obj = items;
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }
    }

    class DocumentAdapter extends BaseAdapter {

        private Context context;
        private List<DocumentInfo> items = null;

        public DocumentAdapter(Context context) {
            this.context = context;
        }

        /**
         * Keeps the caller's list itself, so changes to documents show here after
         * notifyDataSetChanged.
         */
        public void setItems(List<DocumentInfo> values) {
            items = values;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // A position past the end gives null rather than throwing.
            return items != null && position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handlers use the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are inflated once and then reused. The holder saves the view lookups, and the
            // checkbox listener is attached only at inflation.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.fragment_document_list_item, parent, false);

                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.sizeView = (TextView) convertView.findViewById(R.id.size);
                holder.timeView = (TextView) convertView.findViewById(R.id.time);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox);
                holder.checkBox.setOnClickListener(DocumentFragment.this);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // items cannot be null here, because getCount returns 0 while it is.
            DocumentInfo item = items.get(position);
            if (item != null) {
                holder.checkBox.setTag(item);
                holder.checkBox.setSelected(item.selected);
                holder.sizeView.setText(FormatUtils.formatFileSize(getActivity(), item.size));
                // The stored title has no extension, so one is taken from the path. For
                // /docs/report.pdf with title report, the dot finds .pdf and the row shows
                // report.pdf.
                String extension = item.path;
                // files without an extension get none appended
                int dot = extension.lastIndexOf(".");
                extension = dot >= 0 ? extension.substring(dot) : "";
                holder.nameView.setText(item.name + extension);

                File file = new File(item.path);
                // The time is read from the file on disk, not from the stored date.
                // File.lastModified gives 0 for a missing file.
                holder.timeView.setText(FormatUtils.formatDate(file.lastModified()));
                MediaFileUtils.setThumbnail(holder.iconView, file, true);
            }
            return convertView;
        }
    }

    static class ViewHolder {
        TextView nameView;
        TextView sizeView;
        TextView timeView;
        ImageView iconView;
        ImageView checkBox;
    }

    @Override
    protected void handleMessage(Message msg) {
        if (!isAdded()) return;
        switch (msg.what) {
            case 1: {
                // The adapter receives this same list below, so documents and the rows stay one
                // list.
                documents = (List<DocumentInfo>) msg.obj;
                if (documents == null || documents.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
                if (adapter != null) {
                    adapter.setItems(documents);
                }
                // A reload replaces every DocumentInfo, so the old selection is dropped and the
                // bar hidden to match.
                if (selectedItems != null && operationLayout != null) {
                    selectedItems.clear();
                    operationLayout.setVisibility(View.GONE);
                }
                break;
            }
            case 2: {
                if (documents != null) {
                    // Deleted entries are removed from the shared list by equality before the rows
                    // are redrawn.
                    documents.removeAll(selectedItems);
                }
                adapter.notifyDataSetChanged();
                if (selectedItems != null && operationLayout != null) {
                    selectedItems.clear();
                    operationLayout.setVisibility(View.GONE);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // run() never checks the interrupt flag, so a query already under way still finishes, but
        // it posts nothing once the reference is dropped.
        if (loadThread != null && loadThread.isAlive()) {
            loadThread.interrupt();
            loadThread = null;
        }
    }

    /**
     * Builds a file URI from the path and types it with the MIME type from the media store.
     */
    private void openFile(File file, String mimeType){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, mimeType);
        startActivity(intent);
    }

    /**
     * The activity calls this on back. It returns true only when it closed a visible bar, after
     * clearing every selection flag and redrawing the rows.
     */
    public boolean hideOperationBar() {
        boolean result = false;
        if (isAdded()) {
            if (operationLayout != null) {
                if (operationLayout.getVisibility() == View.VISIBLE) {
                    operationLayout.setVisibility(View.GONE);
                    setAllSelected(false);
                    adapter.notifyDataSetChanged();
                    result = true;
                }
            }
        }
        return result;
    }
}
