/*
 * Wraps the "locations" array of a location search reply; getLocations returns that list itself,
 * not a copy.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Locations implements Serializable{

	@SerializedName("locations")
	private ArrayList<Location> locations;

	public ArrayList<Location> getLocations() {
		return locations;
	}

}
