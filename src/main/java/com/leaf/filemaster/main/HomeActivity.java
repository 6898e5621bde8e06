/*
 * Main screen activity on a drawer base. On creation it logs a home-screen app event and shows
 * ViewPagerFragment, passing along the launching intent's extras. ViewPagerFragment reports the
 * selected page through setDrawerState, and the current fragment is set through
 * setCurrentFragment. These two values decide whether the back key first goes to a
 * FileBrowserFragment.
 */
package com.leaf.filemaster.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.leaf.filemaster.base.BaseDrawerActivity;
import com.leaf.filemaster.file.FileBrowserFragment;

import superfile.file.manager.R;

public class HomeActivity extends BaseDrawerActivity {

    private int drawerState;
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = new Bundle();

        if (intent != null) {
            // getExtras returns null when the intent carries no extras, so the bundle handed on
            // can be null despite the empty default.
            bundle = intent.getExtras();
        }

        setTitle(getString(R.string.app_name_lable));
        trackHomeScreen();
        switchFragment(ViewPagerFragment.class, bundle, ViewPagerFragment.class.getName(), false);
    }

    public void trackHomeScreen (){
        com.facebook.appevents.AppEventsLogger.newLogger(this).logEvent("homeactivity");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // drawerState holds the pager position sent by ViewPagerFragment; with the default
            // pages, position 1 is the file browser page.
            if (drawerState == 1) {
                if (currentFragment != null && currentFragment instanceof FileBrowserFragment) {
                    // A true result means the file browser consumed the press, for example by
                    // moving up a folder; otherwise the activity's default back handling runs.
                    if (((FileBrowserFragment) currentFragment).handleBackPress()) {
                        return true;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public void setDrawerState(int drawerState) {
        this.drawerState = drawerState;
    }
}
