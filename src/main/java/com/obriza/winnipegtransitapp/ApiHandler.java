/*
 * Fetches Winnipeg Transit data over HTTP and turns each JSON reply into one of the app's transit
 * types. Each public method only builds a path and query relative to the base address and passes
 * it to get(). get() adds the api-key, sends the request, checks the status and parses the body
 * with the shared Gson. Callers test the result for null.
 */
package com.obriza.winnipegtransitapp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.obriza.winnipegtransitapp.transit.classes.Locations;
import com.obriza.winnipegtransitapp.transit.classes.PlannerParameters;
import com.obriza.winnipegtransitapp.transit.classes.Plans;
import com.obriza.winnipegtransitapp.transit.classes.Routes;
import com.obriza.winnipegtransitapp.transit.classes.StopSchedule;
import com.obriza.winnipegtransitapp.transit.classes.Stops;
import com.obriza.winnipegtransitapp.transit.classes.WidgetStop;
import com.obriza.winnipegtransitapp.transit.classes.deserializer.classes.LocationsDeserializer;
import com.obriza.winnipegtransitapp.transit.classes.deserializer.classes.PlansDeserializer;
import com.obriza.winnipegtransitapp.transit.classes.deserializer.classes.RoutesDeserializer;
import com.obriza.winnipegtransitapp.transit.classes.deserializer.classes.StopScheduleDeserializer;
import com.obriza.winnipegtransitapp.transit.classes.deserializer.classes.StopsDeserializer;
import com.obriza.winnipegtransitapp.transit.classes.deserializer.classes.WidgetStopDeserializer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Requests to the Winnipeg Transit web API v2. The base address and the api-key are settings,
 * the system properties winnipegtransit.api.base and winnipegtransit.api.key.
 * A failed request gives null.
 */
public class ApiHandler {

	public static final String API_BASE_SETTING = "winnipegtransit.api.base";
	public static final String API_KEY_SETTING = "winnipegtransit.api.key";
	private static final String DEFAULT_API_BASE = "https://api.winnipegtransit.com/v2/";

	/**
	 * Field initializers run in the constructor, so a property set later reaches only handlers
	 * built after it.
	 */
	private final String apiBase = System.getProperty(API_BASE_SETTING, DEFAULT_API_BASE);
	private final String apiKey = System.getProperty(API_KEY_SETTING, "");
	/**
	 * Each of these six reply types is parsed by its registered deserializer rather than by Gson's
	 * field reflection.
	 */
	private final Gson gson = new GsonBuilder()
			.registerTypeAdapter(Stops.class, new StopsDeserializer())
			.registerTypeAdapter(Routes.class, new RoutesDeserializer())
			.registerTypeAdapter(StopSchedule.class, new StopScheduleDeserializer())
			.registerTypeAdapter(Locations.class, new LocationsDeserializer())
			.registerTypeAdapter(Plans.class, new PlansDeserializer())
			.registerTypeAdapter(WidgetStop.class, new WidgetStopDeserializer())
			.create();

	public Stops getStops(double latitude, double longitude, int radius, boolean walking) {
		return get("stops.json?lat=" + latitude + "&lon=" + longitude + "&distance=" + radius + "&walking=" + walking, Stops.class);
	}

	public Routes getRoutes(int stopNumber) {
		return get("routes.json?stop=" + stopNumber, Routes.class);
	}

	// the stop's schedule from now to hours ahead, for the given routes ("11,18"), or all when empty
	public StopSchedule getStopSchedule(int stopNumber, String routes, int hours) {
		// The end is now plus hours in the device's time zone, written without a zone; 23:30 plus
		// 2 hours gives 01:30 of the next date, because Calendar carries the day over.
		Calendar end = Calendar.getInstance();
		end.add(Calendar.HOUR_OF_DAY, hours);
		String request = "stops/" + stopNumber + "/schedule.json?end="
				+ new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(end.getTime());
		if (routes != null && !routes.equals("")) {
			request += "&route=" + routes;
		}
		return get(request, StopSchedule.class);
	}

	public Locations getLocations(String text) throws IOException {
		// URLEncoder turns spaces into "+", but this text sits in the path, so they become "%20":
		// "Portage & Main" goes out as "Portage%20%26%20Main". A typed "+" is already encoded as
		// %2B, so the replace leaves it alone.
		return get("locations:" + URLEncoder.encode(text, "UTF-8").replace("+", "%20") + ".json", Locations.class);
	}

	public Plans getTripPlans(PlannerParameters plannerParameters) {
		return get("trip-planner.json?" + plannerParameters.getParameters(), Plans.class);
	}

	public WidgetStop getWidgetStop(int stopNumber) {
		return get("stops/" + stopNumber + ".json", WidgetStop.class);
	}

	private <T> T get(String request, Class<T> type) {
		try {
			// The key joins with "?" when there is no query yet, else with "&":
			// "stops/10064.json?api-key=" but "routes.json?stop=10064&api-key=".
			URL url = new URL(apiBase + request + (request.contains("?") ? "&" : "?") + "api-key=" + apiKey);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// getResponseCode sends the request; any other status, such as 404, gives null
				// without reading the body.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
					return gson.fromJson(reader, type);
				}
			} finally {
				// Runs on every exit, including the early null return and exceptions.
				connection.disconnect();
			}
		} catch (IOException | JsonParseException | IllegalStateException e) {
			e.printStackTrace();
			return null;
		}
	}

}
