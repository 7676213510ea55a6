/*
 * Holds the user-facing error messages and the intent action names used to configure and refresh
 * the home-screen widget.
 */
package com.obriza.winnipegtransitapp;

public class Constants {

	public static final String NETWORK_UNAVAILABLE = "Network unavailable. Check your connection and try again.";
	public static final String NO_STOPS_FOUND_NEARBY = "No stops were found nearby.";
	public static final String INVALID_STOP_NUMBER = "Invalid stop number.";

	/**
	 * The actions carry the package name as a prefix, as custom intent actions do.
	 */
	public static final String ACTION_WIDGET_CONFIGURE = "com.obriza.winnipegtransitapp.ACTION_WIDGET_CONFIGURE";
	public static final String ACTION_WIDGET_REFRESH = "com.obriza.winnipegtransitapp.ACTION_WIDGET_REFRESH";

}
