/*
 * Stores saved stops in one SQLite table keyed by stop number and rebuilds them as Stop objects.
 * addStop flattens a stop into columns, writing its routes as one delimited string. getAllStops
 * reads every row back and parses that string into Route objects. The database opens on first use
 * through getReadableDatabase or getWritableDatabase.
 */
package com.obriza.winnipegtransitapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obriza.winnipegtransitapp.transit.classes.Centre;
import com.obriza.winnipegtransitapp.transit.classes.Geographic;
import com.obriza.winnipegtransitapp.transit.classes.Route;
import com.obriza.winnipegtransitapp.transit.classes.Routes;
import com.obriza.winnipegtransitapp.transit.classes.Stop;
import com.obriza.winnipegtransitapp.transit.classes.Utm;

import java.util.ArrayList;

/**
 * My Stops: the stops the user saved, with their custom names, centres and routes.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "MyStops.db";
	/**
	 * Raising this number makes onUpgrade drop the table, losing every saved stop.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_STOPS = "stops";
	private static final String KEY_NUMBER = "number";
	private static final String KEY_NAME = "name";
	private static final String KEY_CUSTOM_NAME = "custom_name";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_UTM_X = "utm_x";
	private static final String KEY_UTM_Y = "utm_y";
	// routes as Stop.getAllRoutesWithCoverages() gives them: "11.regular|3.regular.Downtown Spirit"
	private static final String KEY_ROUTES = "routes";

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// INTEGER PRIMARY KEY makes the stop number the row id, so each number appears at most
		// once.
		db.execSQL("CREATE TABLE " + TABLE_STOPS + " (" + KEY_NUMBER + " INTEGER PRIMARY KEY, " + KEY_NAME + " TEXT, "
				+ KEY_CUSTOM_NAME + " TEXT, " + KEY_LATITUDE + " REAL, " + KEY_LONGITUDE + " REAL, "
				+ KEY_UTM_X + " REAL, " + KEY_UTM_Y + " REAL, " + KEY_ROUTES + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STOPS);
		onCreate(db);
	}

	public void addStop(Stop stop) {
		ContentValues values = new ContentValues();
		values.put(KEY_NUMBER, stop.getNumber());
		values.put(KEY_NAME, stop.getName());
		String customName = stop.getCustomName();
		// A null or blank custom name, such as "  ", is replaced by the stop's own name.
		values.put(KEY_CUSTOM_NAME, customName == null || customName.trim().equals("") ? stop.getName() : customName);
		Centre centre = stop.getCentre();
		// Centre parts are written only when present; otherwise those columns stay NULL.
		if (centre != null && centre.getGeographic() != null) {
			values.put(KEY_LATITUDE, centre.getGeographic().getLatitude());
			values.put(KEY_LONGITUDE, centre.getGeographic().getLongitude());
		}
		if (centre != null && centre.getUtm() != null) {
			values.put(KEY_UTM_X, centre.getUtm().getX());
			values.put(KEY_UTM_Y, centre.getUtm().getY());
		}
		values.put(KEY_ROUTES, stop.getAllRoutesWithCoverages());
		// CONFLICT_REPLACE makes saving an existing number overwrite the whole row, custom name
		// included.
		getWritableDatabase().insertWithOnConflict(TABLE_STOPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public boolean stopExists(int stopNumber) {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_STOPS, KEY_NUMBER + " = ?",
				new String[] { String.valueOf(stopNumber) }) > 0;
	}

	public void deleteStop(int stopNumber) {
		getWritableDatabase().delete(TABLE_STOPS, KEY_NUMBER + " = ?", new String[] { String.valueOf(stopNumber) });
	}

	/**
	 * Unlike addStop, the name is stored exactly as given, with no fallback; an unknown number
	 * updates no row.
	 */
	public void renameStop(int stopNumber, String customName) {
		ContentValues values = new ContentValues();
		values.put(KEY_CUSTOM_NAME, customName);
		getWritableDatabase().update(TABLE_STOPS, values, KEY_NUMBER + " = ?", new String[] { String.valueOf(stopNumber) });
	}

	public ArrayList<Stop> getAllStops() {
		ArrayList<Stop> stops = new ArrayList<>();
		// Every column, ordered by stop number ascending.
		Cursor cursor = getReadableDatabase().query(TABLE_STOPS, null, null, null, null, null, KEY_NUMBER);
		while (cursor.moveToNext()) {
			Stop stop = new Stop();
			stop.setNumber(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_NUMBER)));
			stop.setName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_NAME)));
			stop.setCustomName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CUSTOM_NAME)));
			stop.setCentre(new Centre(
					new Geographic(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_LATITUDE)), cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_LONGITUDE))),
					new Utm(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_UTM_X)), cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_UTM_Y)))));
			ArrayList<Route> routeList = new ArrayList<>();
			// "|" and "." are escaped because split takes a regex. For
			// "11.regular|3.regular.Downtown Spirit", the first entry gives route 11 with coverage
			// "regular". The second gives route 3 with Downtown Spirit set, because it has a third
			// part.
			for (String storedRoute : cursor.getString(cursor.getColumnIndexOrThrow(KEY_ROUTES)).split("\\|")) {
				String[] parts = storedRoute.split("\\.");
				// Entries without a coverage are skipped, such as the single empty entry an empty
				// string splits into.
				if (parts.length < 2) {
					continue;
				}
				Route route = new Route();
				// The first part must be an integer, else parseInt throws NumberFormatException;
				// it fills both key and number.
				route.setKey(Integer.parseInt(parts[0]));
				route.setNumber(Integer.parseInt(parts[0]));
				route.setCoverage(parts[1]);
				route.setDowntownSpirit(parts.length > 2);
				routeList.add(route);
			}
			Routes routes = new Routes();
			routes.setRoutes(routeList);
			stop.setRoutes(routes);
			stops.add(stop);
		}
		cursor.close();
		return stops;
	}

}
