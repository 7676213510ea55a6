/*
 * A stop's schedule, filled by Gson with the stop and its per-route schedules; Stop.getNextBuses
 * reads routeSchedules to build its bus list.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class StopSchedule implements Serializable{

	private String queryTime;
	@SerializedName("stop")
	private Stop stop;
	@SerializedName("route-schedules")
	private ArrayList<RouteSchedule> routeSchedules;

	public String getQueryTime() {
		return queryTime;
	}
	
	public Stop getStop() {
		return stop;
	}
	
	public void setQueryTime(String queryTime) {
		this.queryTime = queryTime;
	}
	
	public ArrayList<RouteSchedule> getRouteSchedules() {
		return routeSchedules;
	}
	
	public void setRouteSchedules(ArrayList<RouteSchedule> routeSchedules) {
		this.routeSchedules = routeSchedules;
	}

}
