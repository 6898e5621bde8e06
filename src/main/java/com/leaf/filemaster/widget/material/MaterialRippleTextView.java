package com.leaf.filemaster.widget.material;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A clickable text; its layouts give it a pressed-state background.
 */
public class MaterialRippleTextView extends TextView {

    public MaterialRippleTextView(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this constructor, so the view can be declared in XML.
     */
    public MaterialRippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
