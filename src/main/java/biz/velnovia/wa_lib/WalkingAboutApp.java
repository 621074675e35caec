/*
 * Application class that starts ACRA crash reporting in silent mode when the process is created,
 * then starts the background service.
 */
package biz.velnovia.wa_lib;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import biz.velnovia.wa_lib.service.WalkingAboutServ;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
				mailTo = "crashes@reports.example",
				mode = ReportingInteractionMode.SILENT)
public class WalkingAboutApp extends Application
{
	public void onCreate()
	{
		// The following line triggers the initialization of ACRA
        ACRA.init(this);

    	// Starts background service
    	startService(new Intent(this, WalkingAboutServ.class));

        // Both ACRA initialization and the service start happen before the superclass onCreate
        // runs.
        super.onCreate();

        Log.d("Walking", "WalkingAboutApp.onCreate");
	}
}
