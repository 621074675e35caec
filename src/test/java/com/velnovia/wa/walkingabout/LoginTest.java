/*
 * Drives the Login tab's dialog through the running activity and service to the tours server. It
 * then checks the status and user texts, the selected tab, the POIs, and the broadcast sent when a
 * login fails. One test uses HttpManager directly to check request ids. Each test builds its own
 * AppHost, and waitFor polls while HTTP replies come back on the worker.
 */
package com.velnovia.wa.walkingabout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import biz.velnovia.wa_lib.service.ConnectionServ;

import com.talbetro.httpman.HttpManager;
import com.talbetro.httpman.HttpdRequest;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.tours.ToursServer;

/** The Login tab's login dialog, through ConnectionServ and HttpManager to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final AppHost host = new AppHost();

	/** On the Login tab: login button, fill the dialog, Accept. */
	private WalkingActivity login(String user, String pass) {
		// Tab 0 is the Login tab. The dialog is taken as the latest alert dialog, filled in and
		// accepted; waiting for the reply is left to the caller.
		WalkingActivity a = host.launch();
		a.getActionBar().setSelectedNavigationItem(0);
		a.findViewById(R.id.HomeLoginButton).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.DlgLoginUsername)).setText(user);
		((EditText) d.findViewById(R.id.DlgLoginPassword)).setText(pass);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return a;
	}

	private String status(WalkingActivity a) {
		return ((TextView) a.findViewById(R.id.HomeStatusText)).getText().toString();
	}

	@Test
	public void rightPasswordShowsTheUserSelectsTheMapAndAsksForPois() {
		WalkingActivity a = login("mario.rossi@example.org", "mario1");
		// POIs are asked for only after a successful login, so their arrival marks the end of the
		// whole login path.
		AppHost.waitFor("POIs after login", () -> host.service.getPois().size() > 0);

		assertEquals(a.getString(R.string.HomeStatusLoggedIn), status(a));
		assertEquals("Mario Rossi", ((TextView) a.findViewById(R.id.HomeUserText)).getText().toString());
		assertEquals(a.getString(R.string.mapTab), a.getActionBar().getSelectedTab().getText());
		assertNotNull(host.service.getPois().findById(8)); // a seed POI near the fix
		for (ShadowLog.LogItem l : ShadowLog.getLogs()) { // the password is in no url, so in no logged one
			assertFalse(l.msg, l.msg.contains("mario1"));
		}
	}

	/** Counts the failed logins ConnectionServ broadcasts from now on. */
	private AtomicInteger loginKos() {
		// A mutable counter that both the receiver and the waitFor lambda can share. It is
		// registered on the application before login, so it counts only failures from then on.
		final AtomicInteger ko = new AtomicInteger();
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ko.incrementAndGet();
			}
		}, new IntentFilter(ConnectionServ.INTENT_LOGINKO));
		return ko;
	}

	@Test
	public void wrongPasswordBroadcastsLoginKoAndShowsLoggedOut() {
		AtomicInteger ko = loginKos();
		WalkingActivity a = login("mario.rossi@example.org", "wrong");
		AppHost.waitFor("login KO", () -> ko.get() > 0);

		assertEquals(ConnectionServ.NET_LOGGED_OUT, host.service.getConnectionServ().getStatus());
		assertEquals(a.getString(R.string.HomeStatusLoggedOut), status(a));
		assertEquals("", ((TextView) a.findViewById(R.id.HomeUserText)).getText().toString());
		assertTrue(host.service.getPois().isEmpty());
	}

	@Test
	public void unreachableServerGivesAFailedLogin() {
		AtomicInteger ko = loginKos();
		// With the server stopped the request fails, and that must still end in a login-failed
		// broadcast and the logged-out state. The finally block starts the server again, so the
		// tests that follow find it running.
		ToursServer.stop();
		try {
			WalkingActivity a = login("mario.rossi@example.org", "mario1");
			AppHost.waitFor("login KO", () -> ko.get() > 0);
			assertEquals(ConnectionServ.NET_LOGGED_OUT, host.service.getConnectionServ().getStatus());
			assertEquals(a.getString(R.string.HomeStatusLoggedOut), status(a));
		} finally {
			ToursServer.ensureRunning(null);
		}
	}

	/** A request appended after the worker has taken the queued ones gets an id of its own. */
	@Test
	public void requestIdsStayUniqueOnceTheWorkerHasRun() {
		HttpManager man = new HttpManager();
		man.setContext(host.app);
		// All three requests carry one origin, so popMyFirstProcessedRequest(origin) returns only
		// their replies.
		int origin = man.uniqueRequestOriginator();
		for (int i = 0; i < 3; i++) {
			HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("geopoi", "filters", null, null));
			req.setOrigin(origin);
			man.appendHiRequest(req);
		}
		man.startThread();
		AtomicInteger done = new AtomicInteger();
		// Drains the replies on each poll and counts them until all three are in, which means the
		// worker has taken and processed the whole queue.
		AppHost.waitFor("three replies", () -> {
			while (man.popMyFirstProcessedRequest(origin) != null) {
				done.incrementAndGet();
			}
			return done.get() == 3;
		});
		// A fourth request must get id 3, not an id already handed to one of the first three.
		assertEquals(3, man.appendHiRequest(new HttpdRequest(ConnectionServ.requestUrl("geopoi", "filters", null, null))));
		man.stopThread();
	}
}
