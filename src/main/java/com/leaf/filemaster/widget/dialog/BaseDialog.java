package com.leaf.filemaster.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import superfile.file.manager.R;

/**
 * Subclasses supply their view through createContentView, which onCreate wraps in a
 * RelativeLayout. It runs from onCreate, not the constructor, so fields a subclass sets after
 * super() are ready.
 */
public abstract class BaseDialog extends Dialog {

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
    // This has to come before setContentView; the platform rejects window feature requests once
    // content is set.
    requestWindowFeature(1);
    this.getWindow().setFeatureDrawableAlpha(0, 0);
    RelativeLayout contentParent = new RelativeLayout(this.getContext());
    contentParent.addView(this.createContentView(), new RelativeLayout.LayoutParams(-1, -2));
    contentParent.setGravity(17);
    this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    this.setContentView(contentParent, new ViewGroup.LayoutParams(-1, -2));
  }

  protected abstract View createContentView();
}
