/*
 * Plain holder of a number, route text and times, set once by the constructor; the no-argument
 * constructor leaves number at 0 and the others null.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import java.io.Serializable;

public class WidgetBus implements Serializable{

	int number;
	String route;
	Times times;
	
	public WidgetBus() {
		
	}
	
	public WidgetBus (int number, String route, Times times) {
		this.number = number;
		this.route = route;
		this.times = times;
	}
	
	public int getNumber() {
		return number;
	}
	public String getRoute() {
		return route;
	}
	public Times getTimes() {
		return times;
	}
	
}
