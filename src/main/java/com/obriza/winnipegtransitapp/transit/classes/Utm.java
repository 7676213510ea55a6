/*
 * UTM coordinates read by Gson; objects built with the constructor carry x and y only and leave
 * the zone null.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Utm implements Serializable{

	@SerializedName("zone")
	private String zone;
	@SerializedName("x")
	private double x;
	@SerializedName("y")
	private double y;
	
	public Utm(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public String getZone() {
		return zone;
	}
	public double getX() {
		return x;
	}
	public double getY() {
		return y;
	}
	
}
