/*
 * Hosts the duplicate-image screen: it sets the screen title, then shows a single
 * DuplicateFragment that receives the launching intent's extras as its arguments.
 */
package com.leaf.filemaster.duplimage;

import android.content.Intent;
import android.os.Bundle;

import com.leaf.filemaster.base.BaseActivity;

import superfile.file.manager.R;

public class DuplimageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        if (intent != null) {
            // getExtras returns null when the intent carries no extras, so the fragment can
            // receive a null bundle even though an empty one is created first.
            bundle = intent.getExtras();
        }

        setupTitle();
        switchFragment(DuplimageFragment.class,bundle, DuplimageFragment.class.getName(), false);
    }

    private void setupTitle() {

        setTitle(R.string.home_duplicate);

    }
}
