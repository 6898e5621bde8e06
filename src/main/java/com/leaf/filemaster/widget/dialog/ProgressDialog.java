/*
 * Loading dialog that shows the loading_progress_dialog layout inside BaseDialog's centred,
 * transparent window. It has no buttons, so the code that shows it must also dismiss it.
 */
package com.leaf.filemaster.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import superfile.file.manager.R;

public class ProgressDialog extends BaseDialog {

  private Context context;

  public ProgressDialog(Context context) {
    super(context);
    this.context = context;
  }

  @Override
  protected View createContentView() {
    LayoutInflater inflater = LayoutInflater.from(context);
    // Inflated without a parent, so the layout params are set by hand below.
    ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.loading_progress_dialog, null);
    layout.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    return layout;
  }
}
