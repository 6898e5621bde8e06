/*
 * Shows information about the given paths. A single path gets a detail layout with name, absolute
 * path, size, modified date, MD5, permissions and thumbnail. Several paths get a summary of file
 * and folder counts and total size. The only button dismisses the dialog.
 */
package com.leaf.filemaster.widget.dialog;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leaf.filemaster.util.FormatUtils;
import com.leaf.filemaster.util.MediaFileUtils;

import java.io.File;
import java.util.ArrayList;

import superfile.file.manager.R;

public class ShareDialog extends BaseDialog {

  private Context context;

  private ArrayList<String> paths;

  public ShareDialog(Context context, ArrayList<String> paths) {
    super(context);
    this.context = context;
    this.paths = paths;
  }

  @Override
  protected View createContentView() {
    LayoutInflater inflater = LayoutInflater.from(context);
    ViewGroup layout;
    // A null list falls through to the multi-file layout, whose fields are then left unfilled.
    if (paths != null && paths.size() == 1) {
      // show as single file
      layout = (ViewGroup) inflater.inflate(R.layout.dialog_file_info_layout, null);
    } else {
      layout = (ViewGroup) inflater.inflate(R.layout.dialog_muti_files_info_layout, null);
    }
    layout.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    TextView okButton = (TextView) layout.findViewById(R.id.dialog_ok);
    TextView name = (TextView) layout.findViewById(R.id.dialog_name);
    ImageView image = (ImageView) layout.findViewById(R.id.dialog_image);
    TextView size = (TextView) layout.findViewById(R.id.dialog_size);
    if (paths != null) {
      if (paths.size() == 1) {
        TextView path = (TextView) layout.findViewById(R.id.dialog_path);
        TextView modiTime = (TextView) layout.findViewById(R.id.dialog_modi_time);
        TextView md5 = (TextView) layout.findViewById(R.id.dialog_md5);
        TextView permission = (TextView) layout.findViewById(R.id.dialog_permission);
        // For a path that does not exist, File.length and lastModified return 0, so the size shows
        // 0 bytes and the date is formatted from 0.
        File file = new File(paths.get(0));
        name.setText(file.getName());
        path.setText(file.getAbsolutePath());
        size.setText(Formatter.formatFileSize(context, file.length()));
        modiTime.setText(FormatUtils.formatDate(file.lastModified()));
        md5.setText(MediaFileUtils.fileMd5(file.getAbsolutePath()));
        permission.setText(MediaFileUtils.getPermissionString(file));
        MediaFileUtils.setThumbnail(image, file, true);
      } else {
        TextView number = (TextView) layout.findViewById(R.id.dialog_number);
        // stats holds the file count, folder count and total size as strings; a non-numeric entry
        // makes parseInt or Long.valueOf throw NumberFormatException.
        String[] stats = MediaFileUtils.getSelectionStats(paths);
        // Both counts are shown when both are above 0. Otherwise a count is shown only when it is
        // above 1, so one file with no folders, or one folder with no files, leaves the number
        // view with its layout text.
        if (Integer.parseInt(stats[0]) > 0 && Integer.parseInt(stats[1]) > 0) {
          number.setText(context.getString(R.string.files_colon, stats[0]) + "," + context.getString(R.string.folders_colon, stats[1]));
        } else if (Integer.parseInt(stats[0]) > 1) {
          number.setText(context.getString(R.string.files_colon, stats[0]));
        } else if (Integer.parseInt(stats[1]) > 1) {
          number.setText(context.getString(R.string.folders_colon, stats[1]));
        }
        // stats[2] is the total byte count, formatted in the same units as the single-file size.
        size.setText(Formatter.formatFileSize(context, Long.valueOf(stats[2])));
      }
    }

    okButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    return layout;
  }
}
