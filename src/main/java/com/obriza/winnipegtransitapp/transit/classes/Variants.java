/*
 * Gson wrapper for a variants response, holding its query time and the list of Variant objects.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Variants implements Serializable{

	@SerializedName("query-time")
	private String queryTime;
	@SerializedName("variants")
	private ArrayList<Variant> variants;
	
	public String getQueryTime() {
		return queryTime;
	}
	
	public ArrayList<Variant> getVariants() {
		return variants;
	}
}
