/*
 * Drives the main walking screen under Robolectric to check POI search: the search box, the search
 * key and refresh, the distance, filter and channel dialogs, and the actions on a POI row or map
 * marker. Each test starts the app through one AppHost. When login is asked, it waits until the
 * service holds channels and filters. Searches go through search(), which keeps the service's
 * current POI list, runs a user action and then polls until a different list object arrives whose
 * ids pass a predicate. Most predicates name one id that must appear and one that must not, so a
 * stale reply or one with the wrong radius keeps the wait going. The other helpers reach the UI by
 * view id: drawerRow clicks a drawer row and returns the latest dialog, poiTab shows the list tab,
 * and tapMarker taps a POI's marker on the map.
 */
package com.velnovia.wa.walkingabout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import biz.velnovia.wa_lib.PoiDetailsActivity;
import biz.velnovia.wa_lib.pois.Poi;
import biz.velnovia.wa_lib.pois.PoiList;
import biz.velnovia.wa_lib.pois.PoisOverlay;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Find POIs, distance, filter, channels, POI actions, POI on the map. */
@RunWith(RobolectricTestRunner.class)
public class PoiSearchTest {
	/**
	 * JUnit builds a new test instance for each test method, so every test gets a fresh host.
	 */
	private AppHost host = new AppHost();
	/**
	 * Set by start, or directly by tests that build the activity another way. menu, drawerRow,
	 * poiTab and the other helpers read it, so it must be set before they run.
	 */
	private WalkingActivity a;

	private WalkingActivity start(boolean login) {
		// Credentials go in before launch so the app logs in as it starts.
		if (login) {
			host.credentials("mario.rossi@example.org", "mario1");
		}
		a = host.launch();
		// The dialogs for filters and channels need the data awaited here. The wait ends only when
		// the groups exist and at least one filter has arrived.
		if (login) {
			AppHost.waitFor("login, channels and filters", () -> host.service.getGroups() != null
					&& host.service.getFilters().size() > 0);
		}
		return a;
	}

	/**
	 * A set lets predicates test membership without caring about order, and duplicate ids collapse
	 * into one.
	 */
	private static Set<Integer> ids(PoiList pois) {
		Set<Integer> s = new HashSet<Integer>();
		for (Poi p : pois) {
			s.add(p.getId());
		}
		return s;
	}

	/** Runs the user's action, then waits for a new POI list whose ids pass the check. */
	private Set<Integer> search(Runnable action, Predicate<Set<Integer>> expected) {
		// Kept by reference. The wait below passes only once getPois returns another object, so a
		// reply that updated this same list in place would not end it.
		PoiList old = host.service.getPois();
		action.run();
		// Both conditions must hold on the same poll, so a new list that fails the predicate keeps
		// the wait going until a matching one comes or the wait gives up.
		AppHost.waitFor("POI reply", () -> host.service.getPois() != old && expected.test(ids(host.service.getPois())));
		return ids(host.service.getPois());
	}

	private void menu(int id) {
		// Calls the handler directly with a fake item, so only the item id matters and no menu has
		// to be open.
		a.onOptionsItemSelected(new RoboMenuItem(id));
	}

	private AlertDialog drawerRow(int row) {
		ListView l = (ListView) a.findViewById(R.id.DrawerList);
		// getChildAt indexes only the children that are laid out, so the row must be on screen.
		// idle then runs the work the click posts, so the dialog exists before it is read.
		l.performItemClick(l.getChildAt(row), row, row);
		AppHost.idle();
		// This is whatever alert was shown last, which may be an earlier one if this row opens
		// nothing. The logged-out test relies on it staying null.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private PoisOverlay poisOverlay() {
		// The first PoisOverlay among the map's overlays is returned. The result is null when none
		// has been added yet.
		for (Overlay o : ((MapView) a.findViewById(R.id.MainMapView)).getOverlays()) {
			if (o instanceof PoisOverlay) {
				return (PoisOverlay) o;
			}
		}
		return null;
	}

	/** Texts of the views under v, joined by spaces. */
	private static String texts(View v) {
		if (v instanceof TextView) {
			// Each text gets a trailing space, so the joined result ends in one. Callers either
			// expect it or trim. For example, a row with "A" and "B" yields "A B ".
			return ((TextView) v).getText() + " ";
		}
		String s = "";
		// The instanceof test sits in the loop condition, so a view that is neither text nor group
		// yields the empty string.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	// ------------------------------------------------------------ find POIs

	@Test
	public void searchBoxTextFindsMatchingPoisAsMarkersAndRows() {
		start(false);
		SearchView sv = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView();
		// true submits the query, so the query listener runs a text search. The predicate tells
		// this reply apart from a search without text by requiring 1 and excluding 8.
		Set<Integer> found = search(() -> sv.setQuery("museo", true), s -> s.contains(1) && !s.contains(8));
		assertTrue(found.contains(2) && found.contains(3));
		// One marker per POI found.
		assertEquals(found.size(), poisOverlay().size());

		// The map draws onto an offscreen 320x400 bitmap so that Robolectric's canvas shadow
		// records the lines it paints. Exactly one red line is expected.
		Canvas c = new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888));
		a.findViewById(R.id.MainMapView).draw(c); // one red roadbook line 1 -> 2 (1's next, 2's previous)
		assertEquals(1, shadowOf(c).getLinePaintHistoryCount());
		assertEquals(Color.RED, shadowOf(c).getDrawnLine(0).paint.getColor());

		ListView rows = poiTab();
		// The row position follows the order of the service's list, so it is looked up from POI
		// 3's index rather than assumed.
		int row = host.service.getPois().indexOf(host.service.getPois().findById(3));
		assertEquals("Palazzo Madama Dist: 130 m ", texts(rows.getChildAt(row)));
		// The row's third child is the direction arrow. The check compares the resource its
		// drawable was created from.
		ImageView arrow = (ImageView) ((ViewGroup) rows.getChildAt(row)).getChildAt(2);
		assertEquals(R.drawable.arrow_left, shadowOf(arrow.getDrawable()).getCreatedFromResId());
		// The row image arrives asynchronously, so the test ends by waiting for the POI to hold
		// it.
		AppHost.waitFor("row image", () -> host.service.getPois().findById(3).hasMainImage());
	}

	@Test
	public void refreshAndSearchKeySearchWithoutText() {
		start(false);
		SearchView sv = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView();
		// A text search comes first so that the next reply, which must bring back 8, can be told
		// apart from it.
		search(() -> sv.setQuery("museo", true), s -> s.contains(1) && !s.contains(8));
		// SDK 35's PhoneWindow no longer tracks the search key's down event: the up comes tracked
		search(() -> a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_SEARCH, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING)), s -> s.contains(1) && s.contains(8));
		// This predicate matches the previous reply too. search still needs a new list object, so
		// the refresh must really send a request and get an answer.
		search(() -> menu(R.id.action_refresh), s -> s.contains(1) && s.contains(8));
	}

	@Test
	public void withoutFixOrLoginNothingIsAsked() {
		// The service runs without a fix or credentials.
		host.startService();
		a = host.launch();
		// The HTTP request counter is snapshotted. Finding it unchanged after refresh shows that
		// the app only showed the no-location toast and sent nothing.
		int sent = host.service.getHttpMan().currentRequestId();
		menu(R.id.action_refresh);
		assertEquals(a.getString(R.string.MainNoLocationMsg), ShadowToast.getTextOfLatestToast());
		assertEquals(sent, host.service.getHttpMan().currentRequestId());

		// Row 2 opens the channels dialog. Logged out, no dialog may appear.
		drawerRow(2);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** A customised app searching one fixed channel besides the user's. */
	public static class ChannelTwoApp extends WalkingActivity {
		@Override
		public int[] getCustomFilterGroups() {
			return new int[] {2};
		}
	}

	@Test
	public void aSubclassFixedChannelLimitsTheSearch() {
		// The fix is set before the service starts, so the first refresh has a position to search
		// from.
		host.fix(AppHost.LAT, AppHost.LNG).startService();
		// The subclass is built directly, because host.launch would start the plain activity.
		a = Robolectric.buildActivity(ChannelTwoApp.class).setup().get();
		Set<Integer> found = search(() -> menu(R.id.action_refresh), s -> s.contains(8) && !s.contains(1));
		assertTrue(found.contains(6) && !found.contains(3));
	}

	// ------------------------------------------------------------ search distance

	@Test
	public void distanceChoiceIsStoredAndSearchesItsRadius() {
		start(false);
		menu(R.id.action_set_distance);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Eight radius choices, with position 3 checked when no choice is stored.
		assertEquals(8, d.getListView().getCount());
		assertEquals(3, d.getListView().getCheckedItemPosition());
		// Position 0 gives the smallest radius: the toast shows 150 metres, and the stored
		// preference is the index 0, not the distance.
		Set<Integer> near = search(() -> shadowOf(d).clickOnItem(0), s -> s.contains(8) && !s.contains(1));
		assertTrue(near.contains(3));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(a).getInt("pref_selected_distance", -1));
		assertEquals("Distanza impostata a 150 metri", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storedDistanceIsShownAndUsedByRefresh() {
		start(false);
		// Drawer row 0 opens the same distance dialog as the menu.
		AlertDialog d = drawerRow(0);
		search(() -> shadowOf(d).clickOnItem(1), s -> s.contains(1) && s.contains(4) && !s.contains(2));
		// Reopening the dialog shows the stored index 1 checked.
		assertEquals(1, drawerRow(0).getListView().getCheckedItemPosition());
		// Refresh reuses the stored radius, so it expects the same set as the choice itself.
		search(() -> menu(R.id.action_refresh), s -> s.contains(1) && s.contains(4) && !s.contains(2));
	}

	// ------------------------------------------------------------ POI filter

	@Test
	public void filterChoiceRefreshesWithThatFilter() {
		start(true);
		AlertDialog d = drawerRow(1);
		ListView l = d.getListView();
		// Four entries. The first turns filtering off and is checked while no filter is chosen.
		assertEquals(4, l.getCount());
		assertEquals(a.getString(R.string.MainDisableFilter), l.getItemAtPosition(0));
		assertEquals(0, l.getCheckedItemPosition());
		// Choosing position 2 searches at once with that filter, with no confirm button.
		Set<Integer> churches = search(() -> shadowOf(d).clickOnItem(2), s -> s.contains(4) && !s.contains(1));
		assertTrue(churches.contains(5) && !churches.contains(8));
	}

	@Test
	public void filterButtonShowsTheChoiceAndNoFilterSearchesAll() {
		start(true);
		search(() -> shadowOf(drawerRow(1)).clickOnItem(2), s -> s.contains(4) && !s.contains(1));
		// Opens the same dialog through the drawer button whose label is the filter string. It
		// must show the stored position 2.
		ScreensTest.drawer(a, R.string.DrawerFilter);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, d.getListView().getCheckedItemPosition());
		// Position 0 drops the filter, so the reply again holds POIs of every kind.
		search(() -> shadowOf(d).clickOnItem(0), s -> s.contains(1) && s.contains(4) && s.contains(8));
	}

	// ------------------------------------------------------------ channels

	@Test
	public void untickedChannelDropsItsPois() {
		start(true);
		AlertDialog d = drawerRow(2);
		ListView l = d.getListView();
		// Two channels, both ticked at first.
		assertEquals(2, l.getCount());
		assertTrue(l.isItemChecked(0) && l.isItemChecked(1));
		// Unticking only changes the dialog's state. The search starts when the positive button is
		// pressed.
		shadowOf(d).clickOnItem(1);
		Set<Integer> s = search(() -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(),
				ids -> ids.contains(1) && !ids.contains(8));
		assertFalse(s.contains(6));
	}

	@Test
	public void channelsButtonKeepsTheFlagsAndRetickingBringsThemBack() {
		start(true);
		AlertDialog d = drawerRow(2);
		shadowOf(d).clickOnItem(1);
		search(() -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(), s -> !s.contains(8));
		ScreensTest.drawer(a, R.string.DrawerChannels);
		// Runs the work posted by the drawer button before the latest dialog is read.
		AppHost.idle();
		AlertDialog d2 = ShadowAlertDialog.getLatestAlertDialog();
		// The reopened dialog keeps the flags set before.
		assertTrue(d2.getListView().isItemChecked(0) && !d2.getListView().isItemChecked(1));
		shadowOf(d2).clickOnItem(1);
		search(() -> d2.getButton(DialogInterface.BUTTON_POSITIVE).performClick(), s -> s.contains(8) && s.contains(6));
	}

	/** Giulia's invalid channel comes before her one valid channel: its row is that channel. */
	@Test
	public void channelRowIsTheValidChannelWhenAnInvalidOneComesFirst() {
		host.credentials("giulia.neri@example.org", "giulia1");
		a = host.launch();
		// Waits only for channels, since filters are not used here.
		AppHost.waitFor("channels", () -> host.service.getGroups() != null);
		AlertDialog d = drawerRow(2);
		// Only one row, although the user has two channels.
		assertEquals(1, d.getListView().getCount());
		shadowOf(d).clickOnItem(0);
		search(() -> d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(), s -> !s.contains(1));
		// The untick stays stored after the search.
		assertFalse(drawerRow(2).getListView().isItemChecked(0));
	}

	// ------------------------------------------------------------ POI actions

	private ListView poiTab() {
		// Navigation item 2 is the POI list tab. idle lets the switch lay out the list before it
		// is read.
		a.getActionBar().setSelectedNavigationItem(2);
		AppHost.idle();
		return (ListView) a.findViewById(R.id.MainPoisListView);
	}

	/** The dialog the action opens, checking that it opens just one. */
	private AlertDialog oneDialog(Runnable action) {
		// Counting shown dialogs before and after makes the test fail when one tap opens two
		// dialogs.
		int shown = ShadowDialog.getShownDialogs().size();
		action.run();
		AppHost.idle();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void poiRowTapOpensOneActionDialogWhoseDetailsOpenThatPoi() {
		start(false);
		search(() -> menu(R.id.action_refresh), s -> s.contains(8));
		ListView rows = poiTab();
		// The adapter's item id at row 1 is passed as the click id. The details intent must carry
		// the same number as the POI id.
		AlertDialog d = oneDialog(() -> rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1)));
		assertEquals(a.getString(R.string.MainActionsPoi), shadowOf(d).getTitle());
		// Item 0 opens the details.
		shadowOf(d).clickOnItem(0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PoiDetailsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(rows.getItemIdAtPosition(1), i.getIntExtra(PoiDetailsActivity.E_POIID, 0));
	}

	@Test
	public void poiActionsCentreTheMapDriveAndShowTheDirectionBar() {
		start(false);
		search(() -> menu(R.id.action_refresh), s -> s.contains(2));
		ListView rows = poiTab();
		Poi first = (Poi) rows.getItemAtPosition(0);
		// Item 1 of the row's dialog switches to the map tab and centres the map on that POI.
		shadowOf(oneDialog(() -> rows.performItemClick(rows.getChildAt(0), 0, 0))).clickOnItem(1);
		assertEquals(a.getString(R.string.mapTab), a.getActionBar().getSelectedTab().getText());
		assertEquals(first.getGeoPoint(), ((MapView) a.findViewById(R.id.MainMapView)).getMapCenter());

		// The marker tap fills the popup, whose icon opens the same action dialog. There, item 2
		// starts navigation and item 3 shows the direction bar.
		tapMarker(2);
		View icon = a.findViewById(R.id.MainMapDettIcon);
		shadowOf(oneDialog(() -> icon.performClick())).clickOnItem(2);
		assertEquals("google.navigation:q=45.069,7.6933", shadowOf(a).getNextStartedActivity().getDataString());
		shadowOf(oneDialog(() -> icon.performClick())).clickOnItem(3);
		assertEquals(View.VISIBLE, a.findViewById(R.id.MainGetDirectionLayout).getVisibility());
		assertEquals("Mole Antonelliana\nDist:524 m", texts(a.findViewById(R.id.MainGetDirTitle)).trim());
	}

	// ------------------------------------------------------------ POI on the map

	private void tapMarker(int poiId) {
		MapView map = (MapView) a.findViewById(R.id.MainMapView);
		// The POI's geo point is turned into screen pixels through the map's current projection.
		Point px = map.getProjection().toPixels(host.service.getPois().findById(poiId).getGeoPoint(), null);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same time and spot form a tap, placed two pixels above the
		// point.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px.x, px.y - 2, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, px.x, px.y - 2, 0));
		// Runs the handlers the tap posts, so the popup is filled before the caller reads it.
		AppHost.idle();
	}

	@Test
	public void tappingAMarkerShowsItsPopupAndNextMovesToThatPoi() {
		start(false);
		search(() -> menu(R.id.action_refresh), s -> s.contains(2) && s.contains(6));
		tapMarker(2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.MainMapDettContain).getVisibility());
		assertEquals("Mole Antonelliana Dist:524 m Simbolo della città, ospita il Museo Nazionale del Cinema.",
				texts(a.findViewById(R.id.MainMapDettText)).trim());
		View next = a.findViewById(R.id.MainMapDettButtNext);
		// The navigation buttons show only after the POI's info has loaded, so the test waits for
		// next before checking prev and the related button.
		AppHost.waitFor("POI info", () -> next.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.MainMapDettButtPrev).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.MainMapDettButtRfl).getVisibility());
		ImageView icon = (ImageView) a.findViewById(R.id.MainMapDettIcon);
		Poi mole = host.service.getPois().findById(2);
		// Compares bitmaps by reference: the popup must show the very image the POI now holds,
		// once it has loaded.
		AppHost.waitFor("96x96 image", () -> mole.hasMainImage()
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap() == mole.getMainImage());

		// next moves the popup to POI 6 and centres the map on it.
		next.performClick();
		assertTrue(texts(a.findViewById(R.id.MainMapDettText)).startsWith("Chiesa della Gran Madre di Dio Dist:"));
		assertEquals(host.service.getPois().findById(6).getGeoPoint(),
				((MapView) a.findViewById(R.id.MainMapView)).getMapCenter());
	}

	@Test
	public void linkedPoiOutOfTheSearchGetsNoButton() {
		start(false);
		// Distance index 1 keeps POI 1 but not 2, so POI 1's next POI falls outside the search.
		search(() -> shadowOf(drawerRow(0)).clickOnItem(1), s -> s.contains(1) && !s.contains(2));
		tapMarker(1);
		View related = a.findViewById(R.id.MainMapDettButtRfl);
		// With next hidden, the related button appears, and a toast says the next POI is out of
		// range.
		AppHost.waitFor("POI info", () -> related.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.MainMapDettButtNext).getVisibility());
		assertEquals(a.getString(R.string.next_poi_not_in_range), ShadowToast.getTextOfLatestToast());
		// The related button moves the popup to that POI even though the search did not return it.
		related.performClick();
		assertTrue(texts(a.findViewById(R.id.MainMapDettText)).startsWith("Palazzo Madama "));
	}

	@Test
	public void afterWalkingWithTheListOpenTheRowsResortAndAMarkerTapShowsItsPoi() {
		start(false);
		search(() -> menu(R.id.action_refresh), s -> s.contains(2) && s.contains(6));
		ListView rows = poiTab();
		// The new fix is applied while the list tab is showing.
		host.fix(45.0622, 7.6993); // at POI 6
		// Three seconds of main looper time let the periodic update run, which sorts the rows
		// nearest first, so POI 6 comes to the top.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(6, ((Poi) rows.getItemAtPosition(0)).getId());
		// Back to the map tab before tapping. The popup distance is now measured from the new fix:
		// 891 m instead of 524 m.
		a.getActionBar().setSelectedNavigationItem(1);
		tapMarker(2);
		assertTrue(texts(a.findViewById(R.id.MainMapDettText)).startsWith("Mole Antonelliana Dist:891 m "));
	}
}
