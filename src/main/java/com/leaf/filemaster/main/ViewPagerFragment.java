/*
 * Fragment that hosts the home ViewPager and its HomePagerAdapter. When its view is created, an
 * adapter that already has pages is rebound to the new pager; otherwise a new adapter is built
 * with two pages, the home page and the file browser. bindAdapter also adds a page listener that
 * reports the selected position to HomeActivity as its drawer state, which the activity uses for
 * back-key handling.
 */
package com.leaf.filemaster.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leaf.filemaster.file.FileBrowserFragment;

import superfile.file.manager.R;

public class ViewPagerFragment extends Fragment {

    protected ViewPager viewPager;
    /**
     * Stays on the fragment instance across view recreations, which is what lets setupAdapter
     * reuse it.
     */
    protected HomePagerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_viewpage, container, false);
        viewPager = (ViewPager) v.findViewById(R.id.viewPager);
        setupAdapter();
        return v;
    }
    
    /**
     * An adapter that already has pages is rebound, with its page listener, to this new ViewPager;
     * otherwise the default pages are built.
     */
    protected void setupAdapter(){
        if(null != adapter && adapter.getCount() > 0){
            bindAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
        	addDefaultPages();
        }
    }
    
    public void bindAdapter(HomePagerAdapter adapter){
        this.adapter = adapter;
        viewPager.setAdapter(adapter);
        // Each call adds another listener to the current pager, so bind only once per pager
        // instance.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageScrollStateChanged(int state) {

            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }
            
            @Override
            public void onPageSelected(int position) {
                // The position becomes HomeActivity's drawer state; position 1 lets the back key
                // go to the file browser first.
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).setDrawerState(position);
                }
            }
        });
    }
    
    public void addDefaultPages() {
        HomePagerAdapter adapter = new HomePagerAdapter(this);
        // The adapter is bound before pages are added, so each addPage notification updates the
        // pager directly.
        bindAdapter(adapter);

        // disable the half-width first page
        adapter.setHalfWidthFirstPage(false);

        String title = getString(R.string.category_file);
        Bundle args = new Bundle();
        // Page 0 is HomeFragment and page 1 is FileBrowserFragment; each gets a fresh bundle to
        // which the adapter adds the title.
        adapter.addPage(
                title == null ? getString(R.string.category_file) : title,
                HomeFragment.class.getName(),
                args,
                getString(R.string.category_file));

        title = getString(R.string.device_directory);
        args = new Bundle();
        adapter.addPage(
                title == null ? getString(R.string.device_directory) : title,
                FileBrowserFragment.class.getName(),
                args,
                getString(R.string.device_directory));
    }
}
