/*
 * Plain mutable data holder for a labelled, ranked, checkable entry.
 */
package com.leaf.filemaster.recycle.model;

public class RecycleEntry {
    public String label;
    //顺序
    public int rank;

    //是否选中
    public boolean checked;
}
