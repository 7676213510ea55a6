/*
 * Hosts the app's sections in one container, main_content, and switches between them through
 * openSection. The trip planner is a support-library fragment, while the other sections and
 * InfoFragment are platform fragments. So openSection clears both back stacks and removes the
 * other kind's fragment before placing the new one. The options menu is built from whichever
 * platform fragment is shown and from whether its loading task has finished.
 */
package com.obriza.winnipegtransitapp;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.obriza.winnipegtransitapp.fragment.classes.FindStopFragment;
import com.obriza.winnipegtransitapp.fragment.classes.MyStopsFragment;
import com.obriza.winnipegtransitapp.fragment.classes.NearbyFragment;
import com.obriza.winnipegtransitapp.fragment.classes.SingleStopFragment;
import com.obriza.winnipegtransitapp.fragment.classes.TripPlannerFragment;

/**
 * The launcher activity: Nearby Stops (0), My Stops (1), Find Stop (2) and Trip Planner (3),
 * each shown in main_content.
 */
public class TransitActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transit_activity);
		// On recreation the fragment managers restore the shown fragment themselves, so a section
		// is opened only on first creation.
		if (savedInstanceState == null) {
			openSection(0);
		}
	}

	/**
	 * Position 1 opens My Stops, 2 Find Stop and 3 Trip Planner; 0 or any other value opens Nearby
	 * Stops.
	 */
	public void openSection(int position) {
		FragmentManager fragmentManager = getFragmentManager();
		android.support.v4.app.FragmentManager supportFragmentManager = getSupportFragmentManager();
		// A null name with POP_BACK_STACK_INCLUSIVE empties the whole stack, so the new section
		// has no screens behind it.
		fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		supportFragmentManager.popBackStackImmediate(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		Fragment shown = fragmentManager.findFragmentById(R.id.main_content);
		android.support.v4.app.Fragment supportShown = supportFragmentManager.findFragmentById(R.id.main_content);
		// Both managers use the same container, so the fragment of the other kind is removed first
		// and the two never overlap there.
		if (position == 3) {
			if (shown != null) {
				// commitAllowingStateLoss lets this run after the state is saved, for example from
				// Retry, without IllegalStateException. Such a commit may be lost if the activity
				// is recreated.
				fragmentManager.beginTransaction().remove(shown).commitAllowingStateLoss();
			}
			supportFragmentManager.beginTransaction().replace(R.id.main_content, new TripPlannerFragment()).commitAllowingStateLoss();
		} else {
			if (supportShown != null) {
				supportFragmentManager.beginTransaction().remove(supportShown).commitAllowingStateLoss();
			}
			Fragment section = position == 1 ? new MyStopsFragment() : position == 2 ? new FindStopFragment() : new NearbyFragment().newInstance(0);
			fragmentManager.beginTransaction().replace(R.id.main_content, section).commitAllowingStateLoss();
		}
	}

	/**
	 * A GPS fix is preferred, with a network fix as fallback; both can be null. SecurityException
	 * (no permission) and IllegalArgumentException (provider not present) also give null.
	 */
	public Location getCurrentLocation() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	public void showEnableGPSSettings() {
		new AlertDialog.Builder(this)
				.setTitle("Location unavailable")
				.setMessage("Turn on location to find the stops near you.")
				.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	// may be called from a background task: the fragment is shown on the UI thread
	public void displayInfoFragment(final int position, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skips the swap once the activity is finishing, since this may run after a
				// background task outlived the screen.
				if (isFinishing()) {
					return;
				}
				// The position travels in the arguments so that Retry can reopen the same section.
				Bundle args = new Bundle();
				args.putInt("position", position);
				args.putString("message", message);
				InfoFragment fragment = new InfoFragment();
				fragment.setArguments(args);
				getFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commitAllowingStateLoss();
			}
		});
	}

	public void resetActionBarItems() {
		invalidateOptionsMenu();
	}

	public void hideKeyboard() {
		// The focused view supplies the window token; with nothing focused, the call is skipped.
		View view = getCurrentFocus();
		if (view != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.transit_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// With the trip planner shown, no platform fragment is in main_content, so refresh, routes
		// and favourite all stay hidden.
		Fragment shown = getFragmentManager().findFragmentById(R.id.main_content);
		// A section counts as loaded when its task has finished or was never created.
		boolean nearbyLoaded = shown instanceof NearbyFragment && isDone(((NearbyFragment) shown).getNearbyStopTask());
		boolean stopLoaded = shown instanceof SingleStopFragment && isDone(((SingleStopFragment) shown).getSingleStopTask());
		menu.findItem(R.id.action_refresh).setVisible(nearbyLoaded || stopLoaded || shown instanceof MyStopsFragment);
		menu.findItem(R.id.action_routes).setVisible(nearbyLoaded || stopLoaded);
		MenuItem favorite = menu.findItem(R.id.action_favorite);
		favorite.setVisible(shown instanceof SingleStopFragment);
		if (shown instanceof SingleStopFragment) {
			boolean isFavorite = ((SingleStopFragment) shown).isFavorite();
			favorite.setIcon(isFavorite ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
			favorite.setTitle(isFavorite ? "Remove from My Stops" : "Add to My Stops");
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A null task counts as done, as does FINISHED; PENDING and RUNNING do not.
	 */
	private static boolean isDone(AsyncTask<?, ?, ?> task) {
		return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment shown = getFragmentManager().findFragmentById(R.id.main_content);
		int id = item.getItemId();
		// Section items are matched first, whatever fragment is shown; the other items act only on
		// the fragment type they test for.
		if (id == R.id.action_nearby) {
			openSection(0);
		} else if (id == R.id.action_my_stops) {
			openSection(1);
		} else if (id == R.id.action_find_stop) {
			openSection(2);
		} else if (id == R.id.action_trip_planner) {
			openSection(3);
		} else if (id == R.id.action_refresh && shown instanceof NearbyFragment) {
			((NearbyFragment) shown).runNearbyStopsTask();
		} else if (id == R.id.action_refresh && shown instanceof SingleStopFragment) {
			((SingleStopFragment) shown).refresh = true;
			((SingleStopFragment) shown).runSingleStopTask();
		} else if (id == R.id.action_refresh && shown instanceof MyStopsFragment) {
			((MyStopsFragment) shown).runMyStopsTask();
		} else if (id == R.id.action_routes && shown instanceof NearbyFragment) {
			// The picker opens only when it is not already enabled, so a second tap does nothing.
			if (!((NearbyFragment) shown).isRoutesPickerEnabled()) {
				((NearbyFragment) shown).showRoutesPicker();
			}
		} else if (id == R.id.action_routes && shown instanceof SingleStopFragment) {
			if (!((SingleStopFragment) shown).isRoutesPickerEnabled()) {
				((SingleStopFragment) shown).showRoutesPicker();
			}
		} else if (id == R.id.action_favorite && shown instanceof SingleStopFragment) {
			((SingleStopFragment) shown).handleFavorite();
		} else {
			return super.onOptionsItemSelected(item);
		}
		// The menu is rebuilt after each handled item, so visibility and the favourite star match
		// the new state.
		invalidateOptionsMenu();
		return true;
	}

	@Override
	public void onBackPressed() {
		// the sections' screens stand on two back stacks: the platform one, then the support one
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			// Only the platform stack is popped here; with it empty, FragmentActivity pops the
			// support stack before finishing.
			getFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * A message in place of a section, with a Retry that opens the section again.
	 */
	public static class InfoFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Expects the "message" and "position" arguments that displayInfoFragment sets;
			// created without arguments, getArguments() is null and this throws.
			View rootView = inflater.inflate(R.layout.info_layout, container, false);
			((TextView) rootView.findViewById(R.id.info_description)).setText(getArguments().getString("message"));
			// Retry runs openSection, which clears both back stacks and replaces this fragment
			// with the section.
			rootView.findViewById(R.id.retry_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((TransitActivity) getActivity()).openSection(getArguments().getInt("position"));
				}
			});
			return rootView;
		}
	}

}
