/*
 * List row for one friend: an icon followed by a text line with name and status. When the friend's
 * location is known, the text also gives the distance from us and the time since that fix.
 */
package biz.velnovia.wa_lib.friends;

import android.content.Context;
import android.location.Location;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.velnovia.wa_lib.R;
import biz.velnovia.wa_lib.service.Costants;

public class FriendRenderer extends LinearLayout
{
	private TextView pText = null;
	private ImageView pIcon;

	/**
	 * Constructor
	 */
	public FriendRenderer(Context ctx)
	{
		super(ctx);

		pIcon = new ImageView(ctx);
		pIcon.setImageResource(R.drawable.icon);
		addView(pIcon);
		
		pText = new TextView(ctx);
		// This text shows only until display replaces it.
		pText.setText("Pippo pippo");
		addView(pText);
	}

	/**
	 * Display a full-featured entry
	 * @param f The Friend instance to show
	 * @param myloc Our location, not mandatory
	 */
	public void display(Friend f, Location myloc)
	{
		// Seconds since the friend's last fix, with the location time taken in epoch seconds.
		int delta = (int)(System.currentTimeMillis() / 1000) - f.getLocationTime();
		String txt = f.getName() + " (" +
			f.getStatusString(true) + ")\n";
			
		if(f.getIcon() != null)
			pIcon.setImageBitmap(f.getIcon());
		if(f.getLocation(true) != null)
		{
			if(myloc != null)
			{
				// Distance is added only when our own location is given.
				txt += "Dist: " + Costants.writeDistance(myloc.distanceTo(f.getLocation(true)));
			}
			// Fixes older than 100 hours (360000 s) show a dash. A delta of 7200 s is instead
			// formatted by writeTimeElapsed.
			if(delta > 100 * 60 * 60)
				txt += " Elapsed: -";
			else
				txt += " Elapsed: " + Costants.writeTimeElapsed(delta);
		}

		pText.setText(txt);
	}
}
