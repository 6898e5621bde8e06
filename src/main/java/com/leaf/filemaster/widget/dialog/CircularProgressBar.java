/*
 * Indeterminate progress bar that spins a CircularProgressDrawable configured from XML attributes.
 * Each cpb_ attribute falls back to a resource default, and the built drawable replaces the bar's
 * indeterminate drawable.
 */
package com.leaf.filemaster.widget.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import superfile.file.manager.R;

public class CircularProgressBar extends ProgressBar {

  public CircularProgressBar(final Context context) {
    this(context, null);
  }

  public CircularProgressBar(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CircularProgressBar(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    // The layout editor preview skips the styled attributes and takes the Builder's resource
    // defaults.
    if (isInEditMode()) {
      setIndeterminateDrawable(new CircularProgressDrawable.Builder(context).build());
    } else {
      final Resources res = context.getResources();
      final TypedArray a =
          context.obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, defStyle, 0);
      final int color = a.getColor(R.styleable.CircularProgressBar_cpb_color, res.getColor(R.color.cpb_default_color));
      final float strokeWidth =
          a.getDimension(R.styleable.CircularProgressBar_cpb_stroke_width,
              res.getDimension(R.dimen.cpb_default_stroke_width));
      // The default speeds are stored as string resources and parsed as floats, so a non-numeric
      // string there makes parseFloat throw.
      final float sweepSpeed =
          a.getFloat(R.styleable.CircularProgressBar_cpb_sweep_speed,
              Float.parseFloat(res.getString(R.string.cpb_default_sweep_speed)));
      final float rotationSpeed =
          a.getFloat(R.styleable.CircularProgressBar_cpb_rotation_speed,
              Float.parseFloat(res.getString(R.string.cpb_default_rotation_speed)));
      final int colorsId = a.getResourceId(R.styleable.CircularProgressBar_cpb_colors, 0);
      final int minSweepAngle =
          a.getInteger(R.styleable.CircularProgressBar_cpb_min_sweep_angle, res.getInteger(R.integer.cpb_default_min_sweep_angle));
      final int maxSweepAngle =
          a.getInteger(R.styleable.CircularProgressBar_cpb_max_sweep_angle, res.getInteger(R.integer.cpb_default_max_sweep_angle));

      // Recycled only after every attribute has been read, because the TypedArray cannot be used
      // afterwards.
      a.recycle();

      // A colorsId of 0 means the attribute was not set, so colors stays null.
      int[] colors = null;
      if (colorsId != 0)
        colors = res.getIntArray(colorsId);

      final CircularProgressDrawable.Builder builder = new CircularProgressDrawable.Builder(context)
          .setSweepSpeed(sweepSpeed)
          .setRotationSpeed(rotationSpeed)
          .setStrokeWidth(strokeWidth)
          .setMinSweepAngle(minSweepAngle)
          .setMaxSweepAngle(maxSweepAngle);
      // A non-empty colors array takes precedence over cpb_color; an empty or missing one falls
      // back to the single color.
      if (colors != null && colors.length > 0)
        builder.setColors(colors);
      else
        builder.setColor(color);
      setIndeterminateDrawable(builder.build());
    }
  }
}
