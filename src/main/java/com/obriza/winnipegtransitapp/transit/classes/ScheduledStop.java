/*
 * One bus call at a stop: its times, route variant and bus, each read from the JSON key named in
 * its annotation.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ScheduledStop implements Serializable {

	@SerializedName("times")
	private Times times;
	@SerializedName("variant")
	private Variant variant;
	@SerializedName("bus")
	private Bus bus;

	public Times getTimes() {
		return times;
	}

	public Variant getVariant() {
		return variant;
	}

	public Bus getBus() {
		return bus;
	}

}
