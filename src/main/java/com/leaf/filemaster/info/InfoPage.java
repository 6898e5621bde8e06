/*
 * Builds the device and battery tabs, each an InfoFragment that learns which list to show from its
 * TYPE_INFOS argument.
 */
package com.leaf.filemaster.info;

import android.os.Bundle;

import com.leaf.filemaster.base.BaseActivity2;

import superfile.file.manager.R;

public class InfoPage extends BaseActivity2 {

    @Override
    protected void setupTabs() {
        String title = null;
        Bundle args = null;
        title = getString(R.string.device);
        args = new Bundle();
        // InfoFragment reads this key: 0 selects device details, and 1 selects battery details,
        // which also reload on battery broadcasts.
        args.putInt("TYPE_INFOS", 0);
        adapter.addTab(title == null ? getString(R.string.device) : title,
                InfoFragment.class.getName(), args, getString(R.string.device));

        title = getString(R.string.battery);
        args = new Bundle();
        args.putInt("TYPE_INFOS", 1);
        adapter.addTab(title == null ? getString(R.string.battery) : title,
                InfoFragment.class.getName(), args, getString(R.string.battery));
    }



}
