/*
 * Gson wrapper for the JSON "route-schedule" array of RouteSchedule objects.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class RouteSchedules implements Serializable{

	@SerializedName("route-schedule")
	private ArrayList<RouteSchedule> routeSchedule;
	
	public ArrayList<RouteSchedule> getRouteSchedule() {
		return routeSchedule;
	}
	
}
