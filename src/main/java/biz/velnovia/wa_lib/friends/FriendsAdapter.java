package biz.velnovia.wa_lib.friends;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FriendsAdapter extends BaseAdapter
{
	private Context pContext;

	private Location pMyLocation = null;	
	private List<Friend> pFriends = null;
	/**
	 * Friends with meta information
	 */
	private List<Friend> pMetaFriends = null;
	private int pSelected = -1;
	private ListView pView;

	/**
	 * Constructor
	 * @param ctx Context used to build the rows
	 * @param view List view this adapter attaches to
	 */
	public FriendsAdapter(Context ctx, ListView view)
	{
		pContext = ctx;
		pView = view;
		// The adapter attaches itself to the list view on construction.
		pView.setAdapter(this);
	}

	public Location getMyLocation()
		{return(pMyLocation);}
	/**
	 * loc must be non-null whenever a friends list is set. Sorting uses Friend's natural ordering
	 * and reorders pFriends in place. Friends without a location keep their previous distance.
	 */
	public void setMyLocation(Location loc)
	{
		pMyLocation = loc;

		if(pFriends != null)
		{
			// Set distances
			for(int i = 0; i < pFriends.size(); i ++)
			{
				if(pFriends.get(i).hasLocation())
				{
					float distfrom = loc.distanceTo(
						pFriends.get(i).getLocation());
					pFriends.get(i).setDistanceFrom(distfrom);
				}
			}

			// Sort friends by distance
			Collections.sort(pFriends);
		}
	}

	public List<Friend> getFriends()
		{return(pFriends);}
	/**
	 * pMetaFriends is rebuilt on every call, and a null list leaves it empty. The location is
	 * applied before copying, so pMetaFriends receives the sorted order. The selection follows
	 * the selected friend, and is cleared when the new list lacks them.
	 */
	public void setFriendsList(List<Friend> friends)
	{
		Friend selected = getSelectedFriend();
		if(pMetaFriends == null)
			pMetaFriends = new ArrayList<Friend>();
		else
			pMetaFriends.clear();
		pFriends = friends;
		if(pFriends != null)
		{
			if(pMyLocation != null)
				setMyLocation(pMyLocation);
			for(int i = 0; i < pFriends.size(); i ++)
				pMetaFriends.add(pFriends.get(i));
		}
		setSelectedById(selected == null ? -1 : selected.getId());
	}

	public int getCount()
		{return(pMetaFriends == null ? 0 : pMetaFriends.size());}
	/**
	 * Returns the friend's id, or 0 with no list, not the Friend itself. getItemId returns the
	 * position.
	 */
	public Object getItem(int i)
		{return(pMetaFriends == null ? 0 : pMetaFriends.get(i).getId());}
	public long getItemId(int position)
		{return(position);}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = new FriendRenderer(pContext);
		}
		
		FriendRenderer ren = (FriendRenderer)convertView;
		ren.display(pMetaFriends.get(position), pMyLocation);
		return convertView;
	}

	public void setSelected(int selected)
		{pSelected = selected;}
	/**
	 * Requires setFriendsList to have run. The last matching index wins, and it is -1 when no
	 * friend has the id.
	 */
	public void setSelectedById(int id)
	{
		pSelected = -1;
		for(int i = 0; i < pMetaFriends.size(); i ++)
			if(pMetaFriends.get(i).getId() == id)
				pSelected = i;
	}
	public int getSelected()
		{return(pSelected);}

	/**
	 * Get selected friend
	 * @return If selection currently exist a Friend object, null otherwise
	 */
	public Friend getSelectedFriend()
	{
		Friend ret = null;
		
		if(pSelected != -1 && pMetaFriends != null)
			ret = pMetaFriends.get(pSelected);
		
		return(ret);
	}
	public void clearSelection()
		{pSelected = -1;}
}
