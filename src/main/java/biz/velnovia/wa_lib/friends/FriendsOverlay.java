package biz.velnovia.wa_lib.friends;

import android.graphics.drawable.Drawable;
import android.util.Log;

import biz.velnovia.wa_lib.WalkingAboutActivity;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Map markers of the friends with a known position. A tap on a marker shows that friend's popup
 * through WalkingAboutActivity.onFriendTapped.
 */
public class FriendsOverlay extends ItemizedOverlay<OverlayItem>
{
	private WalkingAboutActivity pActivity = null;
	/** friends shown, in the order of pItems */
	private List<Friend> pFriends = new ArrayList<Friend>();
	private List<OverlayItem> pItems = new ArrayList<OverlayItem>();

	public FriendsOverlay(WalkingAboutActivity activity, List<Friend> friends, Drawable marker)
	{
		super(boundCenterBottom(marker));

		pActivity = activity;
		if (friends != null)
		{
			for (Friend f : friends)
			{
				// Friends who never sent a position get no marker.
				if (f.hasLocation())
				{
					pFriends.add(f);
					pItems.add(new OverlayItem(f.getGeoPoint(), f.getName(), f.getStatusString(false)));
				}
			}
		}
		populate();
	}

	@Override
	protected OverlayItem createItem(int i)
	{
		return pItems.get(i);
	}

	@Override
	public int size()
	{
		return pItems.size();
	}

	@Override
	protected boolean onTap(int index)
	{
		Log.d("FriendsOverlay", "onTap on item " + index);
		pActivity.onFriendTapped(pFriends.get(index));
		return true;
	}
}
