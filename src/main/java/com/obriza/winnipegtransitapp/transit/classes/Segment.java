/*
 * A leg of a trip plan, filled by Gson from JSON and holding its type, times, bounds, endpoints
 * and, for ride legs, the route and variant.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Segment implements Serializable {

	@SerializedName("type")
	private String type;
	@SerializedName("times")
	private Times times;
	@SerializedName("bounds")
	private Bounds bounds;
	@SerializedName("from")
	private FromTo from;
	@SerializedName("to")
	private FromTo to;
	@SerializedName("route")
	private Route route;
	@SerializedName("variant")
	private Variant variant;
	
	/**
	 * Null-safe: a segment with no "from" endpoint counts as not the origin.
	 */
	public boolean isOrigin() {
		if (from != null && from.isOrigin()) return true;
		return false;
	}

	/**
	 * Null-safe in the same way on the "to" endpoint; a segment can be both origin and
	 * destination.
	 */
	public boolean isDestination() {
		if (to != null && to.isDestination()) return true;
		return false;
	}
	
	public String getType() {
		return type;
	}

	public Times getTimes() {
		return times;
	}

	public FromTo getFrom() {
		return from;
	}

	public Bounds getBounds() {
		return bounds;
	}

	public FromTo getTo() {
		return to;
	}

	public Route getRoute() {
		return route;
	}

	public Variant getVariant() {
		return variant;
	}

}
