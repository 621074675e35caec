/*
 * Stand-in for the Google Maps v1 add-on class of the same name, which no package registry serves:
 * a plain Activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
