package com.leaf.filemaster.widget.viewpage;

import android.content.Context;
import android.util.AttributeSet;

import com.astuetz.PagerSlidingTabStrip;

/**
 * The tab strip bound to a ViewPager, showing its page titles.
 */
public class MyPagerSlidingTabStrip extends PagerSlidingTabStrip {

    public MyPagerSlidingTabStrip(Context context) {
        super(context);
    }

    public MyPagerSlidingTabStrip(Context context, AttributeSet attrs) {
        // Inflation from XML uses this constructor; passing attrs on lets the strip's layout
        // attributes apply.
        super(context, attrs);
    }

    public MyPagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
