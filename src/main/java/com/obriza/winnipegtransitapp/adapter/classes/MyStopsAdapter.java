/*
 * Shows the user's saved stops as cards in a RecyclerView and handles taps on them. The adapter
 * fills each card from the Stop at its position, and each view holder keeps a reference to the
 * same stop list and to the owning MyStopsFragment. A tap opens SingleStopFragment for that stop
 * in the activity's main content area. A long press checks the database for the stop and offers
 * Rename and Remove dialogs, which write through MySQLiteHelper and then ask the fragment to
 * reload its list with runMyStopsTask.
 */
package com.obriza.winnipegtransitapp.adapter.classes;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obriza.winnipegtransitapp.MySQLiteHelper;
import com.obriza.winnipegtransitapp.R;
import com.obriza.winnipegtransitapp.TransitActivity;
import com.obriza.winnipegtransitapp.fragment.classes.MyStopsFragment;
import com.obriza.winnipegtransitapp.fragment.classes.SingleStopFragment;
import com.obriza.winnipegtransitapp.transit.classes.Stop;

import java.util.List;

public class MyStopsAdapter extends RecyclerView.Adapter<MyStopsAdapter.MyStopsViewHolder> {
    private List<Stop> stops;
    /**
     * Passed on to every view holder so that rename and remove can refresh the list afterwards; it
     * may be null, and the holders check for that before calling it.
     */
    MyStopsFragment fragment;
    Context context;

    public MyStopsAdapter(List<Stop> stops, MyStopsFragment fragment) {
        this.stops = stops;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return stops.size();
    }

    @Override
    public MyStopsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        context = viewGroup.getContext();
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.my_stops_cardview, viewGroup, false);

        // Each holder gets the adapter's own list and fragment references, so it reads the same
        // Stop objects that the adapter binds.
        return new MyStopsViewHolder(itemView, stops, fragment);
    }

    @Override
    public void onBindViewHolder(MyStopsViewHolder myStopsViewHolder, int position) {

        Stop stop = stops.get(position);

        // Puts the cross street on a second line: "Portage at Main" becomes "Portage\n@ Main".
        // Only " at " in lowercase with a space on each side is replaced, and every occurrence of
        // it is.
        myStopsViewHolder.myStopName.setText(stop.getName().replace(" at ", "\n@ "));

        // When the custom name is just the full stop name, the short name is shown instead;
        // otherwise the trimmed custom name is shown. Custom name "Home " gives "\\ Home". A
        // custom name equal to the full name gives "\\ " plus the short name. An empty custom name
        // does not match the full name, so it gives "\\ " alone.
        if (stop.getName().compareTo(stop.getCustomName()) == 0 && !stop.getCustomName().equals("")) {
            myStopsViewHolder.myStopCustomName.setText("\\\\ " + stop.getStopShortName());
        } else {
            myStopsViewHolder.myStopCustomName.setText("\\\\ " + stop.getCustomName().trim());
        }

        myStopsViewHolder.myStopNumber.setText("#" + stop.getNumber());
        String html = stop.getRoutes().getRoutesHtml();

        // The route list arrives as HTML and is rendered in the WebView. The transparent
        // background lets the card show behind the routes.
        myStopsViewHolder.myStopRoutes.loadDataWithBaseURL("fake://not/needed", html, "text/html", "utf-8", "");
        myStopsViewHolder.myStopRoutes.setBackgroundColor(Color.TRANSPARENT);



    }

    /**
     * Handles both click and long-click for the whole card, and keeps its own references to the
     * stop list, the fragment and the view's context.
     */
    public static final class MyStopsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        protected TextView myStopName, myStopNumber, myStopCustomName;
        protected WebView myStopRoutes;
        protected List<Stop> stops;
        Context context;
        MyStopsFragment myStopsFragment;

        public MyStopsViewHolder(View view, List<Stop> stops, MyStopsFragment myStopsFragment) {
            super(view);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            myStopName = (TextView) view.findViewById(R.id.myStopName);
            myStopNumber = (TextView) view.findViewById(R.id.myStopNumber);
            myStopCustomName = (TextView) view.findViewById(R.id.customNameTextView);
            myStopRoutes = (WebView) view.findViewById(R.id.myStopRoutesWebView);

            // The routes WebView gets the same long-click handler as the card, so it leads to the
            // same menu.
            myStopRoutes.setOnLongClickListener(this);
            // Swallow touches so the routes WebView doesn't scroll or react to taps
            myStopRoutes.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            this.stops = stops;
            // This context is the one cast to TransitActivity in onClick and used to build every
            // dialog and database helper below.
            context = view.getContext();
            this.myStopsFragment = myStopsFragment;

        }

        @Override
        public void onClick(View view) {
            // getPosition gives the holder's current place in the adapter, and that index picks
            // the Stop from the shared list.
            final Stop selectedStop = stops.get(getPosition());

            // The second argument is null here, so no route selection goes along with the stop.
            Fragment fragment = new SingleStopFragment().newInstance(selectedStop, null);
            // Requires the card's context to be a TransitActivity; any other context makes this
            // cast throw ClassCastException.
            FragmentTransaction transaction = ((TransitActivity) context).getFragmentManager().beginTransaction();
            transaction.replace(R.id.main_content, fragment, "SINGLE_STOP_FRAGMENT_TAG");
            // Adding the transaction to the back stack lets Back return to the My Stops list
            // instead of leaving the activity.
            transaction.addToBackStack(null);
            transaction.commit();
        }


        @Override
        public boolean onLongClick(View view) {
            final Stop selectedStop = stops.get(getPosition());
            final int stopNumber = selectedStop.getNumber();
            // The helper is opened only for this lookup and closed before the dialog appears, so
            // no connection stays open while the user decides.
            MySQLiteHelper db = new MySQLiteHelper(context);
            boolean stopExists = db.stopExists(stopNumber);
            db.close();
            final CharSequence[] options;
            // A saved stop offers Rename and Remove; a stop not in the database offers only Add.
            if (stopExists) {
                options = new CharSequence[]{"Rename","Remove"};
            }else {
                options = new CharSequence[]{"Add"};
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Stop #" + selectedStop.getNumber());
            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The chosen entry is compared with the same string literals that built the
                    // options array, which is how Rename and Remove each reach their dialog.
                    if(options[which] == "Rename") {
                        renameStopCustomName(selectedStop.getNumber(), selectedStop.getCustomName());
                    }else if(options[which] == "Remove"){
                        removeStopFromMyStops(stopNumber);
                    }
                }
            });
            builder.show();

            // Returning true consumes the long press, so the card's click handler does not also
            // fire.
            return true;
        }
        /**
         * Shows an edit box filled with the current custom name. On Save the text is stored for
         * this stop number, the list is reloaded through the fragment when one is present, and a
         * toast confirms the change. Cancel, or dismissing the dialog, changes nothing.
         */
        private void renameStopCustomName(final int stopNumber, final String customName){
            LayoutInflater li = LayoutInflater.from(context);
            View promptView = li.inflate(R.layout.save_stop_dialog, null);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setView(promptView);

            final EditText input = (EditText) promptView.findViewById(R.id.stop_custom_name_text);
            input.setText(customName);

            alertDialogBuilder
                    .setTitle("Rename stop #"+ stopNumber  +" as:")
                    .setCancelable(true)
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MySQLiteHelper db = new MySQLiteHelper(context);
                            // The text is passed on exactly as typed with no trimming;
                            // onBindViewHolder trims it only for display.
                            db.renameStop(stopNumber, input.getText().toString());
                            db.close();
                            if(myStopsFragment != null) {
                                myStopsFragment.runMyStopsTask();
                            }
                            Toast.makeText(context, "Stop #" + stopNumber + " was successfully renamed", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();

            // Requests the soft keyboard when the dialog opens so the name can be edited straight
            // away; this is set on the window before show.
            alertDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            alertDialog.show();

        }

        /**
         * Asks for confirmation first. On Remove the row for this stop number is deleted, and the
         * fragment's reload is what makes the card disappear from the list.
         */
        private void removeStopFromMyStops(final int stopNumber) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            alertDialogBuilder
                    .setTitle("Remove stop #"+ stopNumber  +"?")
                    .setCancelable(true)
                    .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MySQLiteHelper db = new MySQLiteHelper(context);
                            db.deleteStop(stopNumber);
                            db.close();
                            if(myStopsFragment != null) {
                                myStopsFragment.runMyStopsTask();
                            }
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
