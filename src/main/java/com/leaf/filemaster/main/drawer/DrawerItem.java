/*
 * Mutable holder for one drawer entry's title, icon resource, checked state and click listener,
 * read and written through public fields.
 */
package com.leaf.filemaster.main.drawer;

import com.leaf.filemaster.base.BaseDrawerActivity;

public class DrawerItem {
	public String title;
	public BaseDrawerActivity.DrawerItemClickListener listener;
	public int iconRes;
	public boolean checked;
	
	public DrawerItem() {
		
	}
	
	public DrawerItem(String title) {
		this.title = title;
	}
}
