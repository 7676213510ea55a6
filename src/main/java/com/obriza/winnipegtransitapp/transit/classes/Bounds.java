/*
 * Holds a maximum and a minimum MaxMin, which Gson reads from the "maximum" and "minimum" keys;
 * there are no setters.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Bounds implements Serializable {

	@SerializedName("maximum")
	private MaxMin maximum;
	@SerializedName("minimum")
	private MaxMin minimum;

	public MaxMin getMaximum() {
		return maximum;
	}

	public MaxMin getMinimum() {
		return minimum;
	}

}
