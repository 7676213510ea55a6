/*
 * A Gson-mapped named landmark with an integer key and an Address.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Monument implements Serializable {

	@SerializedName("key")
	private int key;
	@SerializedName("name")
	private String name;
	@SerializedName("address")
	private Address address;

	public int getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public Address getAddress() {
		return address;
	}
	
	@Override
	public String toString() {
		// Formats as the name, a space, then the street number and street name in brackets, e.g.
		// "Library (100 Main)"; address and its street must be non-null.
		return name + " (" + address.getStreetNumber() 
				+ " " + address.getStreet().getName() + ")";
		
	}

}
