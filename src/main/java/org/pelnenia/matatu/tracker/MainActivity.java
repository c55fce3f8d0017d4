/*
 * Hosts the app's navigation drawer and swaps the content frame between fragments. onCreate sends
 * a session with no user to AuthenticateActivity. Otherwise it builds the drawer from NavItem ids,
 * whose labels and icons come from resource arrays, and then opens the entry named by the
 * goto_menu_id extra or the first one. selectItem maps a drawer position to its id and either
 * replaces the fragment, tagged by id, or starts another activity. onActivityResult hands a picked
 * contact to the daily-report fragment, which it finds through that tag.
 */
package org.pelnenia.matatu.tracker;

import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.pelnenia.matatu.tracker.adapters.DrawerAdapter;

public class MainActivity extends AppCompatActivity
{
	App app;
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private String mDrawerItems[];
	private List<HashMap<String, String>> mList;
	/**
	 * Drawer positions index this list, not the MENU ids: without full access the vehicles item is
	 * left out, so position 0 holds MENU_FEEDBACK (1).
	 */
	private List<NavItem> menu;
	private SimpleAdapter mAdapter;
	private ActionBar actionBar;
	private RelativeLayout mDrawer;

    /**
     * Each id is also the index into the drawer_items and drawer_icons arrays, so their order must
     * match these values.
     */
    public static final int MENU_VEHICLES = 0;
    public static final int MENU_FEEDBACK = 1;
    public static final int MENU_DAILY_REPORT = 2;
    public static final int MENU_SETTINGS = 3;
    public static final int MENU_LOGOUT = 4;

	private class NavItem
	{
		private int id;

		NavItem(int id) { this.id = id; }

		public String get_label () { return getResources().getStringArray(R.array.drawer_items)[this.id]; }

		public int get_icon ()
		{
			int the_resource_id;

			TypedArray icons = getResources().obtainTypedArray(R.array.drawer_icons);

			// Yields -1 when the icons array has no resource at this index; the array is recycled
			// right after, as TypedArray requires.
			the_resource_id = icons.getResourceId(this.id, -1);
			icons.recycle();

			Log.d("TRACKER", String.valueOf(the_resource_id));

			return the_resource_id;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		app = App.getInstance();

		TPref.loadPreferences(app);

		if (app.user == null)
		{
			Intent intent = new Intent(this, AuthenticateActivity.class);
			// The return skips all drawer setup, so nothing below runs for a logged-out user.
			finish();
			startActivity(intent);

			return;
		}
		else
		{
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			toolbar.setTitle(R.string.app_name);
			toolbar.setLogo(R.mipmap.ic_launcher);

			/* LOAD DRAWER */
			mDrawerItems = getResources().getStringArray(R.array.drawer_items);

			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			mDrawer = (RelativeLayout) findViewById(R.id.navigation_drawer);
			mDrawerList = (ListView) findViewById(R.id.left_drawer);

			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
			mDrawerToggle.setDrawerIndicatorEnabled(true);
			mDrawerLayout.setDrawerListener(mDrawerToggle);

			mList = new ArrayList<HashMap<String, String>>();

			menu = generate_menu();

			for (int i = 0; i < menu.size(); i++)
			{
				HashMap<String, String> m = new HashMap<String, String>();

				NavItem item = menu.get(i);

				m.put("label", item.get_label());
				// The row maps are String to String, so the icon resource id is stored as its
				// decimal text.
				m.put("icon", String.valueOf(item.get_icon()));

				mList.add(m);
			}

			mAdapter = new DrawerAdapter(this, mList, R.layout.icon_li, null, null);

			mDrawerList.setAdapter(mAdapter);
			mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

			Bundle extras = getIntent().getExtras();
			int	to_position = 0;

			if (extras != null)
			{
				// getInt gives 0 when the key is absent, and 0 is also MENU_VEHICLES, so only ids
				// above 0 are searched. For example, goto_menu_id 2 without full access finds
				// position 1, and an id not in the menu keeps position 0.
				int to_menu_id = extras.getInt("goto_menu_id");

				if (to_menu_id > 0)
				{
					for (int i = 0; i < menu.size(); i++)
					{
						if (menu.get(i).id == to_menu_id)
						{
							to_position = i;
							break;
						}
					}
				}
			}

			selectItem(to_position);
		}
	}

	private List<NavItem> generate_menu ()
	{
		boolean has_full_access = app.user.has_full_access();
		List<NavItem> rlist;

		Log.d("TRACKER", "has full access: " + String.valueOf(has_full_access));

		rlist = new ArrayList<NavItem>();

		if (has_full_access)
		{
			rlist.add(new NavItem(MENU_VEHICLES));
		}

		rlist.add(new NavItem(MENU_FEEDBACK));
		rlist.add(new NavItem(MENU_DAILY_REPORT));
		rlist.add(new NavItem(MENU_SETTINGS));
		rlist.add(new NavItem(MENU_LOGOUT));

		return rlist;
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			selectItem(position);
		}
	}

	private void selectItem(int position)
	{
		Fragment fragment = null;
		NavItem curr_item = menu.get(position);

		int id = curr_item.id;

		//  DISPLAY ITEMS

		if (id == MENU_VEHICLES)
		{
			fragment = new VehicleChoiceFragment();
		}
		else if (id == MENU_FEEDBACK)
		{
			fragment = new FeedbackFragment();
		}
		else if (id == MENU_SETTINGS)
		{
			// Settings opens an activity and returns before the fragment block, so the drawer
			// stays open and the title and checked item are unchanged.
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return;
		}
		else if (id == MENU_DAILY_REPORT)
		{
			fragment = new NSVFragment();
		}
		else if (id == MENU_LOGOUT)
		{
			app.logout();
			finish();

			Intent intent_auth = new Intent(this, AuthenticateActivity.class);

			// If an AuthenticateActivity is already in the task, CLEAR_TOP closes the activities
			// above it rather than stacking a new screen on top.
			intent_auth.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent_auth);

			return;
		}

		//  SHOW

		if (fragment != null)
		{
			fragment.setArguments(new Bundle());

			FragmentManager frag_mgr = getSupportFragmentManager();

			// The tag "frag" plus the id, for example "frag2" for the daily report, is how
			// onActivityResult finds this fragment again.
			frag_mgr.beginTransaction().replace(R.id.content_frame, fragment, "frag" + String.valueOf(id)).commit();

			mDrawerList.setItemChecked(position, true);

			setTitle(curr_item.get_label());

			mDrawerLayout.closeDrawer(mDrawer);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		// Runs after the activity's state is restored, so the toggle icon matches whether the
		// drawer is open.
		mDrawerToggle.syncState();
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data)
	{
		//
		//  Data returned
		//

		if (reqCode == 2) //Contact choose special case
		{
			if (resCode == RESULT_OK)
			{
				Uri uri = data.getData();

				Cursor cur = getContentResolver().query(uri, null, null, null, null);

				// Only the first row of the returned contact is read, and its name and number are
				// joined as "Name - number" for the driver field.
				cur.moveToFirst();

				int phoneIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				int nameIdx = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				String driver_phone = cur.getString(phoneIdx);
				String dvr_name = cur.getString(nameIdx) + " - " + driver_phone;
				cur.close();

				Log.d("TRACKER", dvr_name);

				Fragment fragment = null;

				FragmentManager fm = getSupportFragmentManager();

				// If another entry has replaced the daily report, no fragment carries this tag and
				// the picked contact is dropped.
				fragment = fm.findFragmentByTag("frag" + String.valueOf(MENU_DAILY_REPORT));

				if (fragment != null)
				{
					((NSVFragment)fragment).setNewDriverField(dvr_name);
				}
			}
		}
	}
}
