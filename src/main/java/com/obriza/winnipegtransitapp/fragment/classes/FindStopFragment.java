/*
 * Lets the user type a five-digit stop number and look it up. A valid entry disables the field,
 * shows a loading overlay and starts a background task. The task takes the stop's routes from a
 * cached file or the API, marks every route selected and fetches the stop schedule for a
 * configurable number of hours ahead. On success, onPostExecute replaces the main content with
 * SingleStopFragment, passing the stop and the selected route numbers. On failure it hides the
 * overlay, re-enables the field and shows the invalid-stop message.
 */
package com.obriza.winnipegtransitapp.fragment.classes;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obriza.winnipegtransitapp.ApiHandler;
import com.obriza.winnipegtransitapp.Constants;
import com.obriza.winnipegtransitapp.InternalStorage;
import com.obriza.winnipegtransitapp.R;
import com.obriza.winnipegtransitapp.TransitActivity;
import com.obriza.winnipegtransitapp.transit.classes.Route;
import com.obriza.winnipegtransitapp.transit.classes.Routes;
import com.obriza.winnipegtransitapp.transit.classes.Stop;
import com.obriza.winnipegtransitapp.transit.classes.StopSchedule;

import java.util.ArrayList;

public class FindStopFragment extends Fragment {

    /**
     * Route numbers filled on the background thread in doInBackground and read in onPostExecute
     * when building the next fragment.
     */
    ArrayList<Integer> selectedRoutes = new ArrayList<>();
    EditText stopText;
    TextView invalidTextView;
    private RelativeLayout findStopLayout;
    ProgressBar progressBar;
    RelativeLayout searchingLayout;
    public FindStopFragment() { }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.find_stop_fragment, container, false);

        findStopLayout = (RelativeLayout) rootView.findViewById(R.id.find_stop_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_finding_stop);
        searchingLayout = (RelativeLayout) rootView.findViewById(R.id.loading_finding_stop_layout);
        searchingLayout.setVisibility(View.INVISIBLE);
        invalidTextView = (TextView) rootView.findViewById(R.id.invalid_stop_text);
        getActivity().setTitle("Find Stop");
        stopText = (EditText) rootView.findViewById(R.id.find_stop_text);
        // Touching the background hides the soft keyboard; returning true consumes the touch.
        findStopLayout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent m){
                hideKeyboard(v);
                return true;
            }
        });

        rootView.findViewById(R.id.find_stop_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String stopNumberString = stopText.getText().toString();

                // Only the length is checked: "12345" starts a search, while "1234" shows the
                // invalid-stop message.
                if(stopNumberString.length() == 5){
                    ((TransitActivity) getActivity()).hideKeyboard();
                    // Disabled for the search and enabled again only on the failure path in
                    // onPostExecute.
                    stopText.setEnabled(false);
                    int stopNumber = Integer.parseInt(stopNumberString);
                    runGetStopRoutesTask(stopNumber);
                } else{
                    invalidTextView.setText(Constants.INVALID_STOP_NUMBER);
                    stopText.setEnabled(true);
                }
            }
        });

        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit clears a previous error message.
                invalidTextView.setText("");
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        stopText.addTextChangedListener(textWatcher);

        return rootView;
    }

    private void hideKeyboard(View view){
        InputMethodManager inputMethodManager =
                (InputMethodManager) getActivity().getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // Uses the touched view's window token to dismiss the keyboard for that window.
        inputMethodManager.hideSoftInputFromWindow(
                view.getWindowToken(), 0);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Find Stop");
        // Sets the title again and invalidates the options menu so the activity rebuilds it for
        // this screen.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    AsyncTask<Integer, Integer, Stop> getStopRoutesTask;

    /**
     * Shows the loading overlay and clears any error before starting the lookup for the given stop
     * number.
     */
    private void runGetStopRoutesTask(int stopNumber){
        searchingLayout.setVisibility(View.VISIBLE);
        invalidTextView.setText("");
        getStopRoutesTask = new GetStopRoutesTask().execute(stopNumber);
    }

    private class GetStopRoutesTask extends AsyncTask<Integer, Integer, Stop>{

        @Override
        protected void onPostExecute(Stop stop) {
            if(stop != null){
                // The fragment may have been detached while the task ran. In that case
                // getActivity() would be null, so the transaction is skipped.
                if(isAdded()) {
                    Fragment fragment = new SingleStopFragment().newInstance(stop, selectedRoutes);
                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                    ft.replace(R.id.main_content, fragment, "SINGLE_STOP_FRAGMENT_TAG");
                    // Adding to the back stack lets Back return to this search screen.
                    // commitAllowingStateLoss lets the commit go through even after the activity
                    // has saved its state.
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();
                }
            } else{
                searchingLayout.setVisibility(View.INVISIBLE);
                stopText.setEnabled(true);
                invalidTextView.setText(Constants.INVALID_STOP_NUMBER);
            }
        }

        @Override
        protected Stop doInBackground(Integer... integers) {
                ApiHandler apiHandler = new ApiHandler();

                int stopNumber = integers[0];
                Stop stop = new Stop();

                try {

                    Routes routes = null;
                    // With no cached file, the API is asked for the stop's routes. A null or empty
                    // result is treated as an invalid stop and returns null.
                    if(!InternalStorage.stopFileExists(getActivity(), stopNumber)){
                        routes = apiHandler.getRoutes(stopNumber);
                        if(routes == null || routes.getRoutes() == null || !(routes.getRoutes().size() > 0)){
                            return null;
                        }
                    } else{
                        Stop cachedStop =  (Stop) InternalStorage.readCachedStop(getActivity(), stopNumber);
                        // A cached file that cannot be read is deleted, routes stays null, and the
                        // fallback below queries the API.
                        if(cachedStop == null){
                            InternalStorage.deleteCachedStop(getActivity(), stopNumber);
                        } else{
                            routes = cachedStop.getRoutes();
                        }
                    }

                    // A fallback for when the cache gave no routes or an empty list.
                    if(routes == null || !(routes.getRoutes().size() > 0)){
                        routes = apiHandler.getRoutes(stopNumber);
                    }

                    // A fresh list on each run; every route is marked selected and its number
                    // recorded for the next screen.
                    selectedRoutes = new ArrayList<>();
                    for(Route r : routes.getRoutes()){
                        r.setSelected(true);
                        selectedRoutes.add(r.getNumber());
                    }

                    // Defaults to 2 hours ahead. If reading the preference fails, the default is
                    // kept.
                    int schedule_hours_ahead = 2;
                    try {
                        schedule_hours_ahead = PreferenceManager.getDefaultSharedPreferences(
                                getActivity()).getInt("pref_key_nearby_stop_schedule_time_range",
                                2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A null schedule counts as a failed lookup. Otherwise the schedule's own stop
                    // replaces the empty Stop, and the schedule and routes are attached to it.
                    StopSchedule ss = apiHandler.getStopSchedule(stopNumber, "", schedule_hours_ahead);
                    if(ss == null){
                        return null;
                    } else{
                        stop = ss.getStop();
                        stop.setStopSchedule(ss);
                        stop.setRoutes(routes);
                    }

                } catch(Exception e){
                    e.printStackTrace();
                    return null;
                }

                return stop;
        }
    }
}
