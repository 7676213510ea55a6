/*
 * A latitude and longitude pair. Gson fills it from the JSON keys, and MySQLiteHelper builds it
 * from saved columns through the constructor.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Geographic implements Serializable {

	@SerializedName("latitude")
	private double latitude;
	@SerializedName("longitude")
	private double longitude;

	public Geographic(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

}
