/*
 * A transit stop: Gson fills its identity, location, street and distance fields from JSON, and the
 * caller later attaches the stop's Routes and StopSchedule through setters. The route helpers read
 * the attached Routes, and each of them sorts that list through Routes.getRoutes. getNextBuses
 * turns the schedule into a list of Bus objects sorted by time and caches it in the buses field,
 * so later calls return the cached list until setBuses replaces it.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

public class Stop implements Serializable{

	@SerializedName("query-time")
	private String queryTime;
	@SerializedName("number")
	private int number;
	/**
	 * Caller-supplied label kept apart from the JSON name.
	 */
	private String customName;
	@SerializedName("name")
	private String name;
	@SerializedName("key")
	private int key;
	@SerializedName("distances")
	private Distances distances;
	@SerializedName("direction")
	private String direction;
	@SerializedName("centre")
	private Centre centre;
	@SerializedName("street")
	private Street street;
	@SerializedName("cross-street")
	private Street crossStreet;
	@SerializedName("side")
	private String side;
	/**
	 * Starts as an empty holder so that addBus and getNextBuses can read its list straight away.
	 */
	private Buses buses = new Buses();
	private Routes routes;
	private StopSchedule stopSchedule;
	
	public String getQueryTime() {
		return queryTime;
	}
	
	public Routes getRoutes() {
		return routes;
	}

	public void setRoutes(Routes routes) {
		this.routes = routes;
	}

	public int getKey() {
		return key;
	}
	public String getName() {
		return name;
	}
	public int getNumber() {
		return number;
	}

	public Street getStreet() {
		return street;
	}
	
	public Street getCrossStreet() {
		return crossStreet;
	}
	
	public Centre getCentre() {
		return centre;
	}
	
	public String getCustomName() {
		return customName;
	}
	
	public void setCustomName(String customName) {
		this.customName = customName;
	}
	
	/**
	 * Keyed by route number, so entries come out in ascending number order and a repeated number
	 * keeps the coverage of the last route read.
	 */
	public TreeMap<Integer, String> getAllRoutes() {
		TreeMap<Integer, String> result = new TreeMap<>();
		if (routes != null && routes.getRoutes() != null) {
			for (Route r : routes.getRoutes()) {
				result.put(r.getNumber(), r.getCoverage());
			}
		}
		return result;
	}
	
	public ArrayList<Integer> getAllRoutesAsList() {
		ArrayList<Integer> result = new ArrayList<>();
		if (routes != null && routes.getRoutes() != null) {
			for (Route r : routes.getRoutes()) {
				result.add( r.getNumber() );
			}
		}
		return result;
	}
	
	/**
	 * Builds "number.coverage" entries joined by "|", with ".Downtown Spirit" appended for those
	 * routes; for example route 11 "regular" and route 36 "express" give "11.regular|36.express".
	 */
	public String getAllRoutesWithCoverages() {
		String result = "";
		if (routes != null) {
			Iterator<Route> itr = routes.getRoutes().iterator();
			while (itr.hasNext()) {
				Route r = itr.next();
				int number = r.getNumber();
				String coverage = r.getCoverage();
				if (r.isDowntownSpirit()) {
					result += number + "." + coverage + ".Downtown Spirit|";
				} else {
					result += number + "." + coverage + "|";
				}
			}
		}
		// The loop ends every entry with "|", so the final one is trimmed here.
		if (result.endsWith("|")) result = result.substring(0, result.length()-1);
		return result.trim();
	}
	
	/**
	 * Returns the first route whose number matches, or null if there is none or no routes are
	 * attached.
	 */
	public Route getRouteByRouteNumber(int routeNumber) {
		Route result = null;
		if (routes != null) {
			Iterator<Route> itr = routes.getRoutes().iterator();
			while (itr.hasNext()) {
				Route r = itr.next();
				if (r.getNumber() == routeNumber) {
					result = r;
					break;
				}
			}
		}
		return result;
	}
	
	public void addBus(Bus b) {
		buses.getBuses().add(b);
	}
	
	public Buses getBuses() {
		if (buses == null) getNextBuses();
		return buses;
	}
	
	public void setBuses(Buses buses) {
		this.buses = buses;
	}
	
	/**
	 * A non-empty cached list is returned as is, which means a StopSchedule set later is not
	 * picked up while buses still holds entries.
	 */
	public ArrayList<Bus> getNextBuses() {
		ArrayList<Bus> result;
		
		if (buses.getBuses().size() > 0) {
			result = buses.getBuses();
		} else {
			result = new ArrayList<Bus>();
			
			if (stopSchedule != null && stopSchedule.getRouteSchedules() != null && stopSchedule.getRouteSchedules().size() > 0) {
				ArrayList<RouteSchedule> routeSchedule = stopSchedule.getRouteSchedules();
				for (RouteSchedule rs : routeSchedule) {
					// Each scheduled stop becomes one Bus with its variant and the route's key and
					// coverage; easy-access and bike-rack flags are added only when the scheduled
					// stop carries bus details.
					if (rs.getScheduledStops() != null && rs.getScheduledStops().size() > 0) {
						ArrayList<ScheduledStop> scheduledStop = rs.getScheduledStops();
						for (ScheduledStop ss : scheduledStop) {
							Bus b;
							if (ss.getBus() == null) {
								b = new Bus(ss.getVariant().getKey(), rs.getRoute().getKey(), rs.getRoute().getCoverage(), ss.getVariant().getName(), ss.getTimes());
							} else {
								b = new Bus(ss.getVariant().getKey(), rs.getRoute().getKey(), rs.getRoute().getCoverage(), ss.getVariant().getName(), ss.getTimes(), ss.getBus().getEasyAccess(), ss.getBus().getBikeRack());
							}
							result.add(b);
						}
					}
				}
				// Sorts by estimated arrival when both buses have one, otherwise by estimated
				// departure when both have one; any other pair compares as equal and keeps its
				// relative order.
				Collections.sort(result, new Comparator<Bus>() {
					@Override
					public int compare(Bus first, Bus second) {
						 if (first.getEstimatedArrival() != null && second.getEstimatedArrival() != null) {
							 return (first.getEstimatedArrival().compareTo(second.getEstimatedArrival()));
						 } else if (first.getEstimatedDeparture() != null && second.getEstimatedDeparture() != null) {
							 return (first.getEstimatedDeparture().compareTo(second.getEstimatedDeparture()));
						 } else {
						 	return 0;
						 }
					}
				});
			}
			
			if (buses == null) {
				buses = new Buses();
				buses.setBuses( new ArrayList<Bus>() );
			}
			// Caches the built list, even an empty one, so the next call with entries present
			// skips the rebuild.
			buses.setBuses(result);
		}
		
		return result;
	}
	
	public StopSchedule getStopSchedule() {
		return stopSchedule;
	}
	
	public void setStopSchedule(StopSchedule stopSchedule) {
		this.stopSchedule = stopSchedule;
	}

	public Distances getDistances() {
		return distances;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCentre(Centre centre) {
		this.centre = centre;
	}
	
	/**
	 * For example, "Northbound Main at Broadway" becomes "NB Main @ Broadway"; the direction words
	 * match in any case, but " at " must be lowercase with a space on each side.
	 */
	public String getStopShortName() {
		return name.replace(" at ", " @ ")
		.replaceAll("(?i)northbound", "NB")
		.replaceAll("(?i)southbound", "SB")
		.replaceAll("(?i)eastbound", "EB")
		.replaceAll("(?i)westbound", "WB");	
	}
	
}
