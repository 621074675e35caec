/*
 * Stand-in for the Google Maps v1 add-on class of the same name, which no package registry serves.
 * Follows LocationManager's enabled providers, draws a dot at the fix and runs the runOnFirstFix
 * tasks on the main thread once a fix is known.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager mLocationManager;
	private final MapView mMapView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Runnable> mFirstFixTasks = new ArrayList<Runnable>();
	private Location mLocation = null;

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mMapView = mapView;
	}

	public boolean enableMyLocation() {
		List<String> providers = mLocationManager.getProviders(true);
		for (String provider : providers) {
			mLocationManager.requestLocationUpdates(provider, 0, 0, this);
			Location last = mLocationManager.getLastKnownLocation(provider);
			if (last != null && mLocation == null) {
				onLocationChanged(last);
			}
		}
		return !providers.isEmpty();
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(this);
	}

	/** No compass is drawn. */
	public boolean enableCompass() {
		return true;
	}

	public void disableCompass() {
	}

	public GeoPoint getMyLocation() {
		if (mLocation == null) {
			return null;
		}
		return new GeoPoint((int) Math.round(mLocation.getLatitude() * 1E6), (int) Math.round(mLocation.getLongitude() * 1E6));
	}

	/** Runs the task at once when a fix is known, else at the first fix. */
	public synchronized boolean runOnFirstFix(Runnable task) {
		if (mLocation != null) {
			mHandler.post(task);
			return true;
		}
		mFirstFixTasks.add(task);
		return false;
	}

	public synchronized void onLocationChanged(Location location) {
		mLocation = location;
		for (Runnable task : mFirstFixTasks) {
			mHandler.post(task);
		}
		mFirstFixTasks.clear();
		mMapView.postInvalidate();
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint me = getMyLocation();
		if (me != null) {
			Point p = mapView.getProjection().toPixels(me, null);
			Paint paint = new Paint();
			paint.setColor(Color.BLUE);
			canvas.drawCircle(p.x, p.y, 8, paint);
		}
	}
}
