/*
 * Hosts the video list screen. On creation it sets its title and shows a VideoFragment, passing
 * along the launching intent's extras. It inflates the document menu, but at this level the sort
 * item only returns false, which leaves the fragment to handle it. The back key first asks the
 * fragment to leave selection mode, and default back handling runs only when no selection was
 * active.
 */
package com.leaf.filemaster.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.leaf.filemaster.base.BaseActivity;

import superfile.file.manager.R;

public class VideoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Query arguments.
        Intent intent = getIntent();
        Bundle args = new Bundle();
        if (intent != null) {
            // When an intent exists, its extras replace the empty Bundle, so args can be null if
            // the intent carried no extras.
            args = intent.getExtras();
        }
        setVideoTitle();

        switchFragment(VideoFragment.class, args, VideoFragment.class.getName(),false);

    }

    private void setVideoTitle(){
        setTitle(R.string.home_video);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_document, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Returning false here lets the fragment's onOptionsItemSelected receive the sort
            // item, and it opens the sort dialog.
            case R.id.menu_sort:
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Fragment curFragment =
                    getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (curFragment != null && curFragment instanceof VideoFragment) {

                VideoFragment fragment = (VideoFragment) curFragment;
                // True means the fragment cleared an active selection, so the press is consumed
                // and the activity stays open.
                if (fragment.exitSelectionMode()) {
                    return true;
                }

            }

        }

        return super.onKeyDown(keyCode, event);
    }
}
