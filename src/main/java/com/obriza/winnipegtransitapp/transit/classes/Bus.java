/*
 * Carries one bus's number, route, coverage, from-to text, accessibility flags and Times, and
 * turns the nested scheduled and estimated time strings into Dates. Each of the four time getters
 * walks from times to arrival or departure and then to the string. It returns null as soon as a
 * link is missing, and otherwise parses the string with a single shared formatter.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("serial")
public class Bus implements Serializable {

	/**
	 * The pattern has no time zone, so strings are read in the device's default zone.
	 */
	private static final SimpleDateFormat timeFormatter = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	String number, coverage, fromTo;
	int route;
	Times times;
	/**
	 * Hyphenated JSON keys need explicit names. The unannotated fields map by their own field
	 * names.
	 */
	@SerializedName("easy-access")
	private boolean easyAccess;
	@SerializedName("bike-rack")
	private boolean bikeRack;

	/**
	 * easyAccess and bikeRack keep their default false with this constructor.
	 */
	public Bus(String number, int route, String coverage, String fromTo,
			Times times) {
		this.number = number;
		this.route = route;
		this.coverage = coverage;
		this.fromTo = fromTo;
		this.times = times;
	}

	public Bus(String number, int route, String coverage, String fromTo,
			Times times, boolean easyAccess, boolean bikeRack) {
		this.number = number;
		this.route = route;
		this.coverage = coverage;
		this.fromTo = fromTo;
		this.times = times;
		this.easyAccess = easyAccess;
		this.bikeRack = bikeRack;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public void setRoute(int route) {
		this.route = route;
	}

	public int getRoute() {
		return route;
	}

	public void setCoverage(String coverage) {
		this.coverage = coverage;
	}

	public String getCoverage() {
		return coverage;
	}

	public void setFromTo(String fromTo) {
		this.fromTo = fromTo;
	}

	public String getFromTo() {
		return fromTo;
	}

	public void setTimes(Times times) {
		this.times = times;
	}

	public Times getTimes() {
		return times;
	}

	public Date getEstimatedArrival() {
		return times != null && times.getArrival() != null
				&& times.getArrival().getEstimated() != null ? getTimeFromString(times
				.getArrival().getEstimated()) : null;
	}

	public Date getEstimatedDeparture() {
		return times != null && times.getDeparture() != null
				&& times.getDeparture().getEstimated() != null ? getTimeFromString(times
				.getDeparture().getEstimated()) : null;
	}

	public Date getScheduledArrival() {
		return times != null && times.getArrival() != null
				&& times.getArrival().getScheduled() != null ? getTimeFromString(times
				.getArrival().getScheduled()) : null;
	}

	public Date getScheduledDeparture() {
		return times != null && times.getDeparture() != null
				&& times.getDeparture().getScheduled() != null ? getTimeFromString(times
				.getDeparture().getScheduled()) : null;
	}

	/**
	 * Returns null when the string does not match yyyy-MM-dd'T'HH:mm:ss, so callers get the same
	 * null as for a missing time.
	 */
	private static Date getTimeFromString(String timeString) {
		Date date = null;
		try {
			date = timeFormatter.parse(timeString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	public void setBikeRack(boolean bikeRack) {
		this.bikeRack = bikeRack;
	}

	public boolean getBikeRack() {
		return bikeRack;
	}

	public void setEasyAccess(boolean easyAccess) {
		this.easyAccess = easyAccess;
	}

	public boolean getEasyAccess() {
		return easyAccess;
	}
}
