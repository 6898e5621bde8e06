/*
 * Base activity whose toolbar can be hidden and shown again, with the same tag-based fragment swap
 * into content_frame. initToolbar sets up the toolbar once and makes it visible; hideToolbar makes
 * it invisible. Both look the toolbar up in the layout that onCreate sets.
 */
package com.leaf.filemaster.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import superfile.file.manager.R;

public class BaseFloatActionbarActivity extends AppCompatActivity {

	public Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_float_actionbar_layout);
		initToolbar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void initToolbar() {
		// Setup runs only on the first call; later calls only make the toolbar visible again.
		if (toolbar == null) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			toolbar.setTitleTextColor(getResources().getColor(R.color.white));
			toolbar.setNavigationIcon(R.drawable.navigation_icon_back);
		}
		toolbar.setVisibility(View.VISIBLE);
	}

	public void hideToolbar() {
		if (toolbar == null) {
			// If hideToolbar runs before initToolbar, the toolbar is found here but not yet made
			// the action bar; a later initToolbar skips that setup because the field is already
			// set.
			toolbar = (Toolbar) findViewById(R.id.toolbar);
		}
		// INVISIBLE keeps the toolbar's space in the layout, so the content below does not shift.
		toolbar.setVisibility(View.INVISIBLE);
	}

	public void switchFragment(Class<? extends Fragment> clazz, Bundle args, String tag, boolean addToBackStack) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment already registered under tag is reused and args are ignored, unless it is
		// being removed.
		if (fragment == null || fragment.isRemoving()) {
			fragment = Fragment.instantiate(this, clazz.getName(), args);
		}
		replaceFragment(fragment, tag, addToBackStack);
	}

	public void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, fragment, tag);
		if (addToBackStack) {
			// The current millisecond count gives each back-stack entry a distinct name.
			transaction.addToBackStack("F#" + System.currentTimeMillis());
		}
		transaction.commit();
	}

}
