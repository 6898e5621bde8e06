/*
 * Gives each dialog in this package a window with no title and a transparent background, and
 * places the subclass's view inside it. Subclasses supply only createContentView. onCreate wraps
 * that view in a centred RelativeLayout that fills the width and wraps its height.
 */
package com.leaf.filemaster.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import superfile.file.manager.R;

public abstract class BaseDialog extends Dialog {

  /**
   * The one-argument constructor uses this theme, so subclasses that call super(context) get it.
   */
  private static int defaultTheme = R.style.DialogNoTitle;

  public BaseDialog(Context context) {
    this(context, defaultTheme);
  }

  public BaseDialog(Context context, int theme) {
    super(context, theme);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This request comes before setContentView below, because the window rejects feature requests
    // once content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
    RelativeLayout contentParent = new RelativeLayout(this.getContext());
    // createContentView runs here, after the subclass constructor has finished, so subclass fields
    // such as context are already assigned.
    contentParent.addView(this.createContentView(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    contentParent.setGravity(Gravity.CENTER);
    this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    this.setContentView(contentParent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  protected abstract View createContentView();
}
