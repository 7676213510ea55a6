/*
 * Gson wrapper for the JSON "scheduled-stop" array of ScheduledStop objects.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ScheduledStops implements Serializable{

	@SerializedName("scheduled-stop")
	private ArrayList<ScheduledStop> scheduledStop;

	public ArrayList<ScheduledStop> getScheduledStop() {
		return scheduledStop;
	}
	
}
