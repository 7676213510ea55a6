/*
 * Renders each segment of a planned trip as one card in a list, with a start time, top, middle and
 * bottom lines and an action label (WALK, RIDE or WAIT). getView reuses rows through a ViewHolder
 * kept in the row's tag and clears every field before filling it. It then runs a series of blocks
 * in a fixed order: origin, intermediate ride or walk, transfer, destination. Later blocks
 * overwrite text set by earlier ones. Ride rows read the segments at position - 1 and position + 1
 * to find where the rider boards and gets off. The origin and destination Locations passed to the
 * constructor are used only when a walk segment has no neighbours.
 */
package com.obriza.winnipegtransitapp.adapter.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obriza.winnipegtransitapp.R;
import com.obriza.winnipegtransitapp.transit.classes.Location;
import com.obriza.winnipegtransitapp.transit.classes.Segment;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Uses the raw ArrayAdapter type, so items come back as Object; getView casts every item to
 * Segment.
 */
public class SegmentsListAdapter extends ArrayAdapter implements Serializable {

    /**
     * Holds the five TextViews looked up once when a row is inflated, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder{
        TextView timeTextView, topTextView, middleTextView, bottomTextView, segmentActionTextView;
    }

    private Context context;
    private int resource;
    private LayoutInflater inflater;
    /**
     * Only read for a walk segment with no previous or next segment, where they become the start
     * and end labels.
     */
    private Location origin, destination;

    public SegmentsListAdapter(Context context, int resource, ArrayList<Segment> objects, Location origin, Location destination) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.origin = origin;
        this.destination = destination;
    }

    //Generate a view for each segment
    public View getView(int position, View convertView, ViewGroup parent){
        //create and instantiate each view in the list
        ViewHolder holder = null;

        //if the view is null, inflate the card layout
        if(convertView == null){
            convertView = inflater.inflate(resource, null);
            holder = new ViewHolder();
            holder.timeTextView = (TextView) convertView.findViewById(R.id.time_text);
            holder.topTextView = (TextView) convertView.findViewById(R.id.top_text);
            holder.middleTextView = (TextView) convertView.findViewById(R.id.middle_text);
            holder.bottomTextView = (TextView) convertView.findViewById(R.id.bottom_text);
            holder.segmentActionTextView = (TextView) convertView.findViewById(R.id.segment_action);

            // The holder is attached as the tag here, and the else branch below reads it back from
            // recycled rows.
            convertView.setTag(holder);
        } else{
            //otherwise, get the tag of the view and clear what the previous segment wrote
            holder = (ViewHolder) convertView.getTag();
            // The blocks below set most fields only under certain conditions, so without this
            // reset a recycled row would keep text from the segment it showed before.
            holder.timeTextView.setText("");
            holder.topTextView.setText("");
            holder.middleTextView.setText("");
            holder.bottomTextView.setText("");
            holder.segmentActionTextView.setText("");
        }

        Segment segment = (Segment) getItem(position);

        try {
            // The start time is parsed as a local timestamp with no zone and reformatted to hours
            // and minutes, e.g. "...T14:05:30" becomes "14:05". If parsing fails, the time field
            // stays as it was before this step.
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(segment.getTimes().getStart());
            String time = new SimpleDateFormat("HH:mm").format(date);
            holder.timeTextView.setText(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // An origin segment shows the trip's starting place on top. A walk adds the walking
        // duration. The bottom line names the arrival stop only when its key is positive.
        if(segment.isOrigin()){
            holder.topTextView.setText(segment.getFrom().getOrigin().getName());
            if(segment.getType().equalsIgnoreCase("walk")){
                holder.segmentActionTextView.setText("WALK");
                holder.middleTextView.setText(printMinutes(segment.getTimes().getDurations().getWalking()));
            }
            if(segment.getTo() != null && segment.getTo().getStop() != null && segment.getTo().getStop().getKey() > 0){
                holder.bottomTextView.setText("Arrive stop #" + segment.getTo().getStop().getKey() + " " + segment.getTo().getStop().getName());
            }
        }

        // Intermediate segments: rides are labelled from their neighbours, while walks are only
        // handled when they stand alone.
        if(!segment.isOrigin() && !segment.isDestination()){
            if(segment.getType().equalsIgnoreCase("ride")){
                // The previous segment's end stop is where this ride is boarded.
                Segment prevSegment = (Segment) getItem(position - 1);
                if(prevSegment != null && prevSegment.getTo() != null && prevSegment.getTo().getStop() != null){
                    holder.topTextView.setText("@ stop #" + prevSegment.getTo().getStop().getKey());
                    // A non-empty variant name gives "route key + variant name". Otherwise the
                    // route name is used with the word "Route" removed.
                    if(segment.getVariant() != null && segment.getVariant().getName() != null && !segment.getVariant().getName().equals("")){
                        holder.segmentActionTextView.setText("RIDE");
                        holder.middleTextView.setText(segment.getRoute().getKey() + " " + segment.getVariant().getName());
                    } else if(segment.getRoute() != null) {
                        holder.segmentActionTextView.setText("RIDE");
                        holder.middleTextView.setText(segment.getRoute().getName().replace("Route", ""));
                    }
                }

                // When the previous segment is also a ride on the same route key, the rider stays
                // aboard. The top line is overwritten and the middle line is rebuilt the same way
                // as above.
                if(prevSegment != null && prevSegment.getRoute() != null && prevSegment.getType().equalsIgnoreCase("ride")){
                    if(segment.getRoute() != null && prevSegment.getRoute().getKey() == segment.getRoute().getKey()){
                        holder.topTextView.setText("Route change; stay on bus");
                        if(segment.getVariant() != null && segment.getVariant().getName() != null && !segment.getVariant().getName().equals("")){
                            holder.segmentActionTextView.setText("RIDE");
                            holder.middleTextView.setText(segment.getRoute().getKey() + " " + segment.getVariant().getName());
                        } else if(segment.getRoute() != null) {
                            holder.segmentActionTextView.setText("RIDE");
                            holder.middleTextView.setText(segment.getRoute().getName().replace("Route", ""));
                        }
                    }
                }

                //set the bottom text view
                Segment nextSegment = (Segment) getItem(position + 1);
                if(nextSegment.isDestination()) {
                    if(nextSegment.getFrom() != null && nextSegment.getFrom().getStop() != null) {
                        holder.bottomTextView.setText("Arrive stop #" + nextSegment.getFrom().getStop().getKey() + " " + nextSegment.getFrom().getStop().getName());
                    }
                } else {
                    if (nextSegment.getTo() != null && nextSegment.getTo().getStop() != null) {
                        holder.bottomTextView.setText("Arrive stop #" + nextSegment.getTo().getStop().getKey() + " " + nextSegment.getTo().getStop().getName());
                    }
                }

                // When the next segment is a transfer between two different stops, the rider
                // leaves this bus at the transfer's from-stop. That stop overrides the bottom line
                // set just above.
                if(nextSegment.getType().equalsIgnoreCase("transfer")
                    && nextSegment.getTo() != null
                    && nextSegment.getTo().getStop() != null
                    && nextSegment.getFrom() != null
                    && nextSegment.getFrom().getStop() != null
                    && nextSegment.getTo().getStop().getKey() != nextSegment.getFrom().getStop().getKey()){
                    holder.bottomTextView.setText("Arrive stop #" + nextSegment.getFrom().getStop().getKey() + " " + nextSegment.getFrom().getStop().getName());
                }
            } else if(segment.getType().equalsIgnoreCase("walk")){
                // Each neighbour lookup is wrapped on its own, so a failed lookup leaves that
                // neighbour null instead of stopping the row.
                int prevPosition = position - 1;
                int nextPosition = position + 1;

                Segment prevSegment = null;
                Segment nextSegment = null;

                try{
                    prevSegment = (Segment) getItem(prevPosition);
                } catch(Exception e){
                    e.printStackTrace();
                }

                try{
                    nextSegment = (Segment) getItem(nextPosition);
                } catch(Exception e){
                    e.printStackTrace();
                }

                // With no segment on either side, the walk is the whole trip, so it is labelled
                // with the adapter's origin and destination Locations.
                if(prevSegment == null && nextSegment == null){
                    holder.topTextView.setText(origin.toString());
                    holder.segmentActionTextView.setText("WALK");
                    holder.middleTextView.setText(printMinutes(segment.getTimes().getDurations().getWalking()));
                    holder.bottomTextView.setText("Arrive " + destination.toString());
                }

            }
        }

        // Applies to transfers whatever their origin and destination flags are, so it overwrites
        // anything written above.
        if(segment.getType().equalsIgnoreCase("transfer")
                && segment.getTo() != null
                && segment.getTo().getStop() != null
                && segment.getFrom().getStop() != null){
            // Different from-stop and to-stop keys mean walking between stops, so the row shows
            // the walk time and the arrival stop.
            if(segment.getTo().getStop().getKey() != segment.getFrom().getStop().getKey()){
                holder.topTextView.setText("@ stop #" + segment.getFrom().getStop().getKey());
                holder.segmentActionTextView.setText("WALK");
                holder.middleTextView.setText(printMinutes(segment.getTimes().getDurations().getWalking()));
                holder.bottomTextView.setText("Arrive stop #" + segment.getTo().getStop().getKey() + " " + segment.getTo().getStop().getName());
            }

            // Equal keys mean waiting at the same stop. The row shows the waiting duration and
            // leaves the bottom line as it was.
            if(segment.getTo().getStop().getKey() == segment.getFrom().getStop().getKey()){
                holder.topTextView.setText("@ stop #" + segment.getTo().getStop().getKey());
                holder.segmentActionTextView.setText("WAIT");
                holder.middleTextView.setText(printMinutes(segment.getTimes().getDurations().getWaiting()));
            }
        }

        // A destination segment first names the final destination on the bottom line. A positive
        // to-stop key then replaces that with the stop.
        if(segment.isDestination()){
            holder.bottomTextView.setText("Arrive " + segment.getTo().getDestination().getName());
            if(segment.getType().equalsIgnoreCase("walk")){
                // The top line gets a stop only if the walk starts from one; otherwise the top
                // stays as cleared.
                if(segment.getFrom().getStop() != null) {
                    holder.topTextView.setText("@ stop #" + segment.getFrom().getStop().getKey());
                }
                holder.segmentActionTextView.setText("WALK");
                holder.middleTextView.setText(printMinutes(segment.getTimes().getDurations().getWalking()));
            }
            if(segment.getTo() != null && segment.getTo().getStop() != null && segment.getTo().getStop().getKey() > 0){
                holder.bottomTextView.setText("Arrive stop #" + segment.getTo().getStop().getKey() + " " + segment.getTo().getStop().getName());
            }
        }

        // The bottom line is set to GONE when no block wrote to it, so it takes no space. It is
        // set back to VISIBLE otherwise, because a recycled row may have been hidden.
        if(segment.getType() != null){
            if(holder.bottomTextView.getText() == ""){
                holder.bottomTextView.setVisibility(View.GONE);
            } else{
                holder.bottomTextView.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Formats a duration: a negative value gives an empty string, 1 gives "1 minute", and 5 gives
     * "5 minutes".
     */
    private String printMinutes(int minutes){
        if(minutes < 0){ return ""; }
        return (minutes == 1) ? minutes + " minute" : minutes + " minutes";
    }

}
