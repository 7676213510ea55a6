/*
 * Shows nearby stops as cards with name, number, distance, route list and a marker for stops
 * already saved in My Stops. Each bind queries the database to set that marker and reads a shared
 * preference to choose between walking and direct distance. Tapping a card opens
 * SingleStopFragment with the stop and the route numbers the adapter was given. A long press
 * offers to add the stop to My Stops under a chosen name, or to remove it. Either choice updates
 * the marker on the pressed view directly instead of rebinding the list.
 */
package com.obriza.winnipegtransitapp.adapter.classes;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obriza.winnipegtransitapp.MySQLiteHelper;
import com.obriza.winnipegtransitapp.R;
import com.obriza.winnipegtransitapp.TransitActivity;
import com.obriza.winnipegtransitapp.fragment.classes.SingleStopFragment;
import com.obriza.winnipegtransitapp.transit.classes.Distances;
import com.obriza.winnipegtransitapp.transit.classes.Stop;

import java.util.ArrayList;
import java.util.List;

public class NearbyStopsAdapter extends RecyclerView.Adapter<NearbyStopsAdapter.NearbyStopsViewHolder> {
    private List<Stop> stops;
    /**
     * Route numbers passed through to SingleStopFragment on tap; the adapter itself only forwards
     * them.
     */
    private ArrayList<Integer> selectedRoutes;
    Context context;


    public NearbyStopsAdapter(List<Stop> stops, ArrayList<Integer> selectedRoutes) {
        this.stops = stops;
        this.selectedRoutes = selectedRoutes;
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    @Override
    public NearbyStopsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The context is captured here because onBindViewHolder needs it for the database and the
        // preferences. RecyclerView creates a holder before binding it, so the context is set by
        // the time binding runs.
        context = viewGroup.getContext();
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.nearyby_cardview, viewGroup, false);

        return new NearbyStopsViewHolder(itemView, stops, selectedRoutes);
    }

    @Override
    public void onBindViewHolder(NearbyStopsViewHolder nearbyStopsViewHolder, int position) {

        Stop stop = stops.get(position);
        String stopName = stop.getName().replace(" at ", "\n@ ");

        nearbyStopsViewHolder.nearbyStopName.setText(stopName);
        nearbyStopsViewHolder.nearbyStopNumber.setText("#" + stop.getNumber());
        // Every bind opens, queries and closes a helper just to decide whether the saved-stop
        // marker is shown.
        MySQLiteHelper db = new MySQLiteHelper(context);
        boolean stopExists = db.stopExists(stop.getNumber());
        db.close();
        if(stopExists){
            nearbyStopsViewHolder.nearbyFavoriteImageView.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the marker's space, so the card layout stays the
            // same whether or not the stop is saved.
            nearbyStopsViewHolder.nearbyFavoriteImageView.setVisibility(View.INVISIBLE);
        }
        // Red with zero alpha, i.e. no visible background
        nearbyStopsViewHolder.nearbyFavoriteImageView.setBackgroundColor(0x00FF0000);

        Distances distances = stop.getDistances();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference defaults to walking distance when it has never been set. With walking 350
        // and direct 280, the card shows "(350 m)" when the preference is on and "(280 m)" when it
        // is off.
        boolean walkingDistance = sharedPreferences.getBoolean("pref_key_nearby_stop_walking", true);

        // When the stop has no distances, the distance text is left as it already is.
        if(distances != null) {
            if (walkingDistance) {
                nearbyStopsViewHolder.nearbyDistance.setText("(" + distances.getWalking() + " m)");
            } else {
                nearbyStopsViewHolder.nearbyDistance.setText("(" + distances.getDirect() + " m)");
            }
        }

        // When the stop has no routes, the WebView is not loaded.
        if( stop.getRoutes() != null) {
            String html = stop.getRoutes().getRoutesHtml();
            nearbyStopsViewHolder.nearbyStopRoutes.loadDataWithBaseURL("fake://not/needed", html, "text/html", "utf-8", "");
            nearbyStopsViewHolder.nearbyStopRoutes.setBackgroundColor(Color.TRANSPARENT);
        }


    }

    public static final class NearbyStopsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        protected TextView nearbyStopName, nearbyStopNumber, nearbyDistance;
        protected WebView nearbyStopRoutes;
        protected ImageView nearbyFavoriteImageView;
        protected List<Stop> stops;
        protected ArrayList<Integer> selectedRoutes;
        Context context;

        public NearbyStopsViewHolder(View view, List<Stop> stops, ArrayList<Integer> selectedRoutes) {
            super(view);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            nearbyStopName = (TextView) view.findViewById(R.id.nearbyStopName);
            nearbyStopNumber = (TextView) view.findViewById(R.id.nearbyStopNumber);
            nearbyStopRoutes = (WebView)view.findViewById(R.id.routesWebView);
            nearbyDistance = (TextView)view.findViewById(R.id.stop_distance);
            nearbyFavoriteImageView = (ImageView)view.findViewById(R.id.favoriteImageView);


            this.stops = stops;
            this.selectedRoutes = selectedRoutes;
            context = view.getContext();
            // The routes WebView shares the card's long-click handler, so it opens the same add or
            // remove menu.
            nearbyStopRoutes.setOnLongClickListener(this);
            // Swallow touches so the routes WebView doesn't scroll or react to taps
            nearbyStopRoutes.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }


        @Override
        public void onClick(View view) {
            final Stop selectedStop = stops.get(getPosition());
            // Clears any schedule held on the shared Stop object before handing it to the
            // single-stop screen.
            selectedStop.setStopSchedule(null);

            // Unlike the My Stops list, this passes the selected route numbers along with the
            // stop.
            Fragment fragment = new SingleStopFragment().newInstance(selectedStop, selectedRoutes);
            FragmentTransaction transaction = ((TransitActivity)context).getFragmentManager().beginTransaction();
            transaction.replace(R.id.main_content, fragment, "SINGLE_STOP_FRAGMENT_TAG");
            transaction.addToBackStack(null);
            // commitAllowingStateLoss does not throw if the activity has already saved its state,
            // but the transaction can then be lost when that state is restored.
            transaction.commitAllowingStateLoss();
        }

        @Override
        public boolean onLongClick(View view) {
            final Stop selectedStop = stops.get(getPosition());
            // Keeps the pressed view so the dialogs can find the saved-stop marker afterwards.
            // That view is either the card or its routes WebView, whichever was long-pressed.
            final View fView = view;
            final int stopNumber = selectedStop.getNumber();
            MySQLiteHelper db = new MySQLiteHelper(context);
            boolean stopExists = db.stopExists(stopNumber);
            db.close();
            final CharSequence[] options;
            // Only one option is ever shown: remove if the stop is already saved, add otherwise.
            if (stopExists) {
                options = new CharSequence[]{"Remove from My Stops"};
            }else {
                options = new CharSequence[]{"Add to My Stops"};
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Stop #" + selectedStop.getNumber());
            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The chosen entry is compared with the same literals that built the options
                    // array, so each option reaches its own dialog.
                    if(options[which] == "Add to My Stops") {
                        addStopToMyStops(selectedStop, fView);
                    }else if(options[which] == "Remove from My Stops"){
                        removeStopFromMyStops(stopNumber, fView);
                    }
                }
            });
            builder.show();

            // Returning true consumes the long press, so onClick does not also open the stop.
            return true;
        }

        /**
         * Prompts for a name, filled in with the stop's full name. On Save the typed text becomes
         * the Stop's custom name, which changes the object shared with the list. The stop is then
         * written to the database and the marker is shown.
         */
        private void addStopToMyStops(Stop stop, View view){
            LayoutInflater li = LayoutInflater.from(context);
            View promptView = li.inflate(R.layout.save_stop_dialog, null);
            final View fView = view;

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setView(promptView);

            final Stop stopTo = stop;

            final EditText input = (EditText) promptView.findViewById(R.id.stop_custom_name_text);
            input.setText(stopTo.getName());

            alertDialogBuilder
                    .setTitle("Save stop #"+ stopTo.getNumber()  +" as:")
                    .setCancelable(true)
                    .setPositiveButton("Save",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MySQLiteHelper db = new MySQLiteHelper(context);
                            stopTo.setCustomName(input.getText().toString());
                            db.addStop(stopTo);
                            db.close();
                            // The marker is found under the pressed view and updated in place,
                            // with no call to the adapter to rebind the card.
                            ImageView imageView = (ImageView)fView.findViewById(R.id.favoriteImageView);
                            imageView.setVisibility(View.VISIBLE);
                            Toast.makeText(context, "Stop #"+ stopTo.getNumber() + " was successfully added", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();

            // Requests the soft keyboard when the dialog opens so the name can be typed at once.
            alertDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            alertDialog.show();

        }
        /**
         * Asks for confirmation, then deletes the saved stop by number and hides the marker on the
         * pressed view.
         */
        private void removeStopFromMyStops(final int stopNumber, View view) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            final View fView = view;

            alertDialogBuilder
                    .setTitle("Remove stop #"+ stopNumber  +"?")
                    .setCancelable(true)
                    .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MySQLiteHelper db = new MySQLiteHelper(context);
                            db.deleteStop(stopNumber);
                            db.close();
                            ImageView imageView = (ImageView)fView.findViewById(R.id.favoriteImageView);
                            imageView.setVisibility(View.INVISIBLE);
                            Toast.makeText(context, "Stop #" + stopNumber + " was successfully removed", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

    }

}
