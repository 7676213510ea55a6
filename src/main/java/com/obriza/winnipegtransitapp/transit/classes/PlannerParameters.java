/*
 * Builds the query string for a trip-planner request from an origin, a destination, optional date,
 * time and mode, and the walking speed and maximum walking time taken from the app's default
 * SharedPreferences. The Context passed to the constructor is kept only so getParameters can open
 * those preferences.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.Serializable;

public class PlannerParameters implements Serializable {

	Context context;
	Location origin;
	Location destination;
	String date;
	String time;
	String mode;
		
	public PlannerParameters(Context context, Location origin, Location destination, String date, String time, String mode) {
		super();
		this.context = context;
		this.origin = origin;
		this.destination = destination;
		this.date = date;
		this.time = time;
		this.mode = mode;
	}

	public String getParameters() {
		
		// Defaults that stay in use if reading the preferences throws, and that getInt also
		// returns when a key is absent.
		int walkingSpeed = 5;
		int maxWalkTime = 20;
		
		try {
			// get a reference to our SharedPreferences
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			walkingSpeed = sharedPref.getInt("pref_key_trip_walking_speed", 5);
			maxWalkTime= sharedPref.getInt("pref_key_trip_max_walking_time", 20);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String result = "";
		
		// Types are compared after lowercasing, so "Address" also matches; a type other than these
		// three adds no origin part at all.
		if (origin.getType().toLowerCase().equals("address")) {
			result += "origin=addresses/" + origin.getKey();
		} else if (origin.getType().toLowerCase().equals("intersection")) {
			result += "origin=intersections/" + origin.getKey();
		} else if (origin.getType().toLowerCase().equals("monument")) {
			result += "origin=monuments/" + origin.getKey();
		}
		
		// Each destination part begins with "&", so with an address origin keyed 123 and an
		// intersection destination keyed 45 the string so far is
		// "origin=addresses/123&destination=intersections/45".
		if (destination.getType().toLowerCase().equals("address")) {
			result += "&destination=addresses/" + destination.getKey();
		} else if (destination.getType().toLowerCase().equals("intersection")) {
			result += "&destination=intersections/" + destination.getKey();
		} else if (destination.getType().toLowerCase().equals("monument")) {
			result += "&destination=monuments/" + destination.getKey();
		}
		
		// Null parts are left out entirely; walk-speed and max-walk-time are always appended last,
		// e.g. "...&walk-speed=5&max-walk-time=20".
		if (date != null) result += "&date=" + date;
		if (time != null) result += "&time=" + time;
		if (mode != null) result += "&mode=" + mode;

		result += "&walk-speed=" + walkingSpeed;
		result += "&max-walk-time=" + maxWalkTime;
		
		return result;
	}

}
