package com.leaf.filemaster.model;

/**
 * One tile of the home menu.
 */
public class HomeMenuItem {
    public int iconRes;
    public String title;
    /**
     * Null until setOnMenuClickListener runs; public fields let callers set it directly too.
     */
    public OnMenuClickListener listener;

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.listener = listener;
    }

    public interface OnMenuClickListener {
        void onMenuClick();
    }
}
