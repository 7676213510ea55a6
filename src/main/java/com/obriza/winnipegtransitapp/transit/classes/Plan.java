/*
 * One trip plan from the planner response: its number, easy-access flag, overall Times and Segment
 * list, filled only by Gson. TripPlannerFragment reads its start and end times for page titles and
 * passes the whole plan to SinglePlanFragment.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class Plan implements Serializable {

	@SerializedName("number")
	private int number;
	@SerializedName("easy-access")
	private boolean easyAccess;
	@SerializedName("times")
	private Times times;
	@SerializedName("segments")
	private ArrayList<Segment> segments;

	public int getNumber() {
		return number;
	}

	public boolean isEasyAccess() {
		return easyAccess;
	}

	public Times getTimes() {
		return times;
	}

	public ArrayList<Segment> getSegments() {
		return segments;
	}

}
