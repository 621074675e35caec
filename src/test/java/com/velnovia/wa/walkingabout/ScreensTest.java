/*
 * Exercises drawer actions and secondary screens: the vocal note sent by mail, the spoken "what is
 * this", my location, the satellite toggle, the second main activity's tab fragments and the
 * update screen. The speech and started-activity checks reuse VoiceTest's loggedIn, started and
 * serviceSaid, so the spoken lines read are those of the service's TTS engine. drawer() clicks the
 * drawer panel's button whose text equals a string resource, and fails the test if there is none.
 * recordNote answers the recorder with a fixed audio URI and unwraps the mail from the chooser the
 * app then opens. Its mail address preference is written with commit before the drawer action
 * reads it.
 */
package com.velnovia.wa.walkingabout;

import static com.velnovia.wa.walkingabout.VoiceTest.loggedIn;
import static com.velnovia.wa.walkingabout.VoiceTest.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import biz.velnovia.wa_lib.WalkingAboutActivityV2;
import biz.velnovia.wa_lib.fragments.FriendListFragment;
import biz.velnovia.wa_lib.fragments.LoginFragment;
import biz.velnovia.wa_lib.fragments.MessageListFragment;
import biz.velnovia.wa_lib.fragments.PoiListFragment;

import com.google.android.gms.maps.MapFragment;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.talbetro.utils.AppUpdateActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Vocal note, what is this, my location, satellite, second main screen, update screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * The recorder's fixed result, which the mail must attach as its only stream.
	 */
	static final Uri NOTE = Uri.parse("content://media/external/audio/media/7");

	/** The drawer's button with that label. */
	static void drawer(Activity a, int label) {
		// Only Button children are compared, by displayed text against the resource string. The
		// first match is clicked and ends the search.
		ViewGroup panel = (ViewGroup) a.findViewById(R.id.DrawerPanel);
		for (int i = 0; i < panel.getChildCount(); i++) {
			if (panel.getChildAt(i) instanceof Button && ((Button) panel.getChildAt(i)).getText().equals(a.getString(label))) {
				panel.getChildAt(i).performClick();
				return;
			}
		}
		fail("no drawer button " + a.getString(label));
	}

	static void mailPref(Activity a) {
		// commit writes synchronously, so the address is there when the drawer action reads it.
		PreferenceManager.getDefaultSharedPreferences(a).edit()
				.putString(a.getString(R.string.PrefsTrackingEmailKey), "note@example.org").commit();
	}

	/** The recorder answers; the chooser's mail. */
	static Intent recordNote(Activity a) {
		// started drops any other intents until the recorder's. Feeding RESULT_OK with the note
		// URI back makes the app open a chooser, whose EXTRA_INTENT is the mail itself.
		Intent recorder = started(a, MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		shadowOf(a).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(NOTE));
		return started(a, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void vocalNoteIsMailedWithUserAndPosition() {
		// Logged in with a fix and the compass at 0.
		WalkingActivity a = loggedIn(new AppHost(), 0);
		mailPref(a);
		drawer(a, R.string.DrawerVocalNote);
		Intent mail = recordNote(a);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertArrayEquals(new String[] {"note@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Nota vocale da Mario Rossi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Id: 2\nNome utente: Mario Rossi\n") && text.contains("Latiudine: 45.0703\nLongitudine: 7.6869")
				&& text.contains("(se non ce l\u2019hai, puoi"));
		assertEquals(Arrays.asList(NOTE), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	/** Without the mail setting or a fix, and logged out. */
	@Test
	public void drawerActionsWithoutSettingOrFix() {
		AppHost host = new AppHost();
		// No fix and no login. The mail address is added only later, in this same test.
		host.startService();
		WalkingActivity a = host.launch();
		drawer(a, R.string.DrawerVocalNote);
		assertEquals(a.getString(R.string.MainNoMailDestMsg), ShadowToast.getTextOfLatestToast());
		// Without an address, no recorder is started and only the toast appears.
		assertNull(started(a, MediaStore.Audio.Media.RECORD_SOUND_ACTION));
		drawer(a, R.string.DrawerMyLocation);
		assertEquals(a.getString(R.string.MainNoLocationMsg), ShadowToast.getTextOfLatestToast());

		mailPref(a);
		drawer(a, R.string.DrawerVocalNote);
		// With the address set, the note still goes out while logged out. The body then ends with
		// id -1 and empty name and coordinates.
		String text = recordNote(a).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.endsWith("Id: -1\nNome utente: \nCoordinate: \n"));
	}

	@Test
	public void whatIsThisSpeaksThePoisAhead() {
		AppHost host = new AppHost();
		WalkingActivity a = loggedIn(host, 106); // facing the Mole
		drawer(a, R.string.DrawerWhatIsThis);
		assertEquals(a.getString(R.string.poiTab), a.getActionBar().getSelectedTab().getText());
		List<String> said = VoiceTest.serviceSaid;
		// A header line, then each POI ahead with its distance.
		assertEquals("Davanti a te trovi:", said.get(0));
		assertTrue(said.get(1), said.get(1).startsWith("Mole Antonelliana a 5"));
		assertFalse(said.contains("Alla tua destra trovi:")); // the Gran Madre, 27 degrees right
	}

	/** Nothing ahead: left and right within 40 degrees, nearest first; then nothing at all. */
	@Test
	public void whatIsThisLooksLeftAndRight() {
		AppHost host = new AppHost();
		WalkingActivity a = loggedIn(host, 290);
		List<String> said = VoiceTest.serviceSaid;
		drawer(a, R.string.DrawerWhatIsThis);
		// Everything spoken before the right-hand header is the left-hand part: its header first,
		// then its POIs.
		List<String> left = said.subList(0, said.indexOf("Alla tua destra trovi:"));
		assertEquals("Alla tua sinistra trovi:", left.get(0));
		assertTrue(left.get(1).startsWith("Ristorante Del Cambio a "));
		assertFalse(left.toString().contains("Museo Egizio")); // 66 degrees left
		// left.size() is the index of the right-hand header, so one more is the first POI on the
		// right.
		assertTrue(said.get(left.size() + 1).startsWith("Palazzo Madama a "));
		assertFalse(said.toString().contains("Duomo di Torino")); // 47 degrees right

		// the user turns south; the POI list follows the compass at the next tick
		host.azimuth(180);
		// Idles three seconds of looper time so the next tick picks up the new azimuth.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		drawer(a, R.string.DrawerWhatIsThis);
		// The last line spoken is the message that no POI lies that way.
		assertEquals("Da quella parte non c'\u00e8 nessun POI", said.get(said.size() - 1));
	}

	@Test
	public void myLocationCentresTheMap() {
		AppHost host = new AppHost();
		WalkingActivity a = host.launch();
		// Selects tab 2 first, so the test can see the action switch back to the map.
		a.getActionBar().selectTab(a.getActionBar().getTabAt(2));
		// The fix comes after launch.
		host.fix(45.0711, 7.6857);
		drawer(a, R.string.DrawerMyLocation);
		// GeoPoint takes microdegrees, so 45.0711 becomes 45071100 and 7.6857 becomes 7685700.
		assertEquals(new GeoPoint(45071100, 7685700), ((MapView) a.findViewById(R.id.MainMapView)).getMapCenter());
		assertEquals(a.getString(R.string.mapTab), a.getActionBar().getSelectedTab().getText());
	}

	@Test
	public void satelliteFromSettingAndMenu() {
		AppHost host = new AppHost();
		// Stored before launch so the map reads it when it is created.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putBoolean(host.app.getString(R.string.PrefsTrackingSatelliteKey), true).commit();
		WalkingActivity a = host.launch();
		MapView map = (MapView) a.findViewById(R.id.MainMapView);
		assertTrue(map.isSatellite());
		// Each menu call flips the map mode.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_satellite));
		assertFalse(map.isSatellite());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_satellite));
		assertTrue(map.isSatellite());
	}

	@Test
	public void secondMainScreenSwapsFragmentsByTab() {
		WalkingAboutActivityV2 a = Robolectric.buildActivity(WalkingAboutActivityV2.class).setup().get();
		ActionBar bar = a.getActionBar();
		List<String> tags = Arrays.asList("login", "map", "poi_list", "friend_list", "message_list");
		List<Class<?>> classes = Arrays.asList(LoginFragment.class, MapFragment.class, PoiListFragment.class,
				FriendListFragment.class, MessageListFragment.class);
		List<Fragment> seen = new ArrayList<>();
		assertEquals(5, bar.getTabCount());
		// The login tab is selected when the activity opens.
		assertEquals(a.getString(R.string.walking_about_tab_login), bar.getSelectedTab().getText());
		// Visits every tab, then tab 0 again, so the login fragment found the second time must be
		// the same instance as before.
		for (int t : new int[] {0, 1, 2, 3, 4, 0}) {
			bar.selectTab(bar.getTabAt(t));
			// Applies the fragment transaction the tab started now rather than later.
			a.getFragmentManager().executePendingTransactions();
			Fragment f = a.getFragmentManager().findFragmentByTag(tags.get(t));
			assertEquals(classes.get(t), f.getClass());
			assertTrue(f.isAdded() && !f.isDetached() && f.getView().getParent() != null);
			// Only the map tab's fragment has a MapView as its view.
			assertEquals(t == 1, f.getView() instanceof MapView);
			// Of the fragments seen so far, only the current one is attached and all others are
			// detached.
			for (Fragment o : seen) {
				assertEquals(o == f, !o.isDetached());
			}
			// A revisited fragment is not added twice, so five entries prove that five distinct
			// fragments exist.
			if (!seen.contains(f)) {
				seen.add(f);
			}
		}
		assertEquals(5, seen.size());
	}

	@Test
	public void updateScreenOpensThePackageAddress() {
		// The button opens the base URL followed by the package name and ".apk".
		AppUpdateActivity a = Robolectric.buildActivity(AppUpdateActivity.class, new Intent()
				.putExtra("E_APKURL", "http://dev.geonotes.example/upload/android/").putExtra("E_APKNAME", "WalkingAbout2"))
				.setup().get();
		assertEquals("Applicazione: WalkingAbout2",
				((TextView) a.findViewById(com.talbetro.httpclient.R.id.UpAppApplicationName)).getText().toString());
		a.findViewById(com.talbetro.httpclient.R.id.UpAppActionButton).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://dev.geonotes.example/upload/android/WalkingAbout2.apk", open.getDataString());
	}

	@Test
	public void updateScreenWithoutPackageOffersNothing() {
		// Without extras, the button shows the no-update label and is disabled.
		AppUpdateActivity a = Robolectric.buildActivity(AppUpdateActivity.class).setup().get();
		Button b = (Button) a.findViewById(com.talbetro.httpclient.R.id.UpAppActionButton);
		assertEquals(a.getString(com.talbetro.httpclient.R.string.UpAppActionButtonNoup), b.getText().toString());
		assertFalse(b.isEnabled());
	}
}
