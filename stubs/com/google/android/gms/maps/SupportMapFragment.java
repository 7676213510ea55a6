/*
 * Stand-in for Google Maps' SupportMapFragment (Google Play services can't be had here).
 * A plain stand-in: it holds a GoogleMap that keeps markers and camera and draws nothing.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An empty view here; the real fragment shows the map.
		return new View(getActivity());
	}

	public GoogleMap getMap() {
		return map;
	}
}
