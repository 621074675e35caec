/*
 * Wraps Android location and orientation sensors for a host that forwards its lifecycle. onCreate
 * picks services from the sensors bit mask, onResume registers this object as a listener, and
 * onPause removes it. Incoming fixes pass a filter before they replace the held location, and each
 * accepted fix is announced with a broadcast. Orientation events are pushed into a shared
 * Orientation object, and callers read the latest state through the getters.
 */
package biz.velnovia.wa_lib.service;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import com.talbetro.utils.Orientation;

public class SensorsService implements LocationListener, SensorEventListener {
	public final static String INTENT_LOCCHANGED = "biz.velnovia.walking.WA_LOC_CHANGED";
	public final static String INTENT_GPSCHANGED = "biz.velnovia.walking.WA_GPS_CHANGED";

	public final static String EXTRA_GPS_STATUS = "E_GPSSTATUS";
	public final static int  GPS_AVAILABLE = 0;	
	public final static int  GPS_NOTAVAILABLE = 1;	
	
	/**
	 * Bit flags combined in the mask given to onCreate; 3 enables both location and orientation.
	 */
	public final static int LOCATION = 1;
	public final static int ORIENTATION = 2;

	private Location mGpsLocation;
	private Context mContext = null;
	private int mSensors = 0;
	private LocationManager mLocationMan = null;
	private String mGpsFineProvider = null;
	private String mGpsCoarseProvider = null;
	private SensorManager mSensorMan = null;	
	private Sensor mSensor = null;
	private Orientation mOrientation = null;
	
	/**
	 * Minimum distance in meters between updates, passed to requestLocationUpdates by onResume.
	 */
	private int mLocationMinDist = 0;
	// milliseconds
	private int mLocationMinTime = 60000;

	private Vibrator mVibratorService = null;

	/**
	 * Must run before onResume, which dereferences the location manager whenever the LOCATION bit
	 * is set. The Orientation object is only created if absent, so a second call keeps the
	 * existing one.
	 */
	protected void onCreate(Context ctx, int sensors) {
		this.mSensors = sensors;
		this.mContext = ctx;
		

		if ((this.mSensors & LOCATION) != 0) {
			this.mLocationMan = (LocationManager) this.mContext.getSystemService(Context.LOCATION_SERVICE);
		}
		if ((this.mSensors & ORIENTATION) != 0) {
			if (mOrientation == null)
				this.mOrientation = new Orientation();

			this.mSensorMan = (SensorManager)this.mContext.getSystemService(Context.SENSOR_SERVICE);
			this.mSensor = mSensorMan.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		}

		this.mVibratorService = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);		
	}

	public void onResume() {
		if ((mSensors & LOCATION) != 0) {
			
			Criteria c = new Criteria();
			c.setAccuracy(Criteria.ACCURACY_FINE);
			// With enabledOnly true, getBestProvider returns null when no enabled provider
			// matches, and a null provider is skipped below.
			this.mGpsFineProvider = this.mLocationMan.getBestProvider(c, true);
			
			c = new Criteria();
			c.setAccuracy(Criteria.ACCURACY_COARSE);
			this.mGpsCoarseProvider = this.mLocationMan.getBestProvider(c, true);

			if (mGpsFineProvider != null) {
				this.mLocationMan.requestLocationUpdates(mGpsFineProvider, this.mLocationMinTime, this.mLocationMinDist, this);
				this.mGpsLocation  = this.mLocationMan.getLastKnownLocation(mGpsFineProvider);
			}
			// When both providers exist, the coarse one's last known fix, possibly null,
			// overwrites the fine one's.
			if (mGpsCoarseProvider != null) {
				this.mLocationMan.requestLocationUpdates(mGpsCoarseProvider, this.mLocationMinTime, this.mLocationMinDist, this);
				this.mGpsLocation  = this.mLocationMan.getLastKnownLocation(mGpsCoarseProvider);
			}
			
			Log.d("SensorsService", String.format("onResume fine:%s coarse:%s lastknow:%b", mGpsFineProvider, mGpsCoarseProvider, mGpsLocation != null));
			// Sent whenever the LOCATION bit is set, whether or not a provider was found.
			this.mContext.sendBroadcast(new Intent(INTENT_GPSCHANGED).putExtra(EXTRA_GPS_STATUS, GPS_AVAILABLE));
		}

		if ((this.mSensorMan != null) && (this.mSensor != null) && ((this.mSensors & ORIENTATION) != 0)) {
			this.mSensorMan.registerListener(this, this.mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	public void onPause() {
		Log.d("SensorsService", "onPause");
		if (this.mLocationMan != null) {
			this.mLocationMan.removeUpdates(this);						
		}

		if ((this.mSensorMan != null) && (this.mSensor != null) && ((this.mSensors & ORIENTATION) != 0)) {
			this.mSensorMan.unregisterListener(this);
		}
	}
	public void onDestroy() {
		Log.d("SensorsService", "onDestroy");
		// Afterwards onPause skips unregistering, and onResume needs a new onCreate when the
		// LOCATION bit is set.
		this.mLocationMan = null;
		this.mSensorMan = null;
	}

	public void onLocationChanged(Location loc) {
		Log.d("SensorsService", "onLocationChanged location: prov:" + loc.getProvider() + " lat:" + loc.getLatitude() + " lng:" + loc.getLongitude() + " acc:" + loc.getAccuracy());

		// accuracy checks
		boolean acquired = true;
		// A fix is dropped only when a previous fix exists, comes from another provider, has an
		// accuracy radius that is not smaller, and is at most twice the minimum time newer. With
		// 60000 ms, a 50 m fix arriving 30 s after a 10 m fix from another provider is dropped,
		// but the same fix 3 minutes later is kept.
		if (mGpsLocation != null) {
			if (!(loc.getProvider().equals(mGpsLocation.getProvider()))) {
				if (!(loc.getAccuracy() < mGpsLocation.getAccuracy())) {
					if ((loc.getTime() - mGpsLocation.getTime()) <=  this.mLocationMinTime*2) {
						acquired = false;							
					}					
				}
			}
		}
		
		if (acquired) {
			mGpsLocation = loc;
			this.mContext.sendBroadcast(new Intent(INTENT_LOCCHANGED));
		}
	}
	public void onProviderDisabled(String provider) {
	}
	public void onProviderEnabled(String provider) {
	}
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("SensorsService", String.format("onStatusChanged prov:%s status:%d", provider, status));
		// Both OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE become GPS_NOTAVAILABLE.
		this.mContext.sendBroadcast(new Intent(INTENT_GPSCHANGED).putExtra(EXTRA_GPS_STATUS,
				status == LocationProvider.AVAILABLE ? GPS_AVAILABLE : GPS_NOTAVAILABLE));
	}
	public boolean hasLocation() {
		return this.mGpsLocation != null;
	}
	public Location getLocation() {
		return this.mGpsLocation;
	}
	public void setMinDistance(int mindistance) {
		this.mLocationMinDist = mindistance;
	}
	public long getMinTimeMillis() {
		return this.mLocationMinTime;
	}
	public void setMinTime(int mintime) {
		// Seconds to milliseconds, e.g. 30 becomes 30000. Registrations only pick it up at the
		// next onResume, while the filter in onLocationChanged uses it at once.
		this.mLocationMinTime = mintime * 1000;
	}
	public boolean hasOrientation() {
		return this.mOrientation != null;
	}
	public Orientation getOrientation() {
		return this.mOrientation;
	}
	private boolean hasGpsProvider() {
		return (this.mGpsCoarseProvider != null || this.mGpsFineProvider != null);
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.d("SensorsService", String.format("onAccuracyChanged accuracy:%d", accuracy));
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events only arrive when the ORIENTATION bit was set, the case in which onCreate created
		// mOrientation.
		this.mOrientation.setFromSensors(event.values);
	}
	public void vibrate(int duration) {
		// Duration is in milliseconds, as for Vibrator.vibrate(long).
		this.mVibratorService.vibrate(duration);
	}
}
