/*
 * Supplies a ViewPager with one ImageDetailFragment per ImageItem, passing each page the image
 * path and a page size taken from the screen. The size is worked out once, in the constructor, for
 * the orientation at that moment. The list is held by reference, so changes the caller makes to it
 * show up in getCount and getItem.
 */
package com.leaf.filemaster.image;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.leaf.filemaster.util.DisplayUtils;
import com.leaf.filemaster.image.bean.ImageItem;

import java.util.List;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private List<ImageItem> items;
    private int itemWidth;
    private int itemHeight;

    public ImagePagerAdapter(Fragment fragment, List<ImageItem> items) {
        super(fragment.getFragmentManager());
        this.context = fragment.getActivity();
        this.items = items;
        int[] screenSize = DisplayUtils.getScreenSize();
        // In landscape the two entries of the screen size are swapped, so itemWidth takes the
        // second entry and itemHeight takes the first.
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            itemWidth = screenSize[0];
            itemHeight = screenSize[1];
        } else {
            itemWidth = screenSize[1];
            itemHeight = screenSize[0];
        }
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // A null list, or a position past the end of the list, yields a null fragment.
        if (items != null && items.size() > position) {
            ImageItem item = items.get(position);
            Bundle args = new Bundle();
            // A null item still gets a page, but its argument bundle is empty.
            if(item != null) {
                args.putInt("Width", itemWidth);
                args.putInt("Height", itemHeight);
                args.putString("IMAGE_URL", item.path);
            }
            fragment = Fragment.instantiate(context, ImageDetailFragment.class.getName(), args);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }
}
