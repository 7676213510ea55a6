/*
 * Stand-in for the Winnipeg Transit web API v2 (api.winnipegtransit.com), which can't be
 * reached from here. A small working server on 127.0.0.1 (JDK's com.sun.net.httpserver) that
 * answers the requests the app makes, in the API's JSON shapes, computing every answer from the
 * request, the clock and its data file transit-data.json (stops, routes with timetables, places).
 * Start it alone with: java -cp <classes and gson> com.winnipegtransit.api.TransitApiServer [port]
 */
package com.winnipegtransit.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransitApiServer {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final Pattern SCHEDULE = Pattern.compile("/stops/(\\d+)/schedule\\.json");
	private static final Pattern STOP = Pattern.compile("/stops/(\\d+)\\.json");
	private static final Pattern LOCATIONS = Pattern.compile("/locations:(.*)\\.json");

	private final HttpServer server;
	private final Map<Integer, JsonObject> stops = new HashMap<>();
	private final List<JsonObject> routes = new ArrayList<>();
	private final List<JsonObject> places = new ArrayList<>();

	private TransitApiServer(int port) throws IOException {
		JsonObject data = JsonParser.parseReader(new InputStreamReader(
				TransitApiServer.class.getResourceAsStream("transit-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement stop : data.getAsJsonArray("stops")) {
			stops.put(stop.getAsJsonObject().get("number").getAsInt(), stop.getAsJsonObject());
		}
		data.getAsJsonArray("routes").forEach(route -> routes.add(route.getAsJsonObject()));
		data.getAsJsonArray("places").forEach(place -> places.add(place.getAsJsonObject()));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on the port, or on a free one when the port is 0. */
	public static TransitApiServer start(int port) throws IOException {
		return new TransitApiServer(port);
	}

	public String getBaseAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		TransitApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Stand-in Winnipeg Transit API at " + server.getBaseAddress());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		// Any api-key parameter is parsed like the others but never checked, while the live API
		// answers a request without a valid key with an error.
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		JsonObject answer = null;
		try {
			Matcher matcher;
			if (path.equals("/stops.json")) {
				answer = nearbyStops(query);
			} else if (path.equals("/routes.json")) {
				answer = routesOf(Integer.parseInt(query.get("stop")));
			} else if ((matcher = SCHEDULE.matcher(path)).matches()) {
				answer = schedule(Integer.parseInt(matcher.group(1)), query);
			} else if ((matcher = STOP.matcher(path)).matches() && stops.containsKey(Integer.parseInt(matcher.group(1)))) {
				answer = new JsonObject();
				answer.add("stop", stopJson(Integer.parseInt(matcher.group(1))));
			} else if ((matcher = LOCATIONS.matcher(path)).matches()) {
				answer = locations(matcher.group(1));
			} else if (path.equals("/trip-planner.json")) {
				answer = tripPlans(query);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		byte[] body = (answer == null ? "{\"error\":\"not found\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static JsonObject withQueryTime() {
		JsonObject answer = new JsonObject();
		answer.addProperty("query-time", LocalDateTime.now().format(TIME));
		return answer;
	}

	// the API answers an empty list with {}
	private static JsonElement list(JsonArray array) {
		return array.size() == 0 ? new JsonObject() : array;
	}

	private static JsonObject named(String name) {
		JsonObject street = new JsonObject();
		street.addProperty("name", name);
		return street;
	}

	private static JsonObject centre(JsonObject item) {
		JsonObject geographic = new JsonObject();
		geographic.add("latitude", item.get("latitude"));
		geographic.add("longitude", item.get("longitude"));
		JsonObject centre = new JsonObject();
		centre.add("geographic", geographic);
		return centre;
	}

	// metres on the ground between two items with a latitude and a longitude: {direct, walking along a street grid}
	private static double[] distances(double latitude, double longitude, JsonObject to) {
		double toLatitude = to.get("latitude").getAsDouble();
		double north = (toLatitude - latitude) * 111320;
		double east = (to.get("longitude").getAsDouble() - longitude) * 111320 * Math.cos(Math.toRadians((toLatitude + latitude) / 2));
		return new double[] { Math.hypot(north, east), Math.abs(north) + Math.abs(east) };
	}

	private JsonObject stopJson(int number) {
		JsonObject data = stops.get(number);
		JsonObject stop = new JsonObject();
		stop.addProperty("key", number);
		stop.addProperty("name", data.get("name").getAsString());
		stop.addProperty("number", number);
		stop.add("direction", data.get("direction"));
		stop.add("side", data.get("side"));
		stop.add("street", named(data.get("street").getAsString()));
		stop.add("cross-street", named(data.get("cross-street").getAsString()));
		stop.add("centre", centre(data));
		return stop;
	}

	private JsonObject routeJson(JsonObject data) {
		JsonObject route = new JsonObject();
		route.add("key", data.get("number"));
		route.add("number", data.get("number"));
		route.add("name", data.get("name"));
		route.addProperty("customer-type", "regular");
		route.add("coverage", data.get("coverage"));
		return route;
	}

	private JsonObject nearbyStops(Map<String, String> query) {
		double latitude = Double.parseDouble(query.get("lat"));
		double longitude = Double.parseDouble(query.get("lon"));
		double distance = Double.parseDouble(query.get("distance"));
		boolean walking = Boolean.parseBoolean(query.get("walking"));
		List<JsonObject> found = new ArrayList<>();
		for (int number : stops.keySet()) {
			double[] metres = distances(latitude, longitude, stops.get(number));
			if (metres[walking ? 1 : 0] <= distance) {
				JsonObject stop = stopJson(number);
				JsonObject distances = new JsonObject();
				distances.addProperty("direct", Math.round(metres[0]));
				distances.addProperty("walking", Math.round(metres[1]));
				stop.add("distances", distances);
				found.add(stop);
			}
		}
		found.sort(Comparator.comparingDouble(stop -> stop.getAsJsonObject("distances").get(walking ? "walking" : "direct").getAsDouble()));
		JsonArray array = new JsonArray();
		found.forEach(array::add);
		JsonObject answer = withQueryTime();
		answer.add("stops", list(array));
		return answer;
	}

	// offset in minutes of the stop on the variant, or -1
	private static int offset(JsonObject variant, int stopNumber) {
		for (JsonElement stop : variant.getAsJsonArray("stops")) {
			if (stop.getAsJsonArray().get(0).getAsInt() == stopNumber) {
				return stop.getAsJsonArray().get(1).getAsInt();
			}
		}
		return -1;
	}

	private static boolean serves(JsonObject route, int stopNumber) {
		for (JsonElement variant : route.getAsJsonArray("variants")) {
			if (offset(variant.getAsJsonObject(), stopNumber) >= 0) {
				return true;
			}
		}
		return false;
	}

	private JsonObject routesOf(int stopNumber) {
		if (!stops.containsKey(stopNumber)) {
			return null;
		}
		JsonArray array = new JsonArray();
		for (JsonObject route : routes) {
			if (serves(route, stopNumber)) {
				array.add(routeJson(route));
			}
		}
		JsonObject answer = withQueryTime();
		answer.add("routes", list(array));
		return answer;
	}

	// the times the route's trips pass at a stop offset minutes from the first one, over the three days around the date
	private static List<LocalDateTime> passingTimes(JsonObject route, int offset, LocalDate date) {
		List<LocalDateTime> times = new ArrayList<>();
		LocalTime first = LocalTime.parse(route.get("first").getAsString());
		long trips = ChronoUnit.MINUTES.between(first, LocalTime.parse(route.get("last").getAsString())) / route.get("every").getAsInt();
		for (LocalDate day = date.minusDays(1); !day.isAfter(date.plusDays(1)); day = day.plusDays(1)) {
			for (int trip = 0; trip <= trips; trip++) {
				times.add(day.atTime(first).plusMinutes(offset + (long) trip * route.get("every").getAsInt()));
			}
		}
		return times;
	}

	private JsonObject schedule(int stopNumber, Map<String, String> query) {
		if (!stops.containsKey(stopNumber)) {
			return null;
		}
		LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
		LocalDateTime end = query.containsKey("end") ? LocalDateTime.parse(query.get("end"), TIME) : now.plusHours(2);
		List<String> asked = query.containsKey("route") ? Arrays.asList(query.get("route").split(",")) : null;
		JsonArray routeSchedules = new JsonArray();
		for (JsonObject route : routes) {
			if (asked != null && !asked.contains(route.get("number").getAsString())) {
				continue;
			}
			List<JsonObject> scheduledStops = new ArrayList<>();
			for (JsonElement variantElement : route.getAsJsonArray("variants")) {
				JsonObject variant = variantElement.getAsJsonObject();
				int offset = offset(variant, stopNumber);
				for (LocalDateTime time : offset < 0 ? new ArrayList<LocalDateTime>() : passingTimes(route, offset, now.toLocalDate())) {
					if (!time.isBefore(now) && !time.isAfter(end)) {
						scheduledStops.add(scheduledStop(route, variant, time));
					}
				}
			}
			if (!scheduledStops.isEmpty()) {
				scheduledStops.sort(Comparator.comparing(stop -> stop.get("key").getAsString()));
				JsonArray array = new JsonArray();
				scheduledStops.forEach(array::add);
				JsonObject routeSchedule = new JsonObject();
				routeSchedule.add("route", routeJson(route));
				routeSchedule.add("scheduled-stops", array);
				routeSchedules.add(routeSchedule);
			}
		}
		JsonObject stopSchedule = new JsonObject();
		stopSchedule.add("stop", stopJson(stopNumber));
		stopSchedule.add("route-schedules", routeSchedules);
		JsonObject answer = withQueryTime();
		answer.add("stop-schedule", stopSchedule);
		return answer;
	}

	private static JsonObject scheduledStop(JsonObject route, JsonObject variant, LocalDateTime time) {
		JsonObject at = new JsonObject();
		at.addProperty("scheduled", time.format(TIME));
		// Estimated always equals scheduled here, while the live API gives real-time predictions
		// that can differ from the timetable.
		at.addProperty("estimated", time.format(TIME));
		JsonObject times = new JsonObject();
		times.add("arrival", at);
		times.add("departure", at);
		JsonObject variantJson = new JsonObject();
		variantJson.add("key", variant.get("key"));
		variantJson.add("name", variant.get("name"));
		JsonObject bus = new JsonObject();
		// Here the bike rack follows the hour's parity and easy access is always true, while the
		// live API reports the features of the bus that actually runs the trip.
		bus.addProperty("bike-rack", time.getHour() % 2 == 0);
		bus.addProperty("easy-access", true);
		JsonObject scheduledStop = new JsonObject();
		scheduledStop.addProperty("key", time.format(TIME));
		scheduledStop.add("times", times);
		scheduledStop.add("variant", variantJson);
		scheduledStop.add("bus", bus);
		return scheduledStop;
	}

	private static String placeName(JsonObject place) {
		switch (place.get("type").getAsString()) {
		case "address":
			return place.get("street-number").getAsInt() + " " + place.get("street").getAsString();
		case "intersection":
			return place.get("street").getAsString() + " @ " + place.get("cross-street").getAsString();
		default:
			return place.get("name").getAsString();
		}
	}

	private static JsonObject addressJson(JsonObject place) {
		JsonObject address = new JsonObject();
		address.add("key", place.get("key"));
		address.add("street-number", place.get("street-number"));
		address.add("street", named(place.get("street").getAsString()));
		address.add("centre", centre(place));
		return address;
	}

	// the place in the shape of its type: an address, an intersection or a monument
	private static JsonObject placeJson(JsonObject place) {
		String type = place.get("type").getAsString();
		JsonObject location = type.equals("address") ? addressJson(place) : new JsonObject();
		location.add("key", place.get("key"));
		if (type.equals("intersection")) {
			location.add("street", named(place.get("street").getAsString()));
			location.add("cross-street", named(place.get("cross-street").getAsString()));
		} else if (type.equals("monument")) {
			location.add("name", place.get("name"));
			location.add("address", addressJson(place));
		}
		location.add("centre", centre(place));
		return location;
	}

	private JsonObject locations(String text) {
		JsonArray array = new JsonArray();
		for (JsonObject place : places) {
			if (array.size() < 10 && placeName(place).toLowerCase().contains(text.trim().toLowerCase())) {
				JsonObject location = placeJson(place);
				location.add("type", place.get("type"));
				array.add(location);
			}
		}
		JsonObject answer = withQueryTime();
		answer.add("locations", list(array));
		return answer;
	}

	// "addresses/136457", "intersections/3024:1213@1723" or "monuments/3112"
	private JsonObject place(String reference) {
		String[] parts = reference.split("/", 2);
		for (JsonObject place : places) {
			String type = place.get("type").getAsString();
			if (parts[0].equals(type.equals("address") ? "addresses" : type + "s") && place.get("key").getAsString().equals(parts[1])) {
				return place;
			}
		}
		return null;
	}

	private static JsonObject end(String side, String type, JsonObject content) {
		JsonObject inner = new JsonObject();
		inner.add(type, content);
		JsonObject end = new JsonObject();
		end.add(side, inner);
		return end;
	}

	private static JsonObject stopEnd(JsonObject stop) {
		JsonObject end = new JsonObject();
		end.add("stop", stop);
		return end;
	}

	private static JsonObject times(LocalDateTime start, LocalDateTime end, int walking, int waiting, int riding) {
		JsonObject durations = new JsonObject();
		durations.addProperty("total", ChronoUnit.MINUTES.between(start, end));
		durations.addProperty("walking", walking);
		durations.addProperty("waiting", waiting);
		durations.addProperty("riding", riding);
		JsonObject times = new JsonObject();
		times.addProperty("start", start.format(TIME));
		times.addProperty("end", end.format(TIME));
		times.add("durations", durations);
		return times;
	}

	private static JsonObject segment(String type, JsonObject times, JsonObject from, JsonObject to) {
		JsonObject segment = new JsonObject();
		segment.addProperty("type", type);
		segment.add("times", times);
		segment.add("from", from);
		segment.add("to", to);
		return segment;
	}

	/*
	 * Plans: for each route, the boarding and alighting stops within the walking limit that make the
	 * shortest trip, on its next trip after the asked time (or its last one to arrive before it, in the
	 * arrive modes), where it is quicker than walking. Else a walk, if it is within the limit.
	 */
	private JsonObject tripPlans(Map<String, String> query) {
		JsonObject origin = place(query.get("origin"));
		JsonObject destination = place(query.get("destination"));
		if (origin == null || destination == null) {
			return null;
		}
		LocalDateTime asked = LocalDate.parse(query.getOrDefault("date", LocalDate.now().toString()))
				.atTime(LocalTime.parse(query.getOrDefault("time", LocalTime.now().truncatedTo(ChronoUnit.MINUTES).toString())));
		boolean arrive = query.getOrDefault("mode", "depart-after").startsWith("arrive");
		double metresPerMinute = Double.parseDouble(query.getOrDefault("walk-speed", "5")) * 1000 / 60;
		int maxWalk = Integer.parseInt(query.getOrDefault("max-walk-time", "20"));
		double originLatitude = origin.get("latitude").getAsDouble(), originLongitude = origin.get("longitude").getAsDouble();
		JsonObject originEnd = end("origin", origin.get("type").getAsString(), placeJson(origin));
		JsonObject destinationEnd = end("destination", destination.get("type").getAsString(), placeJson(destination));

		int walk = (int) Math.ceil(distances(originLatitude, originLongitude, destination)[1] / metresPerMinute);
		List<JsonObject> plans = new ArrayList<>();
		for (JsonObject route : routes) {
			// a route must beat walking there, where walking is within the limit
			int best = walk <= maxWalk ? walk : Integer.MAX_VALUE, bestBoard = 0, bestAlight = 0, bestWalkTo = 0, bestWalkFrom = 0;
			JsonObject bestVariant = null;
			for (JsonElement variantElement : route.getAsJsonArray("variants")) {
				JsonArray variantStops = variantElement.getAsJsonObject().getAsJsonArray("stops");
				for (int board = 0; board < variantStops.size(); board++) {
					for (int alight = board + 1; alight < variantStops.size(); alight++) {
						JsonArray boardStop = variantStops.get(board).getAsJsonArray(), alightStop = variantStops.get(alight).getAsJsonArray();
						int walkTo = (int) Math.ceil(distances(originLatitude, originLongitude, stops.get(boardStop.get(0).getAsInt()))[1] / metresPerMinute);
						JsonObject alightData = stops.get(alightStop.get(0).getAsInt());
						int walkFrom = (int) Math.ceil(distances(alightData.get("latitude").getAsDouble(), alightData.get("longitude").getAsDouble(), destination)[1] / metresPerMinute);
						int total = walkTo + alightStop.get(1).getAsInt() - boardStop.get(1).getAsInt() + walkFrom;
						if (walkTo <= maxWalk && walkFrom <= maxWalk && total < best) {
							best = total;
							bestBoard = board;
							bestAlight = alight;
							bestWalkTo = walkTo;
							bestWalkFrom = walkFrom;
							bestVariant = variantElement.getAsJsonObject();
						}
					}
				}
			}
			if (bestVariant == null) {
				continue;
			}
			JsonArray boardStop = bestVariant.getAsJsonArray("stops").get(bestBoard).getAsJsonArray();
			JsonArray alightStop = bestVariant.getAsJsonArray("stops").get(bestAlight).getAsJsonArray();
			int riding = alightStop.get(1).getAsInt() - boardStop.get(1).getAsInt();
			LocalDateTime boarding = null;
			for (LocalDateTime time : passingTimes(route, boardStop.get(1).getAsInt(), asked.toLocalDate())) {
				if (arrive ? !time.plusMinutes(riding + bestWalkFrom).isAfter(asked) : !time.minusMinutes(bestWalkTo).isBefore(asked)) {
					boarding = arrive || boarding == null ? time : boarding;
				}
			}
			if (boarding == null) {
				continue;
			}
			LocalDateTime start = boarding.minusMinutes(bestWalkTo), alighting = boarding.plusMinutes(riding), end = alighting.plusMinutes(bestWalkFrom);
			JsonObject boardJson = stopJson(boardStop.get(0).getAsInt()), alightJson = stopJson(alightStop.get(0).getAsInt());
			JsonObject ride = segment("ride", times(boarding, alighting, 0, 0, riding), stopEnd(boardJson), stopEnd(alightJson));
			ride.add("route", routeJson(route));
			JsonObject variant = new JsonObject();
			variant.add("key", bestVariant.get("key"));
			variant.add("name", bestVariant.get("name"));
			ride.add("variant", variant);
			JsonArray segments = new JsonArray();
			segments.add(segment("walk", times(start, boarding, bestWalkTo, 0, 0), originEnd, stopEnd(boardJson)));
			segments.add(ride);
			segments.add(segment("walk", times(alighting, end, bestWalkFrom, 0, 0), stopEnd(alightJson), destinationEnd));
			JsonObject plan = new JsonObject();
			plan.add("times", times(start, end, bestWalkTo + bestWalkFrom, 0, riding));
			plan.add("segments", segments);
			plans.add(plan);
		}
		if (plans.isEmpty() && walk <= maxWalk) {
			LocalDateTime start = arrive ? asked.minusMinutes(walk) : asked;
			JsonObject plan = new JsonObject();
			plan.add("times", times(start, start.plusMinutes(walk), walk, 0, 0));
			JsonArray segments = new JsonArray();
			segments.add(segment("walk", times(start, start.plusMinutes(walk), walk, 0, 0), originEnd, destinationEnd));
			plan.add("segments", segments);
			plans.add(plan);
		}
		plans.sort(Comparator.comparing(plan -> plan.getAsJsonObject("times").get("end").getAsString()));
		JsonArray array = new JsonArray();
		for (JsonObject plan : plans) {
			plan.addProperty("number", array.size() + 1);
			array.add(plan);
		}
		JsonObject answer = withQueryTime();
		answer.add("plans", list(array));
		return answer;
	}
}
