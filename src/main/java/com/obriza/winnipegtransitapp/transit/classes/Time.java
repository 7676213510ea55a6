/*
 * A scheduled and an estimated time string, as Gson reads them from the JSON keys of the same
 * names; both can also be set directly.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Time implements Serializable{

	@SerializedName("scheduled")
	private String scheduled;
	@SerializedName("estimated")
	private String estimated;
	
	public void setScheduled(String scheduled) {
		this.scheduled = scheduled;
	}
	
	public String getScheduled() {
		return scheduled;
	}
	
	public void setEstimated(String estimated) {
		this.estimated = estimated;
	}
	
	public String getEstimated() {
		return estimated;
	}
	
}
