/*
 * Timing read from a reply. Arrival and departure are Time objects, start and end stay the raw
 * JSON strings without parsing, and durations is a Durations object; the getters return the fields
 * unchanged.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Times implements Serializable {

	@SerializedName("arrival")
	private Time arrival;
	@SerializedName("departure")
	private Time departure;
	@SerializedName("start")
	private String start;
	@SerializedName("end")
	private String end;
	@SerializedName("durations")
	private Durations durations;

	public Time getArrival() {
		return arrival;
	}

	public Time getDeparture() {
		return departure;
	}

	public String getStart() {
		return start;
	}

	public String getEnd() {
		return end;
	}

	public Durations getDurations() {
		return durations;
	}

}
