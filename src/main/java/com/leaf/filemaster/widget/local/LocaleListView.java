package com.leaf.filemaster.widget.local;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that reports how far its content is scrolled.
 */
public class LocaleListView extends ListView {

    public LocaleListView(Context context) {
        super(context);
    }

    public LocaleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Vertical scroll offset in px, counting rows above the first visible one at its height.
     */
    public int getScroll() {
        View first = getChildAt(0);
        // An empty list, with no child views, reports 0.
        if (first == null) {
            return 0;
        }
        // Exact only while all rows are as tall as the first: position 3, height 100, top -40
        // gives 340.
        return getFirstVisiblePosition() * first.getHeight() - first.getTop();
    }
}
