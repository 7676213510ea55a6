/*
 * Lets the user pick a transit location. Typing at least three non-blank characters into the
 * autocomplete field queries the API on a background task, while shorter text shows the stored
 * list of recent picks. The text watcher, the background task and the click handler share the last
 * result in locations and the prefix in locationPrevText to decide when a new query is needed.
 * Tapping a row adds it to the recent list, returns it to the caller as the "location" extra and
 * finishes.
 */
package com.obriza.winnipegtransitapp.fragment.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.obriza.winnipegtransitapp.ApiHandler;
import com.obriza.winnipegtransitapp.InternalStorage;
import com.obriza.winnipegtransitapp.R;
import com.obriza.winnipegtransitapp.adapter.classes.LocationsListAdapter;
import com.obriza.winnipegtransitapp.transit.classes.Location;
import com.obriza.winnipegtransitapp.transit.classes.Locations;

import java.util.ArrayList;

public class LocationSearch extends Activity {

	/**
	 * Last search result, left null after a failed query; a null value or a list of exactly ten
	 * items makes the next edit query again.
	 */
	Locations locations;
	AsyncTask<String, Integer, Locations> locationsTask;
	
	private AutoCompleteTextView locationAutoCompleteTextView;
	private TextView recentTextView;
	ListView locationsStopListView;
	ArrayList<Location> recentLocations;
	/**
	 * Text as it stood before the edit that followed a ten-item result; later edits that extend
	 * this prefix can skip querying.
	 */
	String locationPrevText;
	
	private Toolbar toolbar;
	LocationsListAdapter locationsListAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_search_layout);
		
		locationAutoCompleteTextView = (AutoCompleteTextView)findViewById(R.id.autoCompleteLocation);
		recentTextView = (TextView)findViewById(R.id.recentTextView);
		locationAutoCompleteTextView.addTextChangedListener(locationTextWatch);
		locationsStopListView = (ListView)findViewById(R.id.locationsResult);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar); 
	
		if (toolbar != null) {
			toolbar.setTitle(R.string.LocationLookup);
		}
		
		if (InternalStorage.readRecentLocationResults(getApplicationContext()) != null) {
			recentLocations = (ArrayList<Location>) InternalStorage.readRecentLocationResults(getApplicationContext());
		}
		
		// Falls back to an empty list when storage returns nothing, so the adapter and the click
		// handler never iterate null.
		if (recentLocations == null) {
			recentLocations = new ArrayList<Location>();
		}
		
		locationsListAdapter = new LocationsListAdapter(getApplicationContext(), R.layout.single_location_list_item, recentLocations);
		locationsStopListView.setAdapter(locationsListAdapter);
		
		locationsStopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			
				InputMethodManager imm = 
					(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				
				imm.hideSoftInputFromWindow(
						locationAutoCompleteTextView.getWindowToken(), 0);
				
				Location location = (Location)parent.getItemAtPosition(position);
			
				Intent intent = new Intent();
				intent.putExtra("location", location);
				
				// Duplicates are matched by key; an entry already present keeps its position and
				// storage is not rewritten.
				boolean locationExists = false;
				for (Location loc: recentLocations) {
					if (loc.getKey().equals(location.getKey())) {
						locationExists = true;
						break;
					}
				}
				
				if (!locationExists) {
					recentLocations.add(0, location);
					// Keeps at most ten recents: with ten stored, inserting a new one gives size
					// 11 and subList(10, 11) drops the oldest.
					if (recentLocations.size() > 10) {
						recentLocations.subList(10, recentLocations.size()).clear();
					}
					
					InternalStorage.writeRecentLocationResults(getApplicationContext(), recentLocations);
				}
				
				LocationSearch.this.setResult(Activity.RESULT_OK, intent);
				LocationSearch.this.finish();
				
				
			}
			
		});
	
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Cancelling stops a query whose result would otherwise replace the list after the user
		// has left.
		if (locationsTask != null) {
			locationsTask.cancel(true);
		}
	}
	
	private class GetLocationsTask extends AsyncTask<String, Integer, Locations> {

		@Override
		protected void onPostExecute(Locations result) {
			recentTextView.setVisibility(View.GONE);
			
			// Stored even when null, so a failed query makes the next edit search again; the
			// adapter is only replaced for a non-null list.
			locations = result;
			
			if (result != null && result.getLocations() != null) {
				
				locationsListAdapter = new LocationsListAdapter(getApplicationContext(), R.layout.single_location_list_item, result.getLocations());
				locationsListAdapter.notifyDataSetChanged();
				locationsStopListView.setAdapter(locationsListAdapter);
			}
			
		}

		@Override
		protected Locations doInBackground(String... params) {
			Locations results = null;
			try {
				ApiHandler apiHandler = new ApiHandler();
				results = apiHandler.getLocations(params[0]);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return results;
		}
		
	}
	
	final TextWatcher locationTextWatch = new TextWatcher() {
		private String prevText;
	
		public void afterTextChanged(Editable s) {

			// Too short to search: show the recent locations instead
			if (locationAutoCompleteTextView.getText().toString().trim().length() < 3) {
				recentTextView.setVisibility(View.VISIBLE);
				
				locationsListAdapter = new LocationsListAdapter(getApplicationContext(), R.layout.single_location_list_item, recentLocations);
				locationsListAdapter.notifyDataSetChanged();
				locationsStopListView.setAdapter(locationsListAdapter);
			}
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        	prevText = locationAutoCompleteTextView.getText().toString();
        	// Records the prefix only when the last result held exactly ten locations, since a
        	// ten-item result always forces a fresh query below.
        	if (locations != null && locations.getLocations() != null && locations.getLocations().size() == 10) {
        		locationPrevText = locationAutoCompleteTextView.getText().toString();
        	}
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        	// Each qualifying edit may start a new task without cancelling earlier ones, so the
        	// last task to finish sets the list.
        	if (locationAutoCompleteTextView.getText().toString().trim().length() > 2) {
        		String currentText = locationAutoCompleteTextView.getText().toString().trim();
        		if (locations == null) {
        			locationsTask = new GetLocationsTask().execute(locationAutoCompleteTextView.getText().toString().trim());
        		} else if (locations.getLocations() == null) {
        			
        			// With an empty last result, a query runs only when no prefix is recorded or
        			// the text still starts with it.
        			if (locationPrevText == null || currentText.startsWith(locationPrevText)) {
        				locationsTask = new GetLocationsTask().execute(locationAutoCompleteTextView.getText().toString().trim());
        			} 
        			
        		} else if (locations.getLocations().size() == 10) {
        			locationsTask = new GetLocationsTask().execute(locationAutoCompleteTextView.getText().toString().trim());
        		} else {
        			
        			// Example: ten results for "main", then typing "s" queries "mains" and gets
        			// four; typing "t" gives "mainst", which starts with "main" and is longer, so
        			// no query runs, but deleting back to "mai" fails the check and queries again.
        			if (locationPrevText != null && currentText.startsWith(locationPrevText) && 
        					currentText.length() >= locationPrevText.length()+1) {
        			} else {
        				locationsTask = new GetLocationsTask().execute(locationAutoCompleteTextView.getText().toString().trim());
        			}
        		}
        	}
        }
	};
}
