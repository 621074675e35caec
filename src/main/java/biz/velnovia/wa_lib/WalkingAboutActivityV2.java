/*
 * Activity that fills its action bar with five tabs. Each tab's listener gets this activity, a
 * string tag and a fragment class, and the tabs cover login, map, POI list, friends and messages.
 * It also holds a GoogleMap reference that is set from outside.
 */
package biz.velnovia.wa_lib;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

import biz.velnovia.wa_lib.fragments.FriendListFragment;
import biz.velnovia.wa_lib.fragments.LoginFragment;
import biz.velnovia.wa_lib.fragments.MessageListFragment;
import biz.velnovia.wa_lib.fragments.PoiListFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

public class WalkingAboutActivityV2 extends Activity
{

	private GoogleMap mMap = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{    	
        super.onCreate(savedInstanceState);

        // Get the action bar and set it to show tabs
		ActionBar actionBar = getActionBar();
		// Tab navigation mode has to be set before the tabs are added for them to appear as tabs.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(false);
		
		// Add the tabs to the bar
		ActionBar.Tab tab = actionBar.newTab().setText(R.string.walking_about_tab_login)
			.setTabListener(new WalkingAboutTabListener<LoginFragment>(
				this, "login", LoginFragment.class));
		// The first tab added to the bar is selected automatically, so login is shown at start.
		actionBar.addTab(tab);
		
		// The map tab uses the Maps library's MapFragment directly instead of a class of this app.
		tab = actionBar.newTab().setText(R.string.walking_about_tab_map)
			.setTabListener(new WalkingAboutTabListener<MapFragment>
				(this, "map", MapFragment.class));
		actionBar.addTab(tab);
		
		tab = actionBar.newTab().setText(R.string.walking_about_tab_poi_list)
			.setTabListener(new WalkingAboutTabListener<PoiListFragment>
				(this, "poi_list", PoiListFragment.class));
		actionBar.addTab(tab);
		
		tab = actionBar.newTab().setText(R.string.walking_about_tab_friend_list)
			.setTabListener(new WalkingAboutTabListener<FriendListFragment>
				(this, "friend_list", FriendListFragment.class));
		actionBar.addTab(tab);
		
		tab = actionBar.newTab().setText(R.string.walking_about_tab_message_list)
			.setTabListener(new WalkingAboutTabListener<MessageListFragment>
				(this, "message_list", MessageListFragment.class));
		actionBar.addTab(tab);
    }

	/**
	 * Returns null until setMap is called; nothing in this class calls it.
	 */
	public GoogleMap getMap()
	{
		return(mMap);
	}
	public void setMap(GoogleMap value)
	{
		mMap = value;
	}
}
