/*
 * Opens the POI details activity, either from the POI actions dialog or straight from an intent
 * that carries a POI id. It then checks the screen's texts, web link, images, gallery, neighbour
 * buttons, page tabs and menu. The main activity is launched first so the service and the fix
 * exist. details waits until the title text is filled, which marks the POI data as loaded. Images
 * load asynchronously, so the tests poll until an image view holds a bitmap that was not built
 * from a resource.
 */
package com.velnovia.wa.walkingabout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import biz.velnovia.wa_lib.PoiDetailsActivity;
import biz.velnovia.wa_lib.WaPreferences;
import biz.velnovia.wa_lib.pois.Poi;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The POI details screen. */
@RunWith(RobolectricTestRunner.class)
public class PoiDetailsTest {
	private AppHost host = new AppHost();
	private PoiDetailsActivity d;

	/**
	 * setup runs create, start and resume. A non-empty title is the sign that the POI's info has
	 * been loaded.
	 */
	private PoiDetailsActivity details(Intent i) {
		d = Robolectric.buildActivity(PoiDetailsActivity.class, i).setup().get();
		AppHost.waitFor("POI info", () -> text(R.id.PoiShowTitle).length() > 0);
		return d;
	}

	/**
	 * Launching the main activity first starts the service that the details screen reads from.
	 */
	private PoiDetailsActivity details(int poiId) {
		host.launch();
		return details(new Intent(host.app, PoiDetailsActivity.class).putExtra(PoiDetailsActivity.E_POIID, poiId));
	}

	private String text(int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The bitmap an image view shows once its image has come, else null. */
	private static BitmapDrawable loaded(View v) {
		// A placeholder set from a drawable resource carries a resource id. Only a bitmap drawable
		// with id -1, meaning one not created from a resource, counts as loaded.
		return ((ImageView) v).getDrawable() instanceof BitmapDrawable
				&& shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == -1
				? (BitmapDrawable) ((ImageView) v).getDrawable() : null;
	}

	@Test
	public void detailsFromThePoiActionsShowTextAttributesLinkImagesAndMedia() {
		WalkingActivity a = host.launch();
		((SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("egizio", true);
		// Submitting the query in the action bar's search view asks the server. POI 1 appearing in
		// the service means the reply has come.
		AppHost.waitFor("POIs", () -> host.service.getPois().findById(1) != null);
		a.getActionBar().setSelectedNavigationItem(2);
		AppHost.idle();
		ListView rows = (ListView) a.findViewById(R.id.MainPoisListView);
		// The row click opens the POI actions; item 0 starts the details activity, and that
		// started intent is replayed into a new details activity.
		rows.performItemClick(rows.getChildAt(0), 0, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		details(shadowOf(a).getNextStartedActivity());

		assertEquals("Museo Egizio", text(R.id.PoiShowTitle));
		assertTrue(text(R.id.PoiShowText).startsWith("Fondato nel 1824, il Museo Egizio custodisce"));
		// Attributes are shown as label and value pairs, each followed by a blank line.
		assertEquals("Descrizione breve: La più antica collezione egizia del mondo dopo quella del Cairo.\n\n"
				+ "Orari: 9-18.30, lunedì 9-14\n\nIndirizzo: Via Accademia delle Scienze 6\n\n", text(R.id.PoiShowAttributes));
		Spanned link = (Spanned) ((TextView) d.findViewById(R.id.PoiShowWebLink)).getText();
		assertEquals("http://www.poiportal.example/index.php?r=geopoi/show&id=1",
				link.getSpans(0, link.length(), URLSpan.class)[0].getURL());

		// Media links are read from the activity's private mFullPoi field through reflection.
		AppHost.waitFor("main image, thumbnails, first image and media", () -> loaded(d.findViewById(R.id.PoiShowMainImage)) != null
				&& loaded(d.findViewById(R.id.PoiShowImageView)) != null
				&& ((Poi) ReflectionHelpers.getField(d, "mFullPoi")).getMediaLinks().size() > 0);
		Gallery g = (Gallery) d.findViewById(R.id.PoiShowGallery);
		// Three gallery entries with the third one non-null means the thumbnail list is built and
		// filled to its end.
		AppHost.waitFor("thumbnails", () -> g.getAdapter().getCount() == 3 && g.getAdapter().getItem(2) != null);
		assertEquals(Arrays.asList("http://dev.tours.example/media.php?id=1"),
				((Poi) ReflectionHelpers.getField(d, "mFullPoi")).getMediaLinks());
	}

	@Test
	public void previousNextAndRelatedButtonsOpenThosePois() {
		details(5);
		// Each pair is a button and the POI id its started intent must carry, starting from POI 5:
		// previous 4, next 7, related 7.
		int[][] buttons = {{R.id.PoiShowMainPrevPoi, 4}, {R.id.PoiShowMainNextPoi, 7}, {R.id.PoiShowMainRefPoi, 7}};
		for (int[] b : buttons) {
			d.findViewById(b[0]).performClick();
			Intent i = shadowOf(d).getNextStartedActivity();
			assertEquals(PoiDetailsActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(b[1], i.getIntExtra(PoiDetailsActivity.E_POIID, 0));
		}
	}

	@Test
	public void galleryChoiceShowsItsFullImage() {
		details(1);
		Gallery g = (Gallery) d.findViewById(R.id.PoiShowGallery);
		AppHost.waitFor("thumbnails", () -> g.getAdapter().getCount() == 3 && g.getAdapter().getItem(2) != null);
		View full = d.findViewById(R.id.PoiShowImageView);
		// The choice shows the logo_big resource at once, then full image 2 once it has loaded.
		// That bitmap must be the very object the POI holds for index 2.
		g.performItemClick(null, 2, 2);
		assertEquals(R.drawable.logo_big, shadowOf(((ImageView) full).getDrawable()).getCreatedFromResId());
		Poi p = (Poi) ReflectionHelpers.getField(d, "mFullPoi");
		AppHost.waitFor("image 2", () -> loaded(full) != null && loaded(full).getBitmap() == p.getImage(2));
	}

	@Test
	public void tabsFlipThePagesAndTitleAndMenuOpensSettings() {
		details(1);
		ViewFlipper f = (ViewFlipper) d.findViewById(R.id.PoiShowFlipper);
		d.getActionBar().setSelectedNavigationItem(2);
		// The displayed child changes at once, before any animation runs.
		assertEquals(2, f.getDisplayedChild());
		// the host's part: Robolectric draws no frames, so the fade-in is run to its end here
		Animation in = f.getInAnimation();
		// A first call at time 0 starts the animation, and a second call past its duration ends
		// it. Whatever runs at the animation's end has therefore run before the title is checked.
		in.getTransformation(0, new Transformation());
		in.getTransformation(in.getDuration() + 1, new Transformation());
		assertEquals("WalkingAbout / Foto", shadowOf(d.getWindow()).getTitle());
		// The settings menu item must start the WaPreferences screen.
		d.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		assertEquals(WaPreferences.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
	}
}
