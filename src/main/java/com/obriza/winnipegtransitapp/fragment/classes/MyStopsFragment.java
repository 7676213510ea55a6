/*
 * Shows the user's saved stops in a vertical list, reading them from the SQLite helper on a
 * background task while a loading layout covers the list. The fragment is retained, so its adapter
 * survives view recreation and onViewCreated reuses it instead of loading again. onResume still
 * restarts the load every time the fragment resumes, cancelling any task in flight. When a load
 * finishes, the list gets a new adapter and the hosting TransitActivity resets its action bar
 * items.
 */
package com.obriza.winnipegtransitapp.fragment.classes;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obriza.winnipegtransitapp.MySQLiteHelper;
import com.obriza.winnipegtransitapp.R;
import com.obriza.winnipegtransitapp.TransitActivity;
import com.obriza.winnipegtransitapp.adapter.classes.MyStopsAdapter;
import com.obriza.winnipegtransitapp.transit.classes.Stop;

import java.util.ArrayList;

public class MyStopsFragment extends Fragment {

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Retaining the instance keeps adapter and the task field across configuration changes,
		// which lets onViewCreated skip the load.
		this.setRetainInstance(true);
		
		View rootView = inflater.inflate(R.layout.my_stops_layout, container, false);
		
		if (rootView != null) {
			initializeView(rootView);
		}
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		getActivity().setTitle("My Stops");
		getActivity().invalidateOptionsMenu();
		
		// Covers the case where onCreateView got a null view and so never bound the widgets.
		if (recyclerView == null) {
			initializeView(view);
		}
		
		if (adapter == null) {
			runMyStopsTask();
		} else {
			loadingLayout.setVisibility(View.INVISIBLE);
			recyclerView.setVisibility(View.VISIBLE);
			recyclerView.setAdapter(adapter);
		}
	}
	
	/**
	 * Cancels any running load first so that only the newest task's result is shown, then hides
	 * the list behind the loading layout.
	 */
	public void runMyStopsTask() {
		if (myStopsTask != null) {
			myStopsTask.cancel(true);
		}
		loadingLayout.setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.INVISIBLE);
		myStopsTask = new GetMyStopsTask().execute();
	}
	
	private RecyclerView recyclerView;
	ArrayList<Stop> myStops;
	private MyStopsAdapter adapter;
	
	AsyncTask<Void, Integer, ArrayList<Stop>> myStopsTask;
	
	ProgressBar progressBar;
	RelativeLayout loadingLayout;
	
	private void initializeView(View rootView) {
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.loading_my_stops);
		loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loading_my_stops_layout);
		
		recyclerView = (RecyclerView) rootView.findViewById(R.id.my_stops_rc_list);
	    LinearLayoutManager llm = new LinearLayoutManager(getActivity());
	    llm.setOrientation(LinearLayoutManager.VERTICAL);
	    recyclerView.setLayoutManager(llm);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (myStopsTask != null) {
			myStopsTask.cancel(true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (myStopsTask != null) {
			myStopsTask.cancel(true);
		}
		
		myStopsTask = new GetMyStopsTask().execute();
	}
	
	
	private class GetMyStopsTask extends AsyncTask<Void, Integer, ArrayList<Stop>> {

		@Override
		protected void onPostExecute(ArrayList<Stop> result) {
			myStops = result;
			loadingLayout.setVisibility(View.INVISIBLE);
			recyclerView.setVisibility(View.VISIBLE);
			// Checks the task held in the field, which may by now be a newer one; the adapter is
			// only replaced when that task is not cancelled, and the host must be a
			// TransitActivity for the cast below.
			if (!myStopsTask.isCancelled()) {
				
				adapter = new MyStopsAdapter(result, MyStopsFragment.this);
				adapter.notifyDataSetChanged();
				recyclerView.setAdapter(adapter);
				((TransitActivity)getActivity()).resetActionBarItems();
			}
			
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
		}

		@Override
		protected ArrayList<Stop> doInBackground(Void... params) {
			
			// The helper is created for each load and closed as soon as the stops are read.
			MySQLiteHelper db = new MySQLiteHelper(getActivity());
			
			ArrayList<Stop> stops = db.getAllStops();
			
			db.close();
			
			return stops;
		}
		
	}
	
}
