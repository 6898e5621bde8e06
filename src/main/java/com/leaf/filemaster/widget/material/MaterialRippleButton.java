package com.leaf.filemaster.widget.material;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button; its layouts give it a pressed-state background.
 */
public class MaterialRippleButton extends Button {

    public MaterialRippleButton(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this two-argument constructor.
     */
    public MaterialRippleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
