/*
 * Preference screen loaded from the prefs XML. When the tracking checkbox is switched on, it shows
 * a confirmation dialog, and declining that dialog unchecks the box again.
 */
package biz.velnovia.wa_lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class WaPreferences extends PreferenceActivity
    implements Preference.OnPreferenceClickListener
{
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Preference trackEn;
    	
    	Log.d("Walking", "WaPreferences.onCreate");
		
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.prefs);
		// Listen for clicks on the tracking preference
		trackEn = findPreference(getString(R.string.PrefsTrackingEnabledKey));
		// Only the tracking preference gets this listener, so onPreferenceClick sees only its
		// clicks.
		trackEn.setOnPreferenceClickListener(this);
    }

	public boolean onPreferenceClick(Preference preference)
	{
		// A checkbox preference has already toggled and saved its value before this listener runs.
		// So true here means the user just enabled tracking; turning it off shows no dialog.
		if(preference.getKey().equals(getString(R.string.PrefsTrackingEnabledKey))
				&& preference.getSharedPreferences().getBoolean(
						getString(R.string.PrefsTrackingEnabledKey), false))
			showDialog(0);
		return(false);
	} 

	@Override
	protected Dialog onCreateDialog(int id)
	{
	    // The id is ignored, so every requested dialog is this tracking confirmation.
	    AlertDialog.Builder build = new AlertDialog.Builder(this);
	    build.setTitle(getString(R.string.PrefsTrackingDialogTitle)).setMessage(
	    		getString(R.string.PrefsTrackingDialogText))
	        .setNegativeButton(getString(R.string.PrefsTrackingDialogNegative),
			        new DialogInterface.OnClickListener()
			        {
						public void onClick(DialogInterface dialog, int which)
						{
							((CheckBoxPreference)findPreference(
									getString(R.string.PrefsTrackingEnabledKey))).setChecked(false);
							// setChecked(false) also saves the unchecked value, which undoes the
							// enable before the dialog closes.
							dialog.cancel();
						}
					})
	        .setPositiveButton(getString(R.string.PrefsTrackingDialogPositive),
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	// Accepting only closes the dialog and leaves tracking enabled.
			            	dialog.cancel();
			            }
            		}
	        );
	    return(build.create());
	}

}
