/*
 * Supplies a pager's pages from a list of tabs, each a fragment class name plus arguments, using
 * the child fragment manager of the hosting fragment. addTab appends to parallel lists at the same
 * index and notifies the pager, and getItem later builds the fragment for a position from its
 * class name. The fragments currently attached are tracked by position so callers can reach them
 * through getFragmentAt. The first page can be drawn at half width, a choice read from a boolean
 * resource and changeable through setHalfWidthFirstPage.
 */
package com.leaf.filemaster.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Locale;

import superfile.file.manager.R;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    
    Context context;
    /**
     * tabs, tabTitles, tabWeights and tabTags only grow together in addTab, so index i in each
     * list describes the same tab.
     */
    ArrayList<TabInfo> tabs = new  ArrayList<TabInfo>();
    ArrayList<String> tabTitles = new  ArrayList<String>();
    ArrayList<Integer> tabWeights = new ArrayList<Integer>();
    ArrayList<String> tabTags = new  ArrayList<String>();
    
    boolean halfWidthFirstPage = true;
    
    public TabPagerAdapter(Fragment fragment){
        super(fragment.getChildFragmentManager());
        context = fragment.getActivity();
        
        halfWidthFirstPage = fragment.getResources().getBoolean(R.bool.half_width_at_page0);
    }
    
    public void addTab(String title,String clazzName,Bundle args,String tag){
        this.addTab(title, clazzName, args, tag, 0);
    }
    
    public void addTab(String title,String clazzName,Bundle args,String tag, int weight){
        // The shown title is upper-cased with the English locale so the result does not depend on
        // the device locale, while TabInfo keeps the original case for the fragment's arguments.
        tabTitles.add(title.toUpperCase(Locale.ENGLISH));
        tabWeights.add(weight);
        tabs.add(new TabInfo(title,clazzName, args));
        tabTags.add(tag);
        
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return tabs.size();
    }
    
    public String getTitle(int position){
        // Any position past the end yields an empty string, but a negative position reaches get
        // and throws IndexOutOfBoundsException.
        if( null != tabTitles && position <= tabTitles.size() - 1){
            return tabTitles.get(position);
        }
        return "";
    }
    
    
    
    @Override
    public Fragment getItem(int position) {
        TabInfo tab = tabs.get(position);
        // A new instance is created by reflection from the stored class name and receives the
        // tab's Bundle as its arguments, so the same Bundle object is handed out each time.
        return Fragment.instantiate(context, tab.className, tab.args);
    }
    
    /**
     * The first page takes half of the width when enabled.
     */
    @Override
    public float getPageWidth(int position) {
        return (halfWidthFirstPage && position == 0) ? 0.5F : super
                .getPageWidth(position);
    }
    
    public void setHalfWidthFirstPage(boolean halfWidthFirstPage){
        this.halfWidthFirstPage = halfWidthFirstPage;
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        return getTitle(position);
    }
    
    SparseArray<Fragment> liveFragments = new SparseArray<Fragment>();

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // The base class returns either a fragment it already holds or a new one from getItem, and
        // both are recorded so getFragmentAt can find them.
        liveFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        liveFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getFragmentAt(int position) {
        // Returns null for any position whose page is not instantiated at the moment, since
        // destroyItem removes the entry.
        return liveFragments.get(position);
    }

    static final class TabInfo {
        private final String className;
        private final Bundle args;
        
        TabInfo(String title, String _className, Bundle _args) {
            className = _className;
            args = _args == null ? new Bundle() : _args;
            // A caller-supplied Bundle is changed in place, gaining the title under the key
            // "_title".
            args.putString("_title", title);
        }
    }
}
