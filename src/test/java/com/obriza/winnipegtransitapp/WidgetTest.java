/*
 * Robolectric tests for the home-screen bus widget. They cover the settings activity, which checks
 * a stop number, lets the user pick routes and saves them; the refresh broadcast, which fills the
 * widget's header and its rows; deletion, which clears what was stored; and how rows are formatted
 * from stored schedules. StandInApi.start() runs before each test. Each test creates widget ids
 * through the shadow AppWidgetManager, and the code under test reads that widget's
 * SharedPreferences entry and internal-storage file by the same id.
 */
package com.obriza.winnipegtransitapp;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obriza.winnipegtransitapp.transit.classes.Route;
import com.obriza.winnipegtransitapp.transit.classes.RouteSchedule;
import com.obriza.winnipegtransitapp.transit.classes.WidgetStopRoutes;
import com.obriza.winnipegtransitapp.widget.classes.TransitAppWidgetProvider;
import com.obriza.winnipegtransitapp.widget.classes.TransitAppWidgetService;
import com.obriza.winnipegtransitapp.widget.classes.WidgetSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow hands out widget ids through createWidget, and getViewFor returns the views from
	 * the widget's latest update.
	 */
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() throws Exception {
		StandInApi.start();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	private static void idle() {
		// Broadcasts, dialog results and other posted work wait on the main looper until this runs
		// them, so assertions that follow a click or a send need it first.
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * The cast fails if the given id is not a TextView in the widget layout.
	 */
	private String widgetText(int widgetId, int id) {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
	}

	private WidgetSettings settings(int widgetId) {
		// The widget id travels as an extra, as in the system's configure intent. setup() drives
		// the activity through create, start and resume so its views can be found.
		Intent intent = new Intent(app, WidgetSettings.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(WidgetSettings.class, intent).setup().get();
	}

	/**
	 * This only fills the field and clicks nothing, so validation runs on the next click of OK or
	 * the route button.
	 */
	private static void type(WidgetSettings settings, String stopNumber) {
		((EditText) settings.findViewById(R.id.widget_stop_number)).setText(stopNumber);
	}

	private static void click(WidgetSettings settings, int id) {
		settings.findViewById(id).performClick();
		idle();
	}

	@Test
	public void widgetSetUpStoresTheStopAndTheChosenRoutes() {
		int widgetId = widgets.createWidget(TransitAppWidgetProvider.class, R.layout.widget_main);
		WidgetSettings settings = settings(widgetId);

		type(settings, "1054");
		click(settings, R.id.widget_ok);
		// A four-digit number is rejected with a toast, and nothing is stored.
		assertEquals(Constants.INVALID_STOP_NUMBER, ShadowToast.getTextOfLatestToast());

		type(settings, "10541");
		click(settings, R.id.widget_routes);
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		ListView routes = (ListView) picker.findViewById(R.id.pick_routes_list);
		// Stop 10541 offers three routes.
		assertEquals(3, routes.getAdapter().getCount());
		((CheckBox) picker.findViewById(R.id.check_all)).performClick();
		// After check-all is toggled, route 11 is clicked by matching its number, not its
		// position. The assert below expects 11 to be the only route chosen.
		for (int position = 0; position < routes.getAdapter().getCount(); position++) {
			if (((Route) routes.getAdapter().getItem(position)).getNumber() == 11) {
				// performItemClick needs a row view, so getView with no convertView builds one.
				// The position also serves as the id.
				routes.performItemClick(routes.getAdapter().getView(position, null, routes), position, position);
			}
		}
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("11", ((TextView) settings.findViewById(R.id.widget_routes_text)).getText().toString());

		click(settings, R.id.widget_ok);
		// The stored form is "stop:name:routes", with the chosen route numbers last.
		assertEquals("10541:WB Portage @ Fort:11", Utils.getWidgetDataFromSharedPreferences(app, widgetId));
		assertEquals("#10541 WB Portage @ Fort", widgetText(widgetId, R.id.widget_stop_name));
		assertTrue(settings.isFinishing());

		// A fresh settings activity for the same widget rejects 99999 and leaves the saved entry
		// unchanged.
		settings = settings(widgetId);
		type(settings, "99999");
		click(settings, R.id.widget_ok);
		assertEquals(Constants.INVALID_STOP_NUMBER, ShadowToast.getTextOfLatestToast());
		assertEquals("10541:WB Portage @ Fort:11", Utils.getWidgetDataFromSharedPreferences(app, widgetId));
	}

	private void refresh(int widgetId) {
		// An explicit intent with the widget's id. It is only delivered when idle() runs the
		// looper.
		app.sendBroadcast(new Intent(app, TransitAppWidgetProvider.class).setAction(Constants.ACTION_WIDGET_REFRESH)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		idle();
	}

	// the widget's rows, as TransitAppWidgetService's factory gives them: "number|route|time"
	private List<String> rows(int widgetId) {
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(TransitAppWidgetService.class)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < factory.getCount(); i++) {
			// apply() inflates the RemoteViews into real views so their text can be read. The
			// FrameLayout is only a parent for the inflation.
			View row = factory.getViewAt(i).apply(app, new FrameLayout(app));
			rows.add(((TextView) row.findViewById(R.id.widget_bus_number)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.widget_bus_route)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.widget_bus_time)).getText());
		}
		return rows;
	}

	@Test
	public void refreshListsTheUpcomingBusesOfTheChosenRoutesAndDeleteForgetsTheWidget() {
		int widgetId = widgets.createWidget(TransitAppWidgetProvider.class, R.layout.widget_main);
		// The entry is saved directly, skipping the settings activity.
		Utils.saveWidgetDataToSharedPreferences(app, widgetId, "10541:WB Portage @ Fort:11");
		refresh(widgetId);
		assertTrue(widgetText(widgetId, R.id.widget_last_update).matches("Updated \\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("", widgetText(widgetId, R.id.widget_message));
		List<String> rows = rows(widgetId);
		assertFalse(rows.isEmpty());
		for (String row : rows) {
			// The route number is padded to three characters, so 11 shows as " 11".
			assertTrue(row, row.matches(" 11\\|Polo Park\\|\\d\\d:\\d\\d"));
		}

		int quietWidgetId = widgets.createWidget(TransitAppWidgetProvider.class, R.layout.widget_main);
		// Nothing follows the second colon, so no routes are chosen, and the widget reports no
		// bus.
		Utils.saveWidgetDataToSharedPreferences(app, quietWidgetId, "10907:SB Main @ Pioneer:");
		refresh(quietWidgetId);
		assertEquals("No bus en-route", widgetText(quietWidgetId, R.id.widget_message));

		// the system updates both widgets; each refresh button then refreshes its own widget
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, TransitAppWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId, quietWidgetId }));
		idle();
		widgets.getViewFor(widgetId).findViewById(R.id.widget_refresh).performClick();
		idle();
		// The list holds every broadcast sent so far, including the test's own sends, so only the
		// last one, from the click, is checked.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(widgetId, sent.get(sent.size() - 1).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// onDeleted is called directly, with no system broadcast. It must remove both the
		// preference entry and the stop file.
		new TransitAppWidgetProvider().onDeleted(app, new int[] { widgetId });
		assertNull(Utils.getWidgetDataFromSharedPreferences(app, widgetId));
		assertFalse(InternalStorage.widgetStopFileExists(app, widgetId));
	}

	@Test
	public void widgetRowsPadTheRouteNumberAndShowTheTimeOrUnknown() {
		// Route 160 has only a departure time. Route 3 has one stop with a scheduled and an
		// estimated arrival and one stop with no times. Route 24 has only a scheduled arrival.
		String schedules = "[{\"route\":{\"number\":160},\"scheduled-stops\":["
				+ "{\"times\":{\"departure\":{\"scheduled\":\"2026-12-10T08:40:00\"}},\"variant\":{\"name\":\"U of M\"}}]},"
				+ "{\"route\":{\"number\":3},\"scheduled-stops\":["
				+ "{\"times\":{\"arrival\":{\"scheduled\":\"2026-12-10T08:30:00\",\"estimated\":\"2026-12-10T08:32:00\"}},\"variant\":{\"name\":\"The Forks\"}},"
				+ "{\"variant\":{\"name\":\"The Forks\"}}]},"
				+ "{\"route\":{\"number\":24},\"scheduled-stops\":["
				+ "{\"times\":{\"arrival\":{\"scheduled\":\"2026-12-10T08:35:00\"}},\"variant\":{\"name\":\"Ness\"}}]}]";
		// The TypeToken keeps the list's element type, so Gson builds RouteSchedule objects.
		ArrayList<RouteSchedule> routeSchedules = new Gson().fromJson(schedules, new TypeToken<ArrayList<RouteSchedule>>() { }.getType());
		// The file is written under id 7 with no widget created, so the factory works from the
		// stored file alone.
		InternalStorage.writeWidgetStop(app, new WidgetStopRoutes(routeSchedules, 10065, "Southbound Main at Broadway"), 7);
		// Expected rows: route 3 shows its estimate, 08:32, not the scheduled 08:30. Route 160
		// falls back to its departure, 08:40. The stop with no times shows ??:?? and comes last.
		// Route numbers are right-aligned to width 3.
		assertEquals(List.of("  3|The Forks|08:32", " 24|Ness|08:35", "160|U of M|08:40", "  3|The Forks|??:??"), rows(7));
	}
}
