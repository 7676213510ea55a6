/*
 * Holds a location's centre in two coordinate forms, read by Gson from the "geographic" and "utm"
 * keys or set once by the constructor; there are no setters.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Centre implements Serializable {

	@SerializedName("geographic")
	private Geographic geographic;
	@SerializedName("utm")
	private Utm utm;

	public Centre(Geographic geographic, Utm utm) {
		this.geographic = geographic;
		this.utm = utm;
	}

	public Utm getUtm() {
		return utm;
	}

	public Geographic getGeographic() {
		return geographic;
	}

}
