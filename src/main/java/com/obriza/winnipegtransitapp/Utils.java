/*
 * Static helpers for network state, map distance and the per-widget strings kept in shared
 * preferences.
 */
package com.obriza.winnipegtransitapp;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

	private static final String WIDGET_DATA = "WidgetData";

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// False with no active network, or with one that is not yet connected.
		return networkInfo != null && networkInfo.isConnected();
	}

	// distance in metres between two points
	public static double getDistance(double lat1, double lon1, double lat2, double lon2) {
		// distanceBetween writes the distance into results[0], so the array needs at least one
		// slot.
		float[] results = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		return results[0];
	}

	// widget data has the form "stopNumber:stopName:route,route,..."
	public static String getWidgetDataFromSharedPreferences(Context context, int widgetId) {
		// Widget 42 is stored under the key "Widget42"; the result is null when nothing was saved
		// for that id.
		return context.getSharedPreferences(WIDGET_DATA, Context.MODE_PRIVATE).getString("Widget" + widgetId, null);
	}

	public static void saveWidgetDataToSharedPreferences(Context context, int widgetId, String data) {
		// apply() updates memory at once and writes to disk in the background, reporting no
		// failure.
		context.getSharedPreferences(WIDGET_DATA, Context.MODE_PRIVATE).edit().putString("Widget" + widgetId, data).apply();
	}

}
