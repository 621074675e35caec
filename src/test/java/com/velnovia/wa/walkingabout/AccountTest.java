/*
 * Robolectric tests that drive the home screen, the service and the preferences screen against the
 * server, covering registration, log out and exit, position tracking, the wake lock, tracking
 * consent, network status and crash reporting. Each test gets a fresh AppHost, which launches the
 * activity or starts the service. Helpers click through the registration dialog, wait with
 * AppHost.waitFor until the service reaches a state, and collect broadcasts with receivers
 * registered on the application. Addresses built from the nanosecond clock let each run register a
 * user the server has not seen.
 */
package com.velnovia.wa.walkingabout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import biz.velnovia.wa_lib.WaPreferences;
import biz.velnovia.wa_lib.friends.Friend;
import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.WalkingAboutServ;

import com.talbetro.httpman.HttpManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** Register, log out / exit, tracking, preferences, network status, crash report. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final AppHost host = new AppHost();
	/**
	 * The same default preferences the app reads, so a test can set or check tracking and
	 * wake-lock keys directly.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

	/** Login tab: register button, fill the dialog, Accept. */
	private void register(WalkingActivity a, String first, String last, String mail) {
		a.findViewById(R.id.HomeRegisterButton).performClick();
		// The register button is expected to open an AlertDialog; its fields are filled by id
		// before Accept is pressed.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.DlgRegisterFirstName)).setText(first);
		((EditText) d.findViewById(R.id.DlgRegisterLastName)).setText(last);
		((EditText) d.findViewById(R.id.DlgRegisterUsername)).setText(mail);
		((EditText) d.findViewById(R.id.DlgRegisterPassword)).setText("segreta");
		AppHost.idle();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // handled when the main looper runs
	}

	private void waitLoggedIn(final String user) {
		// Requiring the user description as well as the logged-in flag means a session still open
		// for another user does not end the wait.
		AppHost.waitFor("login of " + user, () -> host.service.getConnectionServ().isLoggedIn()
				&& host.service.getConnectionServ().getUserDescription().equals(user));
	}

	private String text(WalkingActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String freshMail(String name) {
		// The nanosecond suffix gives a different address on each run, so the server sees it as
		// free; for example "paola" plus a clock reading of 123 gives paola123 in the example.org
		// domain.
		return name + System.nanoTime() + "@example.org";
	}

	/** The network statuses ConnectionServ broadcasts from now on. */
	private List<Object> netStatuses() {
		final List<Object> seen = new ArrayList<Object>();
		// Registered on the application context, so the receiver sees only broadcasts sent after
		// this call, whichever screen is showing.
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records -1 when a broadcast carries no status extra.
				seen.add(intent.getIntExtra(ConnectionServ.EXTRA_NET_STATUS, -1));
			}
		}, new IntentFilter(ConnectionServ.INTENT_NETCHANGED));
		// The list is live: it keeps filling as later broadcasts are delivered.
		return seen;
	}

	// ------------------------------------------------------------ register

	@Test
	public void registerFreeAddressRegistersAndLogsIn() {
		WalkingActivity a = host.launch();
		register(a, "Paola", "Nuova", freshMail("paola"));
		waitLoggedIn("Paola Nuova");

		assertEquals(a.getString(R.string.HomeRegistrationOk), ShadowToast.getTextOfLatestToast());
		assertEquals("Paola Nuova", text(a, R.id.HomeUserText));
		assertTrue(host.service.getConnectionServ().getUserId() > 5);
	}

	@Test
	public void registerTakenOrRefusedAddressGivesAMessageAndNoLogin() throws Exception {
		WalkingActivity a = host.launch();
		register(a, "Mario", "Bis", "mario.rossi@example.org");
		// A count of exactly 1 holds only because this test has shown no toast before.
		AppHost.waitFor("mail exists", () -> ShadowToast.shownToastCount() == 1);
		assertEquals(a.getString(R.string.HomeMailExists), ShadowToast.getTextOfLatestToast());

		// The nanosecond suffix keeps this address unregistered, so its refusal comes from its
		// form, which has no at sign, and not from being taken.
		register(a, "Senza", "Chiocciola", "senza.chiocciola" + System.nanoTime()); // server refuses it
		AppHost.waitFor("refusal", () -> ShadowToast.shownToastCount() == 2);
		assertEquals(a.getString(R.string.HomeRegistrationFailed), ShadowToast.getTextOfLatestToast());
		Thread.sleep(500); // a registration sent for the taken address would show a third message
		AppHost.idle();
		assertEquals(2, ShadowToast.shownToastCount());
		// After both failures no login happened and no username was stored.
		assertEquals(ConnectionServ.NET_LOGGED_OUT, host.service.getConnectionServ().getStatus());
		assertEquals("", host.service.getConnectionServ().getPrefUsername());
	}

	/** The check's reply is in before the broadcast of a service reply that finished first is handled. */
	@Test
	public void registerReplyFinishedBehindAServiceReplyIsNotLost() throws Exception {
		WalkingActivity a = host.launch();
		// With a target of 0 the loop in httpReplies ends at once, so this is just the number of
		// reply broadcasts already sent.
		long replies = httpReplies(0);
		register(a, "Rita", "Dopo", freshMail("rita"));
		// The service sends its own request while the Accept click is still queued on the main
		// looper.
		host.service.requestUpdatePois(null, 1000, -1, -1, false);
		// The service reply is sent by the worker, but its broadcast is not handled yet, since
		// nothing has run the main looper.
		httpReplies(replies + 1);
		shadowOf(Looper.getMainLooper()).runOneTask(); // Accept: the mail check is sent
		httpReplies(replies + 2); // in before the service reply's broadcast is handled
		// Only now is the main looper run, handling both queued reply broadcasts; the registration
		// must still go on from the mail check's reply.
		waitLoggedIn("Rita Dopo");
	}

	/** Waits, without running the main looper, until the HTTP worker has sent that many replies. */
	private long httpReplies(long atLeast) throws InterruptedException {
		// Polls every 20 ms for up to 20 seconds.
		long n, end = System.currentTimeMillis() + 20000;
		// The broadcast list is copied before streaming, because the HTTP worker thread may add to
		// it while it is being read; null entries are skipped and only actions with the
		// HttpManager prefix count.
		while ((n = new ArrayList<Intent>(shadowOf(host.app).getBroadcastIntents()).stream()
				.filter(i -> i != null && i.getAction().startsWith("com.talbetro.HTTP_REQUEST_")).count()) < atLeast) {
			assertTrue("timed out waiting for HTTP replies", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// Returns the count actually seen, which may be higher than asked for.
		return n;
	}

	// ------------------------------------------------------------ log out, exit

	/** Menu item on a logged-in screen, then Android ends the stopped service and a later start makes a new one. */
	private WalkingAboutServ menuThenRestart(int item) {
		host.credentials("mario.rossi@example.org", "mario1");
		WalkingActivity a = host.launch();
		waitLoggedIn("Mario Rossi");
		// The chosen menu item must finish the screen and stop the service.
		shadowOf(a).clickMenuItem(item);

		assertTrue(a.isFinishing());
		assertEquals(WalkingAboutServ.class.getName(),
				shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		// Robolectric only records the stop, so onDestroy is called by hand to stand for the
		// system ending the service.
		host.service.onDestroy();
		// A new service instance is returned, built from whatever the menu item left in the
		// preferences.
		return host.startService();
	}

	@Test
	public void logoutClearsCredentialsAndTheNextStartStaysLoggedOut() {
		// Log out wipes both stored credentials, so the restarted service stays logged out.
		WalkingAboutServ next = menuThenRestart(R.id.action_logout);
		assertEquals("", next.getConnectionServ().getPrefUsername());
		assertEquals("", next.getConnectionServ().getPrefPassword());
		assertEquals(ConnectionServ.NET_LOGGED_OUT, next.getConnectionServ().getStatus());
	}

	@Test
	public void exitKeepsCredentialsAndTheNextStartLogsIn() {
		// Exit keeps the stored password, so the restarted service logs in by itself.
		WalkingAboutServ next = menuThenRestart(R.id.action_exit);
		assertEquals("mario1", next.getConnectionServ().getPrefPassword());
		waitLoggedIn("Mario Rossi");
	}

	// ------------------------------------------------------------ tracking

	@Test
	public void trackedFixIsSeenByAnotherUserAmongFriends() {
		WalkingActivity a = host.launch();
		register(a, "Teo", "Traccia", freshMail("teo"));
		waitLoggedIn("Teo Traccia");
		// Kept to find this user later in another user's friend list.
		final int teo = host.service.getConnectionServ().getUserId();
		prefs.edit().putBoolean(a.getString(R.string.PrefsTrackingEnabledKey), true).commit();
		// Adds up to 0.000999 degrees from the clock so each run posts a different latitude; a
		// reading ending in 437 gives 45.065437.
		double lat = 45.0650 + (System.nanoTime() % 1000) / 1e6;
		host.fix(lat, 7.6900);
		// friends queue behind the position requests: their reply means the positions are saved
		final List<Friend> before = host.service.getFriends();
		// Polling for a new list object, not new content, relies on each reply replacing the
		// friends list.
		host.service.requestUpdateFriends(true);
		AppHost.waitFor("friends of Teo", () -> host.service.getFriends() != before);

		// Tracking is turned off before logging in as the other user.
		prefs.edit().putBoolean(a.getString(R.string.PrefsTrackingEnabledKey), false).commit();
		a.execLoginReqWrapper("mario.rossi@example.org", "mario1");
		waitLoggedIn("Mario Rossi");
		host.service.requestUpdateFriends(true);
		// A one-element array, because the lambda cannot assign a local variable; the loop keeps
		// the last matching friend.
		final Friend[] seen = new Friend[1];
		AppHost.waitFor("Teo among Mario's friends", () -> {
			for (Friend f : host.service.getFriends()) {
				if (f.getId() == teo) {
					seen[0] = f;
				}
			}
			return seen[0] != null;
		});
		// The other user must see the latitude and longitude this user's fix reported, within 1e-5
		// degrees.
		assertEquals(lat, seen[0].getLocation().getLatitude(), 1e-5);
		assertEquals(7.6900, seen[0].getLocation().getLongitude(), 1e-5);
		assertEquals("in linea", seen[0].getStatusString(true));
	}

	/** A preference row clicked in WaPreferences' list. */
	private void clickPreference(WaPreferences p, int keyId) {
		// Idling first lets the preference list be built before its rows are searched.
		AppHost.idle();
		Object pref = p.findPreference(p.getString(keyId));
		ListView list = p.getListView();
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// Rows are matched by identity with the Preference object; if none matches, nothing is
			// clicked and the test fails later on its assertions.
			if (ad.getItem(i) == pref) {
				list.performItemClick(ad.getView(i, null, list), i, ad.getItemId(i));
			}
		}
		// Runs the work the click posted, so its effect is visible to the assertions that follow.
		AppHost.idle();
	}

	@Test
	public void stayAwakePreferenceHoldsAndReleasesTheWakeLock() {
		// Set before the service starts, so the service takes the wake lock as it is created.
		prefs.edit().putBoolean(host.app.getString(R.string.PrefsTrackingAwakeKey), true).commit();
		host.startService();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		WaPreferences p = Robolectric.buildActivity(WaPreferences.class).setup().get();
		clickPreference(p, R.string.PrefsTrackingAwakeKey);
		// The first click unticks the option, which releases the lock; the second ticks it and
		// takes it again.
		assertFalse(lock.isHeld());
		clickPreference(p, R.string.PrefsTrackingAwakeKey);
		assertTrue(lock.isHeld());
		host.service.onDestroy();
		// Destroying the service must release a lock it still holds.
		assertFalse(lock.isHeld());
	}

	// ------------------------------------------------------------ preferences

	@Test
	public void settingsOpenPreferencesAndRefusingTrackingUnticksIt() {
		WalkingActivity a = host.launch();
		shadowOf(a).clickMenuItem(R.id.action_settings);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(WaPreferences.class.getName(), started.getComponent().getClassName());
		// Built from the intent the menu started, as the system would do.
		WaPreferences p = Robolectric.buildActivity(WaPreferences.class, started).setup().get();

		clickPreference(p, R.string.PrefsTrackingEnabledKey);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// The preference is already stored as true while the consent dialog is still open.
		assertTrue(prefs.getBoolean(p.getString(R.string.PrefsTrackingEnabledKey), false));
		// Refusing must untick the checkbox and store false as well.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();

		assertFalse(((CheckBoxPreference) p.findPreference(p.getString(R.string.PrefsTrackingEnabledKey))).isChecked());
		assertFalse(prefs.getBoolean(p.getString(R.string.PrefsTrackingEnabledKey), true));
	}

	@Test
	public void acceptingKeepsTrackingAndUntickingAsksNothing() {
		WaPreferences p = Robolectric.buildActivity(WaPreferences.class).setup().get();
		clickPreference(p, R.string.PrefsTrackingEnabledKey);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(prefs.getBoolean(p.getString(R.string.PrefsTrackingEnabledKey), false));

		// Clearing the recorded dialog makes a null result below prove that no new dialog was
		// shown.
		ShadowAlertDialog.reset();
		clickPreference(p, R.string.PrefsTrackingEnabledKey);
		// Unticking turns tracking off at once, without asking.
		assertFalse(prefs.getBoolean(p.getString(R.string.PrefsTrackingEnabledKey), true));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	// ------------------------------------------------------------ network status

	/** While offline the user saves another login in the preferences: the return logs that one in. */
	@Test
	public void networkDropShowsOfflineAndItsReturnLogsInAgain() {
		WalkingActivity a = host.launch();
		a.execLoginReqWrapper("mario.rossi@example.org", "mario1");
		waitLoggedIn("Mario Rossi");
		// Registered after the login, so only the statuses caused by the connectivity changes are
		// collected.
		List<Object> statuses = netStatuses();

		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		AppHost.idle();
		assertEquals(a.getString(R.string.HomeStatusOffline), text(a, R.id.HomeStatusText));
		// Stored while offline; the return of the network must log in with these credentials, not
		// the earlier ones.
		host.credentials("luca.bianchi@example.org", "luca1");

		// A connectivity broadcast without the flag means the network is back.
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitLoggedIn("Luca Bianchi");
		AppHost.idle();
		assertEquals("luca1", host.service.getConnectionServ().getPrefPassword());
		assertEquals(a.getString(R.string.HomeStatusLoggedIn), text(a, R.id.HomeStatusText));
		// The full order after the return: offline, logged out, login in progress, logged in.
		assertEquals(Arrays.asList((Object) ConnectionServ.NET_OFFLINE, ConnectionServ.NET_LOGGED_OUT,
				ConnectionServ.NET_LOGIN_PROGRESS, ConnectionServ.NET_LOGGED_IN), statuses);
	}

	@Test
	public void withoutWifiAndWithMobileDataDownTheServiceStartsOffline() {
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No Wi-Fi information at all and a disconnected mobile network make the service start
		// offline.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals(ConnectionServ.NET_OFFLINE, host.startService().getConnectionServ().getStatus());
	}

	@Test
	public void spinnerShowsWhileHttpRunsAndHidesWhenIdle() {
		WalkingActivity a = host.launch();
		// The window's built-in circular progress view, looked up by its platform id.
		final View spinner = a.getWindow().getDecorView().findViewById(
				a.getResources().getIdentifier("progress_circular", "id", "android"));
		final List<String> seen = new ArrayList<String>();
		IntentFilter f = new IntentFilter(HttpManager.INTENT_IS_RUNNING);
		f.addAction(HttpManager.INTENT_IS_IDLE);
		// Registered after the screen's own receiver, so by the time this one runs the screen has
		// already changed the spinner.
		host.app.registerReceiver(new BroadcastReceiver() { // after the screen's own receiver
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(intent.getAction() + " " + (spinner.getVisibility() == View.VISIBLE));
			}
		}, f);
		a.execLoginReqWrapper("mario.rossi@example.org", "mario1");
		AppHost.waitFor("HTTP idle", () -> seen.size() > 1);

		// The first two events must be running with the spinner shown, then idle with it hidden.
		assertEquals(Arrays.asList(HttpManager.INTENT_IS_RUNNING + " true", HttpManager.INTENT_IS_IDLE + " false"),
				seen.subList(0, 2));
	}

	// ------------------------------------------------------------ crash report

	@Test
	public void appStartSetsUpSilentAcraMailingReportsAsTheCrashHandler() {
		assertTrue(host.app instanceof WalkingApp);
		// The crash reporter must be configured to send reports silently by mail and be installed
		// as the default handler for uncaught exceptions.
		assertEquals("crashes@reports.example", ACRA.getConfig().mailTo());
		assertEquals(ReportingInteractionMode.SILENT, ACRA.getConfig().mode());
		ErrorReporter reporter = ACRA.getErrorReporter();
		assertSame(reporter, Thread.getDefaultUncaughtExceptionHandler());
	}
}
