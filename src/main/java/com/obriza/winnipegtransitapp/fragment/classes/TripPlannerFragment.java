/*
 * Lets the user pick an origin, a destination, a day (today or tomorrow), a time and an
 * arrive/depart mode, then fetches trip plans off the main thread and shows them in a new
 * fragment. Tapping a location field launches LocationSearch for a result. onActivityResult stores
 * the returned Location in origin or destination, and fillLocations repaints the fields, flagging
 * both when their keys match. The search button validates the input, builds PlannerParameters and
 * starts GetPlansTask, whose onPostExecute turns each Plan into a titled SinglePlanFragment page
 * inside a TripPlansFragment. onPause cancels a running task, so its result is not delivered once
 * the fragment is in the background.
 */
package com.obriza.winnipegtransitapp.fragment.classes;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obriza.winnipegtransitapp.ApiHandler;
import com.obriza.winnipegtransitapp.R;
import com.obriza.winnipegtransitapp.transit.classes.Location;
import com.obriza.winnipegtransitapp.transit.classes.Plan;
import com.obriza.winnipegtransitapp.transit.classes.PlannerParameters;
import com.obriza.winnipegtransitapp.transit.classes.Plans;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TripPlannerFragment extends Fragment {

    Spinner arriveDepartSpinner;
    TimePicker planTimePicker;
    /**
     * Set only in onActivityResult and kept across view re-creation, so onResume can repaint them;
     * each stays null until the user picks one.
     */
    Location origin, destination;
    TextView originTextView, destinationTextView, infoTextView;
    LinearLayout originLayout, destinationLayout;
    RelativeLayout searchingLayout;
    ProgressBar progressBar;

    /**
     * Last task started by the search button, kept so onPause can cancel it. It stays non-null
     * after the task finishes, so onPause also hides the loading overlay then.
     */
    AsyncTask<PlannerParameters, Integer, Plans> tripPlannerTask;

    public TripPlannerFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tripPlannerTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so a late result does not replace the
            // fragment; passing true also interrupts the thread running the request.
            tripPlannerTask.cancel(true);
            searchingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView inflates fresh views each time it runs, for example on returning from the
        // plans screen with Back, so the stored locations are written into them again here.
        fillLocations();
    }

    /**
     * Writes each chosen location's toString into its field. Keys are compared only when both
     * locations are set: a match puts the error background and message on both fields, otherwise
     * the normal styling is restored and the message hidden.
     */
    private void fillLocations() {
        if (origin != null) originTextView.setText(origin.toString());
        if (destination != null)
            destinationTextView.setText(destination.toString());

        if (origin != null && destination != null) {
            if (origin.getKey().equals(destination.getKey())) {
                originLayout.setBackgroundResource(R.drawable.bg_form_rounded_error);
                destinationLayout.setBackgroundResource(R.drawable.bg_form_rounded_error);
                infoTextView.setVisibility(View.VISIBLE);
                infoTextView.setText("Same location specified for origin and destination.");
            } else {
                originLayout.setBackgroundResource(R.drawable.bg_form_rounded);
                destinationLayout.setBackgroundResource(R.drawable.bg_form_rounded);
                infoTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.trip_planner_layout, container,
                false);

        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_plans_progressbar);

        searchingLayout = (RelativeLayout) rootView.findViewById(R.id.loading_plans_layout);
        // Hidden until a search starts; INVISIBLE still takes up its space in the layout.
        searchingLayout.setVisibility(View.INVISIBLE);

        infoTextView = (TextView) rootView.findViewById(R.id.trip_info_view);

        originLayout = (LinearLayout) rootView
                .findViewById(R.id.originLayout);
        destinationLayout = (LinearLayout) rootView
                .findViewById(R.id.destinationLayout);

        originTextView = (TextView) rootView.findViewById(R.id.origin);
        destinationTextView = (TextView) rootView.findViewById(R.id.destination);

        // This calendar is read once here and also serves as "today" for the search button, so the
        // sent date follows when the view was created rather than when Search is tapped.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        planTimePicker = (TimePicker) rootView.findViewById(R.id.plan_time_picker);
        planTimePicker.setCurrentHour(hour);
        planTimePicker.setCurrentMinute(minute);

        arriveDepartSpinner = (Spinner) rootView.findViewById(R.id.arrive_depart_spinner);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this.getActivity()
                , R.array.arrive_depart_array, R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        arriveDepartSpinner.setAdapter(spinnerAdapter);

        if (arriveDepartSpinner != null) {
            // Index 1 of arrive_depart_array is the default mode. The search handler maps the
            // label text, not the index, so reordering the array changes the default but not the
            // mapping.
            arriveDepartSpinner.setSelection(1);
        }

        originLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                originLayout.setBackgroundResource(R.drawable.bg_form_rounded);
                Intent originIntent = new Intent(getActivity(), LocationSearch.class);
                // Request code 1 tells onActivityResult that the result is the origin, and code 2
                // below marks the destination. The background is reset first to clear any earlier
                // error styling.
                startActivityForResult(originIntent, 1);
            }
        });

        destinationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destinationLayout.setBackgroundResource(R.drawable.bg_form_rounded);
                Intent destinationIntent = new Intent(getActivity(), LocationSearch.class);
                startActivityForResult(destinationIntent, 2);
            }
        });

        rootView.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both locations must be set. Otherwise the else branch flags whichever one is
                // missing and no request is sent.
                if (origin != null && destination != null) {
                    infoTextView.setVisibility(View.GONE);
                    // The overlay is shown before the key check and hidden again on a match, so it
                    // stays up only while a request runs.
                    searchingLayout.setVisibility(View.VISIBLE);
                    if (origin.getKey().equals(destination.getKey())) {
                        searchingLayout.setVisibility(View.GONE);
                        infoTextView.setVisibility(View.VISIBLE);
                        originLayout.setBackgroundResource(R.drawable.bg_form_rounded_error);
                        destinationLayout.setBackgroundResource(R.drawable.bg_form_rounded_error);
                        infoTextView.setText("Same location specified for origin and destination.");
                    } else {
                        // The plan date is sent as yyyy-MM-dd, taken from the view-creation
                        // calendar or from one day after it.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String planDate, planTime, arriveDepart;
                        if (((RadioButton) rootView.findViewById(R.id.today_radio_button)).isChecked()) {
                            planDate = sdf.format(calendar.getTime());
                        } else {
                            // Work on a copy so repeated searches don't keep advancing the date
                            Calendar tomorrow = (Calendar) calendar.clone();
                            tomorrow.add(Calendar.DATE, 1);
                            planDate = sdf.format(tomorrow.getTime());
                        }

                        if (planTimePicker != null) {
                            // Zero-padded 24-hour time; for example, hour 9 and minute 5 give
                            // "09:05".
                            planTime = String.format("%02d:%02d", planTimePicker.getCurrentHour(), planTimePicker.getCurrentMinute());
                        } else {
                            planTime = null;
                        }

                        // Maps the spinner's visible label, ignoring case, to the API value. Any
                        // label not listed here falls back to depart-after.
                        if (arriveDepartSpinner.getSelectedItem().toString().equalsIgnoreCase("Arrive After")) {
                            arriveDepart = "arrive-after";
                        } else if (arriveDepartSpinner.getSelectedItem().toString().equalsIgnoreCase("Arrive Before")) {
                            arriveDepart = "arrive-before";
                        } else if (arriveDepartSpinner.getSelectedItem().toString().equalsIgnoreCase("Depart After")) {
                            arriveDepart = "depart-after";
                        } else if (arriveDepartSpinner.getSelectedItem().toString().equalsIgnoreCase("Depart Before")) {
                            arriveDepart = "depart-before";
                        } else {
                            arriveDepart = "depart-after";
                        }

                        PlannerParameters plannerParameters = new PlannerParameters(getActivity(), origin, destination, planDate, planTime, arriveDepart);
                        // Kept so onPause can cancel it; each tap starts a new task and leaves any
                        // earlier one running.
                        tripPlannerTask = new GetPlansTask().execute(plannerParameters);
                    }
                } else {
                    if (origin == null) {
                        originLayout.setBackgroundResource(R.drawable.bg_form_rounded_error);
                        originTextView.setText("Choose an origin");
                    }
                    if (destination == null) {
                        destinationLayout.setBackgroundResource(R.drawable.bg_form_rounded_error);
                        destinationTextView.setHint("Choose a destination");
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Fetches plans with ApiHandler on a background thread. Back on the UI thread it either opens
     * the plans screen or shows a no-results message.
     */
    private class GetPlansTask extends AsyncTask<PlannerParameters, Integer, Plans> {

        @Override
        protected Plans doInBackground(PlannerParameters... parameters) {
            Plans plans = null;

            try {
                ApiHandler apiHandler = new ApiHandler();
                // Any exception from the request is printed and becomes a null result, which
                // onPostExecute treats the same as finding no plans.
                plans = apiHandler.getTripPlans(parameters[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return plans;
        }

        @Override
        public void onPostExecute(Plans plans) {
            ArrayList<String> titles = new ArrayList<String>();
            ArrayList<Fragment> fragments = new ArrayList<Fragment>();
            // A non-null but empty plan list still opens the plans screen, with no pages.
            if (plans != null && plans.getPlans() != null) {
                for (Plan plan : plans.getPlans()) {
                    String startTime = "", endTime = "";
                    try {
                        // Each title is the start and end time in 12-hour form; for example, a
                        // time part of 14:05:00 gives "02:05 PM". A time that fails to parse
                        // leaves its part empty in the title.
                        startTime = "" + new SimpleDateFormat("hh:mm a").format
                                (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(plan.getTimes().getStart()));
                        endTime = "" + new SimpleDateFormat("hh:mm a").format
                                (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(plan.getTimes().getEnd()));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    titles.add(startTime + " - " + endTime);
                    // Each page gets its plan plus the searched origin and destination.
                    fragments.add(new SinglePlanFragment().newInstance(plan, origin, destination));
                }
                Fragment fragment = new TripPlansFragment().newInstance(titles, fragments);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Replaces the planner in main_content and adds the change to the back stack, so
                // Back returns here and onResume repaints the locations. commitAllowingStateLoss
                // lets the commit go through even after the activity has saved its state.
                ft.replace(R.id.main_content, fragment, "TRIP_PLANS_FRAGMENT_TAG");
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            } else {
                searchingLayout.setVisibility(View.GONE);
                infoTextView.setVisibility(View.VISIBLE);
                infoTextView.setText("No trips were found. Please review your trip plan.");
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && resultIntent.getSerializableExtra("location") != null) {
                origin = (Location) resultIntent.getSerializableExtra("location");
                if (origin != null) {
                    fillLocations();
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK && resultIntent.getSerializableExtra("location") != null) {
                destination = (Location) resultIntent.getSerializableExtra("location");
                if (destination != null) {
                    fillLocations();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle("Trip Planner");
        // Makes the activity rebuild its options menu for this screen.
        getActivity().invalidateOptionsMenu();
    }
}
