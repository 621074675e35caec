/*
 * Keeps the CPU awake with a partial wake lock while the tracking-awake preference is on. It takes
 * the lock at creation, follows changes to that preference, and lets the lock go on destroy.
 */
package biz.velnovia.wa_lib.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import biz.velnovia.wa_lib.R;

public class PowerAlarmSub extends ServiceSubSystem {
	PowerManager mPowerManager = null;
	PowerManager.WakeLock mWakeLock = null;
	boolean mStayAwake = false;
	

	@Override
	protected void onCreate(Context ctx, SharedPreferences sharedPreferences) {
		super.onCreate(ctx, sharedPreferences);
		mPowerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		
		mStayAwake = sharedPreferences.getBoolean(mContext.getString(R.string.PrefsTrackingAwakeKey), false);
		// The lock is created even when it is not needed, so that a later preference change can
		// acquire it.
		mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WaTag"); 
		
		if(mStayAwake)
		{
			mWakeLock.acquire();
		}
		
		Log.d("PowerAlarmSub", "onCreate awake:"+mStayAwake);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("PowerAlarmSub", "onDestroy awake:"+mStayAwake);
		
		// Releasing until the lock is no longer held drops it however many times it was acquired.
		while (mWakeLock.isHeld())
			mWakeLock.release();
	}




	@Override
	protected boolean onChangedPreferences(SharedPreferences sharedPreferences, String key) {
		// Returns true only for the awake key, and false for every other preference.
		if ( key.equals(mContext.getString(R.string.PrefsTrackingAwakeKey)) ) 
		{
			mStayAwake = sharedPreferences.getBoolean(mContext.getString(R.string.PrefsTrackingAwakeKey), false);
			handleWakeLock(mStayAwake);
			return true;
		}
		return false;
	}

	private void handleWakeLock(boolean stayawake)
	{
		Log.d("PowerAlarmSub", "handleWakeLock  request:"+stayawake + " current:"+mWakeLock.isHeld());
		
		// These checks keep the lock from being acquired twice or released when it is not held.
		if (stayawake && !mWakeLock.isHeld())
			mWakeLock.acquire();
		if (!stayawake && mWakeLock.isHeld())
			mWakeLock.release();
		
	}
	


}
