package biz.velnovia.wa_lib.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * A part of WalkingAboutServ that follows the service's life and its preferences.
 */
public abstract class ServiceSubSystem {
	protected Context mContext = null;

	/**
	 * Called from the service's onCreate.
	 */
	protected void onCreate(Context ctx, SharedPreferences sharedPreferences) {
		mContext = ctx;
		Log.d("ServiceSubSystem", "onCreate " + getClass().getSimpleName());
	}

	/**
	 * Called from the service's onDestroy; preference changes are no longer forwarded after it.
	 */
	protected void onDestroy() {
		Log.d("ServiceSubSystem", "onDestroy " + getClass().getSimpleName());
		mContext = null;
	}

	/**
	 * A preference has changed; returns true when this subsystem handled the key.
	 */
	protected abstract boolean onChangedPreferences(SharedPreferences sharedPreferences, String key);
}
