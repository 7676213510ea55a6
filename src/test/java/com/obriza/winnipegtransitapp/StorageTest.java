/*
 * Tests the two places where stops are kept: the My Stops database of MySQLiteHelper, and the
 * per-stop and per-widget files of InternalStorage. setUp fetches the first stop near the given
 * point from the server and attaches its routes, so both tests store a fully loaded stop 10064.
 */
package com.obriza.winnipegtransitapp;

import android.app.Application;

import com.obriza.winnipegtransitapp.transit.classes.Route;
import com.obriza.winnipegtransitapp.transit.classes.Stop;
import com.obriza.winnipegtransitapp.transit.classes.WidgetStopRoutes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private Stop stop;

	@Before
	public void setUp() throws Exception {
		StandInApi.start();
		ApiHandler api = new ApiHandler();
		stop = api.getStops(49.8893, -97.1346, 30, true).getStops().get(0);
		stop.setRoutes(api.getRoutes(stop.getNumber()));
	}

	@Test
	public void myStopsKeepsStopsWithTheirCustomNamesCentresAndRoutes() {
		MySQLiteHelper db = new MySQLiteHelper(app);
		assertEquals(10064, stop.getNumber());
		assertFalse(db.stopExists(10064));
		db.addStop(stop);
		assertTrue(db.stopExists(10064));
		db.renameStop(10064, "Work");

		Stop saved = db.getAllStops().get(0);
		assertEquals("Northbound Main at Broadway", saved.getName());
		assertEquals("Work", saved.getCustomName());
		assertEquals(49.8893, saved.getCentre().getGeographic().getLatitude(), 1e-9);
		assertEquals(-97.1346, saved.getCentre().getGeographic().getLongitude(), 1e-9);
		// Routes are stored as number.coverage, with a third part for Downtown Spirit, and joined
		// by |. Reading them back rebuilds each Route, as route 3 shows.
		assertEquals("3.regular.Downtown Spirit|11.regular", saved.getAllRoutesWithCoverages());
		Route downtownSpirit = saved.getRouteByRouteNumber(3);
		assertTrue(downtownSpirit.isDowntownSpirit());
		assertEquals(3, downtownSpirit.getKey());

		Stop unnamed = new Stop();
		unnamed.setNumber(10065);
		unnamed.setName("Southbound Main at Broadway");
		// An empty custom name is read back as the stop's own name.
		unnamed.setCustomName("");
		db.addStop(unnamed);
		assertEquals("Southbound Main at Broadway", db.getAllStops().get(1).getCustomName());

		db.deleteStop(10064);
		assertFalse(db.stopExists(10064));
		assertEquals(1, db.getAllStops().size());
		db.close();
	}

	@Test
	public void filesAreWrittenReadAndDeletedAndACorruptOneReadsAsNull() throws Exception {
		assertFalse(InternalStorage.stopFileExists(app, 10064));
		assertNull(InternalStorage.readCachedStop(app, 10064));
		InternalStorage.writeCacheStop(app, stop);
		assertTrue(InternalStorage.stopFileExists(app, 10064));
		assertEquals("3.regular.Downtown Spirit|11.regular", ((Stop) InternalStorage.readCachedStop(app, 10064)).getAllRoutesWithCoverages());
		InternalStorage.deleteCachedStop(app, 10064);
		assertFalse(InternalStorage.stopFileExists(app, 10064));

		// Widget files are keyed by the widget id, 5 here, and not by the stop number. The name
		// comes back with its direction and "at" shortened.
		InternalStorage.writeWidgetStop(app, new WidgetStopRoutes(new ArrayList<>(), 10064, "Northbound Main at Broadway"), 5);
		assertEquals("10064 NB Main @ Broadway", ((WidgetStopRoutes) InternalStorage.readWidgetStop(app, 5)).getStopNumberAndName());
		InternalStorage.deleteWidgetStopFile(app, 5);
		assertFalse(InternalStorage.widgetStopFileExists(app, 5));

		// Overwriting the cache file under the stop_ name that stopFileExists finds shows that
		// unreadable contents give null rather than an exception.
		try (FileOutputStream out = app.openFileOutput("stop_10064", 0)) {
			out.write("not a stop".getBytes());
		}
		assertTrue(InternalStorage.stopFileExists(app, 10064));
		assertNull(InternalStorage.readCachedStop(app, 10064));
	}
}
