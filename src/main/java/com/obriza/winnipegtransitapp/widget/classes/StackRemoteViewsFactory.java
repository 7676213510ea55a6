/*
 * Supplies the rows of a widget's bus list. The constructor reads the WidgetStopRoutes stored for
 * the widget id and keeps the buses, already ordered by time. The lifecycle callbacks do not
 * reload them. getViewAt turns each bus into a row with a right-aligned route number, the variant
 * name and an HH:mm time, chosen by getBusTime and parsed by getTimeFromString.
 */
package com.obriza.winnipegtransitapp.widget.classes;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.obriza.winnipegtransitapp.InternalStorage;
import com.obriza.winnipegtransitapp.R;
import com.obriza.winnipegtransitapp.transit.classes.Times;
import com.obriza.winnipegtransitapp.transit.classes.WidgetBus;
import com.obriza.winnipegtransitapp.transit.classes.WidgetStopRoutes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context mContext;
    /**
     * Never null after construction; its size drives getCount, and its order is the display order.
     */
    private List<WidgetBus> buses;
    private int mAppWidgetId;

    /**
     * The same pattern WidgetStopRoutes uses; a string that does not match it shows as "??:??".
     */
    private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public StackRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        // Without this extra the id is INVALID_APPWIDGET_ID, and that value is still used to look
        // up the stored file.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        if (InternalStorage.widgetStopFileExists(context, mAppWidgetId)) {
            WidgetStopRoutes stopRoutes = (WidgetStopRoutes) InternalStorage.readWidgetStop(context, mAppWidgetId);
            // A file that exists but reads back as null is deleted, so later loads skip it, and
            // the widget shows an empty list.
            if (stopRoutes == null) {
                InternalStorage.deleteWidgetStopFile(context, mAppWidgetId);
                buses = new ArrayList<>();
            } else {
                buses = stopRoutes.getBuses();
            }
        } else {
            buses = new ArrayList<>();
        }
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDataSetChanged() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return buses.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // position will always range from 0 to getCount() - 1.

        // Construct a RemoteViews item based on the app widget item XML file, and set the
        // text based on the position.
        RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_stop_list_item);

        // Bus time
        if (buses.size() != 0) {
            // Uses the same precedence as WidgetStopRoutes.getBusTime, so the shown time is the
            // one the list was sorted by.
            String busTime = getBusTime(buses.get(position).getTimes());
            Date time = getTimeFromString(busTime);

            // Bus number
            String number = String.valueOf(buses.get(position).getNumber());
            // Pads to three characters so numbers line up: 7 becomes "  7", 14 becomes " 14", and
            // 162 is left as is.
            if (number.length() == 1) number = "  " + number;
            if (number.length() == 2) number = " " + number;
            row.setTextViewText(R.id.widget_bus_number, number);

            // Bus route
            row.setTextViewText(R.id.widget_bus_route, buses.get(position).getRoute());

            if (time != null) {
                // Only hours and minutes are shown, so a parsed 07:05:30 appears as 07:05 and the
                // date is dropped.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                row.setTextViewText(R.id.widget_bus_time, sdf.format(time));
            } else {
                // Used when no time field had a value or the chosen string failed to parse.
                row.setTextViewText(R.id.widget_bus_time, "??:??");
            }
        }

        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single widget_stop_list_item layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, not tied to a particular bus, so they are reported as unstable.
        return false;
    }

    /**
     * Returns the first non-empty value among arrival estimate, arrival schedule, departure
     * estimate and departure schedule, or "" if none.
     */
    private String getBusTime(Times times) {
        if (times != null) {
            if (times.getArrival() != null) {
                if (times.getArrival().getEstimated() != null && !times.getArrival().getEstimated().equals("")) {
                    return times.getArrival().getEstimated();
                } else {
                    if (times.getArrival().getScheduled() != null && !times.getArrival().getScheduled().equals("")) {
                        return times.getArrival().getScheduled();
                    }
                }
            }
            if (times.getDeparture() != null) {
                if (times.getDeparture().getEstimated() != null && !times.getDeparture().getEstimated().equals("")) {
                    return times.getDeparture().getEstimated();
                } else {
                    if (times.getDeparture().getScheduled() != null && !times.getDeparture().getScheduled().equals("")) {
                        return times.getDeparture().getScheduled();
                    }
                }
            }
        }
        return "";
    }

    /**
     * An empty or malformed string is logged and yields null, which getViewAt shows as "??:??".
     */
    private static Date getTimeFromString(String timeString) {
        Date date = null;
        try {
            date = timeFormatter.parse(timeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
}
