/*
 * Gson wrapper for the JSON "segments" array of Segment objects; the getter returns the stored
 * list itself.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Segments implements Serializable{

	@SerializedName("segments")
	private ArrayList<Segment> segments;
	
	public ArrayList<Segment> getSegments() {
		return segments;
	}
	
}
