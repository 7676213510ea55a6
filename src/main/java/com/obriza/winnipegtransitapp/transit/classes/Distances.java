/*
 * Holds two distance values. direct is read from the "direct" key, and walking, having no
 * annotation, from a key matching its field name under Gson's default naming.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Distances implements Serializable {

	@SerializedName("direct")
	private double direct;
	private double walking;

	public void setDirect(double direct) {
		this.direct = direct;
	}

	public double getDirect() {
		return direct;
	}

	public void setWalking(double walking) {
		this.walking = walking;
	}

	public double getWalking() {
		return walking;
	}

}
