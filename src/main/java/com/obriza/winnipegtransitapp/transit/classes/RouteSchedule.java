/*
 * One route's schedule at a stop, filled by Gson; Stop.getNextBuses reads the route's key and
 * coverage and turns each scheduled stop into a Bus.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class RouteSchedule implements Serializable{

	@SerializedName("route")
	private Route route;
	@SerializedName("scheduled-stops")
	private ArrayList<ScheduledStop> scheduledStops;
	
	public Route getRoute() {
		return route;
	}
	
	public ArrayList<ScheduledStop> getScheduledStops() {
		return scheduledStops;
	}
	
	public void setScheduledStops(ArrayList<ScheduledStop> scheduledStops) {
		this.scheduledStops = scheduledStops;
	}
	
}
