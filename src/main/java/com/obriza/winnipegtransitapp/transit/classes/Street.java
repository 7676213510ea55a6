/*
 * A street as the API names it; only its name is kept, which Address and Intersection print.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Street implements Serializable {

	@SerializedName("name")
	private String name;

	public String getName() {
		return name;
	}

}
