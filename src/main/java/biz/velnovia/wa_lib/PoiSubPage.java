/*
 * Shows the POI list, fills in POI images as downloads finish, offers a per-POI action dialog on
 * tap, and reads out nearby POIs by bearing through the service's speech engine. The adapter built
 * in onCreate is shared state used by every later callback. onServiceConnected then gives it the
 * HTTP manager. Taps on the list select a row and open the action dialog, which acts on that
 * selected POI.
 */
package biz.velnovia.wa_lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import biz.velnovia.wa_lib.pois.Poi;
import biz.velnovia.wa_lib.pois.PoiAdapter;
import biz.velnovia.wa_lib.pois.PoiList;
import biz.velnovia.wa_lib.service.Costants;

import com.talbetro.httpman.HttpdRequest;

public class PoiSubPage extends SubPage
{
	private PoiAdapter mPoisAdapter = null;


	public PoiAdapter getAdapter()
			{return mPoisAdapter;}

	public void onCreate(WalkingAboutActivity a)
	{
		// The adapter must exist before the service, click or speech callbacks run, since each
		// uses it without a null check.
		mPoisAdapter = new PoiAdapter(a, (ListView)a.findViewById(R.id.MainPoisListView));

		super.onCreate(a);
	}

	public void onServiceConnected()
	{
		// The HTTP manager comes from the bound service, so this can only run once the service is
		// connected.
		mPoisAdapter.setHttpManager(mA.getService().getHttpMan(), mA.getRequestOrigin());

		super.onServiceConnected();
	}

	public void onPageFlipped(int newpage)
	{
	}

	public void onHttpRequestReceived(HttpdRequest req, boolean replyok)
	{
		// Only origin type 12, the POI image download, is handled and other types are ignored; the
		// sub-type carries the POI id.
		switch(req.getOriginType())
		{
			// POI image download
			case 12:
				Poi poi = this.mPoisAdapter.getList().findById(req.getOriginSubType());
				// If no POI in the list has that id, the bitmap is dropped, but the list is still
				// redrawn.
				if(poi != null)
					poi.setMainImage(req.getBitmap());
				mPoisAdapter.notifyDataSetChanged();
				break;
		}
	}

	public void onClickListened(int parentId, int buttonIndex)
	{
		// Were we in the POIs screen?
		if(mA.getFlipper().getDisplayedChild() == WalkingAboutActivity.FLIP_PAGE_POIS && parentId == R.id.MainPoisListView)
		{
			// buttonIndex is taken as the tapped row, and it becomes the selection the action
			// dialog later reads.
			mPoisAdapter.setSelectedIndex(buttonIndex);
			buildPoiChoices();
		}
	}

	public void onTimerTimeout(int clickedButtonId)
	{
	}

	/**
	 * Sorts POIs by their bearing offset from the reference direction: under 5 degrees either way
	 * is ahead, -40 to -5 is left, 5 to 40 is right, and 40 or more either way is ignored. For
	 * example, -12 goes left, 5 goes right, and 45 is dropped.
	 */
	public void whatIsThis()
	{
		Poi poi;
		PoiList poisList;
		PoiList poisUp = new PoiList();
		PoiList poisLeft = new PoiList();
		PoiList poisRight = new PoiList();
		float delta;

		poisList = mPoisAdapter.getList();
		if(poisList != null)
		{
			for(int i = 0; i < poisList.size(); i ++)
			{
				poi = poisList.get(i);
				delta = poi.getDeltaBearingFromRef();
				if(Math.abs(delta) < 5)
					// POI in front of user
					poisUp.add(poi);
				else
				{
					if(delta < 0 && delta > -40)
						// POI on the left
						poisLeft.add(poi);
					if(delta > 0 && delta < 40)
						// POI on the right
						poisRight.add(poi);
				}
			}

			// POIs ahead win: if there is any, up to one is spoken and the sides are skipped;
			// otherwise up to three are spoken per side, and none of these calls flush the speech
			// queue.
			if(poisUp.size() > 0)
			{
				mA.getService().getTtsServ().speak("Davanti a te trovi:", false);
				speakList(poisUp, false, 1);
			}
			else
			{
				if(poisLeft.size() > 0)
				{
					mA.getService().getTtsServ().speak("Alla tua sinistra trovi:", false);
					speakList(poisLeft, false, 3);
				}
				if(poisRight.size() > 0)
				{
					mA.getService().getTtsServ().speak("Alla tua destra trovi:", false);
					speakList(poisRight, false, 3);
				}

				if(poisLeft.size() == 0 && poisRight.size() == 0)
					mA.getService().getTtsServ().speak("Da quella parte non c'\u00e8 nessun POI", false);
			}
		}
	}

	/**
	 * Takes -1 as "speak all", and otherwise caps the count at the list size; asking for 3 from a
	 * 2-item list speaks 2. Only the first item uses the flush flag, so the others queue behind
	 * it. A null or empty list speaks a fallback line and flushes.
	 */
	private void speakList(PoiList list, boolean flush, int maxToSpeak)
	{
		Poi poi;

		if(list == null || list.size() == 0)
			mA.mService.getTtsServ().speak("Nessun POI nella lista", true);
		else
		{
			if(maxToSpeak == -1)
				maxToSpeak = list.size();
			else
				if(list.size() < maxToSpeak)
					maxToSpeak = list.size();

			for(int i = 0; i < maxToSpeak; i ++)
			{
				poi = list.get(i);
				String speak = poi.getTitle() + " a " +
					Costants.speakDistance(poi.getDistanceFromRef()) + ".";
				mA.mService.getTtsServ().speak(speak, i == 0 ? flush : false);
			}
		}
	}

	/**
	 * The dialog rows come from the MainPoiActions string array, and the row index picks the
	 * action. The POI is read from the adapter when the row is clicked, not when the dialog is
	 * built.
	 */
	public void buildPoiChoices()
	{
		ArrayAdapter adapter = new ArrayAdapter(mA, android.R.layout.simple_list_item_1,
			mA.getResources().getStringArray(R.array.MainPoiActions));

		AlertDialog.Builder alert = new AlertDialog.Builder(mA);
		alert.setTitle(mA.getString(R.string.MainActionsPoi));
		alert.setAdapter(adapter, new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int which) {
		    Poi poi = mPoisAdapter.getSelectedPoi();
			// With no selected POI, a click does nothing.
			if(poi != null)
				switch(which)
				{
				case 0:	// Details
					mA.showPoiDetails(poi.getId(), false);
					break;
				case 1:	// Animate to
					mA.poiAnimateTo(poi);
					break;
				case 2: // Drive To
					mA.onDriveTo(poi.getTitle(), poi.getLocation());
					break;
				case 3:	// Directions to
					mA.directionsToPoi(poi);
					break;
				// Any row past the fourth just shows the to-do toast.
				default:
					Toast.makeText(mA.getApplicationContext(),
							mA.getString(R.string.MainToDo), Toast.LENGTH_LONG).show();
				}
		  }
		});
		// The empty listener only gives a Close button, which dismisses the dialog.
		alert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		  }
		});
		alert.show();
	}
}
