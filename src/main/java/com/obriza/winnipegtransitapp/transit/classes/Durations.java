/*
 * Holds total, walking, waiting and riding durations read from same-named keys. Each starts at 0,
 * so a key missing from the JSON reads as zero.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@SuppressWarnings("serial")
public class Durations implements Serializable {

	@SerializedName("total")
	private int total = 0;
	@SerializedName("walking")
	private int walking = 0;
	@SerializedName("waiting")
	private int waiting = 0;
	@SerializedName("riding")
	private int riding = 0;

	public void setTotal(int total) {
		this.total = total;
	}

	public int getTotal() {
		return total;
	}

	public void setWalking(int walking) {
		this.walking = walking;
	}

	public int getWalking() {
		return walking;
	}

	public void setWaiting(int waiting) {
		this.waiting = waiting;
	}

	public int getWaiting() {
		return waiting;
	}

	public void setRiding(int riding) {
		this.riding = riding;
	}

	public int getRiding() {
		return riding;
	}

	/**
	 * Sums all four fields, total included; for example, total 30, walking 5, waiting 10 and
	 * riding 15 give 60.
	 */
	public int getTotalDurations() {
		return total + walking + waiting + riding;
	}
}
