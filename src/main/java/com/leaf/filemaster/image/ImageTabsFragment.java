/*
 * Hosts a tabbed pager of two image pages, albums and all photos, built through HomePagerAdapter.
 * onCreateView inflates the pager and tab strip, then initPager either builds the pages or
 * reattaches an adapter kept from an earlier view. Page changes are reported to the host: to
 * setMode when it is an ImageHomeActivity, and to setDrawerState, through the listener added in
 * setPagerAdapter, when it is a HomeActivity. setPagerAdapter uses pager, so it can only run after
 * onCreateView has set it.
 */
package com.leaf.filemaster.image;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leaf.filemaster.main.HomeActivity;
import com.leaf.filemaster.main.HomePagerAdapter;
import com.leaf.filemaster.widget.viewpage.MyPagerSlidingTabStrip;

import superfile.file.manager.R;

public class ImageTabsFragment extends Fragment {

    protected HomePagerAdapter adapter;
    protected ViewPager pager;
    protected MyPagerSlidingTabStrip tabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_viewpage, container, false);
        pager = (ViewPager) rootView.findViewById(R.id.viewPager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                if (getActivity() instanceof ImageHomeActivity) {
                    ((ImageHomeActivity) getActivity()).setMode(position);
                }
            }
        });
        this.tabs = (MyPagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        initPager();
        
        return rootView;
    }

    /**
     * Builds the tabs the first time. If an adapter with pages already exists, it and the new tab
     * strip are attached to the new pager instead of adding the pages again.
     */
    protected void initPager() {
        // image_fragment_position picks the opening tab; without arguments, the first tab, albums,
        // opens.
        int page = 0;
        Bundle args = getArguments();
        if (null != args) {
            page = args.getInt("image_fragment_position");
        }
        
        // A missing or empty adapter means the pages have not been built yet.
        if (null == adapter || 0 >= adapter.getCount()) {
            initTabs();
            if (tabs != null) {
                // The strip is bound only after initTabs has set the adapter, and setCurrentItem
                // comes last so that the opening page exists.
                tabs.setViewPager(pager);
            }
            pager.setCurrentItem(page);
        } else {
            // An adapter kept in the field across a view rebuild is set on the new pager and
            // refreshed, rather than having its pages added a second time.
            pager.setOffscreenPageLimit(2);
            pager.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            if (tabs != null) {
                tabs.setViewPager(pager);
            }
        }
    }

    public void setPagerAdapter(HomePagerAdapter adapter) {
        this.adapter = adapter;
        pager.setAdapter(this.adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).setDrawerState(position);
                }
            }
        });
    }

    public void initTabs() {
        // Each new adapter is bound to this fragment, and the pages added below fix the tab order.
        setPagerAdapter(new HomePagerAdapter(this));
        adapter.setHalfWidthFirstPage(false);
        if (tabs != null) {
            // Lets the tabs spread across the full width of the strip.
            tabs.setShouldExpand(true);
        }
        
        String albumsTitle = getString(R.string.albums);
        Bundle albumsArgs = new Bundle();
        adapter.addPage((albumsTitle == null) ? getString(R.string.albums) : albumsTitle,
                GalleryFragment.class.getName(), albumsArgs, getString(R.string.albums));
        
        String photosTitle = getString(R.string.photos_all);
        Bundle photosArgs = new Bundle();
        adapter.addPage((photosTitle == null) ? getString(R.string.photos_all) : photosTitle,
                ImageAllFragment.class.getName(), photosArgs, getString(R.string.photos_all));
    }
}
