/*
 * Hosts ImageTabsFragment under a hand-built toolbar that has a back arrow, which finishes the
 * activity, and a custom edit button. Callers report the current fragment through
 * setCurrentFragment and the mode through setMode. Edit mode and back handling reach the fragment
 * only when the mode is 1 and the current fragment is an ImageAllFragment. The button toggles
 * between the edit and cancel labels and switches the fragment's edit mode to match.
 * setEditButtonState changes the label alone.
 */
package com.leaf.filemaster.image;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.leaf.filemaster.base.BaseActivity;

import superfile.file.manager.R;

public class ImageHomeActivity extends BaseActivity {
    private TextView editButton;
    private View toolbarCustomView;
    private Fragment currentFragment;
    /**
     * Only 1 shows the edit button and enables edit mode and the back-press hand-off; any other
     * value hides the button.
     */
    private int mode;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Intent intent = getIntent();
		Bundle args = new Bundle();
		if (null != intent) {
			args = intent.getExtras();
		}
		
		initToolbar();
    	switchFragment(ImageTabsFragment.class, args, ImageTabsFragment.class.getName(),
				false);
    	
    }
    
    // This activity builds its own toolbar in initToolbar()
    @Override
    public void setupToolbar() {
    }
    
    private void initToolbar() {
    	toolbar = (Toolbar) findViewById(R.id.toolbar);
    	toolbar.setNavigationIcon(R.drawable.navigation_icon_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		toolbar.hideOverflowMenu();
		toolbar.setVisibility(View.VISIBLE);
		
    	// Inflated without a parent and then added to the toolbar at the end of this method.
    	toolbarCustomView = getLayoutInflater().inflate(R.layout.toolbar_custom_images, null);
    	editButton = (TextView) toolbarCustomView.findViewById(R.id.edit);
    	editButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				String label = getString(R.string.edit);
				// The direction comes from the button's current text: the edit label means editing
				// starts, and any other text ends it.
				if(label.equals(editButton.getText().toString())) {
					editButton.setText(getString(R.string.cancel));
					setFragmentEditing(true);
				} else {
					editButton.setText(label);
					setFragmentEditing(false);
				}
			}
		});
    	
    	toolbar.addView(toolbarCustomView);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back goes first to ImageAllFragment.handleBackPress; the default handling runs only when
    	// that returns false or the conditions fail.
    	if(keyCode == KeyEvent.KEYCODE_BACK && mode == 1
    			&& currentFragment != null && currentFragment instanceof ImageAllFragment) {
    		if(((ImageAllFragment)currentFragment).handleBackPress()) {
    			return true;
    		}
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    public void setCurrentFragment(Fragment fragment) {
    	this.currentFragment = fragment;
    }
    
    // The edit button is only shown in mode 1
    public void setMode(int mode) {
    	this.mode = mode;
    	if(mode == 1) {
    		if(editButton != null) {
    			editButton.setVisibility(View.VISIBLE);
    		}
    	} else {
    		if(editButton != null) {
    			editButton.setVisibility(View.GONE);
    		}
    	}
    }
    
    private void setFragmentEditing(boolean isEditing) {
    	// Without mode 1 and an ImageAllFragment, the button's label changes but no fragment's
    	// edit mode does.
    	if(mode == 1
    			&& currentFragment != null && currentFragment instanceof ImageAllFragment) {
    		((ImageAllFragment)currentFragment).setEditMode(isEditing);
    	}
    }
    
    /**
     * Changes only the label and does not call setFragmentEditing, so it never feeds back into the
     * fragment's edit mode.
     */
    public void setEditButtonState(boolean isEditing) {
    	if(editButton != null) {
    		if(isEditing) {
    			editButton.setText(getString(R.string.cancel));
    		} else {
    			editButton.setText(getString(R.string.edit));
    		}
    	}
    }
}
