/*
 * Stand-in for the Google Maps v2 class of the same name, which no package registry serves.
 * The app only passes it around (WalkingAboutActivityV2.getMap/setMap).
 */
package com.google.android.gms.maps;

public final class GoogleMap {
}
