/*
 * Configuration screen for one home-screen widget: the user enters a five-digit stop number, may
 * narrow the routes shown through a picker dialog, and confirms. The routes button runs
 * GetWidgetStopRoutesTask, whose result builds the picker. The OK button runs GetWidgetStopTask,
 * which finds the stop in the local cache or through the API, redraws the widget through
 * updateWidget, stores "number:name:routes" in shared preferences and returns the result through
 * setDataToWidget. Both click paths and both tasks share the selection fields (selectedRoutes,
 * selectedRoutesData, routesText) and the flags routesUpdated and routesUpdatedByFilter.
 * getWidgetId runs last in onCreate because it fills the views found there from stored data.
 */
package com.obriza.winnipegtransitapp.widget.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.obriza.winnipegtransitapp.ApiHandler;
import com.obriza.winnipegtransitapp.Constants;
import com.obriza.winnipegtransitapp.InternalStorage;
import com.obriza.winnipegtransitapp.R;
import com.obriza.winnipegtransitapp.Utils;
import com.obriza.winnipegtransitapp.adapter.classes.RoutesPickerAdapter;
import com.obriza.winnipegtransitapp.transit.classes.Route;
import com.obriza.winnipegtransitapp.transit.classes.Routes;
import com.obriza.winnipegtransitapp.transit.classes.Stop;
import com.obriza.winnipegtransitapp.transit.classes.WidgetStop;

import java.util.ArrayList;

/**
 * Started by the widget host with the widget id in its extras, and again from the widget's
 * stop-name and settings taps through the intent built in updateWidget.
 */
public class WidgetSettings extends Activity {
	
	/**
	 * Stays INVALID_APPWIDGET_ID when the starting intent carries no id, and getWidgetId then
	 * closes the activity.
	 */
	int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	EditText editText = null;
	Button okButton = null;
	Button routesButton = null;
	RoutesPickerAdapter routesPickerAdapter = null;
	/**
	 * Each task is kept so that a new request can cancel the one still running.
	 */
	AsyncTask<Integer, Integer, Routes> widgetStopRoutesTask = null;
	AsyncTask<Integer, Integer, WidgetStop> widgetStopTask = null;
	TextView routesText = null;
	/**
	 * Comma-separated route numbers saved as the third field of the widget data; an empty string
	 * means no route filter, so all routes of the stop are used.
	 */
	String selectedRoutesData = "";
	ArrayList<Route> selectedRoutesList = new ArrayList<Route>();
	/**
	 * Route numbers currently ticked; an empty list means none chosen yet, and the picker then
	 * ticks every route of the stop.
	 */
	ArrayList<Integer> selectedRoutes = new ArrayList<Integer>();
	boolean routesPickerEnabled = false;
	/**
	 * Set when the picker's OK is pressed, then passed to both widget intents as
	 * WIDGET_ROUTES_UPDATED 1 or 0.
	 */
	boolean routesUpdated = false;
	/**
	 * True once the picker is confirmed or the routes button saw a new stop number; on OK it
	 * decides whether the picked routes are written to storage or the old selection is reset.
	 */
	boolean routesUpdatedByFilter = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		final WidgetSettings settings = this;
		setContentView(R.layout.widget_settings_layout);
		editText = (EditText) findViewById(R.id.widget_stop_number);
		routesButton = (Button) findViewById(R.id.widget_routes);
		routesText = (TextView) findViewById(R.id.widget_routes_text);
		okButton = (Button) findViewById(R.id.widget_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Utils.isNetworkAvailable(settings))	{
					Toast toast = Toast.makeText(getApplicationContext(), Constants.NETWORK_UNAVAILABLE, Toast.LENGTH_SHORT);
					toast.show();					
				}
				else if(editText.getText().toString().length() == 5)	{
					// Stored widget data has the form "stopNumber:stopName:route,route,..."
					String widgetPrefData = Utils.getWidgetDataFromSharedPreferences(getApplicationContext(), widgetId);
					// When the picker was not used and the stored stop differs from the entered
					// one, the old stop's routes no longer apply, so the selection is cleared
					// before the stop is fetched.
					if(!routesUpdatedByFilter && (widgetPrefData != null && Integer.parseInt(widgetPrefData.split(":")[0]) != Integer.parseInt(editText.getText().toString())))	{
						selectedRoutesData = "";
						selectedRoutesList = new ArrayList<Route>();
						selectedRoutes = new ArrayList<Integer>();
						routesText.setText("");						
					}
					if(routesUpdatedByFilter)	{
						if(widgetPrefData != null)	{
							String widgetData;
							// split drops trailing empty strings, so "10064:Main St:" gives two
							// parts and "10064::" only one; with a name present the route field is
							// replaced by the picker's text, e.g. "10064:Main St:11,14" with text
							// "11" becomes "10064:Main St:11".
							if(widgetPrefData.split(":").length >= 2)
								widgetData = widgetPrefData.split(":")[0] + ":" + widgetPrefData.split(":")[1] + ":" + routesText.getText();
							else
								widgetData = widgetPrefData.split(":")[0] + "::";
							Utils.saveWidgetDataToSharedPreferences(getApplicationContext(), widgetId, widgetData);	
							}						
					}
					// GetWidgetStopTask's result handler saves the data and finishes the activity
					// when the stop is found.
					runGetWidgetStopTask(Integer.parseInt(editText.getText().toString().trim()));
				}
				else	{
					Toast toast = Toast.makeText(getApplicationContext(), Constants.INVALID_STOP_NUMBER, Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		routesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Utils.isNetworkAvailable(settings))	{
					Toast toast = Toast.makeText(getApplicationContext(), Constants.NETWORK_UNAVAILABLE, Toast.LENGTH_SHORT);
					toast.show();					
				}
				else if(editText.getText().toString().length() == 5) {
					String widgetPrefData = Utils.getWidgetDataFromSharedPreferences(getApplicationContext(), widgetId);
					// A different stop means the earlier route choice no longer applies; setting
					// routesUpdatedByFilter stops the OK path from clearing the selection made in
					// the coming picker.
					if(widgetPrefData != null && Integer.parseInt(widgetPrefData.split(":")[0]) != Integer.parseInt(editText.getText().toString())) {
						routesUpdatedByFilter = true;		
						selectedRoutesData = "";
						selectedRoutesList = new ArrayList<Route>();
						selectedRoutes = new ArrayList<Integer>();
						routesText.setText("");												
					}
					runGetWidgetStopRoutesTask(Integer.parseInt(editText.getText().toString().trim()));	
				}
				else	{
					Toast toast = Toast.makeText(getApplicationContext(), Constants.INVALID_STOP_NUMBER, Toast.LENGTH_SHORT);
					toast.show();					
				}
			}
		});
		getWidgetId(savedInstanceState);
	}
	
	public void runGetWidgetStopRoutesTask(int number)	{
		// A cancelled AsyncTask does not reach onPostExecute, so only the latest stop number opens
		// a picker.
		if(widgetStopRoutesTask != null)
			widgetStopRoutesTask.cancel(true);
		widgetStopRoutesTask = new GetWidgetStopRoutesTask().execute(number);
	}
	
	public void runGetWidgetStopTask(int number)	{
		if(widgetStopTask != null)
			widgetStopTask.cancel(true);
		widgetStopTask = new GetWidgetStopTask().execute(number);		
	}
	
	private class GetWidgetStopRoutesTask extends AsyncTask<Integer, Integer, Routes> {

		@Override
		protected Routes doInBackground(Integer... param) {				
			ApiHandler apiHandler = new ApiHandler();			
			Routes widgetStopRoutes = null;
			// Any failure or missing result yields null, and onPostExecute then shows no dialog.
			try{				
				widgetStopRoutes = apiHandler.getRoutes(param[0]);				
				if(widgetStopRoutes != null)	{
					return widgetStopRoutes;
				}
			}catch(Exception e){e.printStackTrace();};						
			return null;				
		}
		
			@Override
			protected void onPostExecute(final Routes widgetStopRoutes)	{
				if(widgetStopRoutes != null) {
					// This local list shadows the field of the same name, and every dialog
					// listener below works on it.
					final ArrayList<Route> selectedRoutesList = widgetStopRoutes.getRoutes();
					selectedRoutesData = "";
					// Marks the stop's routes already in selectedRoutes and joins their numbers,
					// e.g. selection [11, 14] over routes 11, 18, 14 gives "11,14" once the
					// trailing comma is cut; numbers not served at this stop are left out.
					for(Route route : selectedRoutesList) {
						if(selectedRoutes.contains(route.getNumber()))	{
							route.setSelected(true);
							selectedRoutesData = selectedRoutesData + route.getNumber() + ",";						
						}
					}
					if(selectedRoutesData.length() > 0 && selectedRoutesData.charAt(selectedRoutesData.length()-1) == ',')
						selectedRoutesData = selectedRoutesData.substring(0, selectedRoutesData.length()-1);
					// No filter stored yet: all routes of the stop are selected
					if(selectedRoutes.size() == 0)	{
						for(final Route route : selectedRoutesList) {
							selectedRoutes.add(route.getNumber());
							route.setSelected(true);							
						}							
					}
					AlertDialog.Builder pickerBuilder = new AlertDialog.Builder(WidgetSettings.this);
	                // Snapshot restored by the CANCEL button, so ticks made inside the dialog can
	                // be undone.
	                final ArrayList<Integer> prevSelectedRoutes = (ArrayList<Integer>) selectedRoutes.clone();
					routesPickerAdapter = new RoutesPickerAdapter(getApplicationContext(), R.layout.routes_picker_list_item, selectedRoutesList);
					LayoutInflater inflater = getLayoutInflater();
					View view = inflater.inflate(R.layout.custom_routes_picker_title, null);
					final CheckBox showAllCheckBox = (CheckBox) view.findViewById(R.id.check_all);
					// The "all" box starts ticked only when every route of the stop is selected.
					if(selectedRoutes.size() == selectedRoutesList.size())	
						showAllCheckBox.setChecked(true);
					else
						showAllCheckBox.setChecked(false);
					showAllCheckBox.setOnClickListener(new View.OnClickListener()	{
						@Override
						public void onClick(View v) {
							boolean checked = showAllCheckBox.isChecked();
							// Every row takes the box's state and every number is added; when
							// unticking, the list is then cleared, so selectedRoutes ends either
							// full or empty.
							for(int i = 0; i < routesPickerAdapter.getCount(); i++)	{
								selectedRoutesList.get(i).setSelected(checked);
								if(!selectedRoutes.contains(selectedRoutesList.get(i).getNumber()))
									selectedRoutes.add(selectedRoutesList.get(i).getNumber());
							}
							if(!checked)	{
								selectedRoutes.clear();
								showAllCheckBox.setChecked(false);
							}
							else
								showAllCheckBox.setChecked(true);
							routesPickerAdapter.notifyDataSetChanged();								
						}								
					});
		            pickerBuilder.setCustomTitle(view);
					View routesPickerLayout = inflater.inflate(R.layout.routes_picker_dialog, null);
					pickerBuilder.setView(routesPickerLayout);
					final ListView routesListView = (ListView) routesPickerLayout.findViewById(R.id.pick_routes_list);					
					routesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()	{
						@Override
						public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
							Route routeSelected = (Route) parent.getItemAtPosition(position);
							boolean selected = routeSelected.isSelected();
							CheckBox checkBox = (CheckBox)view.findViewById(R.id.route_selected_checkbox);
							routeSelected.setSelected(!selected);
							checkBox.setChecked(!selected);						
							if(selected)	{
								showAllCheckBox.setChecked(false);
								// The Integer cast makes remove drop the route number by value; an
								// int argument would remove by index instead.
								selectedRoutes.remove((Integer)routeSelected.getNumber());
							}
							else	{
								if(!selectedRoutes.contains(routeSelected.getNumber()))
									selectedRoutes.add(routeSelected.getNumber());	
								// Ticking the last missing route also ticks the "all" box.
								if(selectedRoutes.size() == selectedRoutesList.size())
									showAllCheckBox.setChecked(true);
							}							
							routesPickerAdapter.notifyDataSetChanged();
						}								
					});						
					routesPickerAdapter.notifyDataSetChanged();
		            routesListView.setAdapter(routesPickerAdapter);
		            pickerBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()	{
						@Override
						public void onCancel(DialogInterface dialog) {							
								routesPickerEnabled = false;
						}		            	
		            });
		            pickerBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) {		
								// Rebuilds the route string from the final ticks, in the stop's
								// route order.
								selectedRoutesData = "";
								for(Route route : selectedRoutesList) {
									if(selectedRoutes.contains(route.getNumber())) {
										route.setSelected(true);
										selectedRoutesData = selectedRoutesData + route.getNumber() + ",";
									}
								}
								if(selectedRoutesData.length() > 0 && selectedRoutesData.charAt(selectedRoutesData.length()-1) == ',')
									selectedRoutesData = selectedRoutesData.substring(0, selectedRoutesData.length()-1);
								// Confirming with nothing ticked falls back to every route.
								if(selectedRoutes.size() == 0)	{
									for(Route route : selectedRoutesList) {
										selectedRoutes.add(route.getNumber());
										route.setSelected(true);
									}										
								}
								// All routes selected means no filter is stored
								if(selectedRoutes.size() == selectedRoutesList.size()) 
									selectedRoutesData = "";								
								routesText.setText(selectedRoutesData);
								// routesUpdated reaches the widget through updateWidget;
								// routesUpdatedByFilter makes the OK button store these routes.
								routesUpdated = true;
								routesUpdatedByFilter = true;								
								routesPickerEnabled = false;
						}						
					});
					pickerBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {							
						@Override
						public void onClick(DialogInterface dialog, int which) {							
								routesPickerEnabled = false;
								// Brings back the selection from before the dialog opened and
								// re-marks each route to match it.
								selectedRoutes = (ArrayList<Integer>) prevSelectedRoutes.clone();
								for(Route route : selectedRoutesList)	{
									if(selectedRoutes.contains(route.getNumber()))
										route.setSelected(true);
									else
										route.setSelected(false);
								}										
								routesPickerAdapter.notifyDataSetChanged();								
						}
					});
					pickerBuilder.show();				
				}			
			}			
	}
		
	private class GetWidgetStopTask extends AsyncTask<Integer, Integer, WidgetStop> {

		@Override
		protected WidgetStop doInBackground(Integer... param) {				
			ApiHandler apiHandler = new ApiHandler();
			Object cachedStop = null;
			WidgetStop widgetStop = null;
			try{
				cachedStop = InternalStorage.readCachedStop(getApplicationContext(), param[0]);
			} catch(Exception e){ e.printStackTrace(); cachedStop = null;};
			// A stop found in the local cache is used without a network call; only its name and
			// number are copied into the WidgetStop.
			if (cachedStop != null) {
				widgetStop = new WidgetStop();
				widgetStop.setName(((Stop) cachedStop).getName());
				widgetStop.setNumber(((Stop) cachedStop).getNumber());
				
			} else {				
				try{
					widgetStop = apiHandler.getWidgetStop(param[0]);					
				}catch(Exception e){e.printStackTrace();};						
			}				
			// Null when neither the cache nor the API gives a stop, which onPostExecute reports as
			// an invalid number.
			return widgetStop;				
		}
		
			@Override
			protected void onPostExecute(WidgetStop widgetStop)	{
				if(widgetStop != null) {
					// The widget is redrawn first; the stored data is rewritten afterwards.
					updateWidget(widgetStop);	
					// With a route filter chosen, the route field stored for the same stop
					// (written by the OK click when the picker was used) takes precedence, and the
					// text view is synced to it.
					if(selectedRoutesData.length() != 0)	{
						String widgetPrefData = Utils.getWidgetDataFromSharedPreferences(getApplicationContext(), widgetId);						
						if(widgetPrefData != null && widgetPrefData.split(":").length == 3)	{							
								int stopNumber = Integer.parseInt(widgetPrefData.split(":")[0]);
								if(stopNumber == widgetStop.getNumber())	{
									selectedRoutesData = widgetPrefData.split(":")[2];
									routesText.setText(selectedRoutesData);
								}								
						}						
					}
					// Rewritten on every success, so the stored name always comes from the stop
					// just resolved; an empty route field means all routes.
					Utils.saveWidgetDataToSharedPreferences(getApplicationContext(), widgetId, widgetStop.getNumber() + ":" + widgetStop.getName() + ":" + selectedRoutesData);
					setDataToWidget(RESULT_OK);
				}
				else {
					Toast toast = Toast.makeText(getApplicationContext(), Constants.INVALID_STOP_NUMBER, Toast.LENGTH_SHORT);
					toast.show();
					// The activity stays open on failure, so another number can be tried.
					setDataToWidget(RESULT_CANCELED);
				}											
			}		
	}

	
	private void getWidgetId(Bundle savedInstanceState)	{
		// Set first so that leaving the screen by any other path reports cancellation to the
		// widget host.
		setResult(RESULT_CANCELED);		
		Bundle extras = getIntent().getExtras();
		if(extras != null)	{
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			String widgetData = Utils.getWidgetDataFromSharedPreferences(getApplicationContext(), widgetId);
			if(widgetData != null)	{
				okButton.setText("Update");
				// Pre-fills the stored stop number; routes are parsed only when all three fields
				// exist, since split drops an empty trailing route field.
				editText.append(widgetData.split(":")[0]);
				if(widgetData.split(":").length == 3)	{					
					String [] currentSelectedRoutesList = widgetData.split(":")[2].split(","); 
					for(String route : currentSelectedRoutesList) {
						// Each stored number joins the selection, e.g. "11,14" gives [11, 14].
						selectedRoutes.add(Integer.parseInt(route));						
					}						
					routesText.setText(widgetData.split(":")[2]);
				}					
			}
		}		
		if(widgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			finish();
	}
	
	private void updateWidget(WidgetStop widgetStop)	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget_main);
        // The activity's own starting intent is reused, so tapping the stop name or settings icon
        // reopens this screen for the same widget with action ACTION_WIDGET_CONFIGURE.
        Intent clickIntent = getIntent(); 
        clickIntent.setAction(Constants.ACTION_WIDGET_CONFIGURE);
        rv.setTextViewText(R.id.widget_stop_name, "#" + widgetStop.getNumber() + " " + widgetStop.getName());
        rv.setViewVisibility(R.id.widget_big_refresh, View.VISIBLE);
        rv.setImageViewResource(R.id.widget_big_refresh, R.drawable.ic_action_refresh);
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        if(routesUpdated)	
        	clickIntent.putExtra("WIDGET_ROUTES_UPDATED", 1);
        else
        	clickIntent.putExtra("WIDGET_ROUTES_UPDATED", 0);
        // A distinct data URI per widget keeps the pending intents of different widgets apart
        Uri data = Uri.withAppendedPath(Uri.parse("WTA://widget/id/"), String.valueOf(widgetId));
        clickIntent.setData(data);
        // Using the widget id as request code gives each widget its own pending intent for this
        // screen.
        PendingIntent pIntent = PendingIntent.getActivity(this, widgetId, clickIntent, 0);
        rv.setOnClickPendingIntent(R.id.widget_stop_name, pIntent);
        rv.setOnClickPendingIntent(R.id.widget_settings, pIntent);
        // Refresh taps send a broadcast to the widget provider; FLAG_UPDATE_CURRENT makes an
        // existing pending intent with the same data take the new WIDGET_ROUTES_UPDATED extra.
        Intent updateIntent = new Intent(this, TransitAppWidgetProvider.class);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        updateIntent.setAction(Constants.ACTION_WIDGET_REFRESH);
        if(routesUpdated)		        	
        	updateIntent.putExtra("WIDGET_ROUTES_UPDATED", 1);
        else
        	updateIntent.putExtra("WIDGET_ROUTES_UPDATED", 0);
        updateIntent.setData(data);
        pIntent = PendingIntent.getBroadcast(this, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The small and big refresh buttons share one pending intent.
        rv.setOnClickPendingIntent(R.id.widget_refresh, pIntent);
        rv.setOnClickPendingIntent(R.id.widget_big_refresh, pIntent);
        appWidgetManager.updateAppWidget(widgetId, rv);
	}
	
	void setDataToWidget(int result)	{
		Intent resultValue = new Intent();
		// The result carries the widget id, as the widget host expects from a configuration
		// screen; only a successful result closes the activity.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);			
		setResult(result, resultValue);
		if (result != RESULT_CANCELED)
			finish();		
	}

}
