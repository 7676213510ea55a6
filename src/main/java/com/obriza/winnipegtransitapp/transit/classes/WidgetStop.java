/*
 * A stop's number and name for display; getName shortens the stored name on each call, and
 * getNumberAndName joins the two.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WidgetStop implements Serializable{
	
	@SerializedName("number")
	private int number;
	@SerializedName("name")
	private String name;

	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Applies the same rewriting as Stop.getStopShortName, such as " at " to " @ " and
	 * "Southbound" to "SB".
	 */
	public String getName() {
		return name.replace(" at ", " @ ")
		.replaceAll("(?i)northbound", "NB")
		.replaceAll("(?i)southbound", "SB")
		.replaceAll("(?i)eastbound", "EB")
		.replaceAll("(?i)westbound", "WB");		
	}
	
	public void setNumber(int number) {
		this.number = number;
	}
	
	public int getNumber() {
		return number;
	}
	
	/**
	 * For example, number 10064 with name "Main at Broadway" gives "10064 Main @ Broadway".
	 */
	public String getNumberAndName() {
		return getNumber() + " " + getName();
	}
	
}
