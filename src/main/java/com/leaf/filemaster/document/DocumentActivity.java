/*
 * Hosts the document list. It sets the screen title, shows a DocumentFragment built with the
 * launching intent's extras, and inflates the document menu. The sort item and the back key are
 * handed on to that fragment, so a back press first closes the fragment's selection bar before it
 * leaves the screen.
 */
package com.leaf.filemaster.document;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.leaf.filemaster.base.BaseActivity;

import superfile.file.manager.R;

public class DocumentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupTitle();

        // pass the intent extras on to the fragment.
        Intent intent = getIntent();
        // A missing intent gives the fragment an empty bundle instead.
        Bundle extra = intent != null ? intent.getExtras() : new Bundle();
        // present the document list fragment.
        switchFragment(DocumentFragment.class, extra, DocumentFragment.class.getName(), false);
    }

    private void setupTitle() {
        setTitle(getString(R.string.home_document));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_document, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_sort:
                // sorting is handled by the fragment
                result = false;
                break;
            default:
                result =  super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (frag != null && frag instanceof DocumentFragment) {
                    DocumentFragment documentFragment = (DocumentFragment) frag;
                    // True means the selection bar was showing and has just been hidden with every
                    // item deselected, so this press is consumed and the activity stays open.
                    if (documentFragment.hideOperationBar()) {
                        return true;
                    }
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
