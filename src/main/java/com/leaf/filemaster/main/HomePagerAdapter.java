/*
 * Pager adapter that builds each page's fragment on demand from a stored class name and argument
 * bundle. addPage appends to parallel lists of page info, upper-cased titles, weights and
 * descriptions, keeping them index-aligned, then notifies the pager. The first page can be given
 * half the pager width, controlled by a resource boolean that setHalfWidthFirstPage can override.
 */
package com.leaf.filemaster.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Locale;

import superfile.file.manager.R;

public class HomePagerAdapter extends FragmentStatePagerAdapter {

    static final class PageInfo  {
        private final String fragmentClassName;
        private final Bundle arguments;

        PageInfo(String title, String className, Bundle args) {
            this.fragmentClassName = className;
            // A null bundle is replaced with a new one; the title is stored under "_title" in the
            // caller's bundle, so the created fragment can read it from its arguments.
            this.arguments = args != null ? args : new Bundle();
            this.arguments.putString("_title", title);
        }

    }


    ArrayList<PageInfo> pages = new ArrayList<PageInfo>();
    ArrayList<String> titles = new ArrayList<String>();
    ArrayList<Integer> pageWeights = new ArrayList<Integer>();
    ArrayList<String> descriptions = new ArrayList<String>();
    Context context;

    boolean halfWidthFirstPage = true;
    
    public HomePagerAdapter(Fragment fragment) {
        // The child fragment manager ties the page fragments to the hosting fragment rather than
        // the activity.
        super(fragment.getChildFragmentManager());
        this.context = fragment.getActivity();
        this.halfWidthFirstPage = fragment.getResources().getBoolean(R.bool.half_width_at_page0);
    }

    public void addPage(String title,
                        String className,
                        Bundle args,
                        String description){
        // Pages added without a weight get weight 0.
        addPage(title, className, args, description, 0);
    }

    public void addPage(String title,
                        String className,
                        Bundle args,
                        String description,
                        int pageWeight) {
        // Locale.ENGLISH keeps upper-casing the same on every device; for example "files" always
        // becomes "FILES", whatever the default locale's casing rules.
        titles.add(title.toUpperCase(Locale.ENGLISH));
        pageWeights.add(pageWeight);
        pages.add(new PageInfo(title, className,  args));
        this.descriptions.add(description);
        // Notifying after each addition lets an already bound pager pick up the new page at once.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTitle(position);
    }

    public String getTitle(int position) {
        // A position at or past the end gives an empty title instead of throwing.
        return titles != null && position <= titles.size()-1 ? titles.get(position) : "";
    }

    @Override
    public Fragment getItem(int i) {
        PageInfo pageInfo = pages.get(i);
        // Each call creates a new fragment from the class name, handing it the stored bundle that
        // holds "_title".
        return Fragment.instantiate(context, pageInfo.fragmentClassName, pageInfo.arguments);

    }

    @Override
    public float getPageWidth(int position) {
        // 0.5 makes page 0 take half the pager's width, so part of the next page shows beside it.
        if(halfWidthFirstPage && position == 0) {
            return 0.5f;
        } else {
            return super.getPageWidth(position);
        }
    }

    public void setHalfWidthFirstPage(boolean flag) {
        this.halfWidthFirstPage = flag;
    }
}
