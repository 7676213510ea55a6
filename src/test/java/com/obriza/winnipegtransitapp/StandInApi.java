package com.obriza.winnipegtransitapp;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.winnipegtransit.api.TransitApiServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.ServerSocket;

import static org.robolectric.Shadows.shadowOf;

/** Test set-up: the stand-in API server on this machine, with the app's setting pointed at it. */
public final class StandInApi {

	private static TransitApiServer server;

	private StandInApi() {
	}

	/** Starts the server once, points the app at it and runs background tasks inline. */
	public static void start() throws IOException {
		// One server serves the whole test run, and later calls only point the setting at it
		// again. Port 0 lets the system pick a free port.
		if (server == null) {
			server = TransitApiServer.start(0);
		}
		System.setProperty(ApiHandler.API_BASE_SETTING, server.getBaseAddress());
		// Background tasks run at once on the calling thread, so a test needs only to idle the
		// main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Points the app at a port of this machine where nothing answers. */
	public static void unreachable() throws IOException {
		int port;
		// ServerSocket(0) takes a free port, and closing the socket leaves that port with no
		// listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty(ApiHandler.API_BASE_SETTING, "http://127.0.0.1:" + port + "/");
	}

	/** Sets the device's last known location. */
	public static void locateAt(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}
}
