/*
 * Keeps serialized objects in the app's private files directory, one file name per key. It reads
 * them back as plain Object for the caller to cast. Writes overwrite the whole file and log
 * failures without throwing, so a failed write shows up only as a null on a later read.
 */
package com.obriza.winnipegtransitapp;

import android.content.Context;

import com.obriza.winnipegtransitapp.transit.classes.Location;
import com.obriza.winnipegtransitapp.transit.classes.Stop;
import com.obriza.winnipegtransitapp.transit.classes.WidgetStopRoutes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Files in the app's private storage, written with Java serialization:
 * one per cached stop, one per widget and one for the recent locations.
 * A missing or unreadable file reads as null.
 */
public class InternalStorage {

	private static final String RECENT_LOCATIONS_FILE = "recent_locations";

	/**
	 * Stop 10064 maps to "stop_10064"; widget files use their own prefix, so a stop number and a
	 * widget id never share a file.
	 */
	private static String stopFile(int stopNumber) {
		return "stop_" + stopNumber;
	}

	private static String widgetStopFile(int widgetId) {
		return "widget_" + widgetId;
	}

	/**
	 * Checks only that the file exists, not that it still deserializes.
	 */
	public static boolean stopFileExists(Context context, int stopNumber) {
		return context.getFileStreamPath(stopFile(stopNumber)).exists();
	}

	public static Object readCachedStop(Context context, int stopNumber) {
		return readObject(context, stopFile(stopNumber));
	}

	/**
	 * Keyed by the stop's number, so writing the same stop again replaces the earlier copy.
	 */
	public static void writeCacheStop(Context context, Stop stop) {
		writeObject(context, stopFile(stop.getNumber()), stop);
	}

	public static void deleteCachedStop(Context context, int stopNumber) {
		context.deleteFile(stopFile(stopNumber));
	}

	public static Object readRecentLocationResults(Context context) {
		return readObject(context, RECENT_LOCATIONS_FILE);
	}

	public static void writeRecentLocationResults(Context context, ArrayList<Location> locations) {
		writeObject(context, RECENT_LOCATIONS_FILE, locations);
	}

	public static boolean widgetStopFileExists(Context context, int widgetId) {
		return context.getFileStreamPath(widgetStopFile(widgetId)).exists();
	}

	public static Object readWidgetStop(Context context, int widgetId) {
		return readObject(context, widgetStopFile(widgetId));
	}

	public static void writeWidgetStop(Context context, WidgetStopRoutes stopRoutes, int widgetId) {
		writeObject(context, widgetStopFile(widgetId), stopRoutes);
	}

	public static void deleteWidgetStopFile(Context context, int widgetId) {
		context.deleteFile(widgetStopFile(widgetId));
	}

	private static void writeObject(Context context, String fileName, Object object) {
		// MODE_PRIVATE truncates any existing file. Every object in the graph must be
		// Serializable, else NotSerializableException is logged and nothing is thrown.
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
			out.writeObject(object);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static Object readObject(Context context, String fileName) {
		// The stream header is read here, so an empty or truncated file already fails in this
		// constructor and gives null.
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			return null;
		}
	}

}
