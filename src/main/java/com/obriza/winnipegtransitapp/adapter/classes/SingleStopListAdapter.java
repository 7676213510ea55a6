/*
 * Lists the buses arriving at a single stop, one row per Bus. Each row shows the route number, a
 * coverage label, the from-to text and the time left until the bus arrives. getView reuses rows
 * through a ViewHolder tag. It measures the time left against one timestamp taken when the adapter
 * is created, and shades even and odd rows differently.
 */
package com.obriza.winnipegtransitapp.adapter.classes;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obriza.winnipegtransitapp.R;
import com.obriza.winnipegtransitapp.transit.classes.Bus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SingleStopListAdapter extends ArrayAdapter {

    /**
     * Holds the four TextViews looked up once per inflated row and stored as the row's tag.
     */
    static class ViewHolder{
        TextView busNumberTextView, busCoverageTextView, busFromToTextView, estimatedTimeTextView;
    }

    private Context context;
    private int resource;
    private LayoutInflater inflater;
    /**
     * Captured once at construction, so every row's countdown is measured from the moment the
     * adapter was built, not from when the row is drawn.
     */
    Date now = new Date();

    public SingleStopListAdapter(Context context, int resource, ArrayList<Bus> objects) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        //create and instantiate each view in the list
        ViewHolder holder = null;

        //if the view is null, inflate the card layout
        if(convertView == null){
            convertView = inflater.inflate(resource, null);
            holder = new ViewHolder();
            holder.busNumberTextView = (TextView) convertView.findViewById(R.id.bus_number_text);
            holder.busCoverageTextView = (TextView) convertView.findViewById(R.id.bus_coverage_text);
            holder.busFromToTextView = (TextView) convertView.findViewById(R.id.bus_from_to_text);
            holder.estimatedTimeTextView = (TextView) convertView.findViewById(R.id.estimated_time_text);
            convertView.setTag(holder);
        } else{
            //otherwise, get the tag of the view
            holder = (ViewHolder) convertView.getTag();
        }

        Bus bus = (Bus) getItem(position);
        if(bus != null){
            holder.busNumberTextView.setText(String.valueOf(bus.getRoute()));   //"Bus Number"
            holder.busFromToTextView.setText(bus.getFromTo());  //"Bus departs from and to"



            // An empty or "regular" coverage shows nothing; any other value is displayed as it is.
            if(bus.getCoverage().equals("") || bus.getCoverage().equalsIgnoreCase("regular")){
                holder.busCoverageTextView.setText("");
            } else{
                holder.busCoverageTextView.setText(bus.getCoverage());
            }

            // Estimated arrival is preferred over estimated departure. If neither is set, the
            // method returns early, leaving the time text and the row background unchanged.
            Date departureDate = null;
            if(bus.getEstimatedArrival() != null){
                departureDate = bus.getEstimatedArrival();
            } else if(bus.getEstimatedDeparture() != null){
                departureDate = bus.getEstimatedDeparture();
            } else{
                return convertView;
            }

            // toMinutes truncates toward zero. For example, 59 seconds gives 0 and shows "DUE", 90
            // seconds gives 1 and shows "1 min", and 31 minutes falls through to a clock time.
            long diff = departureDate.getTime() - now.getTime();
            long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);

            if(holder.estimatedTimeTextView.getText() != ""){
                if(diffInMinutes == 0){
                    holder.estimatedTimeTextView.setText("DUE");
                } else if(diffInMinutes == 1){
                    holder.estimatedTimeTextView.setText("1 min");
                } else if(diffInMinutes <= 30){
                    holder.estimatedTimeTextView.setText(String.valueOf(diffInMinutes) + " mins");
                } else {
                    // Buses more than 30 minutes away show their arrival as a clock time instead
                    // of a countdown.
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                    holder.estimatedTimeTextView.setText(formatter.format(departureDate));
                }
            }
        }

        // Even positions get a light grey background and odd positions get white, which alternates
        // the row shading.
        int background = (position % 2 == 0) ?  Color.parseColor("#F2F2F2") : Color.parseColor("#FFFFFF");
        convertView.setBackgroundColor(background);

        return convertView;
    }
}
