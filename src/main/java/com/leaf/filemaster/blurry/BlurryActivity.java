/*
 * Shows BlurryFragment as the screen's content under the home_blurry title, passing it the
 * launching intent's extras as its arguments.
 */
package com.leaf.filemaster.blurry;

import android.content.Intent;
import android.os.Bundle;

import com.leaf.filemaster.base.BaseActivity;

import superfile.file.manager.R;

public class BlurryActivity extends BaseActivity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        Bundle entryData = new Bundle();
        // Without an intent the fragment gets an empty Bundle; otherwise it gets whatever
        // getExtras returns.
        if (intent != null) {
            entryData = intent.getExtras();
        }
        
        setupTitle();
        
        switchFragment(BlurryFragment.class, entryData, BlurryFragment.class.getName(), false);
    }
    
    private void setupTitle() {
        setTitle(R.string.home_blurry);
    }
    
}
