package com.obriza.winnipegtransitapp.adapter.classes;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.obriza.winnipegtransitapp.transit.classes.Location;

import java.util.ArrayList;

// lists each location by its toString() in the given TextView layout
public class LocationsListAdapter extends ArrayAdapter<Location> {

    public LocationsListAdapter(Context context, int resource, ArrayList<Location> locations) {
        super(context, resource, locations);
    }

}
