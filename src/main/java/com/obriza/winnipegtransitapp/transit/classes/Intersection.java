/*
 * Two crossing streets, printed as "street @ cross-street"; both must be present, else toString
 * throws NullPointerException.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Intersection implements Serializable {

	@SerializedName("street")
	private Street street;
	@SerializedName("cross-street")
	private Street crossStreet;

	@Override
	public String toString() {
		return street.getName() + " @ " + crossStreet.getName();
	}

}
