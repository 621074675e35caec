/*
 * Stand-in for the Google Maps v1 add-on class of the same name, which no package registry serves.
 * Moves the MapView's centre and zoom at once (no animation).
 */
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		if (point != null) {
			mMapView.setMapCenter(point);
		}
	}

	public int setZoom(int zoomLevel) {
		return mMapView.setZoom(zoomLevel);
	}
}
