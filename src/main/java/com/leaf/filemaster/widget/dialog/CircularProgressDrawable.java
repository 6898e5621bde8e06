/*
 * Draws an indeterminate spinner: a single arc whose start turns with the rotation animator while
 * its length swings between the minimum and maximum sweep angle. The rotation animator loops from
 * 0 to 360 forever. The sweep animator grows the arc and, if it ends without being cancelled,
 * starts the shrink animator. The shrink animator's end advances the color and starts the sweep
 * again. baseOffset grows at each switch so that draw can hold the arc's start fixed while growing
 * and its end fixed while shrinking, which keeps the arc continuous. start and stop drive the loop
 * through the running flag, and each chaining listener carries a cancelled flag so that stop
 * breaks the chain.
 */
package com.leaf.filemaster.widget.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import superfile.file.manager.R;

public class CircularProgressDrawable extends Drawable implements Animatable {

  private static final float SWEEP_SPEED = 1f;
  private static final float ROTATION_SPEED = 1f;
  public static final Interpolator fadeInterpolator = new LinearInterpolator();
  private static final Interpolator linearInterpolator = new LinearInterpolator();
  private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
  /**
   * The bounds inset by half the stroke; onBoundsChange recomputes them and every drawArc call
   * uses them.
   */
  private final RectF arcBounds = new RectF();
  private float strokeWidth;
  private float sweepSpeed;
  private float rotationSpeed;
  private int minSweepAngle;
  private int maxSweepAngle;
  private int colorIndex;
  /**
   * Angle subtracted from the rotation in draw. It only grows: by minSweepAngle at each grow and
   * by 360 minus maxSweepAngle at each shrink.
   */
  private float baseOffset = 0;
  private float sweepAngle;
  private float rotation = 0;
  /**
   * Share of the current sweep that is drawn, 1 when the arc is full; the fade animator lowers it
   * toward 0.
   */
  private float fraction = 1f;
  /**
   * Cycled through by colorIndex at the end of each shrink. It must hold at least one entry,
   * because the constructor reads colors[0].
   */
  private int[] colors;
  private int currentColor;
  private Paint paint;
  private ValueAnimator rotationAnimator;
  private boolean running;
  private boolean restarting;
  private ValueAnimator sweepAnimator;
  /**
   * True while the sweep animator runs and false while the shrink animator runs; draw uses it to
   * choose which end of the arc stays fixed.
   */
  private boolean growing;
  private Interpolator sweepInterpolator;
  private Interpolator rotationInterpolator;
  private ValueAnimator shrinkAnimator;
  private ValueAnimator fadeAnimator;

  /**
   * Reached only through Builder.build; an empty colors array would throw at colors[0].
   */
  private CircularProgressDrawable(final int[] colors, final float strokeWidth, final float sweepSpeed,
                                   final float rotationSpeed, final int minSweepAngle, final int maxSweepAngle,
                                   final CapStyle capStyle, final Interpolator rotationInterpolator, final Interpolator sweepInterpolator) {
    this.sweepInterpolator = sweepInterpolator;
    this.rotationInterpolator = rotationInterpolator;
    this.strokeWidth = strokeWidth;
    this.colorIndex = 0;
    this.colors = colors;
    this.currentColor = this.colors[0];
    this.sweepSpeed = sweepSpeed;
    this.rotationSpeed = rotationSpeed;
    this.minSweepAngle = minSweepAngle;
    this.maxSweepAngle = maxSweepAngle;

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(strokeWidth);
    paint.setStrokeCap(capStyle == CapStyle.ROUNDED ? Paint.Cap.ROUND : Paint.Cap.BUTT);
    paint.setColor(this.colors[0]);

    // setupAnimators reads the speed, angle and interpolator fields, so it must run after they are
    // assigned.
    setupAnimators();
  }

  /**
   * Marks the animation as restarting and applies the current color.
   */
  private void resetColor() {
    restarting = true;
    paint.setColor(currentColor);
  }

  @Override
  public void draw(final Canvas canvas) {
    if (isRunning()) {
      // While growing, the start is fixed relative to the rotation and the end moves forward.
      // While shrinking, draw adds 360 minus the sweep, so the end stays fixed and the start
      // catches up. With rotation 0, baseOffset 0, min 20 and max 300, the grow ends with start 0
      // and sweep 300. beginShrinking then makes baseOffset 60, and the first shrink frame gives
      // -60 + 360 - 300 = 0 with the same sweep, so the arc does not jump.
      float startAngle = rotation - baseOffset;
      float sweepAngle = this.sweepAngle;

      if (!growing) {
        startAngle += (360 - sweepAngle);
      }

      startAngle %= 360f;

      // A partial fraction trims the arc from its start so the end stays put: a sweep of 200 at
      // fraction 0.5 becomes 100, with the start moved 100 degrees forward.
      if (fraction < 1f) {
        final float newSweepAngle = sweepAngle * fraction;
        startAngle += (sweepAngle - newSweepAngle);
        startAngle %= 360f;
        sweepAngle = newSweepAngle;
      }
      canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
    }
  }

  @Override
  public void setAlpha(final int alpha) {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(final ColorFilter cf) {
    paint.setColorFilter(cf);
  }

  @Override
  public int getOpacity() {
    // TRANSLUCENT because the arc covers only part of the bounds and the rest is left unpainted.
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  protected void onBoundsChange(final Rect bounds) {
    super.onBoundsChange(bounds);
    // Insetting by half the stroke plus half a pixel keeps the stroke inside the bounds: bounds
    // from 0 to 100 with a stroke of 8 give an arc box from 4.5 to 95.5.
    arcBounds.left = bounds.left + strokeWidth / 2f + .5f;
    arcBounds.right = bounds.right - strokeWidth / 2f - .5f;
    arcBounds.top = bounds.top + strokeWidth / 2f + .5f;
    arcBounds.bottom = bounds.bottom - strokeWidth / 2f - .5f;
  }

  private void beginGrowing() {
    growing = true;
    // The shrink ended at the minimum sweep, so adding that same amount puts the new grow's start
    // where the shrunken arc started, modulo 360.
    baseOffset += minSweepAngle;
  }

  private void beginShrinking() {
    growing = false;
    // Adding 360 minus the maximum sweep makes the shrinking formula in draw give the same start
    // angle the grow ended on.
    baseOffset += (360 - maxSweepAngle);
  }

  private void setupAnimators() {
    rotationAnimator = ValueAnimator.ofFloat(0f, 360f);
    rotationAnimator.setInterpolator(rotationInterpolator);
    // 2000 ms per turn at speed 1, so a rotation speed of 2 gives 1000 ms.
    rotationAnimator.setDuration((long) (2000f / rotationSpeed));
    rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(final ValueAnimator animation) {
        final float angle = animation.getAnimatedFraction() * 360f;
        setRotation(angle);
      }
    });

    // Repeats without end; only cancelAnimators stops it.
    rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
    rotationAnimator.setRepeatMode(ValueAnimator.RESTART);

    sweepAnimator = ValueAnimator.ofFloat(minSweepAngle, maxSweepAngle);
    sweepAnimator.setInterpolator(sweepInterpolator);
    // 600 ms at speed 1; the shrink uses the same duration, so both halves of a cycle take equally
    // long.
    sweepAnimator.setDuration((long) (600f / sweepSpeed));
    sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(final ValueAnimator animation) {
        final float fraction = animation.getAnimatedFraction();
        float angle;
        // With getAnimatedFraction() at 0.5, min 20 and max 300, a restarting pass gives 150 and a normal pass gives
        // 20 + 140 = 160.
        if (restarting) {
          angle = fraction * maxSweepAngle;
        } else {
          angle = (fraction * (maxSweepAngle - minSweepAngle)) + minSweepAngle;
        }
        setSweepAngle(angle);
      }
    });
    sweepAnimator.addListener(new Animator.AnimatorListener() {
      boolean cancelled = false;

      @Override
      public void onAnimationStart(final Animator animation) {
        // Cleared each time onAnimationStart is called here, so a cancellation from an earlier run does not
        // block the chaining below.
        cancelled = false;
        // growing is set here as well as in beginGrowing, so the first pass launched by start()
        // also draws as growing.
        growing = true;
      }

      @Override
      public void onAnimationRepeat(final Animator animation) {
      }

      @Override
      public void onAnimationEnd(final Animator animation) {
        // Shrinking is chained only when onAnimationCancel has not run since the last onAnimationStart; restarting ends after
        // the first full grow.
        if (!cancelled) {
          restarting = false;
          beginShrinking();
          shrinkAnimator.start();
        }
      }

      @Override
      public void onAnimationCancel(final Animator animation) {
        cancelled = true;
      }
    });

    shrinkAnimator = ValueAnimator.ofFloat(maxSweepAngle, minSweepAngle);
    shrinkAnimator.setInterpolator(sweepInterpolator);
    shrinkAnimator.setDuration((long) (600f / sweepSpeed));
    shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(final ValueAnimator animation) {
        final float fraction = animation.getAnimatedFraction();
        // Mirrors the grow: with getAnimatedFraction() at 0.25, max 300 and min 20, the sweep is 300 - 70 = 230.
        final float angle = maxSweepAngle - (fraction * (maxSweepAngle - minSweepAngle));
        setSweepAngle(angle);

        final long duration = animation.getDuration();
        final long playTime = animation.getCurrentPlayTime();
        // This is float division, so a zero from getDuration() gives NaN or Infinity instead of throwing;
        // NaN fails the 0.7 test.
        final float animFraction = (float) playTime / duration;
        if (colors.length > 1 && animFraction > 0.7f) {
          paint.setColor(currentColor);
        }
      }
    });
    shrinkAnimator.addListener(new Animator.AnimatorListener() {

      boolean cancelled;

      @Override
      public void onAnimationStart(final Animator animation) {
        cancelled = false;
      }

      @Override
      public void onAnimationRepeat(final Animator animation) {
      }

      @Override
      public void onAnimationEnd(final Animator animation) {
        if (!cancelled) {
          beginGrowing();

          // With three colors, colorIndex 2 wraps to 0.
          colorIndex = (colorIndex + 1) % colors.length;
          currentColor = colors[colorIndex];
          paint.setColor(currentColor);

          // Starts the next grow, which closes the grow/shrink loop; it continues until onAnimationCancel sets
          // cancelled on one of the two listeners.
          sweepAnimator.start();
        }
      }

      @Override
      public void onAnimationCancel(final Animator animation) {
        cancelled = true;
      }
    });

    fadeAnimator = ValueAnimator.ofFloat(1f, 0f);
    fadeAnimator.setInterpolator(fadeInterpolator);
    // The fade lasts 200 ms whatever the speed settings are.
    fadeAnimator.setDuration(200);
    fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      @Override
      public void onAnimationUpdate(final ValueAnimator animation) {
        // The fraction goes from 1 to 0 over the fade, shortening the drawn arc in draw.
        setFraction(1f - animation.getAnimatedFraction());
      }
    });
    fadeAnimator.addListener(new Animator.AnimatorListener() {

      private boolean cancelled;

      @Override
      public void onAnimationStart(final Animator animation) {
        cancelled = false;
      }

      @Override
      public void onAnimationRepeat(final Animator animation) {
      }

      @Override
      public void onAnimationEnd(final Animator animation) {
        // The fraction is restored to 1 on every end, cancelled or not, so a later start draws the
        // full arc.
        setFraction(1f);
        if (!cancelled) {
          stop();
        }
      }

      @Override
      public void onAnimationCancel(final Animator animation) {
        cancelled = true;
      }
    });
  }

  @Override
  public void start() {
    // Calling start while running does nothing, so the animators are never started twice.
    if (!isRunning()) {
      running = true;
      // resetColor sets restarting, so the first grow runs from 0 rather than from minSweepAngle
      // and the arc appears from nothing.
      resetColor();
      rotationAnimator.start();
      sweepAnimator.start();
      invalidateSelf();
    }
  }

  @Override
  public void stop() {
    if (isRunning()) {
      // Cleared before cancel() is called on the animators; draw checks this flag, so nothing is
      // painted after it is cleared.
      running = false;
      cancelAnimators();
      invalidateSelf();
    }
  }

  private void cancelAnimators() {
    // ValueAnimator.cancel calls onAnimationCancel before onAnimationEnd, so each listener's
    // cancelled flag is set in time to keep the grow/shrink chain from starting again.
    rotationAnimator.cancel();
    sweepAnimator.cancel();
    shrinkAnimator.cancel();
    fadeAnimator.cancel();
  }

  @Override
  public boolean isRunning() {
    return running;
  }

  public void setRotation(final float rotation) {
    this.rotation = rotation;
    // invalidateSelf asks the drawable's callback to redraw, so each animator frame repaints.
    invalidateSelf();
  }

  public void setSweepAngle(final float sweepAngle) {
    this.sweepAngle = sweepAngle;
    invalidateSelf();
  }

  private void setFraction(final float fraction) {
    this.fraction = fraction;
    invalidateSelf();
  }

  public enum CapStyle {
    NORMAL, ROUNDED
  }

  public static class Builder {

    private float strokeWidth;
    private float sweepSpeed;
    private float rotationSpeed;
    private int minSweepAngle;
    private int maxSweepAngle;
    private CapStyle capStyle;
    private int[] colors;
    /**
     * This Builder has no setter for the interpolators or for capStyle, so these defaults and
     * ROUNDED are always used.
     */
    private Interpolator sweepInterpolator = decelerateInterpolator;
    private Interpolator rotationInterpolator = linearInterpolator;

    public Builder(final Context context) {
      initDefaults(context);
    }

    private void initDefaults(final Context context) {
      strokeWidth = context.getResources().getDimension(R.dimen.cpb_default_stroke_width);
      // Both speeds default to 1, which gives the 2000 ms and 600 ms durations.
      sweepSpeed = SWEEP_SPEED;
      rotationSpeed = ROTATION_SPEED;
      colors = new int[]{context.getResources().getColor(R.color.cpb_default_color)};
      minSweepAngle = context.getResources().getInteger(R.integer.cpb_default_min_sweep_angle);
      maxSweepAngle = context.getResources().getInteger(R.integer.cpb_default_max_sweep_angle);
      capStyle = CapStyle.ROUNDED;
    }

    public Builder setColor(final int color) {
      // Replaces any array passed to setColors earlier; whichever of the two is called last wins.
      colors = new int[]{color};
      return this;
    }

    public Builder setColors(final int[] colors) {
      ArgumentChecks.checkColors(colors);
      this.colors = colors;
      return this;
    }

    public Builder setSweepSpeed(final float sweepSpeed) {
      ArgumentChecks.checkSpeed(sweepSpeed);
      this.sweepSpeed = sweepSpeed;
      return this;
    }

    public Builder setRotationSpeed(final float rotationSpeed) {
      ArgumentChecks.checkSpeed(rotationSpeed);
      this.rotationSpeed = rotationSpeed;
      return this;
    }

    public Builder setMinSweepAngle(final int minSweepAngle) {
      ArgumentChecks.checkAngle(minSweepAngle);
      this.minSweepAngle = minSweepAngle;
      return this;
    }

    public Builder setMaxSweepAngle(final int maxSweepAngle) {
      ArgumentChecks.checkAngle(maxSweepAngle);
      this.maxSweepAngle = maxSweepAngle;
      return this;
    }

    public Builder setStrokeWidth(final float strokeWidth) {
      ArgumentChecks.checkPositiveOrZero(strokeWidth, "StrokeWidth");
      this.strokeWidth = strokeWidth;
      return this;
    }

    /**
     * Each call creates a new drawable with its own animators, built from the current settings.
     */
    public CircularProgressDrawable build() {
      return new CircularProgressDrawable(colors, strokeWidth, sweepSpeed, rotationSpeed,
          minSweepAngle, maxSweepAngle, capStyle, rotationInterpolator, sweepInterpolator);
    }
  }
}
