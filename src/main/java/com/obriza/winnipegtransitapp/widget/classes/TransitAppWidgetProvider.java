/*
 * Shows upcoming bus schedules for the stop saved for each home-screen widget. onUpdate sets each
 * widget's click actions from its saved preference string. A refresh broadcast reaches onReceive,
 * which parses the stop number and calls updateWidget; that stores the context, manager, widget id
 * and a new RemoteViews in fields, then starts GetWidgetStopBusesTask. The task either reuses the
 * widget's cached WidgetStopRoutes or queries the API, and onPostExecute points the list at
 * TransitAppWidgetService and pushes the layout. onDeleted removes the preference entry and stop
 * file of each removed widget.
 */
package com.obriza.winnipegtransitapp.widget.classes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.obriza.winnipegtransitapp.ApiHandler;
import com.obriza.winnipegtransitapp.Constants;
import com.obriza.winnipegtransitapp.InternalStorage;
import com.obriza.winnipegtransitapp.R;
import com.obriza.winnipegtransitapp.Utils;
import com.obriza.winnipegtransitapp.transit.classes.StopSchedule;
import com.obriza.winnipegtransitapp.transit.classes.WidgetStopRoutes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * updateWidget writes the fields below and the inner task reads them when it finishes, so they
 * describe the widget whose refresh was started last.
 */
public class TransitAppWidgetProvider extends AppWidgetProvider {
    int currWidgetId; // used for retrieving settings for currently iterated widget
    AsyncTask<Integer, Integer, WidgetStopRoutes> widgetStopBusesTask; // widget's Async task
    AppWidgetManager widgetManager; // app widget manager
    RemoteViews remoteViews; // instance of remote views
    Context widgetContext; // context
    /**
     * onReceive sets this from the refresh intent's extra; in doInBackground a value of 1 skips
     * the cache, and onPostExecute sets it to 1 after every non-null result.
     */
    int routesUpdated = 0; // flag used to tell async task to query api routes again

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Only views and click intents are built here and no schedule is fetched, so the list
        // keeps its old contents until a refresh broadcast arrives.
        for (int appWidgetId:appWidgetIds){
            // set click actions
            RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.widget_main);

            Intent intent = new Intent(context,WidgetSettings.class);
            intent.setAction(Constants.ACTION_WIDGET_CONFIGURE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            Uri data = Uri.withAppendedPath(Uri.parse("WTA://widget/id/"), String.valueOf(appWidgetId));
            intent.setData(data);

            String widgetData = Utils.getWidgetDataFromSharedPreferences(context,appWidgetId);
            // Null means the widget has no saved stop, so no refresh action is wired and only the
            // settings actions below apply.
            if (widgetData !=null){
                intent.putExtra("WIDGET_ROUTES_UPDATED",0);

                // The saved value is colon-separated with the stop number first, and its colons
                // are shown as spaces after the "#".
                views.setTextViewText(R.id.widget_stop_name,"#"+widgetData.replace(":"," "));

                Intent refreshIntent = new Intent(context,TransitAppWidgetProvider.class);
                refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                refreshIntent.setAction(Constants.ACTION_WIDGET_REFRESH);
                refreshIntent.setData(data);
                refreshIntent.putExtra("WIDGET_ROUTES_UPDATED",0);
                // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its
                // extras with these.
                PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, refreshIntent,PendingIntent.FLAG_UPDATE_CURRENT);

                views.setOnClickPendingIntent(R.id.widget_refresh, pIntent);
            }

            PendingIntent pendingIntent= PendingIntent.getActivity(context, 0, intent, 0);
            views.setOnClickPendingIntent(R.id.widget_stop_name, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_settings, pendingIntent);
            // Here the big refresh button shows the settings icon and opens WidgetSettings;
            // onPostExecute hides it once any task result arrives.
            views.setImageViewResource(R.id.widget_big_refresh, R.drawable.ic_action_settings);
            views.setOnClickPendingIntent(R.id.widget_big_refresh, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId,views);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Falls back to 0 when the intent has no widget id.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        // refresh widget when refresh button has been tapped
        if (intent.getAction().equals(Constants.ACTION_WIDGET_REFRESH)){
            // A saved preference must exist for this widget, and its first colon-separated field
            // must be an integer, otherwise split or parseInt fails.
            String[] widgetProps = Utils.getWidgetDataFromSharedPreferences(context,widgetId).split(":");
            int stopNumber = Integer.parseInt(widgetProps[0]);
            // returned from widget settings, update AsyncTask to get stops from api
            // false if refresh button is pressed
            routesUpdated = intent.getIntExtra("WIDGET_ROUTES_UPDATED",0);
            // Tells the list's remote adapter that its data is stale, so its rows are requested
            // again.
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetId,R.id.widget_stop_listview);
            updateWidget(context,widgetId,stopNumber,appWidgetManager);
        }

        // super.onReceive routes the standard widget broadcasts to onUpdate, onDeleted, onEnabled
        // and onDisabled.
        super.onReceive(context, intent);
    }

    /**
     * Updates widget contents and layout
     * @param context widget context
     * @param widgetId id of current widget
     * @param stopNumber stop info
     * @param appWidgetManager app widget manager
     */
    public void updateWidget(Context context,int widgetId,int stopNumber,AppWidgetManager appWidgetManager){
        // The task reads these four fields in onPostExecute, so they must be set before
        // runGetWidgetStopBuses starts it.
        remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget_main);
        widgetManager = appWidgetManager;
        currWidgetId = widgetId;
        widgetContext = context;
        // A stop number of zero or less starts no task, and the widget stays as it is.
        if (stopNumber > 0) runGetWidgetStopBuses(stopNumber); // if not using the widget for the first time

    }
    public void runGetWidgetStopBuses(int stopNumber){
        // cancel(true) interrupts the earlier task, and AsyncTask then calls onCancelled instead
        // of its onPostExecute, so only the newest task updates the layout.
        if (widgetStopBusesTask != null) { // cancel if there's one running
            widgetStopBusesTask.cancel(true);
        }
        widgetStopBusesTask = new GetWidgetStopBusesTask();
        widgetStopBusesTask.execute(stopNumber);
    }


    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            // delete any shared settings
            SharedPreferences settings = context.getSharedPreferences("WidgetData",Context.MODE_PRIVATE);
            // The key is "Widget" followed by the id, e.g. widget 12 removes "Widget12" from the
            // "WidgetData" preferences.
            settings.edit().remove("Widget"+id).apply();
            // delete widget stop file
            if (InternalStorage.widgetStopFileExists(context,id)){
                InternalStorage.deleteWidgetStopFile(context,id);
            }
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * doInBackground runs off the main thread and onPostExecute runs on it; both use
     * widgetContext, currWidgetId and routesUpdated from the enclosing provider.
     */
    private class GetWidgetStopBusesTask extends AsyncTask<Integer, Integer, WidgetStopRoutes> {
        @Override
        protected WidgetStopRoutes doInBackground(Integer... params) {

            // This is the previously stored result for the widget, or null if there is none.
            WidgetStopRoutes currWidgetData = (WidgetStopRoutes) InternalStorage.readWidgetStop(widgetContext,currWidgetId);

            // With routesUpdated 1 the code always falls through to the API. Otherwise a cache
            // under 30 seconds old for the same stop is returned, and an older or other-stop cache
            // is returned only when offline. E.g. stop 10 cached 12 s ago with param 10 returns
            // the cache, while 45 s ago with a network falls through.
            if (currWidgetData != null){
                // Check if widget data still current
                Date currDate = new Date();
                Date widgetLastUpdateDate = currWidgetData.getLastUpdated();
                long diff = currDate.getTime() - widgetLastUpdateDate.getTime();
                // Truncates to whole seconds, so 29,999 ms gives 29 and still counts as fresh.
                long timeDifference = TimeUnit.MILLISECONDS.toSeconds(diff);

                // use current stop if difference is less than 30 seconds and widget's stop and param stops are same
                // if user is not connected to internet, use stop even if there is a difference of more than 30 seconds
                if (routesUpdated == 1){
                }else if (!(timeDifference < 30 && currWidgetData.getStopNumber() == params[0])){
                    if (Utils.isNetworkAvailable(widgetContext)){
                    }else {
                        // When offline, returning the old data lets onPostExecute show the network
                        // message instead of the unknown-error path.
                        return currWidgetData;
                    }
                }else {
                    return currWidgetData;
                }
            }

            // connect to internet
            ApiHandler handler = new ApiHandler();
            try {
                // get preference from file
                String preference = Utils.getWidgetDataFromSharedPreferences(widgetContext,currWidgetId);
                // query routes specified in widget settings
                String routes = "";
                // Only a value with exactly three colon-separated fields supplies a route filter,
                // taken from its third field; any other count passes an empty string.
                if (preference.split(":").length == 3){ // 3 fields if routes are specified
                    routes = preference.split(":")[2];
                }
                // get number of searched hours in advance
                int searchedHoursInAdvance = 2;
                try {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(widgetContext);
                    // Falls back to 2 hours when unset; an exception here, such as
                    // ClassCastException when the key holds another type, also leaves 2.
                    searchedHoursInAdvance = preferences.getInt("pref_key_widget_schedule_time_range", 2);
                }catch (Exception e){
                    e.printStackTrace();
                }


                // params[0] is the stop number passed to execute by runGetWidgetStopBuses.
                StopSchedule stopSchedule = handler.getStopSchedule(params[0],routes,searchedHoursInAdvance);
                if (stopSchedule != null ){ // convert stopSchedule object to WidgetStopRoute for storage
                    // A null schedule or any exception in the fetch makes the method return null,
                    // which onPostExecute shows as an error.
                    return new WidgetStopRoutes(stopSchedule.getRouteSchedules(),params[0],stopSchedule.getStop().getName());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(WidgetStopRoutes stopRoutes) {

            if (stopRoutes != null){
                // The result is written to storage and bound to the list only when a network is
                // available; offline cache hits just get the message.
                if(Utils.isNetworkAvailable(widgetContext)){
                    Intent serviceIntent = new Intent(widgetContext, TransitAppWidgetService.class);
                    serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, currWidgetId);

                    // update file
                    InternalStorage.writeWidgetStop(widgetContext,stopRoutes,currWidgetId);

                    // random number used to make unique uris for getViewFactory() to be triggered
                    int randomNum = new Random().nextInt((1000 - 1) + 1) + 1;
                    Uri data = Uri.withAppendedPath(Uri.parse("WTA://widget/id/"), String.valueOf(currWidgetId+randomNum));
                    serviceIntent.setData(data);
                    remoteViews.setRemoteAdapter(R.id.widget_stop_listview, serviceIntent);
                    remoteViews.setTextViewText(R.id.widget_message,"");
                    // An empty bus list still binds the adapter, and the message explains that the
                    // list is empty.
                    if (stopRoutes.getBuses().size() == 0) {
                        remoteViews.setTextViewText(R.id.widget_message,"No bus en-route"); // inform user when there is no bus
                    }
                }else{
                    // Here the adapter is not rebound, so the list keeps whatever rows it already
                    // had.
                    remoteViews.setTextViewText(R.id.widget_message,Constants.NETWORK_UNAVAILABLE); // if there is no connection
                }
                remoteViews.setViewVisibility(R.id.widget_big_refresh, View.GONE); // hide big refresh

                // update time
                routesUpdated = 1; // trigger refresh
                // Uses the result's own timestamp, so a cached result shows when it was fetched,
                // as month/day and 24-hour time.
                remoteViews.setTextViewText(R.id.widget_last_update, "Updated " + (new SimpleDateFormat("MM/dd HH:mm:ss")).format(stopRoutes.getLastUpdated()));

                // click actions
                Utils.getWidgetDataFromSharedPreferences(widgetContext,currWidgetId);

                // The title here comes from the stored result, replacing the saved-preference text
                // set in onUpdate.
                remoteViews.setTextViewText(R.id.widget_stop_name,"#"+stopRoutes.getStopNumberAndName());

                Intent refreshIntent = new Intent(widgetContext,TransitAppWidgetProvider.class);
                refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, currWidgetId);
                refreshIntent.setAction(Constants.ACTION_WIDGET_REFRESH);
                // Unlike the adapter URI this has no random part, so these intents match the ones
                // built in onUpdate and refer to the same PendingIntents.
                Uri data = Uri.withAppendedPath(Uri.parse("WTA://widget/id/"), String.valueOf(currWidgetId));
                refreshIntent.setData(data);
                // Extra 0 makes the next tap on refresh apply the 30-second cache rule rather than
                // forcing a fetch.
                refreshIntent.putExtra("WIDGET_ROUTES_UPDATED",0);

                PendingIntent pIntent = PendingIntent.getBroadcast(widgetContext, 0, refreshIntent,PendingIntent.FLAG_UPDATE_CURRENT);


                Intent intent = new Intent(widgetContext,WidgetSettings.class);
                intent.setAction(Constants.ACTION_WIDGET_CONFIGURE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, currWidgetId);
                intent.setData(data);

                PendingIntent pendingIntent= PendingIntent.getActivity(widgetContext, 0, intent, 0);
                remoteViews.setOnClickPendingIntent(R.id.widget_stop_name, pendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.widget_settings, pendingIntent);

                remoteViews.setOnClickPendingIntent(R.id.widget_refresh, pIntent);

            }else {
                // The null path clears the timestamp and shows a message, but leaves the list and
                // click actions as they were.
                remoteViews.setViewVisibility(R.id.widget_big_refresh, View.GONE);
                remoteViews.setTextViewText(R.id.widget_last_update, "");
                if (!Utils.isNetworkAvailable(widgetContext)){
                    remoteViews.setTextViewText(R.id.widget_message,Constants.NETWORK_UNAVAILABLE);
                }else{
                    remoteViews.setTextViewText(R.id.widget_message,"Unknown error.");
                }

            }
            // update the widget layout
            widgetManager.updateAppWidget(currWidgetId, remoteViews);
        }
    }
}
