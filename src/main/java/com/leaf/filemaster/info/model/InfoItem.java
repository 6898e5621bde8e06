/*
 * One key and value, shown as a single row by InfoFragment's adapter.
 */
package com.leaf.filemaster.info.model;

public class InfoItem {
    public String key;
    public String value;
}
