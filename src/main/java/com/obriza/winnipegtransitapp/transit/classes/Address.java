/*
 * A street address from the API, a number plus a street, printed as one line.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Address implements Serializable {

	@SerializedName("street-number")
	private int streetNumber;
	@SerializedName("street")
	private Street street;

	public int getStreetNumber() {
		return streetNumber;
	}

	public Street getStreet() {
		return street;
	}

	@Override
	public String toString() {
		// Number 123 on "Main St" prints "123 Main St"; a missing street throws
		// NullPointerException.
		return streetNumber + " " + street.getName();
	}

}
