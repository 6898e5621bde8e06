/*
 * Custom view that draws a stroked ring, either as one full circle or, after setChart, as
 * consecutive coloured arcs whose sweeps come from the angle list. The radius is taken from the
 * view size when the window gains focus, and onDraw centres the arcs in the view.
 */
package com.leaf.filemaster.storage.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.leaf.filemaster.util.DisplayUtils;

import java.util.List;

import superfile.file.manager.R;

public class CustomAnalyseChart extends View {

	private Paint paint;
	private int viewWidth;
	private int viewHeight;
	private int radius;
	private int padding;
	private RectF arcBounds;
	private List<Integer> colors;
	private List<Integer> angles;
	private int startAngle;

	public CustomAnalyseChart(Context context) {
		super(context);
		initPaint();
	}

	public CustomAnalyseChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public CustomAnalyseChart(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaint();
	}
	private void initPaint(){
		viewWidth = DisplayUtils.dpToPx(200f);
		viewHeight = DisplayUtils.dpToPx(200f);
		paint = new Paint();
		paint.setColor(getResources().getColor(R.color.silver));
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		padding = DisplayUtils.dpToPx(10f);
		startAngle = -90;// 从顶部开始绘制
		paint.setStrokeWidth(DisplayUtils.dpToPx(16f));
	}
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Radius is half the smaller side: a 600 by 400 view gives 200. Until focus is first
		// gained, radius keeps its default of zero.
		if (hasWindowFocus) {
			viewWidth = getWidth();
			viewHeight = getHeight();
			if (viewWidth > viewHeight) {
				radius = viewHeight / 2;
			} else {
				radius = viewWidth / 2;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The ring is inset by padding from the circle, centred in the view.
		arcBounds = new RectF((viewWidth / 2) - radius + padding,
				(viewHeight / 2) - radius + padding,
				(viewWidth / 2) + radius - padding,
				(viewHeight / 2) + radius - padding);

		// Without data the whole ring is drawn in the paint's current colour.
		if (colors == null || angles == null) {
			canvas.drawArc(arcBounds, 0f, 360f, false, paint);
		} else {
			for (int i = 0; i < angles.size(); i++) {
				// When there are fewer colours than angles, the extra arcs reuse the last colour
				// set.
				if (colors.size() > i) {
					paint.setColor(colors.get(i));
				}
				canvas.drawArc(arcBounds, startAngle, angles.get(i), false,
						paint);
				// Each arc starts where the previous one ended; positive sweeps run clockwise on
				// an Android canvas.
				startAngle += angles.get(i);
			}
		}
    }

    /**
     * Keeps the given lists themselves and requests a redraw.
     */
    public void setChart(List<Integer> colors, List<Integer> angles) {
        this.colors = colors;
        this.angles = angles;
        invalidate();
    }

}
