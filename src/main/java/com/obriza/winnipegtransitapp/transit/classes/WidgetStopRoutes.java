/*
 * Keeps one stop's route schedules, stamped with the moment it was built, and is Serializable so
 * it can be stored and read back whole. getBuses turns every scheduled stop of every route into a
 * WidgetBus. It then orders them by the time that getBusTime picks and getTimeFromString parses.
 * getStopName shortens the stop's label for display.
 */
package com.obriza.winnipegtransitapp.transit.classes;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class WidgetStopRoutes implements Serializable {

    ArrayList<RouteSchedule> routeSchedules;
    int stopNumber;
    String stopName;
    /**
     * Set once in the constructor to the current time; no method here changes it.
     */
    Date lastUpdated;

    /**
     * Expects a year-month-day date, a literal T, then hours, minutes and seconds, with no zone,
     * read in the default time zone; one formatter is shared by all instances.
     */
    private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public WidgetStopRoutes(ArrayList<RouteSchedule> routeSchedules, int stopNumber, String stopName) {
        this.routeSchedules = routeSchedules;
        this.stopNumber = stopNumber;
        this.stopName = stopName;
        lastUpdated = new Date();
    }

    public int getStopNumber() {
        return stopNumber;
    }

    public String getStopName() {
        // Only a lower-case " at " with spaces around it becomes " @ ", while the four direction
        // words match in any case, so "Main Westbound at Oak" becomes "Main WB @ Oak".
        return stopName.replace(" at ", " @ ").replaceAll("(?i)northbound", "NB").replaceAll("(?i)southbound", "SB").replaceAll("(?i)eastbound", "EB").replaceAll("(?i)westbound", "WB");
    }

    public String getStopNumberAndName() {
        return getStopNumber() + " " + getStopName();
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Builds one bus per scheduled stop, carrying the route number, the variant name and the raw
     * times; a null schedule list gives an empty result.
     */
    public ArrayList<WidgetBus> getBuses() {
        ArrayList<WidgetBus> buses = new ArrayList<>();
        if (routeSchedules != null) {
            for (RouteSchedule routeSchedule : routeSchedules) {
                int route = routeSchedule.getRoute().getNumber();
                ArrayList<ScheduledStop> scheduledStops = routeSchedule.getScheduledStops();
                for (ScheduledStop scheduledStop : scheduledStops) {
                    Times times = scheduledStop.getTimes();
                    Variant variant = scheduledStop.getVariant();
                    WidgetBus bus = new WidgetBus(route, variant.getName(), times);
                    buses.add(bus);
                }
            }
        }

        // Two buses that both lack a usable time compare equal and keep their relative order,
        // since Collections.sort is stable.
        Collections.sort(buses, new Comparator<WidgetBus>() {
            @Override
            public int compare(WidgetBus b1, WidgetBus b2) {
                String bus1Time = getBusTime(b1.getTimes());
                String bus2Time = getBusTime(b2.getTimes());
                Date time1 = getTimeFromString(bus1Time);
                Date time2 = getTimeFromString(bus2Time);
                int value = 0;
                if (time1 != null && time2 != null) {
                    value = time1.compareTo(time2);
                } else if (time1 != null || time2 != null) {
                    value = time1 == null ? 1 : -1; // buses without a time go last
                }
                return value;
            }
        });

        return buses;
    }

    /**
     * Returns the first non-empty string in the order arrival estimate, arrival schedule,
     * departure estimate, departure schedule. An arrival with both fields empty falls through to
     * the departure, and when nothing is usable the result is "".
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
     * An empty or malformed string throws ParseException, which is logged and turned into null, so
     * callers read null as no time.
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
