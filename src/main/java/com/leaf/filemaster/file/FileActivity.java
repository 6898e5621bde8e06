package com.leaf.filemaster.file;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.leaf.filemaster.base.BaseActivity;

import superfile.file.manager.R;

/**
 * File browser container
 */
public class FileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpTitle();

        Intent intent = getIntent();
        // getExtras returns null when no extras were set, and the fragment needs a bundle.
        Bundle extras = intent != null && intent.getExtras() != null ? intent.getExtras() : new Bundle();

        switchFragment(FileBrowserFragment.class, extras, FileBrowserFragment.class.getName(), false);

    }

    private void setUpTitle(){
        String title = getString(R.string.home_file);
        setTitle(title);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // let the current back handler consume the back key first
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FileTaskManager.BackHandler handler = FileTaskManager.getInstance().getBackHandler();
            // Returning true consumes the back key, so the activity doesn't finish while the
            // handler has navigation left.
            if (handler != null && handler.handleBack()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
