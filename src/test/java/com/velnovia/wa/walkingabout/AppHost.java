package com.velnovia.wa.walkingabout;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import biz.velnovia.wa_lib.service.WalkingAboutServ;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubs.tours.ToursServer;

/**
 * The host's part, as Android would do it: the tours stand-in server, a GPS fix, a compass value,
 * the service created and bound, the launcher activity started.
 */
public class AppHost {
	public static final double LAT = 45.0703;
	public static final double LNG = 7.6869;

	public Application app;
	public WalkingAboutServ service;

	public AppHost() {
		ToursServer.ensureRunning(ToursServer.DEFAULT_SEED);
		app = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Saved credentials, as a former login leaves them. */
	public AppHost credentials(String user, String pass) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.PrefsNetworkLoginKey), user)
				.putString(app.getString(R.string.PrefsNetworkPasswordKey), pass).commit();
		return this;
	}

	public AppHost fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
		return this;
	}

	public AppHost azimuth(float degrees) {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION))
				.setValues(new float[] {degrees, 0, 0}).build());
		return this;
	}

	/** Creates the service and hands its binder to bindService. */
	public WalkingAboutServ startService() {
		service = Robolectric.buildService(WalkingAboutServ.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, WalkingAboutServ.class),
				service.onBind(new Intent(app, WalkingAboutServ.class)));
		idle();
		return service;
	}

	/** The manifest's launcher activity, with the service running and a fix. */
	public WalkingActivity launch() {
		if (service == null) {
			fix(LAT, LNG);
			startService();
			azimuth(0);
		}
		ActivityController<WalkingActivity> c = Robolectric.buildActivity(WalkingActivity.class).setup();
		idle();
		return c.get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the HTTP worker and the main looper run until the condition holds (20 s at most). */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
				Thread.sleep(20);
				idle();
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
	}

	/**
	 * Robolectric's own ViewAnimator shadow flips without the in/out animations, so their listener
	 * (WalkingAboutActivity.onPageFlipped: the Mail tab asks for the mails) never runs. This one,
	 * named in robolectric.properties, leaves ViewAnimator real: the animations run frame by frame
	 * as the main looper's clock goes on, as on a device.
	 */
	@org.robolectric.annotation.Implements(android.widget.ViewAnimator.class)
	public static class RealViewAnimator extends org.robolectric.shadows.ShadowViewGroup {
	}

	/**
	 * Robolectric's Activity.showDialog prepares a managed dialog once, before its views exist.
	 * This one, named in robolectric.properties, runs Android's own: the dialog's views are built
	 * when it is created, and onPrepareDialog runs at every showing.
	 */
	@org.robolectric.annotation.Implements(android.app.Activity.class)
	public static class RealManagedDialogs extends org.robolectric.shadows.ShadowActivity {
		@org.robolectric.annotation.Implementation
		protected boolean showDialog(int id, android.os.Bundle args) {
			return org.robolectric.util.reflector.Reflector.reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
		}
	}

	@org.robolectric.util.reflector.ForType(android.app.Activity.class)
	interface ActivityDialogs {
		@org.robolectric.util.reflector.Direct
		boolean showDialog(int id, android.os.Bundle args);
	}
}
