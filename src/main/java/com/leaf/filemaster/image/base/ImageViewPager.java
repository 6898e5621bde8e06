/*
 * A ViewPager whose touch interception catches IllegalArgumentException thrown by the base class
 * and prints its stack trace. The event is then reported as not intercepted.
 */
package com.leaf.filemaster.image.base;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ImageViewPager extends ViewPager {
    public ImageViewPager(Context context) {
        super(context);
    }

    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;
        // If the superclass throws, result stays false, so the event goes on to the child views
        // instead of starting a page drag.
        try {
            result = super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return result;
    }


}
