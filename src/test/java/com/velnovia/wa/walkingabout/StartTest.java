/*
 * Checks the launcher start: creating the host already starts the service, and the launched
 * activity shows five tabs with the map selected. It also checks that the map has a location
 * overlay with a fix, that a service connection is bound, that the drawer exists, and that crash
 * reports have a mail destination.
 */
package com.velnovia.wa.walkingabout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import biz.velnovia.wa_lib.MyViewFlipper;
import biz.velnovia.wa_lib.service.WalkingAboutServ;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsFiveTabsAndTheMapWithTheServiceBound() {
		AppHost host = new AppHost();
		// Read before launch, so the service start comes from creating the host.
		Intent started = shadowOf(host.app).getNextStartedService();
		assertEquals(WalkingAboutServ.class.getName(), started.getComponent().getClassName());
		WalkingActivity a = host.launch();

		assertEquals(5, a.getActionBar().getTabCount());
		assertEquals(a.getString(R.string.mapTab), a.getActionBar().getSelectedTab().getText());
		MyViewFlipper flipper = (MyViewFlipper) a.findViewById(R.id.MainViewFlipper);
		// Child 1 of the flipper holds the map.
		assertEquals(1, flipper.getDisplayedChild());
		MapView map = (MapView) a.findViewById(R.id.MainMapView);
		// The first overlay is the location overlay, and it already has a position.
		assertTrue(map.getOverlays().get(0) instanceof MyLocationOverlay);
		assertNotNull(((MyLocationOverlay) map.getOverlays().get(0)).getMyLocation());
		assertTrue(shadowOf(host.app).getBoundServiceConnections().size() > 0);
		assertNotNull(a.findViewById(R.id.drawer_layout));
		assertTrue(ACRA.getConfig().mailTo().length() > 0);
	}
}
