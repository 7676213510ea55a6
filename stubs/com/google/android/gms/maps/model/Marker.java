/*
 * Stand-in for Google Maps' Marker: a marker the map keeps; it has no info window to show.
 */
package com.google.android.gms.maps.model;

public class Marker {

	private final MarkerOptions options;

	public Marker(MarkerOptions options) {
		this.options = options;
	}

	public String getTitle() {
		return options.title;
	}

	public void showInfoWindow() {
	}
}
