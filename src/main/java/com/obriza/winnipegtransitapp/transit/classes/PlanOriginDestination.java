/*
 * The origin or destination of a plan, holding whichever of address, intersection, monument or
 * stop the JSON supplied.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class PlanOriginDestination implements Serializable {

	@SerializedName("address")
	private Address address;
	@SerializedName("intersection")
	private Intersection intersection;
	@SerializedName("monument")
	private Monument monument;
	@SerializedName("stop")
	private Stop stop;

	public Address getAddress() {
		return address;
	}

	public Intersection getIntersection() {
		return intersection;
	}

	public Monument getMonument() {
		return monument;
	}

	public Stop getStop() {
		return stop;
	}

	/**
	 * Returns the toString of the first non-null of address, intersection and monument, checked in
	 * that order. A stop alone, or no value at all, gives an empty string.
	 */
	public String getName() {
		String location = "";
		if (address != null) {
			location = address.toString();
		} else if (intersection != null) {
			location = intersection.toString();
		} else if (monument != null) {
			location = monument.toString();
		} else if (stop != null) {
		}
		return location;
	}

}
