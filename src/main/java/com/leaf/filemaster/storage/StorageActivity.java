/*
 * Hosts StorageFragment under the internal storage title and hands it the extras of the launching
 * intent.
 */
package com.leaf.filemaster.storage;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.leaf.filemaster.base.BaseActivity;

import superfile.file.manager.R;

public class StorageActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Falls back to an empty Bundle when there is no intent; getExtras can still give null
        // when the intent carries no extras.
        Bundle bundle = new Bundle();
        if (intent != null) {
            bundle = intent.getExtras();
        }
        setStorageTitle();
        switchFragment(StorageFragment.class,bundle,StorageFragment.class.getName(),false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("StorageFragment","onNewIntent");
    }

    private void setStorageTitle() {
        setTitle(R.string.internal_storage);
    }
}
