/*
 * Abstract fragment that shows a ViewPager under a tab strip. Subclasses add pages in setupTabs,
 * which runs after the adapter is created and before the strip binds to the pager. The adapter
 * field outlives the view, so a later onCreateView reuses its pages instead of building them
 * again.
 */
package com.leaf.filemaster.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.leaf.filemaster.widget.viewpage.MyPagerSlidingTabStrip;

import superfile.file.manager.R;

public abstract class BaseActivity2 extends Fragment {

	protected ViewPager viewPager;
	protected MyPagerSlidingTabStrip tabs;
	protected TabPagerAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_base_viewpage, container, false);

		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		tabs = (MyPagerSlidingTabStrip) view.findViewById(R.id.tabs);

		setupViewPager();

		return view;
	}

	protected void setupViewPager() {
		// A new adapter is built only when there is none or getCount() is not positive.
		if (adapter == null || adapter.getCount() <= 0) {
			// setPagerAdapter also stores the field, so the adapter calls that follow and
			// setupTabs all work on this new adapter.
			setPagerAdapter(new TabPagerAdapter(BaseActivity2.this));
			adapter.setHalfWidthFirstPage(false);
			tabs.setShouldExpand(true);
			// Tabs must be added before setViewPager, which reads the adapter's pages to build the
			// strip.
			setupTabs();
			tabs.setViewPager(viewPager);
			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageSelected(int pageIndex) {
					// Page selection is only logged; no other page-change handling happens here.
					Log.d("pagerlog", "onPageSelected position :" + pageIndex);
				}
			});
		} else {
			// Reuses the existing adapter and its tabs instead of rebuilding them, binding the new strip.
			viewPager.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			tabs.setShouldExpand(true);
			tabs.setViewPager(viewPager);
		}
	}

	protected abstract void setupTabs();

	public String getResString(int resId) {
		// Returns null while the fragment is not attached, because getString needs a context;
		// callers must handle null.
		return isAdded() ? getString(resId) : null;
	}

	public void setPagerAdapter(TabPagerAdapter adapter) {
		this.adapter = adapter;
		// viewPager must already be found, so this works only after onCreateView has run.
		viewPager.setAdapter(this.adapter);
	}

}
