/*
 * Base activity with a side navigation drawer holding Home, Info and Feedback entries. A tap on a
 * row reaches onClick through the row container's tag, which holds the DrawerItem. The item's
 * listener then switches the fragment in content_frame or opens a feedback mail. selectMenuItem
 * checks the matching item and unchecks the rest before redrawing. onBackPressed pops the back
 * stack, otherwise returns to the home pager, otherwise asks for a second press within 4 seconds
 * before exiting.
 */
package com.leaf.filemaster.base;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.leaf.filemaster.info.InfoPage;
import com.leaf.filemaster.main.ViewPagerFragment;
import com.leaf.filemaster.main.drawer.DrawerItem;

import java.util.ArrayList;
import java.util.List;

import superfile.file.manager.R;

public class BaseDrawerActivity extends AppCompatActivity implements View.OnClickListener {

	private DrawerLayout drawerLayout;
	public Toolbar toolbar;
	private ListView drawerList;

	private DrawerAdapter drawerAdapter;

	/**
	 * Written only by openDrawer and closeDrawer, so it does not follow drawers opened or closed
	 * by swiping.
	 */
	private boolean drawerOpen = false;
	private List<DrawerItem> menuItems = null;
	/**
	 * Starts at 0, so the first back press always shows the exit toast (now minus 0 is far above
	 * 4000).
	 */
	private long lastBackPressedTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initToolbar and initDrawerList look up their views.
		setContentView(R.layout.activity_base_drawer_layout);
		com.flurry.android.FlurryAgent.setLogEnabled(true);
		// The session begun here is ended in onStop.
		com.flurry.android.FlurryAgent.onStartSession(BaseDrawerActivity.this);
		initToolbar();
		initDrawerList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void initDrawerList() {
		drawerList = (ListView) findViewById(R.id.left_drawer);
		View header = createDrawerHeader();
		// Added before setAdapter, which older platform versions require for header views.
		if (header != null)
			drawerList.addHeaderView(header);
		// The same list object is handed to DrawerAdapter, so checked changes made by
		// selectMenuItem appear after notifyDataSetChanged.
		menuItems = new ArrayList<DrawerItem>();
		buildMenuItems();
		drawerAdapter = new DrawerAdapter(menuItems);
		drawerList.setAdapter(drawerAdapter);
	}

	private View createDrawerHeader() {
		return getLayoutInflater().inflate(R.layout.home_drawer_header, null);
	}

	public void initToolbar() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));
		toolbar.setNavigationIcon(R.drawable.toolbar_slide);
		setSupportActionBar(toolbar);
		// Set after setSupportActionBar so this listener, not the action bar's home handling,
		// receives navigation clicks and opens the drawer.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDrawer();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// getView tags each row container with its DrawerItem; a view with no tag or no listener
		// does nothing.
		DrawerItem item = (DrawerItem) v.getTag();
		if (item != null && item.listener != null) {
			closeDrawer();
			// The listeners ignore their view argument, so null is passed.
			item.listener.onItemClick(null);
		}
	}

	private void buildMenuItems() {
		final DrawerItem homeItem = new DrawerItem(getString(R.string.home));
		// iconRes is the drawable getView shows as the row icon.
		homeItem.iconRes = R.drawable.icon_home_normal;
		// Home starts checked and the others unchecked, so one row shows the checked background at
		// launch.
		homeItem.checked = true;
		homeItem.listener = new DrawerItemClickListener() {
			@Override
			public void onItemClick(View view) {
				selectMenuItem(homeItem);
				// The class name is the tag, the same one onBackPressed uses, so an existing pager
				// fragment is reused; no back-stack entry is added.
				switchFragment(ViewPagerFragment.class, null, ViewPagerFragment.class.getName(), false);
			}
		};
		final DrawerItem infoItem = new DrawerItem(getString(R.string.infos));
		infoItem.iconRes = R.drawable.device_about_icon;
		infoItem.checked = false;
		infoItem.listener = new DrawerItemClickListener() {
			@Override
			public void onItemClick(View view) {
				selectMenuItem(infoItem);
				switchFragment(InfoPage.class, null, InfoPage.class.getName(), false);
			}
		};
		final DrawerItem feedbackItem = new DrawerItem(getString(R.string.feedback));
		feedbackItem.iconRes = R.drawable.drawer_feedback_icon;
		feedbackItem.checked = false;
		feedbackItem.listener = new DrawerItemClickListener() {
			@Override
			public void onItemClick(View view) {
				// Feedback leaves the checked item and the shown fragment unchanged.
				sendFeedbackEmail();
			}
		};
		// Insertion order fixes adapter positions, and onBackPressed takes menuItems.get(0) as the
		// home item, so home must stay first.
		menuItems.add(homeItem);
		menuItems.add(infoItem);
		menuItems.add(feedbackItem);
	}

	public int sendFeedbackEmail() {
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String[] emailAddress = { "feedback@mail.example" };
		// The body starts with the device model, package name and installed version code, then " :
		// " and a newline for the user's text.
		String body = android.os.Build.MODEL + " " + getPackageName() + " " + pInfo.versionCode + " : \n";
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("plain/text");
		email.putExtra(Intent.EXTRA_EMAIL, emailAddress);
		email.putExtra(Intent.EXTRA_TEXT, body);
		email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback));
		// The chooser lets the user pick which app sends the message.
		startActivity(Intent.createChooser(email, getString(R.string.email_us)));
		// Returns 1 once the chooser has been started.
		return 1;
	}

	private void selectMenuItem(DrawerItem drawerItem) {
		if (menuItems != null) {
			for (DrawerItem tmpItem : menuItems) {
				if (tmpItem.equals(drawerItem)) {
					tmpItem.checked = true;
				} else {
					tmpItem.checked = false;
				}
			}
		}
		// Redraws the rows so getView applies the new backgrounds.
		drawerAdapter.notifyDataSetChanged();
	}

	public void switchFragment(Class<? extends Fragment> clazz, Bundle args, String tag, boolean addToBackStack) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment found under the tag is reused and args are ignored; a new one is built only
		// when none is found or it is being removed.
		if (fragment == null || fragment.isRemoving()) {
			fragment = Fragment.instantiate(BaseDrawerActivity.this, clazz.getName(), args);
		}
		replaceFragment(fragment, tag, addToBackStack);
	}

	public void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content_frame, fragment, tag);
		if (addToBackStack) {
			transaction.addToBackStack("F#" + System.currentTimeMillis());
		}
		transaction.commit();
	}

	public void openDrawer() {
		drawerOpen = true;
		drawerLayout.openDrawer(Gravity.START);
	}

	public void closeDrawer() {
		drawerOpen = false;
		drawerLayout.closeDrawer(Gravity.START);
	}
	
	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		// While entries remain, each press pops one entry and stops there.
		if (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
			return;
		} else if (fragmentManager.getBackStackEntryCount() == 0) {
			// Only the task root goes home or asks for confirmation; any other instance finishes.
			if (isTaskRoot()) {
				final Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
				if (fragment != null) {
					// Any fragment other than the home pager is replaced by the pager and Home is
					// re-checked instead of leaving; an empty content_frame goes straight to the
					// timed exit.
					if (!fragment.getClass().getName().equals(ViewPagerFragment.class.getName())) {
						selectMenuItem(menuItems.get(0));
						switchFragment(ViewPagerFragment.class, null, ViewPagerFragment.class.getName(), false);
						return;
					}
				}
				long nowTime = System.currentTimeMillis();
				// A press more than 4000 ms after the last recorded one shows the toast and
				// records the time; a press within 4000 ms falls through to super.onBackPressed.
				// For example, presses at 10000 and 12500 exit, while presses at 10000 and 15000
				// show the toast twice.
				if ((nowTime - lastBackPressedTime) > 4000) {
					lastBackPressedTime = nowTime;
					Toast.makeText(this, getString(R.string.press_back_exit), Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				finish();
			}
		}
		super.onBackPressed();
	}

	/**
	 * Each DrawerItem carries one of these, and onClick invokes it.
	 */
	public interface DrawerItemClickListener {
		void onItemClick(View v);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the session that onCreate started.
		com.flurry.android.FlurryAgent.onEndSession(BaseDrawerActivity.this);
	}

	/**
	 * Stored as the row's tag so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		TextView title;
		ImageView icon;
		LinearLayout container;
	}

	public class DrawerAdapter extends BaseAdapter {

		private List<DrawerItem> items;

		public DrawerAdapter(List<DrawerItem> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// A position at or beyond the list size gives null instead of throwing.
			return items != null && position < items.size() ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = BaseDrawerActivity.this.getLayoutInflater().inflate(R.layout.drawer_list_item_slide, null);
				vh.title = (TextView) convertView.findViewById(R.id.slide_name);
				vh.icon = (ImageView) convertView.findViewById(R.id.slide_icon);
				vh.container = (LinearLayout) convertView.findViewById(R.id.item_layout);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Clicks are taken on the inner container, whose tag set below carries the item to
			// onClick.
			vh.container.setOnClickListener(BaseDrawerActivity.this);
			final DrawerItem item = items.get(position);
			// The checked row gets list_default_bg and every other row gets the header background.
			if (item.checked) {
				vh.container.setBackgroundResource(R.color.list_default_bg);
			} else {
				vh.container.setBackgroundResource(R.drawable.home_color_header_bg);
			}
			// Set again on each bind because a recycled view may have shown a different item.
			vh.container.setTag(item);
			vh.title.setText(item.title);
			vh.icon.setImageResource(item.iconRes);
			return convertView;
		}

	}

}
