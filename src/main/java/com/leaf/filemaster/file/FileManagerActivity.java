/*
 * Hosts FileTabsFragment, which it adds under its class name as the tag with the launching
 * intent's extras, and sets the title. The back key is first offered to the current
 * FileTaskManager back handler, but only while the tabs fragment shows the file browser tab;
 * otherwise it goes to the default handling. onBackPressed only logs after the normal behaviour.
 */
package com.leaf.filemaster.file;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.leaf.filemaster.base.BaseActivity;

import superfile.file.manager.R;

/**
 * Container of the file tabs
 */
public class FileManagerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpTitle();

        Intent intent = getIntent();
        Bundle extras = intent != null ? intent.getExtras() : new Bundle();

        // The tag must stay the class name, because isFileTabSelected looks the fragment up by it.
        switchFragment(FileTabsFragment.class, extras, FileTabsFragment.class.getName(), false);

    }

    private void setUpTitle(){
        String title = getString(R.string.home_file);
        setTitle(title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d("FileManager", " activity onBackPressed");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // on the file tab, let the current back handler consume the back key first
        if (keyCode == KeyEvent.KEYCODE_BACK && isFileTabSelected()) {
            // A handler that returns true consumes the key, so the default back handling is
            // skipped.
            FileTaskManager.BackHandler handler = FileTaskManager.getInstance().getBackHandler();
            if (handler != null && handler.handleBack()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 当前页面是否选中“文件”一栏按钮
     */
    private boolean isFileTabSelected() {
        FileTabsFragment fragment = (FileTabsFragment) getFragmentHelper().findFragment(FileTabsFragment.class.getName());
        // getCurrentFragmentName gives null when there is no pager or no fragment at the current
        // tab, and that counts as not selected.
        if (fragment != null && FileBrowserFragment.class.getName().equals(fragment.getCurrentFragmentName())) {
            return true;
        }

        return false;
    }
}
