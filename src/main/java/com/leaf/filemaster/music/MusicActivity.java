/*
 * Hosts the music list screen by placing a MusicFragment through BaseActivity's switchFragment,
 * passing along the launching intent's extras, and setting the screen title. The back key is
 * offered to that fragment first, so an open share/delete bar closes before the activity's own
 * back handling runs. The activity inflates the sort menu but leaves the sort item to the
 * fragment.
 */
package com.leaf.filemaster.music;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.leaf.filemaster.base.BaseActivity;

import superfile.file.manager.R;

public class MusicActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		if(intent != null) {
			// getExtras returns null when the intent has no extras, replacing the empty bundle, so
			// the fragment can receive null arguments.
			bundle = intent.getExtras();
		}
		
		setupTitle();
		switchFragment(MusicFragment.class, bundle, MusicFragment.class.getName(), false);
	}

	private void setupTitle() {
		this.setTitle(R.string.home_music);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_document, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_sort:
			
			// Returning false lets the framework pass the sort item on to the fragment's
			// onOptionsItemSelected, which opens the sort dialog.
			return false;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Only a MusicFragment in content_frame is asked; returning true means it consumed the
			// key and the default back action is skipped.
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			if(fragment != null && fragment instanceof MusicFragment) {
				if(((MusicFragment)fragment).handleBackPressed()) {
					return true;
				}
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
