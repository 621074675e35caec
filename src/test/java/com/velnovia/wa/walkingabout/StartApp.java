/*
 * Starts the app in Robolectric and reports what it shows, instead of asserting. Credentials,
 * location and run time come from system properties. The main looper then runs in real time, and
 * the test prints the window title, the selected tab, each visible text, the map centre and zoom,
 * and every overlay, with a marker count for itemized ones.
 */
package com.velnovia.wa.walkingabout;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command: runs the app in its host (Robolectric) with the tours stand-in,
 * a GPS fix from -Dwa.lat / -Dwa.lng (default: near the seed POIs), then prints the screen.
 * Kept out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() {
		// Robolectric's log goes to standard output, next to the printed screen.
		ShadowLog.stream = System.out;
		AppHost host = new AppHost();
		// Logs in only when wa.user is set, and the password defaults to empty.
		if (System.getProperty("wa.user") != null) {
			host.credentials(System.getProperty("wa.user"), System.getProperty("wa.pass", ""));
		}
		// The defaults are AppHost's constants, turned into strings so that one parse handles both
		// cases.
		host.fix(Double.parseDouble(System.getProperty("wa.lat", "" + AppHost.LAT)),
				Double.parseDouble(System.getProperty("wa.lng", "" + AppHost.LNG)));
		host.startService();
		// The compass points north before the activity starts.
		host.azimuth(0);
		WalkingActivity a = host.launch();
		// Each step advances the looper clock by 100 ms and sleeps 100 ms in real time so
		// background work can deliver. The default of 5 seconds gives 50 steps, and an interrupt
		// ends the loop early.
		for (int i = 0; i < Integer.getInteger("wa.seconds", 5) * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		System.out.println("==== screen: " + a.getWindow().getAttributes().getTitle());
		System.out.println("tab: " + a.getActionBar().getSelectedTab().getText());
		print(a.getWindow().getDecorView(), "");
		MapView map = (MapView) a.findViewById(R.id.MainMapView);
		System.out.println("map centre " + map.getMapCenter() + ", zoom " + map.getZoomLevel());
		for (Overlay o : map.getOverlays()) {
			System.out.println("map overlay: " + o.getClass().getSimpleName()
					+ (o instanceof ItemizedOverlay ? ", markers: " + ((ItemizedOverlay<?>) o).size() : ""));
		}
	}

	private static void print(View v, String indent) {
		// An invisible view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out, and each level indents two more spaces.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
