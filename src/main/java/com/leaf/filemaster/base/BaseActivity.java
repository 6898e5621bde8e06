/*
 * Base activity with a back-arrow toolbar that swaps fragments into content_frame. onCreate sets
 * the layout before setupToolbar looks up the toolbar. Subclasses call switchFragment with a tag,
 * and FragmentHelper finds fragments by that same tag.
 */
package com.leaf.filemaster.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import superfile.file.manager.R;

public class BaseActivity extends AppCompatActivity {
	
	public Toolbar toolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setupToolbar finds the toolbar inside this layout, so it has to run after this call.
		setContentView(R.layout.activity_base_layout);
		setupToolbar();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_home, menu);
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The toolbar's home button closes the activity rather than navigating up.
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	public void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setNavigationIcon(R.drawable.navigation_icon_back);
	}

	public void switchFragment(Class<? extends Fragment> clazz, Bundle args, String tag, boolean addToBackStack) {
		// A fragment found by tag is reused and args are then ignored; a new one is built only
		// when none is found or isRemoving() is true.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment == null || fragment.isRemoving()) {
			fragment = Fragment.instantiate(this, clazz.getName(), args);
		}
		replaceFragment(fragment, tag, addToBackStack);
	}

	public void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Replaces the fragments in content_frame and registers the new one under tag, which
		// switchFragment and FragmentHelper later look up.
		transaction.replace(R.id.content_frame, fragment, tag);
		if (addToBackStack) {
			// The millisecond clock makes each back-stack entry name distinct, for example "F#"
			// followed by the current millisecond count.
			transaction.addToBackStack("F#" + System.currentTimeMillis());
		}
		// commit is asynchronous, so findFragmentByTag called straight afterward may not yet see
		// the new fragment.
		transaction.commit();
	}

	public FragmentHelper getFragmentHelper() {
		return new FragmentHelper();
	}

	/**
	 * Being an inner class, it uses this activity's fragment manager; each getFragmentHelper call
	 * returns a new helper.
	 */
	public class FragmentHelper {
		public Fragment findFragment(String tag) {
			return getSupportFragmentManager().findFragmentByTag(tag);
		}
	}

}
