/*
 * A Gson-mapped place, typed as address, intersection or monument, identified by its key.
 * TripPlannerFragment compares keys to spot a matching origin and destination. toString builds the
 * text shown in the planner's location fields.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class Location implements Serializable {

	@SerializedName("key")
	private String key;
	@SerializedName("type")
	private String type;
	@SerializedName("street-number")
	private int streetNumber;
	@SerializedName("street")
	private Street street;
	@SerializedName("centre")
	private Centre centre;
	@SerializedName("name")
	private String name;
	@SerializedName("categories")
	private ArrayList<String> categories;
	@SerializedName("cross-street")
	private Street crossStreet;
	@SerializedName("address")
	private Address address;

	public String getKey() {
		return key;
	}

	public String getType() {
		return type;
	}

	public int getStreetNumber() {
		return streetNumber;
	}

	public Street getStreet() {
		return street;
	}

	public Centre getCentre() {
		return centre;
	}

	public String getName() {
		return name;
	}

	public ArrayList<String> getCategories() {
		return categories;
	}

	public Street getCrossStreet() {
		return crossStreet;
	}

	public Address getAddress() {
		return address;
	}

	@Override
	public String toString() {
		// Picks a format by type, ignoring case: address gives street number then street name,
		// intersection gives "street @ cross street", and monument gives the name followed by
		// "(number street)" with no space before the bracket. Any other type gives an empty
		// string. The fields used by the chosen type must be non-null.
		String locationName = "";
		if (type.toLowerCase().equals("address")) {
			locationName = streetNumber + " " + street.getName();
		} else if (type.toLowerCase().equals("intersection")) {
			locationName = street.getName() + " @ " + crossStreet.getName();
		} else if (type.toLowerCase().equals("monument")) {
			locationName = name + "("+ address.getStreetNumber() 
					+ " " + address.getStreet().getName()+")";
		}
		return locationName;
	}
}
