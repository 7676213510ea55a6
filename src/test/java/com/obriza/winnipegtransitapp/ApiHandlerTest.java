/*
 * Tests the API layer and the model classes without any screens. It covers how failed or empty
 * server answers come back, how a stop merges and orders the buses of all its routes, how
 * trip-planner parameters are built from places and walking preferences, and how a route list
 * renders as coloured HTML. The parsing tests give Gson hand-written JSON rather than asking the
 * server.
 */
package com.obriza.winnipegtransitapp;

import android.app.Application;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.obriza.winnipegtransitapp.transit.classes.Bus;
import com.obriza.winnipegtransitapp.transit.classes.Location;
import com.obriza.winnipegtransitapp.transit.classes.PlannerParameters;
import com.obriza.winnipegtransitapp.transit.classes.Routes;
import com.obriza.winnipegtransitapp.transit.classes.Stop;
import com.obriza.winnipegtransitapp.transit.classes.StopSchedule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ApiHandlerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StandInApi.start();
	}

	@Test
	public void failedAndEmptyAnswersGiveNull() throws Exception {
		ApiHandler api = new ApiHandler();
		// Answers with nothing in them come back as null, not as empty objects. getLocations still
		// returns an object, and only its list is null.
		assertNull(api.getStopSchedule(99999, "", 2));
		assertNull(api.getRoutes(10907));
		assertNull(api.getLocations("zzz").getLocations());

		String base = System.getProperty(ApiHandler.API_BASE_SETTING);
		// Nothing is expected to answer on port 9 of the loopback address, so a failed request
		// must also give null and not throw. The setting is restored in finally even if the
		// assertion fails.
		System.setProperty(ApiHandler.API_BASE_SETTING, "http://127.0.0.1:9/");
		try {
			assertNull(new ApiHandler().getRoutes(10541));
		} finally {
			System.setProperty(ApiHandler.API_BASE_SETTING, base);
		}
	}

	/**
	 * Builds one scheduled-stop object from HH:MM estimated times. A null arrival leaves the
	 * arrival key out.
	 */
	private static String scheduledStop(String variant, String arrival, String departure) {
		return "{\"variant\":{\"key\":\"" + variant + "\",\"name\":\"" + variant + "\"},\"times\":{"
				+ (arrival == null ? "" : "\"arrival\":{\"estimated\":\"2026-12-10T" + arrival + ":00\"},")
				+ "\"departure\":{\"estimated\":\"2026-12-10T" + departure + ":00\"}}}";
	}

	@Test
	public void nextBusesOfAllRoutesComeInOrderOfTheirEstimatedTimes() {
		// Route 11 lists 08:20 before 08:05, and route 24 has 08:12. A correct merge across routes
		// must give 11 at 08:05, then 24 at 08:12, then 11 at 08:20.
		String schedule = "{\"route-schedules\":["
				+ "{\"route\":{\"key\":11,\"coverage\":\"regular\"},\"scheduled-stops\":["
				+ scheduledStop("11-1-P", "08:20", "08:21") + "," + scheduledStop("11-1-P", "08:05", "08:06") + "]},"
				+ "{\"route\":{\"key\":24,\"coverage\":\"express\"},\"scheduled-stops\":["
				+ scheduledStop("24-1-N", "08:12", "08:12") + "]}]}";
		Stop stop = new Stop();
		stop.setStopSchedule(new Gson().fromJson(schedule, StopSchedule.class));
		List<String> buses = new ArrayList<>();
		for (Bus bus : stop.getNextBuses()) {
			buses.add(bus.getRoute() + " " + bus.getNumber() + " " + bus.getCoverage());
		}
		assertEquals(List.of("11 11-1-P regular", "24 24-1-N express", "11 11-1-P regular"), buses);
		// The first of getBuses is the 08:05 bus: 8 * 60 + 5 = 485, compared as hours * 60 +
		// minutes of its estimated arrival.
		assertEquals(8 * 60 + 5, stop.getBuses().getBuses().get(0).getEstimatedArrival().getHours() * 60
				+ stop.getBuses().getBuses().get(0).getEstimatedArrival().getMinutes());
	}

	private static Location place(String json) {
		return new Gson().fromJson(json, Location.class);
	}

	@Test
	public void plannerParametersNameEachPlaceByItsTypeAndUseTheWalkingSettings() {
		Location address = place("{\"type\":\"address\",\"key\":136457}");
		Location intersection = place("{\"type\":\"intersection\",\"key\":\"3024:1213@1723\"}");
		Location monument = place("{\"type\":\"monument\",\"key\":3112}");
		// Each place type becomes a plural path part, as address 136457 becomes addresses/136457.
		// With no walking preferences stored, the defaults 5 and 20 are used.
		assertEquals("origin=addresses/136457&destination=intersections/3024:1213@1723&date=2026-12-10&time=08:30&mode=depart-after&walk-speed=5&max-walk-time=20",
				new PlannerParameters(app, address, intersection, "2026-12-10", "08:30", "depart-after").getParameters());

		// commit writes the preferences at once, so the next PlannerParameters reads 4 and 10. A
		// null date, time and mode leave those three parameters out.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_key_trip_walking_speed", 4).putInt("pref_key_trip_max_walking_time", 10).commit();
		assertEquals("origin=monuments/3112&destination=addresses/136457&walk-speed=4&max-walk-time=10",
				new PlannerParameters(app, monument, address, null, null, null).getParameters());
	}

	@Test
	public void routesHtmlColoursEachCoverageAndPadsTheNumbers() {
		// Routes arrive as 160, 24, 3, 11, 137 and must come out by ascending number, each
		// left-padded to three characters.
		Routes routes = new Gson().fromJson("{\"routes\":["
				+ "{\"key\":160,\"number\":160,\"coverage\":\"rapid transit\"},"
				+ "{\"key\":24,\"number\":24,\"coverage\":\"express\"},"
				+ "{\"key\":3,\"number\":3,\"name\":\"Route 3 Downtown Spirit\",\"coverage\":\"regular\"},"
				+ "{\"key\":11,\"number\":11,\"coverage\":\"regular\"},"
				+ "{\"key\":137,\"number\":137,\"coverage\":\"super express\"}]}", Routes.class);
		String style = "<pre style=\"float:left;margin:2px;padding:2px;background:%s;color:%s;border:1px solid;border-color:#000000;font-weight:bold;\">%s</pre>";
		// Route 3 is regular like 11, yet it is drawn green with white text while 11 is white with
		// black. Express and super express share yellow, and rapid transit is blue.
		assertEquals(String.format(style, "#008400", "#ffffff", "  3")
				+ String.format(style, "#ffffff", "#000000", " 11")
				+ String.format(style, "#ffff00", "#000000", " 24")
				+ String.format(style, "#ffff00", "#000000", "137")
				+ String.format(style, "#0072b9", "#ffffff", "160"), routes.getRoutesHtml());
	}
}
