/*
 * Wraps the "stops" array of a stops reply; getStops hands out the list itself, not a copy.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Stops implements Serializable{

	@SerializedName("stops")
	private ArrayList<Stop> stops;

	public ArrayList<Stop> getStops() {
		return stops;
	}

}
