/*
 * Describes one end of a plan segment, which may be a plan origin, a plan destination or a stop,
 * each read from its matching JSON key.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class FromTo implements Serializable {

	private boolean isOrigin, isDestination;
	@SerializedName("destination")
	private PlanOriginDestination destination;
	@SerializedName("origin")
	private PlanOriginDestination origin;
	@SerializedName("stop")
	private Stop stop;

	/**
	 * Decided by whether the origin object was present in the JSON, not by the isOrigin field;
	 * isDestination below works the same way.
	 */
	public boolean isOrigin() {
		if (origin != null)
			return true;
		return false;
	}

	public boolean isDestination() {
		if (destination != null)
			return true;
		return false;
	}

	public PlanOriginDestination getOrigin() {
		return origin;
	}

	public PlanOriginDestination getDestination() {
		return destination;
	}

	public Stop getStop() {
		return stop;
	}

}
