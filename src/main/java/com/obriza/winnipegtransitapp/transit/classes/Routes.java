/*
 * Gson wrapper for a list of routes with its query time, plus helpers that sort, mark and render
 * the list. getRoutes sorts the stored list in place by route number, and getRoutesHtml goes
 * through it, so every later reader sees that ascending order. setSelectedRoutes marks routes
 * whose numbers the caller supplies, and getRoutesHtml turns each route into a coloured badge
 * chosen by its coverage.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Routes implements Serializable{

	@SerializedName("query-time")
	private String queryTime;
	@SerializedName("routes")
	private ArrayList<Route> routes;
	
	public String getQueryTime() {
		return queryTime;
	}
	
	/**
	 * The sort changes the stored list itself, not a copy, so the order persists for every holder
	 * of this list.
	 */
	public ArrayList<Route> getRoutes() {
		if (routes != null && routes.size() > 0) {
			Collections.sort(routes, new Comparator<Route>() {
				@Override
				public int compare(Route r1, Route r2) {
					return (r1.getNumber() - r2.getNumber());
				}
			});
		}
		return routes;
	}

	/**
	 * A new list holding the same Route objects in their current order; changing one route's
	 * fields shows in both lists.
	 */
	public ArrayList<Route> getRoutesAsList() {
		ArrayList<Route> result = new ArrayList<>();
		for (Route r : this.routes) {
			result.add(r);
		}
		return result;
	}
	
	/**
	 * Marks matches only and never clears flags, so routes marked by an earlier call stay
	 * selected.
	 */
	public void setSelectedRoutes(ArrayList<Integer> selectedRoutes) {
		if (routes != null) {
			for (Route r : routes) {
				if (selectedRoutes.contains ( r.getNumber() )) {
					r.setSelected(true);
				}
			}
		}
	}
	
	/**
	 * Builds one floating <pre> badge per route, joined with no separator: "regular" is white, or
	 * green with white text for Downtown Spirit routes, "express" and "super express" are yellow,
	 * "rapid transit" is blue with white text, and any other coverage is white.
	 */
	public String getRoutesHtml() {
		String result = "";
		
		ArrayList<Route> routes = getRoutes();
		if (routes != null) {
			for (Route r : routes) {
				Integer k = r.getKey();
				String c = r.getCoverage();
				String routeNumber;
				
				// Left-pads to three characters so badges line up, e.g. 7 gives "  7", 42 gives "
				// 42" and 160 stays "160".
				if (k < 10) routeNumber = "  " + k;
				else if (k < 100) routeNumber = " " + k;
				else routeNumber = k+"";
				
				// A route with a null coverage gets no badge at all.
				if (c != null) {
					if (c.equalsIgnoreCase("regular")) {
						if (r.isDowntownSpirit()) {
							result += "<pre style=\"float:left;margin:2px;padding:2px;background:#008400;color:#ffffff;border:1px solid;border-color:#000000;font-weight:bold;\">" + routeNumber + "</pre>";
						} else {
							result += "<pre style=\"float:left;margin:2px;padding:2px;background:#ffffff;color:#000000;border:1px solid;border-color:#000000;font-weight:bold;\">" + routeNumber + "</pre>";
						}
					} else if (c.equalsIgnoreCase("express") || c.equalsIgnoreCase("super express")) {
						result += "<pre style=\"float:left;margin:2px;padding:2px;background:#ffff00;color:#000000;border:1px solid;border-color:#000000;font-weight:bold;\">" + routeNumber + "</pre>";
					} else if (c.equalsIgnoreCase("rapid transit")) {
						result += "<pre style=\"float:left;margin:2px;padding:2px;background:#0072b9;color:#ffffff;border:1px solid;border-color:#000000;font-weight:bold;\">" + routeNumber + "</pre>";
					} else {
						result += "<pre style=\"float:left;margin:2px;padding:2px;background:#ffffff;color:#000000;border:1px solid;border-color:#000000;font-weight:bold;\">" + routeNumber + "</pre>";
					}
				}
			}
		}
		
		return result;
	}
	
	public void setRoutes(ArrayList<Route> routes) {
		this.routes = routes;
	}
	
}
