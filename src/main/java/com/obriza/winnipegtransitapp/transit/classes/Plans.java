/*
 * Gson wrapper for a trip-planner response, holding the query time and the list of Plan objects.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Plans implements Serializable{

	@SerializedName("query-time")
	private String queryTime;
	@SerializedName("plans")
	private ArrayList<Plan> plans;
	
	
	public String getQueryTime() {
		return queryTime;
	}
	
	public ArrayList<Plan> getPlans() {
		return plans;
	}
	
}
