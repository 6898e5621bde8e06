/*
 * Backs a file list screen. FileBrowser keeps the current directory's entry names in fileNames,
 * FileListAdapter draws them as rows with icons, thumbnails and selection marks, and FileNavigator
 * refills the list after navigation or a file operation. Selection is tracked twice: selectedFiles
 * holds absolute paths across directories, and selectedPositions maps each directory to the row
 * positions checked there. onClick turns the action bar buttons into paste mode, sharing or a
 * delete dialog. Copy, move, delete, zip and unzip run in FileOperationTask, whose integer mode
 * picks the progress dialog, the FileNavigator call and the UI update afterwards. setAdapter must
 * be called before anything that lists files or touches the action bar, because those paths
 * dereference adapter.
 */
package com.leaf.filemaster.file.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.leaf.filemaster.cache.BitmapCache;
import com.leaf.filemaster.util.BitmapUtils;
import com.leaf.filemaster.util.DisplayUtils;
import com.leaf.filemaster.util.FormatUtils;
import com.leaf.filemaster.util.ShareUtils;
import com.leaf.filemaster.video.BitmapCallback;
import com.leaf.filemaster.widget.dialog.BaseDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import superfile.file.manager.R;

/**
 * Listens for clicks on the action bar buttons (copy, move, share, delete) that appear while rows
 * are selected.
 */
public class FileBrowser implements View.OnClickListener{

    private final Context context;
    private final FileNavigator fileNavigator;
    private ThumbnailLoader thumbnailLoader;
    /**
     * True while the action bar is shown. showHiddenButtons sets it and hideHiddenButtons clears
     * it.
     */
    private boolean selectionMode = false;
    /**
     * Read by the copy task: when true, each source is deleted after it is copied successfully.
     */
    private boolean moveMode = false;
    /**
     * True from startPaste until a copy task finishes. While set, getView does not hide the bar or
     * clear selectedFiles for a directory with no checked rows.
     */
    private boolean pasteMode = false;
    private boolean enabled = true;
    /**
     * Applied to both text lines of every row in getView.
     */
    private int textColor = Color.BLACK;
    /**
     * The key is the path returned by fileNavigator.getCurrentDir() and the value lists the
     * checked row positions in that directory's listing. getView reads only the entry for the
     * current directory.
     */
    private HashMap<String, ArrayList<Integer>> selectedPositions = new HashMap<String, ArrayList<Integer>>();
    private FileListAdapter adapter;
    /**
     * The adapter's constructor hands this very list to ArrayAdapter. It must therefore be changed
     * in place, as setFileNames does, and never reassigned, or the adapter would keep showing the
     * old list.
     */
    private ArrayList<String> fileNames;
    /**
     * Absolute paths of the selected entries. It stays null until the first selection and is
     * shared by share, paste and delete.
     */
    private ArrayList<String> selectedFiles;
    /**
     * Created here, shut down and set to null in release, and created again lazily by
     * loadThumbnail.
     */
    private ExecutorService executor;

    public FileBrowser(Context context, FileNavigator fileNavigator){
        this.context = context;
        this.fileNavigator = fileNavigator;
        // The first listing is of external storage's root. It is copied into a new list so this
        // class owns the list it later mutates.
        fileNames = new ArrayList<String>(this.fileNavigator.listHomeDir(Environment.getExternalStorageDirectory().getPath()));
        // A cached pool adds threads as thumbnail jobs arrive and reuses idle ones.
        executor = Executors.newCachedThreadPool();
    }

    public void setAdapter(FileListAdapter adapter){
        this.adapter = adapter;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Lists the navigator's current directory again and pushes the result to the adapter.
     */
    public void refresh() {
        setFileNames(fileNavigator.listCurrentDir());
    }

    /**
     * The task's argument array holds the target first, then each selected path. For example,
     * "/sdcard/Dst" with two selections gives {"/sdcard/Dst", a, b}. With an empty selection no
     * task starts.
     */
    public void copySelectedTo(String directory){
        if(selectedFiles.size() > 0){
            String[] params = new String[selectedFiles.size()+1];
            params[0] = directory;
            int i = 1;
            for(String file : selectedFiles){
                params[i] = file;
                i++;
            }
            // Mode 1 is copy. moveMode, set by startPaste, decides whether sources are also
            // deleted.
            new FileOperationTask(1).execute(params);
        }
    }

    public void unzip(String zip, String directory){
        // Mode 2 passes the archive path first and the target directory second.
        new FileOperationTask(2).execute(zip, directory);
    }

    /** Extracts zip, chosen in oldDir, into directory. */
    public void unzipTo(String zip, String directory, String oldDir){
        // Mode 3 forwards the three strings in this order to fileNavigator.unzipTo.
        new FileOperationTask(3).execute(zip, directory, oldDir);
    }

    /**
     * Stops the thumbnail loader and shuts down the executor. shutdown lets queued jobs finish but
     * refuses new ones, which is why loadThumbnail checks for null and builds a new pool.
     */
    public void release(){
        if(thumbnailLoader != null){
            thumbnailLoader.stop(true);
            thumbnailLoader = null;
        }

        if(executor != null){
            executor.shutdown();
            executor = null;
        }
    }

    @Override
    public void onClick(View v){

        // Copy falls through into the move case, so both share the empty check and the start of
        // paste mode. Only the move button makes it a move.
        switch (v.getId()) {
            case R.id.hidden_copy:
                if(selectedFiles == null || selectedFiles.isEmpty()){
                    adapter.hideHiddenButtons(true);
                    return;
                }

            case R.id.hidden_move:
                if(selectedFiles == null || selectedFiles.isEmpty()){
                    adapter.hideHiddenButtons(true);
                    return;
                }

                // Paste mode hides the bar but keeps selectedFiles, which the later paste still
                // needs.
                startPaste(v.getId() == R.id.hidden_move);
                break;


            // With one selected path it shares that single file, with several it shares the whole
            // list. A null or empty selection does nothing and leaves the bar open.
            case R.id.hidden_share:
                if(selectedFiles != null){
                    if(selectedFiles.size() == 1){
                        String file = selectedFiles.get(0);
                        ShareUtils.shareFile(context, file);
                    }else if(selectedFiles.size() > 1){
                        ShareUtils.shareFiles(context, selectedFiles);
                    }
                }
                break;

            case R.id.hidden_delete:
                if(selectedFiles == null || selectedFiles.isEmpty()){
                    adapter.hideHiddenButtons(true);
                    return;
                }
                // Copies the paths into an array so the dialog and the task keep them after
                // hideHiddenButtons(true) clears selectedFiles.
                String[] params = new String[selectedFiles.size()];
                int i = 0;
                for(String s : selectedFiles){
                    params[i]= s;
                    i++;
                }
                showDeleteDialog(context, params);
                break;
        }
    }

    /**
     * Paste mode is entered only when something is selected; otherwise the bar is just closed.
     * moveMode is set here, and the copy task resets it.
     */
    public void startPaste(boolean move) {
        if(selectedFiles == null || selectedFiles.isEmpty()){
            adapter.hideHiddenButtons(true);
            return;
        }
        setCopyLayoutVisible(true);
        pasteMode = true;
        moveMode = move;
        // Passing false hides the bar and clears the row marks (selectedPositions) but keeps
        // selectedFiles for the coming paste.
        adapter.hideHiddenButtons(false);
    }

    public boolean isPasting() {
        return pasteMode;
    }

    /**
     * Always hides the bar and clears selectedFiles when an adapter is set, even when pasting is
     * turned on, so any pending selection is dropped.
     */
    public void setPasting(boolean pasting) {
        this.pasteMode = pasting;
        if (adapter != null) {
            adapter.hideHiddenButtons(true);
        }
    }

    /**
     * context must be the Activity whose current layout contains operation_copy_layout, because
     * the view is looked up there on each call.
     */
    public void setCopyLayoutVisible(boolean visible) {
        LinearLayout layout = (LinearLayout) ((Activity)context).findViewById(R.id.operation_copy_layout);
        if (visible) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    public String getFileName(int index) {
        // Out-of-range indexes return null instead of throwing. With three names, index 3 and
        // index -1 both give null.
        if (index > fileNames.size() - 1 || index < 0)
            return null;

        return fileNames.get(index);
    }

    /**
     * Clears and refills the shared list element by element, so the caller's list is not kept.
     * Requires a non-null adapter for the change notification.
     */
    public void setFileNames(ArrayList<String> fileList){
        if(!fileNames.isEmpty()){
            fileNames.clear();
        }

        for(String s : fileList){
            fileNames.add(s);
        }
        adapter.notifyDataSetChanged();
    }

    private DisplayImageOptions createImageOptions() {
        // RGB_565 stores two bytes per pixel. resetViewBeforeLoading clears a recycled row's old
        // picture while the new one loads, and results are kept in both memory and disk caches.
        return new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(false)
                .build();
    }

    /**
     * Decodes a bitmap on the executor and hands it back through a Handler. The no-argument
     * Handler binds to the calling thread's Looper, so callers must be on a Looper thread such as
     * the UI thread, and the callback runs there.
     */
    public void loadThumbnail(final BitmapCache cache, final int fileType, final ImageView imageView, final String path,
                              final BitmapCallback callback, final int width, final int height) {
        final Handler handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);

                // A null bitmap, for example from a file the decoder cannot read, or a null view,
                // is reported as onFailure.
                if (imageView == null || msg.obj == null) {
                    callback.onFailure();
                } else {
                    final Bitmap bmp = (Bitmap) msg.obj;
                    // The bitmap is cached even when the row has since moved on, so a later
                    // getView for this path finds it.
                    cache.addBitmap(path, bmp);

                    // The tag is compared by reference with the path string given to this call. If
                    // getView has since tagged the view with another video's path, the result is
                    // not delivered and the recycled row does not get the stale thumbnail.
                    if (imageView.getTag() == path) {
                        callback.onBitmapLoaded(bmp);
                    }
                }
            }
        };

        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bmp;
                // type 1 is a video file
                if (fileType == 1) {
                    bmp = ThumbnailUtils.createVideoThumbnail(path,
                            Thumbnails.MINI_KIND);
                } else {
                    // Any type other than 1 is decoded from the file through BitmapUtils, sampled
                    // against the requested width and height.
                    bmp = BitmapUtils.decodeSampledBitmap(path, width, height);
                }

                // obtainMessage takes a message from the shared pool. Sending it moves the bitmap
                // from the worker thread to the Handler's thread.
                final Message msg = handler.obtainMessage();
                msg.obj = bmp;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Returns the live list, not a copy. It may be null before anything is selected.
     */
    public ArrayList<String> getSelectedFiles(){
        return selectedFiles;
    }

    /**
     * Inner class, so it reads and changes the browser's fileNames, selection state and pasteMode
     * directly.
     */
    public class FileListAdapter extends ArrayAdapter<String>{

        private LinearLayout hiddenButtons;
        private int thumbSize = 0;
        private ImageSize thumbImageSize;
        private BitmapCache thumbCache;

        public FileListAdapter(){
            super(context, R.layout.file_list_item, fileNames);
            // One square size is used for image loads through thumbImageSize and for video
            // decoding through loadThumbnail.
            thumbSize = DisplayUtils.dpToPx(48.0F);
            thumbImageSize = new ImageSize(thumbSize, thumbSize);
            // Initialize bitmap cache
            final int maxMemory = (int) Runtime.getRuntime().maxMemory();
            // One eighth of the heap limit in bytes. For example, a 268435456-byte limit gives
            // 33554432 for the thumbnail cache.
            final int cacheSize = maxMemory / 8;
            thumbCache = BitmapCache.getInstance(cacheSize);
        }

        /**
         * Finds the current directory's position list, or starts a new one, then adds or removes
         * both the row position and the path, and stores the list back. For example, tapping row 2
         * (/sdcard/a.txt) with nothing selected records {2} and the path. A second tap removes
         * both, leaving an empty list, after which getView hides the bar outside paste mode.
         */
        public void toggleSelection(int position, String file){
            ArrayList<Integer> dirSelection = null;
            if(fileNavigator == null || selectedPositions == null || selectedPositions.size() <= 0 || !selectedPositions.containsKey(fileNavigator.getCurrentDir())){
                dirSelection = new ArrayList<Integer>();
            }else{
                dirSelection = selectedPositions.get(fileNavigator.getCurrentDir());
            }
            if(selectedFiles == null){
                dirSelection.add(Integer.valueOf(position));
                addSelectedFile(file);
            }else{
                if(selectedFiles.contains(file)){
                    if(dirSelection.contains(Integer.valueOf(position))){
                        // Removes by Integer object. remove(int) would instead drop the element at
                        // index position.
                        dirSelection.remove(new Integer(position));
                    }
                    selectedFiles.remove(file);
                }else{
                    dirSelection.add(Integer.valueOf(position));
                    addSelectedFile(file);
                }
            }

            notifyDataSetChanged();
            // The list is stored again because a new list created above is not yet in the map.
            selectedPositions.put(fileNavigator.getCurrentDir(), dirSelection);
        }

        /**
         * Shows the bar and enters selection mode. getView calls it whenever the current directory
         * has a checked row.
         */
        public void showHiddenButtons(){
            LinearLayout layout = (LinearLayout) ((Activity)context).findViewById(R.id.hidden_buttons);
            selectionMode = true;
            layout.setVisibility(View.VISIBLE);
        }

        /**
         * Always clears every directory's row marks. Only clear decides whether selectedFiles is
         * emptied too, which is how paste keeps its sources.
         */
        public void hideHiddenButtons(boolean clear){
            hiddenButtons = (LinearLayout) ((Activity)context).findViewById(R.id.hidden_buttons);
            hiddenButtons.setVisibility(View.GONE);
            selectionMode = false;
            if(selectedPositions != null){
                selectedPositions.clear();
            }

            if(clear && selectedFiles != null && !selectedFiles.isEmpty()){
                selectedFiles.clear();
            }
            if(selectedFiles != null && !selectedFiles.isEmpty()){
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View row = null;

            // Each row's File is built from the current directory plus the listed name, so
            // fileNames must belong to that directory.
            final String path =fileNavigator.getCurrentDir();
            final ArrayList<Integer> selectedPosition = selectedPositions.get(path);
            final File file = new File(path + "/" + fileNames.get(position));
            // A new row is inflated only when no recycled view is given. Otherwise the holder
            // stored in its tag is reused.
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.file_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.topView = (TextView)row.findViewById(R.id.top_view);
                viewHolder.bottomView = (TextView)row.findViewById(R.id.bottom_view);
                viewHolder.iconView = (ImageView)row.findViewById(R.id.row_image);
                viewHolder.selectIcon = (ImageView)row.findViewById(R.id.select_icon);
                row.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
                row = convertView;
            }

            // The listener is set again on every bind so it captures this row's position and file
            // rather than those of a recycled row.
            viewHolder.selectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelection(position, file.getAbsolutePath());
                }
            });

            if(selectedPosition != null && selectedPosition.contains(position)){
                viewHolder.selectIcon.setSelected(true);
            }else{
                viewHolder.selectIcon.setSelected(false);
            }
            // The bar's visibility follows the current directory on every bind. Outside paste
            // mode, a directory with no checked rows clears selectedFiles, including paths picked
            // in other directories.
            if(selectedPosition != null && selectedPosition.size() > 0){
                showHiddenButtons();
            }else{
                //Normal status
                if(!pasteMode){
                    hideHiddenButtons(true);
                }
            }

            viewHolder.topView.setTextColor(textColor);
            viewHolder.bottomView.setTextColor(textColor);

            if(file != null && file.isFile()){
                final String strFileName = file.toString();
                // Takes the text after the last dot of the full path. A name without a dot, such
                // as /sdcard/README, gives the whole path and falls through to the text icon.
                // /sdcard/my.dir/file gives "dir/file".
                String extension = strFileName.substring(strFileName.lastIndexOf(".") + 1);
                if(extension.equalsIgnoreCase("pdf")){
                    viewHolder.iconView.setImageResource(R.drawable.thumb_pdf_icon);
                }else if(extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("wma")
                        || extension.equalsIgnoreCase("m4a") || extension.equalsIgnoreCase("m4p")){
                    viewHolder.iconView.setImageResource(R.drawable.thumb_music_icon);

                }else if(extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg")
                        || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("gif")
                        || extension.equalsIgnoreCase("tiff")){
                    if (!TextUtils.isEmpty(file.getPath())) {
                        ImageLoader.getInstance().displayImage("file://"+ file.getPath(), new ImageViewAware(viewHolder.iconView),
                                createImageOptions(), thumbImageSize, null, null);
                    } else {
                        viewHolder.iconView.setImageResource(R.drawable.thumb_picture_icon);
                    }
                }else if(extension.equalsIgnoreCase("zip") || extension.equalsIgnoreCase("gzip")
                        || extension.equalsIgnoreCase("gz")){
                    viewHolder.iconView.setImageResource(R.drawable.thumb_zip_icon);

                }else if(extension.equalsIgnoreCase("m4v") || extension.equalsIgnoreCase("wmv")
                        || extension.equalsIgnoreCase("3gp") || extension.equalsIgnoreCase("mp4")){
                    if (!TextUtils.isEmpty(file.getPath())) {
                        // The tag is set before any load starts, so loadThumbnail's handler can
                        // tell whether this view still shows this path.
                        viewHolder.iconView.setTag(file.getPath());

                        // A cache hit is shown at once. A miss starts an asynchronous decode with
                        // type 1 (video).
                        Bitmap bmp = thumbCache.getBitmap(file.getPath());
                        if (bmp == null) {
                            final ViewHolder capturedHolder = viewHolder;
                            loadThumbnail(thumbCache , 1, viewHolder.iconView,
                                    file.getPath(), new BitmapCallback() {

                                        @Override
                                        public void onBitmapLoaded(Bitmap bmp) {
                                            if (bmp != null) {
                                                // Adds to the cache again after the handler already
                                                // did so. Re-adding the same key and bitmap changes
                                                // nothing shown.
                                                thumbCache.addBitmap(file.getPath(), bmp);
                                                capturedHolder.iconView.setImageBitmap(bmp);
                                            }
                                        }

                                        @Override
                                        public void onFailure() {
                                            // Unreadable videos, or those without a frame, get the
                                            // generic movie icon.
                                            capturedHolder.iconView.setImageResource(R.drawable.thumb_movies_icon);
                                        }
                                    }, thumbSize, thumbSize);
                        } else {
                            viewHolder.iconView.setImageBitmap(bmp);
                        }
                    } else {
                        viewHolder.iconView.setImageResource(R.drawable.thumb_movies_icon);
                    }
                } else if(extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx")){
                    viewHolder.iconView.setImageResource(R.drawable.thumb_word_icon);
                }else if(extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx")){
                    viewHolder.iconView.setImageResource(R.drawable.thumb_excel_icon);
                }else if(extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx")){
                    viewHolder.iconView.setImageResource(R.drawable.thumb_ppt_icon);
                }else if(extension.equalsIgnoreCase("html")){
                    viewHolder.iconView.setImageResource(R.drawable.thumb_html_icon);
                }else if(extension.equalsIgnoreCase("xml")){
                    viewHolder.iconView.setImageResource(R.drawable.thumb_xml_icon);
                }else if(extension.equalsIgnoreCase("conf")){
                    viewHolder.iconView.setImageResource(R.drawable.thumb_config_icon);
                }else if(extension.equalsIgnoreCase("apk")){
                    viewHolder.iconView.setImageResource(R.drawable.thumb_app_icon);
                }else if(extension.equalsIgnoreCase("jar")){
                    viewHolder.iconView.setImageResource(R.drawable.thumb_zip_icon);
                }else{
                    viewHolder.iconView.setImageResource(R.drawable.thumb_text_icon);
                }

            }else if(file != null && file.isDirectory()){
                if(file.canRead()){ //Folder with reading permission
                    viewHolder.iconView.setImageResource(R.drawable.thumb_dir_icon);
                }else{//Folder with no reading permission
                    viewHolder.iconView.setImageResource(R.drawable.thumb_dir_icon);
                }
            }

            /* Uses modified date as a detail information below name */
            String details = FormatUtils.formatDate(file.lastModified());
            if(file.isFile()){
                details = Formatter.formatFileSize(context, file.length());
                viewHolder.bottomView.setText(details);
            }else{
                viewHolder.bottomView.setText(details);
            }

            viewHolder.topView.setText(file.getName());
            return row;
        }

        /**
         * Creates the list on first use. It does not check for duplicates; toggleSelection's
         * contains check is what prevents them.
         */
        private void addSelectedFile(String file){
            if(selectedFiles == null){
                selectedFiles = new ArrayList<String>();
            }
            selectedFiles.add(file);
        }
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder{
        TextView topView;
        TextView bottomView;
        ImageView iconView;
        ImageView selectIcon;
    }

    private void showDeleteDialog(Context context, String[] files) {
        DeleteDialog dialog = new DeleteDialog(context, files);
        dialog.show();
    }

    /**
     * Confirmation dialog for deleting the given paths. Confirming starts a delete task and
     * cancelling only clears the selection.
     */
    public class DeleteDialog extends BaseDialog {
        private Context context;
        private String[] files;

        public DeleteDialog(Context context, String[] files) {
            super(context);
            this.context = context;
            this.files = files;
        }

        @Override
        protected View createContentView() {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.dialog_delete_filesystem_layout, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            TextView ok = (TextView)view.findViewById(R.id.dialog_ok);
            TextView cancel = (TextView)view.findViewById(R.id.dialog_cancel);
            TextView content = (TextView)view.findViewById(R.id.confirm_content);
            if (files != null) {
                // Zero or one path uses the single-item wording, and more paths use the plural
                // wording. Both strings get the count as text.
                if (files.length <= 1) {
                    content.setText(context.getString(R.string.delete_one_comfirm_colon, String.valueOf(files.length)));
                } else {
                    content.setText(context.getString(R.string.delete_comfirm_colon, String.valueOf(files.length)));
                }
            }

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.hideHiddenButtons(true);
                    dismiss();
                }
            });

            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task gets the array built in onClick, so clearing selectedFiles on the
                    // next line does not affect which files are deleted.
                    new FileOperationTask(5).execute(files);
                    adapter.hideHiddenButtons(true);
                    dismiss();
                }
            });
            return view;
        }
    }

    /**
     * Mode codes: 0 search, 1 copy, 2 unzip, 3 unzip to a location, 4 zip, 5 delete. Within this
     * class, instances are created with modes 1, 2, 3 and 5.
     */
    private class FileOperationTask extends AsyncTask<String, Void, ArrayList<String>> {

        private ProgressDialog progressDialog;
        // Can be a search, copy, unzip, zip or delete operation
        private int mode;
        private String searchPath;
        /**
         * Defaults to 0 and is only written by copy, where it keeps the first nonzero code
         * FileNavigator returns.
         */
        private int resultCode;

        private FileOperationTask(int mode) {
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            // Every dialog is indeterminate, and only search can be cancelled by the user. A mode
            // outside 0 to 5 leaves progressDialog null.
            switch (mode) {
                case 1: // copy
                    progressDialog = ProgressDialog.show(context, "Copying", "Copying file...", true, false);
                    break;
                case 0: // search
                    progressDialog = ProgressDialog.show(context, "Searching", "Searching current file system...", true, true);
                    break;
                case 5: // delete
                    progressDialog = ProgressDialog.show(context, "Deleting", "Deleting files...", true, false);
                    break;
                case 4: // zip
                    progressDialog = ProgressDialog.show(context, "Zipping", "Zipping folder...", true, false);
                    break;
                case 3: // unzip to a given location
                    progressDialog = ProgressDialog.show(context, "Unzipping", "Unpacking zip file please wait...", true, false);
                    break;
                case 2: // unzip
                    progressDialog = ProgressDialog.show(context, "Unzipping", "Unpacking zip file please wait...", true, false);
                    break;
            }
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            // Runs on AsyncTask's worker thread, so the FileNavigator calls stay off the UI
            // thread. onPostExecute then runs on the UI thread.
            return runOperation(params);
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            showResult(result);
        }

        /**
         * Returns a list only for search. Every other mode returns null, which showResult treats
         * as a count of 0.
         */
        protected ArrayList<String> runOperation(String... params) {
            int count = 0;
            int i = 0;
            ArrayList<String> list = null;

            switch (mode) {
                case 1: // copy
                    count = params.length;
                    if (selectedFiles != null && !selectedFiles.isEmpty()) {
                        for (i = 1; i < count; i++) {
                            // In this branch params[0] is the target directory and every later
                            // entry is a source path, as built by copySelectedTo. resultCode keeps
                            // the first failure, so the toast in showResult reports any file that
                            // was not copied.
                            int code = fileNavigator.copy(params[i], params[0]);
                            // A move is a copy followed by deleting the source, one file at a
                            // time, once that copy succeeded. moveMode is cleared after the pass,
                            // so the next paste copies unless move is chosen again.
                            if(moveMode && code == 0){
                                fileNavigator.delete(params[i]);
                            }
                            if(resultCode == 0){
                                resultCode = code;
                            }
                        }
                    } else {
                        // Without a selection, params are read the other way round, as source
                        // first and target second. For example, {"/sdcard/a.txt", "/sdcard/Dst"}.
                        resultCode = fileNavigator.copy(params[0], params[1]);

                        if(moveMode && resultCode == 0){
                            fileNavigator.delete(params[0]);
                        }
                    }
                    moveMode = false;
                    break;

                case 0: // search
                    searchPath = params[0];
                    // Searches from the navigator's current directory for the given query. The
                    // query is kept so the not-found toast can repeat it.
                    list = fileNavigator.search(fileNavigator.getCurrentDir(), searchPath);
                    break;

                case 5: // delete
                    count = params.length;
                    for (i = 0; i < count; i++) {
                        // Every path is handed to delete, and its result is not checked.
                        fileNavigator.delete(params[i]);
                    }

                    break;

                case 4: // zip
                    fileNavigator.zip(params[0]);
                    break;

                case 3: // unzip to a given location
                    fileNavigator.unzipTo(params[0], params[1], params[2]);
                    break;

                case 2: // unzip
                    fileNavigator.unzip(params[0], params[1]);
                    break;

            }
            return list;
        }

        /**
         * Runs on the UI thread after the operation. Each mode dismisses its progress dialog and
         * updates the list or shows results.
         */
        protected void showResult(final ArrayList<String> result) {
            int count;
            if (result != null) { // Note: In search mode
                count = result.size();
            } else {
                count = 0;
            }

            switch (mode) {
                case 1: // copy
                    // Ends selection and paste after copying, so later binds may hide the bar
                    // again.
                    if (selectedFiles != null && !selectedFiles.isEmpty()) {
                        selectionMode = false;
                        selectedFiles.clear();
                    }
                    pasteMode = false;

                    if (resultCode == 0) {
                        Toast.makeText(context, context.getString(R.string.copied_pasted_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, context.getString(R.string.copied_pasted_failed), Toast.LENGTH_SHORT).show();
                    }
                    progressDialog.dismiss();
                    // The list is reloaded after the dialog closes, then the paste layout is
                    // hidden.
                    refresh();
                    setCopyLayoutVisible(false);
                    break;
                case 0: // search
                    if (count == 0) {
                        Toast.makeText(context, "Couldn't find " + searchPath, Toast.LENGTH_SHORT).show();
                    } else {
                        String tempStr;
                        CharSequence[] display = new CharSequence[count];
                        for (int i = 0; i < count; i++) {
                            tempStr = result.get(i);
                            // Shows only the part after the last slash. For example,
                            // "/sdcard/Music/a.mp3" becomes "a.mp3".
                            display[i] = tempStr.substring(tempStr.lastIndexOf("/") + 1, tempStr.length());
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Found " + count + " file(s)");
                        builder.setItems(display, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String location = result.get(which);
                                // Tapping a hit lists its parent folder. For example,
                                // "/sdcard/Music/a.mp3" leads to "/sdcard/Music".
                                location = location.substring(0, location.lastIndexOf("/"));
                                setFileNames(fileNavigator.listDir(location, true));
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    progressDialog.dismiss();
                    break;

                case 5: // delete
                    // The selection is cleared here as well because this task can finish after the
                    // dialog already emptied it. The guard skips the clear when it is null or
                    // empty.
                    if (selectedFiles != null && !selectedFiles.isEmpty()) {
                        selectedFiles.clear();
                        selectionMode = false;
                    }
                    // Reloads the current directory so deleted entries disappear. Zip and both
                    // unzip modes below reload it the same way to show new entries.
                    setFileNames(fileNavigator.listDir(fileNavigator.getCurrentDir(), true));
                    progressDialog.dismiss();
                    break;

                case 4: // zip
                    setFileNames(fileNavigator.listDir(fileNavigator.getCurrentDir(), true));
                    progressDialog.dismiss();
                    break;

                case 3: // unzip to a given location
                    setFileNames(fileNavigator.listDir(fileNavigator.getCurrentDir(), true));
                    progressDialog.dismiss();
                    break;

                case 2: // unzip
                    setFileNames(fileNavigator.listDir(fileNavigator.getCurrentDir(), true));
                    progressDialog.dismiss();
                    break;
            }
        }
    }
}
