/*
 * A route variant from the API, identified by its key string and carrying a display name.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Variant implements Serializable {

	@SerializedName("key")
	private String key;
	@SerializedName("name")
	private String name;

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

}
