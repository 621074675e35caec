/*
 * Stand-in for the Google Maps v2 fragment of the same name, which no package registry serves:
 * a fragment that shows the v1 stand-in MapView.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.MapView;

public class MapFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new MapView(getActivity(), null);
	}
}
