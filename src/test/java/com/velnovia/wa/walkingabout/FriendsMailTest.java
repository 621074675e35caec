/*
 * Drives the main activity, logged in through saved credentials and with a GPS fix, across the
 * Friends list, the friend actions dialog, the map markers, the directions bar and the Mail tab,
 * against the tours server that AppHost starts. Each test builds a fresh AppHost. Time moves
 * forward by idling the main looper for set spans (tick), and AppHost.waitFor polls wherever an
 * HTTP reply has to come back. Helpers map list rows to friends by id through the service's friend
 * list. The directions bar is judged by the resource id of the arrow drawable it shows.
 */
package com.velnovia.wa.walkingabout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import biz.velnovia.wa_lib.friends.Friend;
import biz.velnovia.wa_lib.friends.FriendRenderer;
import biz.velnovia.wa_lib.friends.FriendsOverlay;
import biz.velnovia.wa_lib.mails.Mail;
import biz.velnovia.wa_lib.service.Costants;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Friends, friend actions, directions bar, mail. */
@RunWith(RobolectricTestRunner.class)
public class FriendsMailTest {
	/**
	 * Action of the broadcast that friendsBroadcasts counts; the tests treat each one as a friends
	 * fetch.
	 */
	private static final String FRIENDS_UPDATED = "biz.velnovia.walking.WA_FRIENDS_UPDATED";
	/**
	 * Built per test instance, so each test gets its own application, with the sensor, the GPS
	 * provider and the server set up by the AppHost constructor.
	 */
	private AppHost host = new AppHost();
	private WalkingActivity a;

	private void launchAsMario() {
		launchAsMario(AppHost.LAT, AppHost.LNG);
	}

	/**
	 * Order matters here. Credentials and a fix are in place before the service is created, so the
	 * service can log in and has a location from the start. launch then finds the service already
	 * set and skips its own default fix and start. Login counts as done once the service has
	 * groups.
	 */
	private void launchAsMario(double lat, double lng) {
		host.credentials("mario.rossi@example.org", "mario1").fix(lat, lng).startService();
		host.azimuth(0);
		a = host.launch();
		AppHost.waitFor("login", () -> host.service.getGroups() != null);
		host.fix(lat, lng); // the GPS goes on reporting
	}

	/**
	 * Advances the main looper's clock by ms and runs everything due in that span, so timers and
	 * animations posted there fire as they would on a device.
	 */
	private static void tick(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Counts every friends-updated broadcast the application has sent so far, since Robolectric
	 * records them all.
	 */
	private long friendsBroadcasts() {
		return shadowOf(host.app).getBroadcastIntents().stream().filter(i -> FRIENDS_UPDATED.equals(i.getAction())).count();
	}

	private ListView list(int id) {
		return (ListView) a.findViewById(id);
	}

	/** The first timer tick asks for the friends; waits for their rows. */
	private void friendsShown() {
		tick(2100);
		AppHost.waitFor("friends", () -> list(R.id.MainFriendsList).getCount() > 0);
	}

	/**
	 * Rows hold friend ids (Integer), not Friend objects. The id is looked up in the service's
	 * current friend list, and get() throws if that friend is no longer there.
	 */
	private Friend friend(int row) {
		int id = (Integer) list(R.id.MainFriendsList).getItemAtPosition(row);
		return host.service.getFriends().stream().filter(f -> f.getId() == id).findFirst().get();
	}

	/**
	 * Linear scan by display name; an unknown name fails the test, with the name as the message.
	 */
	private int row(String name) {
		for (int i = 0; i < list(R.id.MainFriendsList).getCount(); i++) {
			if (friend(i).getName().equals(name)) {
				return i;
			}
		}
		throw new AssertionError(name);
	}

	/** Friends-tab row tap: the friend actions dialog. */
	private ShadowAlertDialog friendActions(String name) {
		int r = row(name);
		list(R.id.MainFriendsList).performItemClick(null, r, r);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Returns -1 instead of failing, so waitFor can keep polling it until a sent mail arrives.
	 */
	private int mailRow(String subject) {
		ListView l = list(R.id.MainMailsList);
		for (int i = 0; i < l.getCount(); i++) {
			if (((Mail) l.getItemAtPosition(i)).getSubject().equals(subject)) {
				return i;
			}
		}
		return -1;
	}

	/** POI actions "Direzione" on Ristorante Del Cambio, due west of the fix. */
	private void directionsToCambio() {
		// Waits until exactly one POI row is listed, so row 0 is the searched one. Tab 2 is the
		// POI list, and action item 3 is Direzione.
		a.refreshPois(false, "Cambio", 0);
		AppHost.waitFor("the POI", () -> list(R.id.MainPoisListView).getCount() == 1);
		a.getActionBar().setSelectedNavigationItem(2);
		list(R.id.MainPoisListView).performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
	}

	private void mailsShown() {
		// Tab 4 is Mail. The page flip animation has to run before the mails are asked for, hence
		// the 1 s tick before waiting.
		a.getActionBar().setSelectedNavigationItem(4);
		tick(1000);
		AppHost.waitFor("mails", () -> list(R.id.MainMailsList).getCount() > 0);
	}

	private int arrow() {
		return shadowOf(((ImageButton) a.findViewById(R.id.MainGetDirCompass)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void timerBringsFriendsNearestFirstAndAMarkerTapShowsThePopup() {
		launchAsMario();
		friendsShown();
		ListView l = list(R.id.MainFriendsList);
		Location me = host.service.getLocation();
		// Starting at 0 and requiring each distance to be no smaller than the last checks
		// ascending order. Float.MAX_VALUE for friends without a location passes only if all of
		// them come after those that have one.
		float last = 0; // nearest first, those without a position last
		for (int i = 0; i < l.getCount(); i++) {
			Friend f = friend(i);
			float dist = f.hasLocation() ? me.distanceTo(f.getLocation()) : Float.MAX_VALUE;
			assertTrue(dist >= last);
			last = dist;
		}
		Friend luca = friend(row("Luca Bianchi"));
		FriendRenderer ren = (FriendRenderer) l.getAdapter().getView(row("Luca Bianchi"), null, l);
		String shown = ((TextView) ren.getChildAt(1)).getText().toString();
		float[] d = new float[1];
		// The expected distance is recomputed from the fix and the friend's coordinates with the
		// same Costants.writeDistance formatting, so the row text has to match it exactly up to
		// the elapsed time.
		Location.distanceBetween(AppHost.LAT, AppHost.LNG, 45.0719, 7.6847, d);
		assertTrue(shown, shown.startsWith("Luca Bianchi (" + luca.getStatusString(true) + ")\nDist: "
				+ Costants.writeDistance(d[0]) + " Elapsed: "));

		MapView map = (MapView) a.findViewById(R.id.MainMapView);
		FriendsOverlay markers = null;
		// Keeps the last FriendsOverlay among the map's overlays. Its marker count must equal the
		// number of friends that have a location.
		for (Overlay o : map.getOverlays()) {
			markers = o instanceof FriendsOverlay ? (FriendsOverlay) o : markers;
		}
		assertEquals(host.service.getFriends().stream().filter(Friend::hasLocation).count(), markers.size());
		// At zoom 21, centred on the friend, the tap goes two pixels above the marker's projected
		// point.
		map.getController().setZoom(21);
		map.getController().setCenter(luca.getGeoPoint());
		Point p = map.getProjection().toPixels(luca.getGeoPoint(), null);
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_UP is dispatched, with no ACTION_DOWN before it; the test expects that
		// event alone to open the details popup.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y - 2, 0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.MainMapDettContain).getVisibility());
		assertEquals("Luca Bianchi", text(a.findViewById(R.id.MainMapDettText)));
		// its icon opens the friend actions
		a.findViewById(R.id.MainMapDettIcon).performClick();
		// Four entries: the same mail, centre, drive and directions actions that the row dialog
		// offers, in that order.
		assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
	}

	@Test
	public void friendsAreAskedOnlyWhileLoggedInAndNotAtEveryTick() {
		// No credentials are saved, so launch leaves the user logged out, and two timer ticks
		// (4100 ms) must bring no friends broadcast.
		a = host.launch();
		tick(4100);
		assertEquals(0, friendsBroadcasts());
		a.execLoginReqWrapper("mario.rossi@example.org", "mario1");
		AppHost.waitFor("login", () -> host.service.isFriendsCacheValid());
		// After the login, the first tick fetches the friends once, which gives exactly one
		// broadcast.
		friendsShown();
		assertEquals(1, friendsBroadcasts());
		tick(30000); // every 2 s a tick; the timer's 60 s go by the wall clock
		assertEquals(1, friendsBroadcasts());
	}

	@Test
	public void friendActionsMailCentreDriveAndDirections() {
		launchAsMario();
		friendsShown();
		Friend luca = friend(row("Luca Bianchi"));
		friendActions("Luca Bianchi").clickOnItem(0);
		assertEquals("Luca Bianchi", text(ShadowDialog.getLatestDialog().findViewById(R.id.DlgMailWriteTo)));

		// Action 1 switches to the map tab and centres the map on the friend's GeoPoint.
		friendActions("Luca Bianchi").clickOnItem(1);
		assertEquals(a.getString(R.string.mapTab), a.getActionBar().getSelectedTab().getText());
		assertEquals(luca.getGeoPoint(), ((MapView) a.findViewById(R.id.MainMapView)).getMapCenter());

		// Action 2 starts an ACTION_VIEW navigation intent whose query is the friend's latitude
		// and longitude.
		friendActions("Luca Bianchi").clickOnItem(2);
		Intent drive = VoiceTest.started(a, Intent.ACTION_VIEW);
		assertEquals("google.navigation:q=45.0719,7.6847", drive.getDataString());

		friendActions("Luca Bianchi").clickOnItem(3);
		assertEquals(View.VISIBLE, a.findViewById(R.id.MainGetDirectionLayout).getVisibility());
		assertTrue(text(a.findViewById(R.id.MainGetDirTitle)).startsWith("Luca Bianchi\nDist:"));

		// a friend who never sent a position
		a.findViewById(R.id.MainGetDirMainIcon).performClick();
		// The bar was closed first, so the final check shows that a target without a position does
		// not reopen it. The toast is reset before each click, so the toast checked is that
		// click's own.
		for (int action = 2; action <= 3; action++) {
			ShadowToast.reset();
			friendActions("Giulia Neri").clickOnItem(action);
			assertEquals(a.getString(R.string.MainNoLocationMsg), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(null, VoiceTest.started(a, Intent.ACTION_VIEW));
		assertEquals(View.GONE, a.findViewById(R.id.MainGetDirectionLayout).getVisibility());
	}

	@Test
	public void directionsBarShowsArrowUpForAFriendDueNorthOfAUserFacingNorth() {
		// The fix shares the friend's longitude and lies south of it, so the friend's bearing is
		// 0. With azimuth 0 the arrow points up and the angle reads 0 degrees; the regex also
		// allows a minus sign. Azimuth 90 puts the friend 90 degrees anticlockwise of the heading,
		// so the arrow turns left.
		launchAsMario(45.0700, 7.6847); // Luca is at 45.0719, 7.6847
		friendsShown();
		friendActions("Luca Bianchi").clickOnItem(3);
		// The bar is checked only after a 2.1 s tick, which passes one 2 s timer tick.
		tick(2100);
		assertEquals(R.drawable.arrow_up, arrow());
		assertTrue(text(a.findViewById(R.id.MainGetDirAngle)), text(a.findViewById(R.id.MainGetDirAngle)).matches("Angle: +-?0\u00b0"));
		assertEquals(500, shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		host.azimuth(90);
		tick(2100);
		assertEquals(R.drawable.arrow_left, arrow());
	}

	@Test
	public void directionsBarArrowFollowsThePoiBearingAgainstTheCompassAndItsIconClosesIt() {
		launchAsMario();
		directionsToCambio();
		// The POI lies due west, at a bearing of about 270. Azimuth 270 puts it straight ahead
		// (up), 0 puts it 90 degrees to the left, and 180 puts it to the right. Azimuths 250 and
		// 290 put it 20 degrees to either side of the heading, each paired here with the drawable
		// expected for it.
		int[][] cases = {{270, R.drawable.arrow_up}, {0, R.drawable.arrow_left}, {250, R.drawable.arrow_lowright},
				{290, R.drawable.arrow_lowleft}, {180, R.drawable.arrow_right}};
		for (int[] c : cases) {
			host.azimuth(c[0]);
			tick(2100);
			assertEquals("azimuth " + c[0], c[1], arrow());
		}
		a.findViewById(R.id.MainGetDirMainIcon).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.MainGetDirectionLayout).getVisibility());
	}

	@Test
	public void aPoiTargetAfterAClosedFriendBarShowsThePoiArrow() {
		launchAsMario();
		friendsShown();
		// The friend target is set and then closed, so the later POI target must replace it. With
		// azimuth 270 and the POI due west, the arrow has to be up.
		friendActions("Luca Bianchi").clickOnItem(3);
		a.findViewById(R.id.MainGetDirMainIcon).performClick();
		directionsToCambio();
		host.azimuth(270);
		tick(2100);
		assertEquals(R.drawable.arrow_up, arrow());
	}

	/** Started logged in with a fix, as the start command does: rows and directions have the distance at once. */
	@Test
	public void friendsHaveTheirDistanceBeforeTheFixChanges() {
		// Credentials only: launch supplies the default fix and starts the service itself, so the
		// friends arrive while the fix is still the one from the start.
		host.credentials("luca.bianchi@example.org", "luca1");
		a = host.launch();
		AppHost.waitFor("login", () -> host.service.getGroups() != null);
		friendsShown();
		ListView l = list(R.id.MainFriendsList);
		assertTrue(text(((FriendRenderer) l.getAdapter().getView(row("Anna Verdi"), null, l)).getChildAt(1)).contains("\nDist: "));
		friendActions("Anna Verdi").clickOnItem(3);
		assertTrue(text(a.findViewById(R.id.MainGetDirTitle)).startsWith("Anna Verdi\nDist:"));
	}

	/** A failed login empties the Friends and Mail tabs, and a selected friend row no longer counts. */
	@Test
	public void failedLoginEmptiesFriendsAndMailsAndTheLoginDialogStillOpens() {
		launchAsMario();
		friendsShown();
		mailsShown();
		// Only opens the actions dialog, leaving a friend row selected before the failed login.
		friendActions("Luca Bianchi");
		a.execLoginReqWrapper("mario.rossi@example.org", "sbagliata");
		AppHost.waitFor("logged out", () -> list(R.id.MainFriendsList).getCount() == 0);
		assertEquals(0, list(R.id.MainMailsList).getCount());
		a.findViewById(R.id.HomeLoginButton).performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.DlgLoginUsername).isShown());
	}

	/** The editor is prepared at every showing, and Send reads its own dialog, not the one built last. */
	@Test
	public void mailEditorShownAgainIsForTheNewFriendAndSendsAfterAMailWasRead() {
		launchAsMario();
		friendsShown();
		friendActions("Luca Bianchi").clickOnItem(0);
		// Kept so the test can check later that this same dialog object is shown again for the
		// next friend.
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.DlgMailWriteSubject)).setText("Bozza");
		editor.dismiss();
		mailsShown();
		// Reading a mail builds another dialog in between, so Send must not read the most recently
		// built dialog.
		list(R.id.MainMailsList).performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().dismiss();

		friendActions("Anna Verdi").clickOnItem(0);
		// The reused editor now shows the new addressee and an empty subject; the draft subject
		// set earlier is gone.
		assertEquals("Anna Verdi", text(editor.findViewById(R.id.DlgMailWriteTo)));
		assertEquals("", text(editor.findViewById(R.id.DlgMailWriteSubject)));
		((EditText) editor.findViewById(R.id.DlgMailWriteSubject)).setText("Per Anna");
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Sending goes through the HTTP worker, so the test polls for the success toast.
		AppHost.waitFor("the send reply", () -> a.getString(R.string.MailSent).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void spokenSendMessageOpensTheEditorToThatFriend() {
		a = VoiceTest.loggedIn(host, 0);
		friendsShown();
		VoiceTest.vocalCommand(a);
		// The phrase gives only the friend's first name; the editor has to open addressed to the
		// full name.
		VoiceTest.say(a, "invia messaggio ad anna");
		assertEquals("Anna Verdi", text(ShadowDialog.getLatestDialog().findViewById(R.id.DlgMailWriteTo)));
	}

	@Test
	public void mailTabReadsMailsAndASentMailReachesTheAddressee() {
		launchAsMario();
		friendsShown();
		mailsShown();
		// Looked up by subject, so the test does not rely on the row order of the seeded mails.
		int r = mailRow("Giro in centro");
		list(R.id.MainMailsList).performItemClick(null, r, r);
		Dialog read = ShadowDialog.getLatestDialog();
		assertEquals("Luca Bianchi", text(read.findViewById(R.id.DlgMailReadFrom)));
		assertEquals("Giro in centro", text(read.findViewById(R.id.DlgMailReadSubject)));
		assertTrue(text(read.findViewById(R.id.DlgMailReadContent)).startsWith("Ciao Mario, domani"));
		read.dismiss();

		// nanoTime makes the subject unique, so a mail sent to the same server by an earlier test
		// cannot be taken for this one.
		String subject = "Ciao " + System.nanoTime();
		friendActions("Luca Bianchi").clickOnItem(0);
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.DlgMailWriteSubject)).setText(subject);
		((EditText) editor.findViewById(R.id.DlgMailWriteText)).setText("A domani");
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor("the send reply", () -> a.getString(R.string.MailSent).equals(ShadowToast.getTextOfLatestToast()));

		// Logs in as the addressee on the same service. The user id check waits for that login to
		// finish before the Mail tab is selected and polled.
		a.execLoginReqWrapper("luca.bianchi@example.org", "luca1");
		AppHost.waitFor("luca's login", () -> host.service.getConnectionServ().getUserId() == 3);
		tick(1000);
		a.getActionBar().setSelectedNavigationItem(4);
		tick(1000);
		AppHost.waitFor("the mail at luca's", () -> mailRow(subject) >= 0);
		Mail got = (Mail) list(R.id.MainMailsList).getItemAtPosition(mailRow(subject));
		assertEquals("Mario Rossi", got.getSender());
		assertEquals("A domani", got.getText());
	}
}
