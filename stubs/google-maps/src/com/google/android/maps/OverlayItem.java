/*
 * Stand-in for the Google Maps v1 add-on class of the same name, which no package registry serves.
 * Only the members the app calls.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint mPoint;
	private Drawable mMarker = null;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	/** The item's own marker, or null when it uses the overlay's default. */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}
}
