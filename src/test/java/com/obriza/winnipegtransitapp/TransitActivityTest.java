/*
 * Drives TransitActivity the way a user would: the nearby list, the routes filter, a stop's
 * schedule, My Stops, Find Stop, and the retry paths when location or network is missing. Each
 * test sets the device location before launching, because the nearby list is built from it at
 * start-up. Every helper that clicks then idles the main looper, so background results posted back
 * to the UI have landed before anything is asserted. Dialogs are reached as the latest one shown.
 */
package com.obriza.winnipegtransitapp;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.obriza.winnipegtransitapp.fragment.classes.MyStopsFragment;
import com.obriza.winnipegtransitapp.fragment.classes.SingleStopFragment;
import com.obriza.winnipegtransitapp.transit.classes.Route;
import com.obriza.winnipegtransitapp.transit.classes.Stop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransitActivityTest {

	private TransitActivity activity;

	@Before
	public void setUp() throws Exception {
		StandInApi.start();
	}

	private void launch() {
		// setup takes the activity through create, start and resume. The idle that follows lets
		// the first nearby search finish.
		activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private RecyclerView cards(int id) {
		return (RecyclerView) activity.findViewById(id);
	}

	private void menu(int id) {
		// clickMenuItem goes through the activity's options-item handling, as a tap on the menu
		// would.
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	private static void click(View view) {
		view.performClick();
		idle();
	}

	// a finger held on the view past the long-press time, then lifted
	private static void longPress(View view) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The view posts its long-press check on ACTION_DOWN. Advancing the looper clock past the
		// timeout lets that check run before the finger lifts.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private static AlertDialog dialog() {
		// This is only the last dialog shown, so the dialog wanted must have been opened just
		// before.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static AlertDialog nameDialog(String name) {
		AlertDialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.stop_custom_name_text)).setText(name);
		return dialog;
	}

	// the routes picker: "All" off, then only the given routes on, then OK or CANCEL
	private void pickRoutes(int button, int... routes) {
		menu(R.id.action_routes);
		AlertDialog picker = dialog();
		((CheckBox) picker.findViewById(R.id.check_all)).performClick();
		ListView list = (ListView) picker.findViewById(R.id.pick_routes_list);
		// Each row is compared with every wanted number. A row built by getView with no view to
		// reuse is passed as the tapped view, and the position doubles as the id.
		for (int position = 0; position < list.getAdapter().getCount(); position++) {
			for (int route : routes) {
				if (((Route) list.getAdapter().getItem(position)).getNumber() == route) {
					list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
				}
			}
		}
		press(picker, button);
	}

	private List<String> busRows() {
		// Each schedule row is rendered by the adapter and read as "route time", such as "11 DUE".
		ListView list = (ListView) activity.findViewById(R.id.single_stop_listview);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.bus_number_text) + " " + text(row, R.id.estimated_time_text));
		}
		return rows;
	}

	private Object shown() {
		// The screen's content fragment, looked up under main_content in the platform fragment
		// manager.
		return activity.getFragmentManager().findFragmentById(R.id.main_content);
	}

	private static MySQLiteHelper myStops() {
		// A new helper on each call, so every check reads what is stored now.
		return new MySQLiteHelper(RuntimeEnvironment.getApplication());
	}

	// the My Stops databases open now, as SQLiteDatabase lists them
	@SuppressWarnings("unchecked")
	private static Set<SQLiteDatabase> openMyStopsDatabases() throws Exception {
		// getActiveDatabases is a static method that SQLiteDatabase doesn't expose. It is reached
		// by reflection and invoked with a null receiver, and only MyStops.db connections are
		// kept.
		Method active = SQLiteDatabase.class.getDeclaredMethod("getActiveDatabases");
		active.setAccessible(true);
		Set<SQLiteDatabase> open = new HashSet<>((List<SQLiteDatabase>) active.invoke(null));
		open.removeIf(db -> !db.getPath().endsWith("MyStops.db"));
		return open;
	}

	@Test
	public void nearbyStopsShowNameNumberDistanceRoutesAndStar() throws Exception {
		Stop saved = new Stop();
		saved.setNumber(10542);
		saved.setName("Eastbound Portage at Fort");
		myStops().addStop(saved);
		StandInApi.locateAt(49.8947, -97.1407);
		// The set is taken after the test's own addStop, so anything its helper left open is in
		// both sets. Equal sets after launch mean the nearby list closed every My Stops connection
		// it opened.
		Set<SQLiteDatabase> openDatabases = openMyStopsDatabases();
		launch();

		RecyclerView cards = cards(R.id.nearby_stop_rc_list);
		assertEquals(2, cards.getChildCount());
		View first = cards.getChildAt(0);
		// Names wrap before the cross street and "at" shows as "@". The distance is in metres with
		// one decimal.
		assertEquals("Westbound Portage\n@ Fort", text(first, R.id.nearbyStopName));
		assertEquals("#10541", text(first, R.id.nearbyStopNumber));
		assertEquals("(18.0 m)", text(first, R.id.stop_distance));
		String routes = shadowOf((WebView) first.findViewById(R.id.routesWebView)).getLastLoadDataWithBaseURL().data;
		assertTrue(routes.contains(">  3</pre>") && routes.contains("> 11</pre>") && routes.contains("> 24</pre>"));
		// 10542 is the only My Stop, so the 10541 card has no star and only the second card shows
		// one.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.favoriteImageView).getVisibility());
		assertEquals(View.VISIBLE, cards.getChildAt(1).findViewById(R.id.favoriteImageView).getVisibility());
		assertEquals(openDatabases, openMyStopsDatabases());
	}

	@Test
	public void routesFilterKeepsStopsOfChosenRoutesAndCancelRestoresTheChoice() {
		StandInApi.locateAt(49.8947, -97.1407);
		launch();

		// Keeping only route 3 leaves just 10541 of the two nearby stops.
		pickRoutes(AlertDialog.BUTTON_POSITIVE, 3);
		assertEquals(1, cards(R.id.nearby_stop_rc_list).getChildCount());
		assertEquals("#10541", text(cards(R.id.nearby_stop_rc_list).getChildAt(0), R.id.nearbyStopNumber));

		// Checking 11 and 24 and then cancelling must keep the choice at route 3. Reopening the
		// picker and pressing OK unchanged still shows one card.
		pickRoutes(AlertDialog.BUTTON_NEGATIVE, 11, 24);
		menu(R.id.action_routes);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, cards(R.id.nearby_stop_rc_list).getChildCount());
	}

	@Test
	public void stopScheduleListsUpcomingBusesFiltersRoutesAndRefreshes() {
		StandInApi.locateAt(49.8894, -97.1348);
		launch();
		// At this point the second card is stop 10065.
		click(cards(R.id.nearby_stop_rc_list).getChildAt(1));

		assertEquals("#10065", activity.getTitle().toString());
		assertEquals("Southbound Main @ Broadway", text(R.id.single_stop_name));
		SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stop_map_fragment);
		assertEquals("#10065", map.getMap().getMarkers().get(1).getTitle());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.map_layout).getVisibility());
		List<String> rows = busRows();
		assertFalse(rows.isEmpty());
		for (String row : rows) {
			// Each row is route 11 or 160, with a time that reads DUE, 1 min, N mins or a clock
			// time.
			assertTrue(row, row.matches("(11|160) (DUE|1 min|\\d+ mins|\\d\\d:\\d\\d)"));
		}

		pickRoutes(AlertDialog.BUTTON_POSITIVE, 160);
		assertOnlyRoute160();
		// Refreshing reloads the schedule, and the route filter must survive it.
		menu(R.id.action_refresh);
		assertOnlyRoute160();
	}

	private void assertOnlyRoute160() {
		List<String> rows = busRows();
		assertFalse(rows.isEmpty());
		for (String row : rows) {
			assertTrue(row, row.startsWith("160 "));
		}
	}

	@Test
	public void stopIsAddedAndRemovedFromNearbyLongPressAndFavouriteAction() {
		StandInApi.locateAt(49.8947, -97.1407);
		launch();
		View card = cards(R.id.nearby_stop_rc_list).getChildAt(0);
		// performLongClick calls the long-click handler directly. For a stop not yet saved, item 0
		// of the options leads to the name dialog.
		card.performLongClick();
		shadowOf(dialog()).clickOnItem(0);
		press(nameDialog("Office"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Office", myStops().getAllStops().get(0).getCustomName());
		assertEquals(View.VISIBLE, card.findViewById(R.id.favoriteImageView).getVisibility());

		click(card);
		assertTrue(((SingleStopFragment) shown()).isFavorite());
		// The favourite action toggles. First it removes the stop and the item's title turns to
		// Add to My Stops, then it saves the stop again.
		menu(R.id.action_favorite);
		assertFalse(myStops().stopExists(10541));
		assertEquals("Add to My Stops", shadowOf(activity).getOptionsMenu().findItem(R.id.action_favorite).getTitle().toString());
		menu(R.id.action_favorite);
		assertTrue(myStops().stopExists(10541));

		activity.onBackPressed();
		idle();
		// Going back rebuilds the list, so the card is fetched again. For a saved stop, item 0 now
		// asks for confirmation, and OK removes the stop.
		card = cards(R.id.nearby_stop_rc_list).getChildAt(0);
		card.performLongClick();
		shadowOf(dialog()).clickOnItem(0);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(myStops().stopExists(10541));
		assertEquals(View.INVISIBLE, card.findViewById(R.id.favoriteImageView).getVisibility());
	}

	@Test
	public void myStopsListOpensRenamesAndRemoves() {
		ApiHandler api = new ApiHandler();
		// The stop and its routes come from the server, so the saved stop is as complete as one
		// the app would save.
		Stop stop = api.getStops(49.8947, -97.1407, 250, true).getStops().get(0);
		stop.setRoutes(api.getRoutes(stop.getNumber()));
		stop.setCustomName("Home");
		myStops().addStop(stop);
		StandInApi.locateAt(49.8947, -97.1407);
		launch();
		menu(R.id.action_my_stops);

		View card = cards(R.id.my_stops_rc_list).getChildAt(0);
		// The custom name is shown with a prefix, above the stop's own name.
		assertEquals("\\\\ Home", text(card, R.id.customNameTextView));
		assertEquals("Westbound Portage\n@ Fort", text(card, R.id.myStopName));
		assertEquals("#10541", text(card, R.id.myStopNumber));
		String routes = shadowOf((WebView) card.findViewById(R.id.myStopRoutesWebView)).getLastLoadDataWithBaseURL().data;
		assertTrue(routes.contains("background:#008400;color:#ffffff;border:1px solid;border-color:#000000;font-weight:bold;\">  3</pre>"));

		click(card);
		assertTrue(shown() instanceof SingleStopFragment);
		assertFalse(busRows().isEmpty());
		activity.onBackPressed();
		idle();

		// A real touch sequence rather than performLongClick. After the finger lifts the list must
		// still be shown, so the release did not also count as a click that opens the schedule.
		longPress(cards(R.id.my_stops_rc_list).getChildAt(0));
		assertTrue(shown() instanceof MyStopsFragment);
		shadowOf(dialog()).clickOnItem(0);
		press(nameDialog("Work"), AlertDialog.BUTTON_POSITIVE);
		assertEquals("\\\\ Work", text(cards(R.id.my_stops_rc_list).getChildAt(0), R.id.customNameTextView));

		cards(R.id.my_stops_rc_list).getChildAt(0).performLongClick();
		// Item 1 is remove, and confirming it empties both the list and the database.
		shadowOf(dialog()).clickOnItem(1);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, cards(R.id.my_stops_rc_list).getChildCount());
		assertTrue(myStops().getAllStops().isEmpty());
	}

	private void findStop(String number) {
		((EditText) activity.findViewById(R.id.find_stop_text)).setText(number);
		click(activity.findViewById(R.id.find_stop_button));
	}

	@Test
	public void findStopOpensTheScheduleOfAKnownNumberOnly() throws Exception {
		StandInApi.locateAt(49.8947, -97.1407);
		launch();
		menu(R.id.action_find_stop);

		// A four-digit number and an unknown five-digit one both give the invalid-number text.
		findStop("1054");
		assertEquals(Constants.INVALID_STOP_NUMBER, text(R.id.invalid_stop_text));
		findStop("99999");
		assertEquals(Constants.INVALID_STOP_NUMBER, text(R.id.invalid_stop_text));

		findStop("10542");
		assertTrue(shown() instanceof SingleStopFragment);
		assertEquals("Eastbound Portage @ Fort", text(R.id.single_stop_name));
		assertFalse(busRows().isEmpty());

		// a second stop, where the location is unknown: only its own routes go on, and the map looks at it
		activity.onBackPressed();
		idle();
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		findStop("10541");
		SingleStopFragment schedule = (SingleStopFragment) shown();
		// The routes argument must be a list holding 3, 11 and 24 in that order.
		assertEquals(List.of(3, 11, 24), schedule.getArguments().getSerializable("routes"));
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.stop_map_fragment)).getMap();
		assertEquals(schedule.getStop().getCentre().getGeographic().getLatitude(), map.getCamera().target.latitude, 0);

		// a cached copy without routes, while the server can't be reached: no empty stop screen
		activity.onBackPressed();
		idle();
		Stop cached = new Stop();
		cached.setNumber(10907);
		InternalStorage.writeCacheStop(activity, cached);
		// unreachable binds a free port and then releases it, so nothing answers there. The next
		// test's setUp points the app back at the server.
		StandInApi.unreachable();
		findStop("10907");
		assertEquals(Constants.INVALID_STOP_NUMBER, text(R.id.invalid_stop_text));
	}

	@Test
	public void nearbyShowsWhyNoStopsAreListedAndRetries() {
		launch();
		// Without a last known location, a dialog and the retry message appear at once.
		assertEquals("Location unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Unable to retrieve current location!", text(R.id.info_description));

		// No stops on the server lie near this point, so retry reports none found.
		StandInApi.locateAt(49.9100, -97.2399);
		click(activity.findViewById(R.id.retry_btn));
		assertEquals(Constants.NO_STOPS_FOUND_NEARBY, text(R.id.info_description));

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, retry stops at the network message even though a location is
		// set. The saved NetworkInfo is put back afterwards.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		StandInApi.locateAt(49.8947, -97.1407);
		click(activity.findViewById(R.id.retry_btn));
		assertEquals(Constants.NETWORK_UNAVAILABLE, text(R.id.info_description));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		click(activity.findViewById(R.id.retry_btn));
		// With both location and network back, retry fills the list with two stops.
		assertEquals(2, cards(R.id.nearby_stop_rc_list).getChildCount());
	}

	@Test
	public void scheduleShowsNetworkUnavailableAndRetries() {
		StandInApi.locateAt(49.8947, -97.1407);
		launch();
		click(cards(R.id.nearby_stop_rc_list).getChildAt(0));
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The network goes off only after the schedule has loaded, so this tests the refresh path
		// and not the first load.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		menu(R.id.action_refresh);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.info_layout).getVisibility());
		assertEquals(Constants.NETWORK_UNAVAILABLE, text(R.id.info_description));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		click(activity.findViewById(R.id.retry_btn));
		// Retry hides the info panel again and reloads the schedule.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.info_layout).getVisibility());
		assertFalse(busRows().isEmpty());
	}
}
