/*
 * Shows the next buses due at one transit stop, with a small map of the stop and a dialog that
 * filters the list by route. The stop and the chosen route numbers come in through the fragment
 * arguments, and onCreateView reads them back. onViewCreated draws the map and then calls
 * runSingleStopTask, which starts a GetSingleStopTask to fetch the schedule off the UI thread. Its
 * onPostExecute rebuilds selectedRoutes and selectedRoutesList from the routes serving the stop,
 * then displaySelectedRoutes fills the list with only the buses on selected routes. The picker
 * dialog edits the same two collections in place, and cancelling it restores a snapshot taken when
 * it opened.
 */
package com.obriza.winnipegtransitapp.fragment.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obriza.winnipegtransitapp.ApiHandler;
import com.obriza.winnipegtransitapp.Constants;
import com.obriza.winnipegtransitapp.InternalStorage;
import com.obriza.winnipegtransitapp.MySQLiteHelper;
import com.obriza.winnipegtransitapp.R;
import com.obriza.winnipegtransitapp.TransitActivity;
import com.obriza.winnipegtransitapp.Utils;
import com.obriza.winnipegtransitapp.adapter.classes.RoutesPickerAdapter;
import com.obriza.winnipegtransitapp.adapter.classes.SingleStopListAdapter;
import com.obriza.winnipegtransitapp.transit.classes.Bus;
import com.obriza.winnipegtransitapp.transit.classes.Buses;
import com.obriza.winnipegtransitapp.transit.classes.Geographic;
import com.obriza.winnipegtransitapp.transit.classes.Route;
import com.obriza.winnipegtransitapp.transit.classes.Stop;
import com.obriza.winnipegtransitapp.transit.classes.StopSchedule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SingleStopFragment extends Fragment {
    /**
     * Filled in place by doInBackground with a fresh schedule, and deep-copied by
     * displaySelectedRoutes for each filtered view.
     */
    Stop stop;
    /**
     * True only while the routes picker dialog is open; OK, CANCEL and back-cancel each set it to
     * false again.
     */
    boolean routesPickerEnabled = false;
    /**
     * Set from the favorites database in onCreateView and toggled by handleFavorite.
     */
    public boolean isFavorite = false;
    /**
     * When true, the next doInBackground refetches even if the stop already has a schedule; the
     * task sets it back to false before fetching.
     */
    public boolean refresh = false;

    private FragmentActivity myContext;
    /**
     * Route numbers whose buses are listed; displaySelectedRoutes keeps a bus only when its route
     * is in here.
     */
    ArrayList<Integer> selectedRoutes = new ArrayList<>();
    /**
     * Route objects shown in the picker, sorted by number after each load; each Route's selected
     * flag is meant to track selectedRoutes.
     */
    ArrayList<Route> selectedRoutesList = new ArrayList<>();

    ProgressBar progressBar;
    RelativeLayout loadingLayout;
    ListView singleStopListView;
    RelativeLayout infoLayout;
    TextView descriptionTextView;

    RoutesPickerAdapter routesPickerAdapter;
    SingleStopListAdapter singleStopListAdapter;
    /**
     * The most recent load; runSingleStopTask cancels the previous one before replacing it, so at
     * most one is referenced here.
     */
    AsyncTask<Stop, Integer, Stop> singleStopTask;
    /**
     * Static, so every instance of this fragment shares it; onCreateView detaches it from any old
     * parent before inflating a new one.
     */
    private static View rootView;

    /**
     * Builds a new fragment rather than configuring this one, storing the stop under "stop" and
     * the route numbers under "routes", which onCreateView reads back.
     */
    public SingleStopFragment newInstance(Stop stop, ArrayList<Integer> selectedRoutes) {
        SingleStopFragment pane = new SingleStopFragment();
        Bundle args = new Bundle();
        args.putSerializable("stop", stop);
        args.putSerializable("routes", selectedRoutes);
        pane.setArguments(args);
        return pane;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (singleStopTask != null) {
            // Cancelling means AsyncTask will call onCancelled instead of onPostExecute, so a
            // result arriving after pause is not applied to the views.
            singleStopTask.cancel(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a FragmentActivity, because onViewCreated uses its support fragment
        // manager to find the map.
        myContext = (FragmentActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must hold a stop; its number is used right below with no null check.
        stop = (Stop) getArguments().getSerializable("stop");
        selectedRoutes = (ArrayList<Integer>) getArguments().getSerializable("routes");
        // A stop already saved in the database counts as a favorite; the helper is closed straight
        // after the lookup.
        MySQLiteHelper db = new MySQLiteHelper(getActivity());
        if (db.stopExists(stop.getNumber())) {
            isFavorite = true;
        }
        db.close();

        // The shared static view may still sit in an earlier container, and a view cannot have two
        // parents, so it is removed first.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }

        try {
            // If inflation throws, the exception is only logged and rootView keeps whatever view
            // it held before.
            rootView = inflater.inflate(R.layout.single_stop_fragment, container, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_single_stop);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loading_single_stop_layout);
        infoLayout = (RelativeLayout) rootView.findViewById(R.id.info_layout);
        descriptionTextView = (TextView) rootView.findViewById(R.id.info_description);
        // Stays hidden until displayInfo shows a message such as the network error.
        infoLayout.setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.retry_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoLayout.setVisibility(View.INVISIBLE);
                runSingleStopTask();
            }
        });
        TextView singleTextView = (TextView) rootView.findViewById(R.id.single_stop_name);
        if (stop != null && stop.getName() != null) {
            // Shortens the stop name for the header, e.g. "Portage at Main" becomes "Portage @
            // Main".
            singleTextView.setText(stop.getName().replace(" at ", " @ "));
        } else {
            singleTextView.setText(stop.getNumber() + "");
        }

        // The title is the stop number with a hash, e.g. "#10064".
        getActivity().setTitle("#" + stop.getNumber());

        return rootView;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Asks the activity to rebuild its options menu now that isFavorite and the stop are set.
        getActivity().invalidateOptionsMenu();
        // Keeps this instance across configuration changes, so stop, selectedRoutes and the task
        // field survive a rotation.
        setRetainInstance(true);
        // The map is looked up in the activity's support fragment manager, not among this
        // fragment's children.
        final SupportMapFragment map = ((SupportMapFragment) myContext.getSupportFragmentManager().findFragmentById(R.id.stop_map_fragment));
        boolean mapAvailable = false;
        // mapAvailable is only true when the map object exists; it decides below whether the map
        // layout is shown at all.
        if (map != null && map.getMap() != null) {
            mapAvailable = true;
            if (map.getMap().getUiSettings() != null) {
                map.getMap().getUiSettings().setZoomControlsEnabled(false);
                map.getMap().getUiSettings().setCompassEnabled(false);
                map.getMap().getUiSettings().setRotateGesturesEnabled(false);
                map.getMap().getUiSettings().setTiltGesturesEnabled(false);
                map.getMap().getUiSettings().setMapToolbarEnabled(false);
            }
            // Removes markers left from a previous stop before new ones are added.
            map.getMap().clear();
            // Collects the user's position, when known, and the stop position so both can be
            // framed together.
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();

            final Location myLocation = ((TransitActivity) getActivity()).getCurrentLocation();
            if (myLocation != null) {
                map.getMap().addMarker(new MarkerOptions()
                        .position(new LatLng(myLocation.getLatitude(),
                                myLocation.getLongitude())).icon(BitmapDescriptorFactory.fromResource(R.drawable.current_location_marker)));
                builder.include(new LatLng(myLocation.getLatitude(),
                        myLocation.getLongitude()));
            }

            if (stop != null && stop.getCentre() != null && stop.getCentre().getGeographic() != null) {
                final Geographic latLng = stop.getCentre().getGeographic();
                // The stop marker is titled with its number, e.g. "#10064", and its info window is
                // opened at once.
                map.getMap().addMarker(new MarkerOptions().position(new LatLng(latLng.getLatitude(), latLng.getLongitude())).title("#" + String.valueOf(stop.getNumber()))).showInfoWindow();
                builder.include(new LatLng(latLng.getLatitude(), latLng.getLongitude()));
                final LatLngBounds bounds = builder.build();
                // When the user is within 500 units of Utils.getDistance, the camera first jumps
                // to the stop at zoom 18 and then, once tiles load, animates to fit both points
                // with 10 px padding; the fit waits for onMapLoaded because bounds with padding
                // need the map to be laid out.
                if (myLocation != null && Utils.getDistance(myLocation.getLatitude(), myLocation.getLongitude(), latLng.getLatitude(), latLng.getLongitude()) < 500) {
                    map.getMap().moveCamera(CameraUpdateFactory
                            .newLatLngZoom(new LatLng(latLng.getLatitude(), latLng.getLongitude()), 18f));
                    map.getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            map.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
                        }
                    });
                } else {
                    // With no location or a distant user, only the stop is shown at zoom 18.
                    map.getMap().moveCamera(CameraUpdateFactory
                            .newLatLngZoom(new LatLng(latLng.getLatitude(), latLng.getLongitude()), 18f));
                }
            }
        }

        // Defaults to showing the map, and stays true if reading the preference throws.
        boolean mapEnabledPref = true;
        LinearLayout mapLayout = (LinearLayout) getActivity().findViewById(R.id.map_layout);
        if (mapLayout != null) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                mapEnabledPref = prefs.getBoolean("pref_key_nearby_stop_map", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The map layout is shown only when the preference allows it and the map object was
            // found above.
            if (mapEnabledPref && mapAvailable) {
                mapLayout.setVisibility(View.VISIBLE);
            } else {
                mapLayout.setVisibility(View.GONE);
            }
        }

        // These views are looked up through the activity, which finds them once this fragment's
        // layout is attached.
        singleStopListView = (ListView) getActivity().findViewById(R.id.single_stop_listview);
        progressBar = (ProgressBar) getActivity().findViewById(R.id.loading_single_stop);
        loadingLayout = (RelativeLayout) getActivity().findViewById(R.id.loading_single_stop_layout);
        runSingleStopTask();
    }

    /**
     * Shows the loading state and starts a fresh load, or shows the network message when offline;
     * it is also wired to the retry button.
     */
    public void runSingleStopTask() {
        infoLayout.setVisibility(View.INVISIBLE);
        if (Utils.isNetworkAvailable(getActivity())) {
            getActivity().findViewById(R.id.no_service_at_stop).setVisibility(View.INVISIBLE);
            singleStopListView.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);
            progressBar = (ProgressBar) getActivity().findViewById(R.id.loading_single_stop);
            loadingLayout = (RelativeLayout) getActivity().findViewById(R.id.loading_single_stop_layout);
            if (singleStopTask != null) {
                // A running load is cancelled so only the newest task can update the list.
                singleStopTask.cancel(true);
            }
            singleStopTask = new GetSingleStopTask().execute(stop);
        } else {
            displayInfo(Constants.NETWORK_UNAVAILABLE);
        }
    }

    /**
     * Cancels any running load, hides the spinner and shows the given text in the info panel.
     */
    public void displayInfo(String info) {
        if (singleStopTask != null) {
            singleStopTask.cancel(true);
        }
        loadingLayout.setVisibility(View.INVISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
        descriptionTextView.setText(info);
    }

    /**
     * Fetches the stop schedule in doInBackground, then applies route selection and fills the list
     * in onPostExecute on the UI thread.
     */
    private class GetSingleStopTask extends AsyncTask<Stop, Integer, Stop> {

        @Override
        protected void onPostExecute(Stop result) {
            // Loading is hidden and the list shown even when the result is then skipped below.
            loadingLayout.setVisibility(View.INVISIBLE);
            singleStopListView.setVisibility(View.VISIBLE);
            final TransitActivity transitActivity = (TransitActivity) getActivity();
            // Results are applied only when the task was not cancelled and the fragment still has
            // an activity.
            if (!singleStopTask.isCancelled() && transitActivity != null) {
                // First lists every upcoming bus unfiltered; displaySelectedRoutes later replaces
                // this adapter with the filtered list.
                singleStopListAdapter = new SingleStopListAdapter(getActivity(), R.layout.single_stop_list_item, result.getNextBuses());
                singleStopListAdapter.notifyDataSetChanged();
                singleStopListView.setAdapter(singleStopListAdapter);
                if (singleStopListAdapter.isEmpty()) {
                    getActivity().findViewById(R.id.no_service_at_stop).setVisibility(View.VISIBLE);
                } else {
                    getActivity().findViewById(R.id.no_service_at_stop).setVisibility(View.INVISIBLE);
                }
                // remove deleted routes if need
                if (selectedRoutes != null && selectedRoutes.size() > 0) {
                    // Keeps only the previously selected routes that still serve the stop, each
                    // once; e.g. a selection of [11, 99] at a stop served by 11 and 24 becomes
                    // [11], with route 11 flagged selected.
                    ArrayList<Integer> temp = new ArrayList<>();
                    selectedRoutesList.clear();
                    for (Map.Entry<Integer, String> entry : result.getAllRoutes().entrySet()) {
                        if (selectedRoutes.contains(entry.getKey())) {
                            if (!temp.contains(entry.getKey())) {
                                temp.add(entry.getKey());
                                Route route = result.getRouteByRouteNumber(entry.getKey());
                                if (route != null) {
                                    route.setSelected(true);
                                    selectedRoutesList.add(route);
                                } else {
                                    if (!selectedRoutes.contains(entry.getKey()) && !temp.contains(entry.getKey())) {
                                        route.setSelected(false);
                                        selectedRoutesList.add(route);
                                    }
                                }
                            }
                        }
                    }
                    selectedRoutes = (ArrayList<Integer>) temp.clone();
                } else {
                    // With an empty but non-null selection, every route is flagged selected and
                    // selectedRoutes stays empty; with a null selection, every route number is
                    // added to selectedRoutes while each Route's flag is cleared.
                    boolean isDisplayingAllRoutes = true;
                    if (selectedRoutes == null) {
                        isDisplayingAllRoutes = false;
                        selectedRoutes = new ArrayList<>();
                    }
                    selectedRoutes.clear();
                    selectedRoutesList.clear();
                    for (Map.Entry<Integer, String> entry : result.getAllRoutes().entrySet()) {
                        if (!selectedRoutes.contains(entry.getKey())) {
                            Route route = result.getRouteByRouteNumber(entry.getKey());
                            if (isDisplayingAllRoutes) {
                                route.setSelected(true);
                                selectedRoutesList.add(route);
                            } else {
                                route.setSelected(false);
                                selectedRoutesList.add(route);
                                selectedRoutes.add(entry.getKey());
                            }
                        }
                    }
                }

                // Sorts the picker's routes by ascending number, e.g. 24 and 11 give 13, so 11
                // comes first.
                Collections.sort(selectedRoutesList, new Comparator<Route>() {
                    @Override
                    public int compare(Route p1, Route p2) {
                        return p1.getNumber() - p2.getNumber();
                    }
                });

                // Replaces the unfiltered list with the buses of the selected routes, then lets
                // the activity refresh its action bar items.
                displaySelectedRoutes();
                transitActivity.resetActionBarItems();
            }
            // Marks the finished task as cancelled, so isCancelled() on the task returned by
            // getSingleStopTask is true once results are applied.
            singleStopTask.cancel(true);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        protected Stop doInBackground(Stop... part) {
            ApiHandler apiHandler = new ApiHandler();
            try {
                if (stop.getStopSchedule() == null || refresh) {
                    refresh = false;
                    // Writes the stop to the local cache the first time; showRoutesPicker reads
                    // this cache when the stop has no routes.
                    if (!InternalStorage.stopFileExists(getActivity(), stop.getNumber())) {
                        InternalStorage.writeCacheStop(getActivity(), stop);
                    }
                    // The schedule window in hours defaults to 2, both when the preference is
                    // missing and when reading it throws.
                    int hours = 2;
                    try {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        hours = prefs.getInt("pref_key_nearby_stop_schedule_time_range", 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    StopSchedule stopSchedule = apiHandler.getStopSchedule(stop.getNumber(), "", hours);
                    // Buses are reset to an empty set before the new schedule is attached to the
                    // stop.
                    stop.setBuses(new Buses());
                    stop.setStopSchedule(stopSchedule);
                }
            } catch (Exception ex) {
                // Any failure is only logged, and the stop is returned as it was.
                ex.printStackTrace();
            }
            return stop;
        }
    }


    public Stop getStop() {
        return stop;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    /**
     * Toggles the stop in the favorites database and mirrors the new state in isFavorite; it does
     * nothing when there is no stop.
     */
    public void handleFavorite() {
        if (stop != null) {
            MySQLiteHelper db = new MySQLiteHelper(getActivity());
            if (db.stopExists(stop.getNumber())) {
                db.deleteStop(stop.getNumber());
                isFavorite = false;

            } else {
                db.addStop(stop);
                isFavorite = true;
            }
            db.close();
        }
    }

    /**
     * Opens a dialog of the stop's routes with check boxes and a show-all box; OK reapplies the
     * filter, while CANCEL or back restores the selection held when the dialog opened.
     */
    public void showRoutesPicker() {
        routesPickerEnabled = true;
        // Snapshot used by both cancel paths to undo edits made in the dialog.
        final ArrayList<Integer> prevSelectedRoutes = (ArrayList<Integer>) selectedRoutes.clone();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // When the stop has no routes, they are taken from the cached copy written by
        // doInBackground, with the snapshot as their selection.
        if (stop.getRoutes() == null || stop.getRoutes().getRoutes() == null || stop.getRoutes().getRoutes().size() <= 0) {
            Stop cacheStop = (Stop) InternalStorage.readCachedStop(getActivity(), stop.getNumber());
            if (cacheStop != null) {
                cacheStop.getRoutes().setSelectedRoutes(prevSelectedRoutes);
                stop.setRoutes(cacheStop.getRoutes());
            }
        }

        selectedRoutesList = stop.getRoutes().getRoutesAsList();

        // Flags routes in the selection as selected; routes outside it keep whatever flag they
        // already had.
        for (Route route : selectedRoutesList) {
            if (selectedRoutes.contains(route.getNumber())) {
                route.setSelected(true);
            }
        }
        routesPickerAdapter = new RoutesPickerAdapter(getActivity(), R.layout.routes_picker_list_item, selectedRoutesList);

        // custom dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View titleView = inflater.inflate(R.layout.custom_routes_picker_title, null);
        final CheckBox showAllCheckBox = (CheckBox) titleView.findViewById(R.id.check_all);
        // The show-all box starts checked only when every route is selected, e.g. 3 of 3.
        if (selectedRoutes.size() == selectedRoutesList.size()) {
            showAllCheckBox.setChecked(true);
        } else {
            showAllCheckBox.setChecked(false);
        }
        showAllCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sets every route's flag to the box's new state and adds all numbers; unchecking
                // then clears the selection, so no route is shown.
                final boolean selected = showAllCheckBox.isChecked();
                for (int i = 0; i < routesPickerAdapter.getCount(); i++) {
                    selectedRoutesList.get(i).setSelected(selected);
                    if (!selectedRoutes.contains(selectedRoutesList.get(i).getNumber())) {
                        selectedRoutes.add(selectedRoutesList.get(i).getNumber());
                    }
                }
                if (!selected) {
                    selectedRoutes.clear();
                    showAllCheckBox.setChecked(false);
                } else {
                    showAllCheckBox.setChecked(true);
                }
                routesPickerAdapter.notifyDataSetChanged();
            }
        });
        builder.setCustomTitle(titleView);

        View dialogView = inflater.inflate(R.layout.routes_picker_dialog, null);
        builder.setView(dialogView);

        final ListView routesListView = (ListView) dialogView.findViewById(R.id.pick_routes_list);
        routesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index,
                                    long arg3) {
                // Flips the tapped route's flag and its row check box together so they stay in
                // step.
                Route route = (Route) adapterView.getItemAtPosition(index);
                final boolean selected = route.isSelected();
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.route_selected_checkbox);
                route.setSelected(!selected);
                checkBox.setChecked(!selected);

                if (selected) {
                    showAllCheckBox.setChecked(false);
                    // Integer.valueOf makes remove work by value; remove with a plain int would
                    // remove by list index instead.
                    selectedRoutes.remove(Integer.valueOf(route.getNumber()));
                } else {
                    if (!selectedRoutes.contains(route.getNumber())) {
                        selectedRoutes.add(Integer.valueOf(route.getNumber()));
                    }
                    // Selecting the last missing route checks the show-all box again.
                    if (selectedRoutes.size() == selectedRoutesList.size()) {
                        showAllCheckBox.setChecked(true);
                    }
                }
                routesPickerAdapter.notifyDataSetChanged();
            }
        });
        routesPickerAdapter.notifyDataSetChanged();
        routesListView.setAdapter(routesPickerAdapter);

        // Add action buttons
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                routesPickerEnabled = false;
                selectedRoutes = (ArrayList<Integer>) prevSelectedRoutes.clone();
                for (Route route : selectedRoutesList) {
                    if (selectedRoutes.contains(route.getNumber())) {
                        route.setSelected(true);
                    } else {
                        route.setSelected(false);
                    }
                }
                routesPickerAdapter.notifyDataSetChanged();
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                routesPickerEnabled = false;
                // Keeps the edited selection and rebuilds the visible list from it.
                displaySelectedRoutes();
            }
        });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                routesPickerEnabled = false;
                selectedRoutes = (ArrayList<Integer>) prevSelectedRoutes.clone();
                for (Route route : selectedRoutesList) {
                    if (selectedRoutes.contains(route.getNumber())) {
                        route.setSelected(true);
                    } else {
                        route.setSelected(false);
                    }
                }
                routesPickerAdapter.notifyDataSetChanged();
            }
        });
        builder.show();
    }

    public boolean isRoutesPickerEnabled() {
        return routesPickerEnabled;
    }

    public AsyncTask<Stop, Integer, Stop> getSingleStopTask() {
        return singleStopTask;
    }

    /**
     * Builds the visible list from a deep copy of the stop that holds only buses on selected
     * routes that are not yet past, leaving the stop's own buses untouched.
     */
    private void displaySelectedRoutes() {
        Stop cloneStop = null;
        // The copy is made by Java serialization, so the stop and everything it references must be
        // Serializable; if either step fails, cloneStop stays null and the list is left as it was.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(stop);
            oos.flush();
            oos.close();
            bos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        byte[] byteData = bos.toByteArray();
        ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
        try {
            cloneStop = (Stop) new ObjectInputStream(bais).readObject();
        } catch (ClassNotFoundException | IOException ex) {
            ex.printStackTrace();
        }

        if (cloneStop != null) {
            cloneStop.setBuses(new Buses());
            for (Bus bus : stop.getBuses().getBuses()) {
                if (selectedRoutes.contains(bus.getRoute())) {
                    Date dateCompareOne = new Date();
                    Date dateCompareTwo;

                    // The reference time is the estimated arrival, falling back to departure; with
                    // neither, a time before the epoch yields a large negative difference, so the
                    // bus is dropped.
                    if (bus.getEstimatedArrival() != null) {
                        dateCompareTwo = bus.getEstimatedArrival();
                    } else if (bus.getEstimatedDeparture() != null) {
                        dateCompareTwo = bus.getEstimatedDeparture();
                    } else {
                        dateCompareTwo = new Date(-1);
                    }

                    long diff = dateCompareTwo.getTime() - dateCompareOne.getTime();

                    // toMinutes truncates toward zero, so a bus up to 59 seconds late still
                    // counts: -59,000 ms gives 0 and is kept, while -60,000 ms gives -1 and is
                    // dropped.
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);

                    if (minutes >= 0) {
                        cloneStop.addBus(bus);
                    }
                }
            }
            singleStopListAdapter = new SingleStopListAdapter(getActivity(), R.layout.single_stop_list_item,
                    cloneStop.getBuses().getBuses());
            singleStopListAdapter.notifyDataSetChanged();
            singleStopListView.setAdapter(singleStopListAdapter);
            // The no-service label is shown when the filter leaves no buses, for example when no
            // route is selected.
            if (cloneStop.getBuses().getBuses().size() <= 0) {
                getActivity().findViewById(R.id.no_service_at_stop).setVisibility(View.VISIBLE);
            } else {
                getActivity().findViewById(R.id.no_service_at_stop).setVisibility(View.INVISIBLE);
            }
        }
    }
}
