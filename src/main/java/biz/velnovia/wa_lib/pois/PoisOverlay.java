/*
 * Shows each point of interest that has a location as a map marker, and draws red lines between
 * points chained by their "next" and "previous" attributes. The constructor fills two parallel
 * lists, the overlay items and their source pois, plus a map from each poi to the one after it. It
 * then calls populate, so the base overlay reads the items through size and createItem. draw
 * paints the markers first and the links on top; onTap uses the tapped index to find the poi and
 * hands it to the activity.
 */
package biz.velnovia.wa_lib.pois;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;

import biz.velnovia.wa_lib.WalkingAboutActivity;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class PoisOverlay extends ItemizedOverlay<OverlayItem> {

	// class members
	private WalkingAboutActivity pActivity = null;
	private Drawable pMarker = null;
	private PoiList pPois = null;
	private List<OverlayItem> pItems = new ArrayList<OverlayItem>();
	/** pois shown, in the order of pItems */
	private List<Poi> pItemPois = new ArrayList<Poi>();
	/**
	 * Each poi maps to at most one successor, and a later put for the same key replaces the
	 * earlier one, so a "previous" link can replace a "next" link.
	 */
	private Map<Poi, Poi> poiNext = null;

	// public methods
	public PoisOverlay(WalkingAboutActivity activity, PoiList pois,
			Drawable defaultMarker) {
		super(defaultMarker);

		pActivity = activity;
		poiNext = new HashMap<Poi, Poi>();
		pPois = pois;
		pMarker = defaultMarker;
		if (pois != null) {
			for (int i = 0; i < pois.size(); i++) {

				// Pois without a location get no marker and are kept out of both lists, which
				// keeps the two lists' indices aligned.
				if (pois.get(i).getLocation() != null) {

					OverlayItem overlayItem = new OverlayItem(pois.get(i)
							.getGeoPoint(), "UN", pois.get(i).getTitle());

					// Generate the roadbook
					String roadBookAttribute = pois.get(i).getAttributes()
							.get("next");
					if (roadBookAttribute != null) {
						// A value that is not a number makes parseInt throw a
						// NumberFormatException out of the constructor.
						int nextId = Integer.parseInt(roadBookAttribute);
						for (Poi npoi : pois) {
							if (npoi.getId() == nextId) {
								poiNext.put(pois.get(i), npoi);
							}
						}
					}

					String previousAttribute = pois.get(i).getAttributes()
							.get("previous");
					if (previousAttribute != null) {
						Log.e("previousAttribute", previousAttribute);
						int previousId = Integer.parseInt(previousAttribute);
						for (Poi ppoi : pois) {
							if (ppoi.getId() == previousId) {
								poiNext.put(ppoi, pois.get(i));
							}
						}
					}

					// Set the poi icon if necessary
					Drawable drawable;
					if (pois.get(i).getPoiIcon() != null
							&& !pois.get(i).getPoiIcon().equals("")
							&& !pois.get(i).getPoiIcon().equals("null")) {
						// The resource name keeps the text after the first underscore and drops
						// the last four characters, e.g. "map_Church.png" gives "Church", then
						// "church" after lowercasing; with no underscore, indexOf gives -1, so the
						// name starts at index 0.
						int index = pois.get(i).getPoiIcon().indexOf("_") + 1;
						if (index != -1) {
							if (!pois.get(i).getPoiIcon().equals("null")) {
								String drawableName = pois.get(i).getPoiIcon()
										.substring(
												index,
												pois.get(i).getPoiIcon()
														.length() - 4);
								int resID = activity.getResources()
										.getIdentifier(
												drawableName.toLowerCase(),
												"drawable",
												activity.getPackageName());

								// When getIdentifier finds no resource it returns 0, so the item
								// keeps defaultMarker.
								drawable = defaultMarker;
								if (resID != 0) {
									drawable = activity.getResources()
											.getDrawable(resID);
									// These bounds centre the image horizontally on the point,
									// with its bottom edge resting on it.
									drawable.setBounds(
											-(drawable.getIntrinsicWidth() / 2),
											-drawable.getIntrinsicHeight(),
											(drawable.getIntrinsicWidth() / 2),
											0);
								}
								overlayItem.setMarker(drawable);
							}
						}

					}
					pItems.add(overlayItem);
					pItemPois.add(pois.get(i));
				}
			}
		}
		// populate must come after pItems is filled, since it reads the items through size and
		// createItem.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {

		return pItems.get(i);
	}

	@Override
	public int size() {
		return pItems.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {

		super.draw(canvas, mapView, shadow);

		boundCenterBottom(pMarker);

		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStrokeWidth(3);

		for (Entry<Poi, Poi> e : poiNext.entrySet()) {

			Point startPoint = new Point();
			mapView.getProjection()
					.toPixels(e.getKey().getGeoPoint(), startPoint);

			Point endPoint = new Point();
			mapView.getProjection()
					.toPixels(e.getValue().getGeoPoint(), endPoint);
			canvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y,
					paint);
		}
	}

	@Override
	protected boolean onTap(int index) {
		Log.d("PoisOverlay", "onTap on item " + index);
		// The index matches pItemPois because the constructor appends to both lists together.
		pActivity.onPoiTapped(pItemPois.get(index));
		return true;
	}

	/**
	 * Searches all pois, including those without a location, in list order, and returns null when
	 * no id matches.
	 */
	public Poi getById(int id) {
		Poi poi = null;
		for (Poi p : pPois) {
			if (p.getId() == id) {
				poi = p;
				break;
			}
		}
		return poi;
	}

}
