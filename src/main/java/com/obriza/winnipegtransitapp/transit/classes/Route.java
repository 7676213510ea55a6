/*
 * A transit route, filled by Gson with its key, number, name, customer type, coverage and
 * variants, plus two flags set from code: whether it is a Downtown Spirit route and whether it is
 * selected.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Route implements Serializable{

	@SerializedName("key")
	private int key;
	@SerializedName("number")
	private int number;
	@SerializedName("name")
	private String name;
	private boolean isDowntownSpirit;
	@SerializedName("customer-type")
	private String customerType;
	@SerializedName("coverage")
	private String coverage;
	@SerializedName("variants")
	private ArrayList<Variant> variants;
	/**
	 * UI state only; Routes.setSelectedRoutes sets it to true, and only setSelected can set it
	 * back to false.
	 */
	private boolean isSelected;
	
	public int getKey() {
		return key;
	}
	public int getNumber() {
		return number;
	}
	public String getName() {
		return name;
	}
	public String getCustomerType() {
		return customerType;
	}
	public String getCoverage() {
		return coverage;
	}
	public ArrayList<Variant> getVariants() {
		return variants;
	}
	
	public boolean isSelected() {
		return isSelected;
	}
	
	public void setSelected(boolean selected) {
		this.isSelected = selected;
	}
	
	public void setKey(int key) {
		this.key = key;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public void setCoverage(String coverage) {
		this.coverage = coverage;
	}
	
	/**
	 * True if the flag was set through setDowntownSpirit, or if the name contains "downtown
	 * spirit" in any case; a null name with the flag unset gives false.
	 */
	public boolean isDowntownSpirit() {
		if (isDowntownSpirit) return true;
		if (name == null) return false;
		if (name.toLowerCase().contains("downtown spirit")) return true;
		return isDowntownSpirit;
	}
	public void setDowntownSpirit(boolean downtownSpirit) {
		this.isDowntownSpirit = downtownSpirit;
	}
	
	
}
