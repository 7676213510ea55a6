/*
 * Wraps a list of Bus. getBuses never returns null: a null list, whether from setBuses(null) or
 * deserialization, is replaced with a new empty one and kept.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class Buses implements Serializable {
	private ArrayList<Bus> buses = new ArrayList<Bus>();

	public void setBuses(ArrayList<Bus> buses) {
		this.buses = buses;
	}

	public ArrayList<Bus> getBuses() {
		if (buses == null) {
			buses = new ArrayList<Bus>();
		}
		return buses;
	}
}
