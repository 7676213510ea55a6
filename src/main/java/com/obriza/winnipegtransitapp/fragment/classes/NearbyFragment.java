/*
 * Shows transit stops near the device's current location in a list and lets the user filter them
 * by route. runNearbyStopsTask gets the location from the hosting TransitActivity and starts
 * GetNearbyStopsTask. That task fetches stops and their routes in the background, using a per-stop
 * cache, and then on the main thread builds the stops adapter and the route list for the picker.
 * showRoutesPicker edits selectedRoutes through a dialog, and displaySelectedRoutes rebuilds the
 * list from copies of nearbyStops trimmed to those routes. The picker and the filter both work on
 * what the last completed load left in the shared fields.
 */
package com.obriza.winnipegtransitapp.fragment.classes;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obriza.winnipegtransitapp.ApiHandler;
import com.obriza.winnipegtransitapp.Constants;
import com.obriza.winnipegtransitapp.InternalStorage;
import com.obriza.winnipegtransitapp.R;
import com.obriza.winnipegtransitapp.TransitActivity;
import com.obriza.winnipegtransitapp.Utils;
import com.obriza.winnipegtransitapp.adapter.classes.NearbyStopsAdapter;
import com.obriza.winnipegtransitapp.adapter.classes.RoutesPickerAdapter;
import com.obriza.winnipegtransitapp.transit.classes.Route;
import com.obriza.winnipegtransitapp.transit.classes.Routes;
import com.obriza.winnipegtransitapp.transit.classes.Stop;
import com.obriza.winnipegtransitapp.transit.classes.Stops;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class NearbyFragment extends Fragment {

	/**
	 * Non-null once stops have been shown; onViewCreated uses this to skip a reload, and onResume
	 * uses it to reapply the route filter.
	 */
	private NearbyStopsAdapter adapter;
	private RecyclerView recyclerView;
	/**
	 * Full, unfiltered result of the last load; displaySelectedRoutes copies stops out of it and
	 * never trims it.
	 */
	Stops nearbyStops;
	ProgressBar progressBar;
	RelativeLayout loadingLayout;
	Location currentLocation;
	/**
	 * The most recent background load, kept so that starting a new one can cancel it.
	 */
	AsyncTask<Location, Integer, Stops> nearbyStopsTask;
	RoutesPickerAdapter routesPickerAdapter;

	/**
	 * True while the route picker dialog is open; OK, CANCEL and dismissing the dialog each reset
	 * it.
	 */
	boolean routesPickerEnabled = false;
	/**
	 * Route numbers the user currently wants shown; the picker edits this list in place.
	 */
	ArrayList<Integer> selectedRoutes = new ArrayList<Integer>();
	/**
	 * Copy of selectedRoutes taken after each filtered display; after a reload it restores the
	 * user's filter.
	 */
	ArrayList<Integer> lastSelectedRoutes = new ArrayList<Integer>();
	/**
	 * One Route per distinct route number found among the nearby stops, sorted by number; it backs
	 * the picker list and carries each route's selected flag.
	 */
	ArrayList<Route> selectedRoutesList = new ArrayList<Route>();

	/**
	 * Builds a new fragment whose arguments hold the section number; onCreateView reads it, so the
	 * fragment must be created here or getArguments() returns null.
	 */
	public NearbyFragment newInstance(int sectionNumber) {
		NearbyFragment fragment = new NearbyFragment();
		Bundle args = new Bundle();
		args.putInt("position", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Also called from onViewCreated when recyclerView is null, so these fields point into the
	 * view being shown.
	 */
	private void initializeView(View rootView) {
		progressBar = (ProgressBar) rootView.findViewById(R.id.loading_nearby_stops);
		loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loading_nearby_stops_layout);

		// use a linear layout manager
		recyclerView = (RecyclerView) rootView.findViewById(R.id.nearby_stop_rc_list);
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(llm);
	}

	/**
	 * Static, so the last created instance sets it for all; the task passes it to
	 * displayInfoFragment to say which section the message replaces.
	 */
	private static int position;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The instance is kept across configuration changes, so adapter and nearbyStops survive
		// and onViewCreated can reuse them instead of reloading.
		setRetainInstance(true);
		position = getArguments().getInt("position");
		View rootView = inflater.inflate(R.layout.nearby_layout, container, false);

		// initialize all views
		if (rootView != null) {
			initializeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// set title and items for action bar
		getActivity().setTitle("Nearby Stops");
		getActivity().invalidateOptionsMenu();

		if (recyclerView == null) {
			initializeView(view);
		}

		// Load stops on first display, otherwise reuse the existing adapter
		if (adapter == null) {
			runNearbyStopsTask();
		} else {
			loadingLayout.setVisibility(View.INVISIBLE);
			recyclerView.setVisibility(View.VISIBLE);
			recyclerView.setAdapter(adapter);
		}
	}

	public boolean isRoutesPickerEnabled() {
		return routesPickerEnabled;
	}

	public void showRoutesPicker() {
		routesPickerEnabled = true;
		// Snapshot taken before any edits, so both cancel paths can restore the selection as it
		// was when the dialog opened.
		final ArrayList<Integer> prevSelectedRoutes = (ArrayList<Integer>) selectedRoutes.clone();

		// setup routes picker
		AlertDialog.Builder pickerBuilder = new AlertDialog.Builder(getActivity());
		routesPickerAdapter = new RoutesPickerAdapter(getActivity(), R.layout.routes_picker_list_item, selectedRoutesList);

		// add custom title
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.custom_routes_picker_title, null);
		final CheckBox showAllCheckBox = (CheckBox) v.findViewById(R.id.check_all);

		// Starts checked only when every listed route is selected, for example 5 of 5.
		if (selectedRoutes.size() == selectedRoutesList.size()) {
			showAllCheckBox.setChecked(true);
		} else {
			showAllCheckBox.setChecked(false);
		}

		showAllCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View showAllCheckBoxView) {
				// isChecked already holds the state the click produced.
				boolean selectAll = showAllCheckBox.isChecked();

				// check all checkboxes
				for (int i = 0; i < routesPickerAdapter.getCount(); i++) {

					// Every route gets the new state and every number is put into selectedRoutes;
					// when deselecting, the list is emptied just below, so both cases end
					// consistent.
					selectedRoutesList.get(i).setSelected(selectAll);

					if (!selectedRoutes.contains(selectedRoutesList.get(i).getNumber())) { // must not be present
						selectedRoutes.add(selectedRoutesList.get(i).getNumber());
					}
				}

				if (!selectAll) { // Not all are selected, clear selection
					selectedRoutes.clear();
					showAllCheckBox.setChecked(false);
				} else { // The list is all selected
					showAllCheckBox.setChecked(true);
				}

				routesPickerAdapter.notifyDataSetChanged();
			}
		});

		pickerBuilder.setCustomTitle(v);

		View routesPickerLayout = inflater.inflate(R.layout.routes_picker_dialog, null);
		pickerBuilder.setView(routesPickerLayout);
		ListView listView = (ListView) routesPickerLayout.findViewById(R.id.pick_routes_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The route and its row checkbox are toggled together, so the row changes at once,
				// before the adapter refresh.
				Route routeSelected = (Route) parent.getItemAtPosition(position);
				boolean boolBeforeChange = routeSelected.isSelected();
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.route_selected_checkbox);
				routeSelected.setSelected(!boolBeforeChange);
				checkBox.setChecked(!boolBeforeChange);

				if (boolBeforeChange) {
					showAllCheckBox.setChecked(false);
					// The cast picks remove(Object): for route 11 it removes the value 11, not the
					// element at index 11.
					selectedRoutes.remove((Object) routeSelected.getNumber());
				} else {
					if (!selectedRoutes.contains(routeSelected.getNumber())) {
						selectedRoutes.add(routeSelected.getNumber());
					}

					// Re-checks select-all once the last missing route is added back.
					if (selectedRoutes.size() == selectedRoutesList.size()) {
						showAllCheckBox.setChecked(true);
					}
				}
				
				routesPickerAdapter.notifyDataSetChanged();
			}
		});

		// populate list view with routes list
		routesPickerAdapter.notifyDataSetChanged();
		listView.setAdapter(routesPickerAdapter);

		// Runs when the dialog is dismissed by back or an outside tap; it restores the snapshot
		// and each route's flag the same way CANCEL does.
		pickerBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				routesPickerEnabled = false;
				// Cloned so that later edits to selectedRoutes leave the snapshot intact for the
				// next cancel.
				selectedRoutes = (ArrayList<Integer>) prevSelectedRoutes.clone();

				for (Route r : selectedRoutesList) {
					r.setSelected(selectedRoutes.contains(r.getNumber()));
				}
			}
		});

		// set onClick event handlers for positive and negative actions
		pickerBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				routesPickerEnabled = false;
				// Keeps the edited selection and redraws the stop list with it.
				displaySelectedRoutes();
			}
		});

		pickerBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				routesPickerEnabled = false;
				// Restores the opening selection, then syncs each Route's flag so the picker shows
				// it next time.
				selectedRoutes = (ArrayList<Integer>) prevSelectedRoutes.clone();

				for (Route r : selectedRoutesList) {
					if (selectedRoutes.contains(r.getNumber())) {
						r.setSelected(true);
					} else {
						r.setSelected(false);
					}
				}
				
				routesPickerAdapter.notifyDataSetChanged();
			}
		});

		pickerBuilder.show();
	}

	/**
	 * Builds the filtered list: each stop in nearbyStops is copied, its copy loses the routes not
	 * in selectedRoutes, and only stops left with a selected route are kept. It then swaps in a
	 * new adapter, records the selection and toggles the no-service message. nearbyStops must be
	 * non-null.
	 */
	private void displaySelectedRoutes() {
		ArrayList<Stop> selectedStops = new ArrayList<Stop>();
		
		for (Stop s : nearbyStops.getStops()) {
			// deep copy the stop through serialization
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The serialization round trip gives each pass its own Stop, so removing routes below
			// never changes nearbyStops, and a later, wider filter can still show them.
			ObjectOutputStream out = null;
			try {
				out = new ObjectOutputStream(bos);
				out.writeObject(s);
				out.flush();
				out.close();
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			byte[] byteData = bos.toByteArray();

			ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
			// Stays null if either step throws, and such a stop is left out of the result.
			Stop stop = null;
			try {
				stop = (Stop) new ObjectInputStream(bais).readObject();
			} catch (ClassNotFoundException | IOException e) {
				e.printStackTrace();
			}

			if (stop != null) {
				// Set when any of the stop's routes is selected. Unselected routes are removed
				// from the copy's route map. A stop serving 11 and 18, with only 18 selected, is
				// kept and shows just 18.
				Boolean alreadyAdded = false;
				for (Integer in : stop.getAllRoutesAsList()) {
					if (selectedRoutes.contains(in)) {
						alreadyAdded = true;
					} else {
						stop.getAllRoutes().remove(in);
					}
				}

				if (alreadyAdded) {
					selectedStops.add(stop);
				}
			}
		}

		// getActivity() is null once the fragment is detached; the views are then left unchanged.
		if (getActivity() != null) {
			if (selectedStops.size() >= 0) {
				adapter = new NearbyStopsAdapter(selectedStops, selectedRoutes);
				recyclerView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// Remembered so that the next reload restores this filter.
				lastSelectedRoutes = (ArrayList<Integer>) selectedRoutes.clone();
			}

			// Show no service at stops message if no stop is served by the selected routes
			if (selectedStops.size() == 0) {
				getActivity().findViewById(R.id.no_service_at_stop).setVisibility(View.VISIBLE);
			} else {
				getActivity().findViewById(R.id.no_service_at_stop).setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Cancels any running load, shows the loading overlay and starts a new load for the activity's
	 * current location.
	 */
	public void runNearbyStopsTask() {
		if (nearbyStopsTask != null) {
			nearbyStopsTask.cancel(true);
		}
		currentLocation = ((TransitActivity) getActivity()).getCurrentLocation();

		// The task still runs with a null location; doInBackground then clears hasLocation, and
		// onPostExecute shows the location message.
		if (currentLocation == null) {
			((TransitActivity) getActivity()).showEnableGPSSettings();
		}

		loadingLayout.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.INVISIBLE);

		nearbyStopsTask = new GetNearbyStopsTask().execute(currentLocation);
	}

	public AsyncTask<Location, Integer, Stops> getNearbyStopTask() {
		return nearbyStopsTask;
	}

	/**
	 * Loads stops around a location off the main thread, attaches routes to each one, and on
	 * completion shows them and rebuilds the route selection.
	 */
	private class GetNearbyStopsTask extends AsyncTask<Location, Integer, Stops> {

		/**
		 * Cleared only when no location was given, so onPostExecute can tell a missing location
		 * from an empty or failed result.
		 */
		private boolean hasLocation = true;

		@Override
		protected Stops doInBackground(Location... params) {

			// Local to this method; the result reaches the fragment's field only in onPostExecute.
			Stops nearbyStops = null;
			// If location available
			if (params[0] != null) {

				// Get preferences data for radius and walking
				SharedPreferences preferences;
				// Defaults stay in use if reading the preferences throws.
				int radius = 250;
				boolean walking = true;

				try {

					preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

					// Get preference values or default values in case are null
					radius = preferences.getInt("pref_key_radius_distance", 250);
					walking = preferences.getBoolean("pref_key_nearby_stop_walking", true);

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Get all nearby stops
				ApiHandler apiHandler = new ApiHandler();

				try {

					// Any exception leaves nearbyStops null, which onPostExecute reports as
					// network unavailable.
					nearbyStops = apiHandler.getStops(params[0].getLatitude(), params[0].getLongitude(), radius, walking);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Connectivity is checked after the call, and the message is shown for this
				// fragment's section.
				TransitActivity transitActivity = (TransitActivity) getActivity();

				if (transitActivity != null) {
					if (!Utils.isNetworkAvailable(transitActivity)) {
						transitActivity.displayInfoFragment(position, Constants.NETWORK_UNAVAILABLE);
					}
				}

				if (nearbyStops != null) {
					if (nearbyStops.getStops() != null) {
						// Truncate number of stops showed for performance
						// optimization
						if (nearbyStops.getStops().size() > 75) {
							// Keeps the first 75; with 120 stops, subList(75, 120).clear() drops
							// 45.
							nearbyStops.getStops().subList(75, nearbyStops.getStops().size()).clear();
						}

						for (Stop stop : nearbyStops.getStops()) {
							Object cachedStop = null;

							// check if cached copy exists for this stop
							try {

								// A cache file that exists but reads back as null is deleted, and
								// that stop then falls through to a fresh route fetch.
								if (InternalStorage.stopFileExists(getActivity(), stop.getNumber())) {
									cachedStop = InternalStorage.readCachedStop(getActivity(), stop.getNumber());

									if (cachedStop == null) {
										InternalStorage.deleteCachedStop(getActivity(), stop.getNumber());
									}
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

							if (cachedStop != null) {
								// Only the routes are taken from the cache; the stop's other data
								// comes from the current call.
								stop.setRoutes(((Stop) cachedStop).getRoutes());
							} else {
								// if cached copy does not exist, add routes for
								// this stop
								try {

									Routes r = apiHandler.getRoutes(stop.getNumber());
									stop.setRoutes(r);

								} catch (Exception e) {
									// An empty Routes keeps the stop in the list with no routes
									// instead of dropping it.
									stop.setRoutes(new Routes());
									e.printStackTrace();
								}

								// write the cached copy of the current stop
								if (getActivity() != null) {
									// Stores the stop with its fetched routes, so later loads read
									// them from storage instead of the network.
									InternalStorage.writeCacheStop(getActivity(), stop);
								}
							}
						}
					}
				}
			} else {
				// Could not get a location to search nearby stops for
				hasLocation = false;
			}
			return nearbyStops; // return data to be processed in
								// onPostExecute method
		}

		@Override
		protected void onProgressUpdate(Integer... progress) { // runs on main
																// thread
			progressBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Stops stops) {

			// Stored even when the task was cancelled.
			nearbyStops = stops;
			loadingLayout.setVisibility(View.INVISIBLE);
			TransitActivity transitActivity = (TransitActivity) getActivity();

			// Verify that the task has not been canceled
			if (!NearbyFragment.this.nearbyStopsTask.isCancelled() && transitActivity != null) {
				// If a list of stops is available, refresh results
				if (nearbyStops != null && nearbyStops.getStops() != null && nearbyStops.getStops().size() > 0) {
					recyclerView.setVisibility(View.VISIBLE);
					// Shows all stops first; in the restore branch, displaySelectedRoutes then
					// replaces this adapter with a filtered one.
					adapter = new NearbyStopsAdapter(nearbyStops.getStops(), selectedRoutes);
					adapter.notifyDataSetChanged();
					recyclerView.setAdapter(adapter);

					// A previous filter exists, so the picker list is rebuilt from the new stops
					// with each route flagged by that filter.
					if (lastSelectedRoutes != null && lastSelectedRoutes.size() > 0) {
						// Route numbers already placed in selectedRoutesList, so a route served by
						// several stops is listed once.
						ArrayList<Integer> tempRoutes = new ArrayList<Integer>();
						selectedRoutes = (ArrayList<Integer>) lastSelectedRoutes.clone();
						selectedRoutesList.clear();
						if (stops.getStops().size() > 0) {
							for (Stop s : stops.getStops()) {
								for (Map.Entry<Integer, String> entry : s.getAllRoutes().entrySet()) {
									// Each number is taken from the first stop that serves it and
									// marked selected only if the restored filter contains it.
									if (selectedRoutes.contains(entry.getKey()) && !tempRoutes.contains(entry.getKey())) {
										tempRoutes.add(entry.getKey());
										Route r = s.getRouteByRouteNumber(entry.getKey());
										if (r != null) {
											r.setSelected(true);
											selectedRoutesList.add(r);
										}
									} else if (!selectedRoutes.contains(entry.getKey()) && !tempRoutes.contains(entry.getKey())) {
										tempRoutes.add(entry.getKey());
										Route r = s.getRouteByRouteNumber(entry.getKey());
										if (r != null) {
											r.setSelected(false);
											selectedRoutesList.add(r);
										}
									}
								}
							}

							// Sort list of routes before displaying
							Collections.sort(selectedRoutesList, new Comparator<Route>() {
								// Ascending by route number; comparing 11 with 18 gives -7, so 11
								// comes first.
								public int compare(Route tFirst, Route tSecond) {
									return tFirst.getNumber() - tSecond.getNumber();
								}
							});
						}

						// Applies the restored filter to the freshly loaded stops.
						displaySelectedRoutes();
					} else {
						// No earlier filter, so every route found is selected and listed once.
						selectedRoutes.clear();
						selectedRoutesList.clear();
						// Add all routes to list only need to do this the
						// first time
						if (stops.getStops().size() > 0) {
							for (Stop s : stops.getStops()) {
								for (Map.Entry<Integer, String> entry : s.getAllRoutes().entrySet()) {
									if (!selectedRoutes.contains(entry.getKey())) {
										selectedRoutes.add(entry.getKey());
										Route r = s.getRouteByRouteNumber(entry.getKey());
										if (r != null) {
											r.setSelected(true);
											selectedRoutesList.add(r);
										}
									}
								}
							}

							// Sort list of routes before displaying
							Collections.sort(selectedRoutesList, new Comparator<Route>() {
								public int compare(Route tFirst, Route tSecond) {
									return tFirst.getNumber() - tSecond.getNumber();
								}
							});
						}
					}
				}
				// If no stops are available, check if there was an error, or
				// location could not be found
				else {
					// Reached when there are no stops to show; the message depends on why.
					if (hasLocation) { // location was found
						// Check if app was able to reach the web service
						// successfully
						if (nearbyStops != null) {
							if (nearbyStops.getStops() == null || nearbyStops.getStops().size() == 0) {
								// The call succeeded but found no stops in the radius.
								transitActivity.displayInfoFragment(position, Constants.NO_STOPS_FOUND_NEARBY);
							} else {
								transitActivity.displayInfoFragment(position, Constants.NETWORK_UNAVAILABLE);
							}
						} else {
							transitActivity.displayInfoFragment(position, Constants.NETWORK_UNAVAILABLE);
						}
					} else {
						// runNearbyStopsTask passed a null location.
						transitActivity.displayInfoFragment(position, "Unable to retrieve current location!");
					}
				}

				// Runs after results or a message have been shown, but not when the task was
				// cancelled or the activity is gone.
				transitActivity.resetActionBarItems();
			}

			// cancel the task once results have been displayed
			NearbyFragment.this.nearbyStopsTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// displays the last selected routes again
		if (adapter != null && nearbyStops != null) {
			// Re-applies selectedRoutes to the stored stops each time the fragment returns to the
			// foreground.
			displaySelectedRoutes();
		}
	}
}
