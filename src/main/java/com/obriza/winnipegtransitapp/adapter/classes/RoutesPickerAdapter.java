/*
 * Supplies the rows of a route picker, each showing a route's number and a check box that reflects
 * whether that route is selected. Rows are reused through convertView, and a ViewHolder kept as
 * the view's tag means the two child views are looked up only once per inflated row.
 */
package com.obriza.winnipegtransitapp.adapter.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obriza.winnipegtransitapp.R;
import com.obriza.winnipegtransitapp.transit.classes.Route;

import java.util.ArrayList;

public class RoutesPickerAdapter extends ArrayAdapter  {
    private Context context;
    private LayoutInflater inflater;
    private int resource;


    public RoutesPickerAdapter(Context context, int resource, ArrayList<Route> routeSelected) {
        super(context,resource, routeSelected);

        this.resource = resource;
        inflater = LayoutInflater.from(context);
        this.context = context;

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A null convertView means there is no row to recycle, so one is inflated and its children
        // are cached in the tag; otherwise the cached holder is reused.
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            holder = new ViewHolder();
            holder.routeTextView = (TextView) convertView.findViewById(R.id.route_item_textview);
            holder.selectedCheckBox = (CheckBox) convertView.findViewById(R.id.route_selected_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Items are cast to Route, so the list given to the constructor must hold only Route
        // objects. Route 11 shows as "11", with its check box set from isSelected.
        final Route routeSelected = (Route) getItem(position);
        holder.routeTextView.setText(String.valueOf(routeSelected.getNumber()));
        holder.selectedCheckBox.setChecked(routeSelected.isSelected());

        return convertView;
    }

    static class ViewHolder {
        TextView routeTextView;
        CheckBox selectedCheckBox;
    }

}
