/*
 * Tests the trip planner end to end. LocationSearch finds and remembers places, the planner checks
 * its inputs and shows one pager page per plan, the plans outlive an activity rebuilt from saved
 * state, and SegmentsListAdapter turns segments into row texts. Places are picked by starting
 * LocationSearch from the intent the planner asked for and handing its result back, as the system
 * would. Rows are read as visible texts joined by |.
 */
package com.obriza.winnipegtransitapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obriza.winnipegtransitapp.adapter.classes.SegmentsListAdapter;
import com.obriza.winnipegtransitapp.fragment.classes.LocationSearch;
import com.obriza.winnipegtransitapp.fragment.classes.TripPlansFragment;
import com.obriza.winnipegtransitapp.transit.classes.Location;
import com.obriza.winnipegtransitapp.transit.classes.Plan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripPlannerTest {

	private TransitActivity activity;

	@Before
	public void setUp() throws Exception {
		StandInApi.start();
	}

	private static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row of the location list is a bare TextView, so its text is the location's
			// toString.
			texts.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return texts;
	}

	// types the text in LocationSearch and picks the result at the position
	private static Intent search(LocationSearch search, String text, int position) {
		((AutoCompleteTextView) search.findViewById(R.id.autoCompleteLocation)).setText(text);
		// Idling lets the search run and post its matches before the list is read.
		idle();
		ListView results = (ListView) search.findViewById(R.id.locationsResult);
		results.performItemClick(results.getAdapter().getView(position, null, results), position, position);
		// The pick must finish the search with RESULT_OK and return the place as the "location"
		// extra.
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		return shadowOf(search).getResultIntent();
	}

	@Test
	public void locationSearchListsMatchesAndKeepsPickedOnesAmongRecent() {
		LocationSearch search = Robolectric.buildActivity(LocationSearch.class).setup().get();
		assertEquals("Location Lookup", ((TextView) search.findViewById(R.id.toolbar)).getText().toString());
		((AutoCompleteTextView) search.findViewById(R.id.autoCompleteLocation)).setText("portage");
		idle();
		// With no place picked yet, the recent heading stays hidden.
		assertEquals(View.GONE, search.findViewById(R.id.recentTextView).getVisibility());
		assertEquals(List.of("393 Portage Avenue", "1485 Portage Avenue", "Portage Avenue @ Main Street"),
				texts((ListView) search.findViewById(R.id.locationsResult)));
		((AutoCompleteTextView) search.findViewById(R.id.autoCompleteLocation)).setText("forks");
		idle();
		// A monument shows its name with the address in brackets, with no space between them in
		// this list.
		assertEquals(List.of("The Forks(1 Forks Market Road)"), texts((ListView) search.findViewById(R.id.locationsResult)));
		Location picked = (Location) search(search, "portage", 2).getSerializableExtra("location");
		assertEquals("Portage Avenue @ Main Street", picked.toString());

		// Picks are remembered beyond one activity. A new search with "po" typed lists both picked
		// places, the latest first, under the now visible recent heading.
		search = Robolectric.buildActivity(LocationSearch.class).setup().get();
		search(search, "forks", 0);
		search = Robolectric.buildActivity(LocationSearch.class).setup().get();
		((AutoCompleteTextView) search.findViewById(R.id.autoCompleteLocation)).setText("po");
		idle();
		assertEquals(View.VISIBLE, search.findViewById(R.id.recentTextView).getVisibility());
		assertEquals(List.of("The Forks(1 Forks Market Road)", "Portage Avenue @ Main Street"),
				texts((ListView) search.findViewById(R.id.locationsResult)));
	}

	// picks a place for the origin (originLayout) or the destination (destinationLayout) through LocationSearch
	private void choose(int layout, String text, int position) {
		activity.findViewById(layout).performClick();
		// The planner starts LocationSearch for a result. That same intent builds the search and
		// carries the answer back through receiveResult.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		LocationSearch search = Robolectric.buildActivity(LocationSearch.class, request).setup().get();
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, search(search, text, position));
		idle();
	}

	private String info() {
		return ((TextView) activity.findViewById(R.id.trip_info_view)).getText().toString();
	}

	private void searchTrips() {
		activity.findViewById(R.id.searchButton).performClick();
		idle();
	}

	@Test
	public void tripPlannerShowsOnePagePerPlanOrWhyThereIsNone() {
		activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.action_trip_planner);
		idle();

		searchTrips();
		// With nothing chosen, searching leaves the origin text and the destination hint as
		// prompts.
		assertEquals("Choose an origin", ((TextView) activity.findViewById(R.id.origin)).getText().toString());
		assertEquals("Choose a destination", ((TextView) activity.findViewById(R.id.destination)).getHint().toString());

		choose(R.id.originLayout, "393", 0);
		choose(R.id.destinationLayout, "393", 0);
		searchTrips();
		// Both ends are the first match for 393, so origin and destination are the same place.
		assertEquals("Same location specified for origin and destination.", info());

		choose(R.id.destinationLayout, "airport", 0);
		searchTrips();
		assertEquals("No trips were found. Please review your trip plan.", info());

		choose(R.id.destinationLayout, "1485", 0);
		searchTrips();
		Fragment plans = activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
		assertTrue(plans instanceof TripPlansFragment);
		ViewPager pager = (ViewPager) plans.getView().findViewById(R.id.plans_pager);
		// 393 to 1485 Portage gives two plans. Each page is titled with two clock times, each
		// followed by one word, around a dash.
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(pager.getAdapter().getPageTitle(0).toString().matches("\\d\\d:\\d\\d \\S+ - \\d\\d:\\d\\d \\S+"));
		List<String> rows = shownSegments();
		assertEquals(3, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("\\d\\d:\\d\\d\\|393 Portage Avenue\\|WALK\\|6 minutes\\|Arrive stop #10541 Westbound Portage at Fort"));
		// The ride may be route 11 or 24, since both are accepted between stops 10541 and 11051.
		assertTrue(rows.get(1), rows.get(1).matches(".*\\|@ stop #10541\\|RIDE\\|(11 Polo Park|24 Ness)\\|Arrive stop #11051 Westbound Portage at Polo Park"));
		assertTrue(rows.get(2), rows.get(2).endsWith("|@ stop #11051|WALK|3 minutes|Arrive 1485 Portage Avenue"));

		// the pages ride in the arguments, which the system writes to a parcel and reads back
		Fragment page = (Fragment) throughParcel(plans.getArguments()).getParcelableArrayList("fragments").get(1);
		// Each page's origin and destination must survive being written to a parcel and read back.
		assertEquals("393 Portage Avenue", page.getArguments().getSerializable("origin").toString());
		assertEquals("1485 Portage Avenue", page.getArguments().getSerializable("destination").toString());
	}

	private static Bundle throughParcel(Bundle bundle) {
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(bundle);
		// Reading must start where writing began. The test's class loader lets the app's classes
		// inside the bundle be found.
		parcel.setDataPosition(0);
		return parcel.readBundle(TripPlannerTest.class.getClassLoader());
	}

	private List<String> shownSegments() {
		return rows((ListView) activity.findViewById(R.id.segments_list_view), false);
	}

	@Test
	public void tripPlansStayWhenTheScreenTurnsAndGiveWayToTheNextSearch() {
		ActivityController<TransitActivity> controller = Robolectric.buildActivity(TransitActivity.class).setup();
		activity = controller.get();
		shadowOf(activity).clickMenuItem(R.id.action_trip_planner);
		idle();
		choose(R.id.originLayout, "393", 0);
		choose(R.id.destinationLayout, "1485", 0);
		searchTrips();

		// the activity is made again from its saved state, as the system does when the screen turns
		Bundle state = new Bundle();
		// pause, save, stop and destroy follow the system's teardown. The state is parcelled
		// before the new activity gets it, so only what survives a parcel comes back.
		controller.pause().saveInstanceState(state).stop().destroy();
		activity = Robolectric.buildActivity(TransitActivity.class).setup(throughParcel(state)).get();
		idle();
		// The rebuilt activity shows the plan again without a new search.
		assertTrue(shownSegments().get(2).endsWith("|Arrive 1485 Portage Avenue"));

		activity.onBackPressed();
		idle();
		choose(R.id.originLayout, "393", 0);
		choose(R.id.destinationLayout, "forks", 0);
		searchTrips();
		// The last row must name the new destination. FragmentPagerAdapter reuses any page it
		// finds under its tag, so pages left from the earlier plan would be shown instead.
		assertTrue(shownSegments().get(2).endsWith("|Arrive The Forks (1 Forks Market Road)"));
	}

	private static String stop(int number, String name) {
		return "{\"stop\":{\"key\":" + number + ",\"number\":" + number + ",\"name\":\"" + name + "\"}}";
	}

	/**
	 * Builds one segment from a start time, walking and waiting minutes, and from and to places.
	 * Any extra fields must begin with a comma.
	 */
	private static String segment(String type, String start, int walking, int waiting, String from, String to, String ride) {
		return "{\"type\":\"" + type + "\",\"times\":{\"start\":\"2026-12-10T" + start + ":00\",\"durations\":{\"walking\":" + walking
				+ ",\"waiting\":" + waiting + "}},\"from\":" + from + ",\"to\":" + to + ride + "}";
	}

	@Test
	public void segmentsOfAPlanWithTransfersTellWhereToWalkWaitAndRide() {
		String forks = "{\"monument\":{\"name\":\"The Forks\",\"address\":{\"street-number\":1,\"street\":{\"name\":\"Forks Market Road\"}}}}";
		// The first transfer has walking time and becomes a WALK row. The second only waits, with
		// the same stop at both ends, and becomes a WAIT row with no bottom text.
		String plan = "{\"segments\":["
				+ segment("walk", "08:00", 4, 0, "{\"origin\":{\"address\":{\"street-number\":393,\"street\":{\"name\":\"Portage Avenue\"}}}}", stop(10620, "Eastbound Graham at Vaughan"), "") + ","
				+ segment("ride", "08:05", 0, 0, stop(10620, "Eastbound Graham at Vaughan"), stop(10064, "Northbound Main at Broadway"),
						",\"route\":{\"key\":3,\"name\":\"Route 3 Downtown Spirit\"},\"variant\":{\"name\":\"The Forks\"}") + ","
				+ segment("transfer", "08:12", 1, 0, stop(10064, "Northbound Main at Broadway"), stop(10065, "Southbound Main at Broadway"), "") + ","
				+ segment("transfer", "08:13", 0, 1, stop(10065, "Southbound Main at Broadway"), stop(10065, "Southbound Main at Broadway"), "") + ","
				+ segment("ride", "08:14", 0, 0, stop(10065, "Southbound Main at Broadway"), stop(10650, "Eastbound Forks Market at The Forks"),
						",\"route\":{\"key\":160,\"name\":\"Route 160 Downtown-University of Manitoba\"}") + ","
				+ segment("walk", "08:17", 2, 0, stop(10650, "Eastbound Forks Market at The Forks"), "{\"destination\":" + forks + "}", "")
				+ "]}";
		Plan parsed = new Gson().fromJson(plan, Plan.class);
		activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
		ListView segments = new ListView(activity);
		// The adapter's last two arguments are null, so the rows rely on the plan alone.
		segments.setAdapter(new SegmentsListAdapter(activity, R.layout.segment_layout, parsed.getSegments(), null, null));
		// Minutes are singular for 1. A ride with a variant shows the route key and the variant
		// name, while route 160, with none, shows its name after "Route", starting with a space.
		List<String> expected = List.of(
				"08:00|393 Portage Avenue|WALK|4 minutes|Arrive stop #10620 Eastbound Graham at Vaughan",
				"08:05|@ stop #10620|RIDE|3 The Forks|Arrive stop #10064 Northbound Main at Broadway",
				"08:12|@ stop #10064|WALK|1 minute|Arrive stop #10065 Southbound Main at Broadway",
				"08:13|@ stop #10065|WAIT|1 minute|",
				"08:14|@ stop #10065|RIDE| 160 Downtown-University of Manitoba|Arrive stop #10650 Eastbound Forks Market at The Forks",
				"08:17|@ stop #10650|WALK|2 minutes|Arrive The Forks (1 Forks Market Road)");
		assertEquals(expected, rows(segments, false));
		// Reused views must give the same rows, so the adapter has to reset every text and
		// visibility it sets. The WAIT row hides its bottom text, and the ride after it must show
		// it again.
		assertEquals(expected, rows(segments, true));
	}

	// each segment's time, top, action, middle and bottom texts, as shown; recycled: each row's view is reused for the next
	private static List<String> rows(ListView segments, boolean recycled) {
		List<String> rows = new ArrayList<>();
		View row = null;
		for (int i = 0; i < segments.getAdapter().getCount(); i++) {
			// When recycled is set, the previous row's view is passed in as the view to reuse.
			row = segments.getAdapter().getView(i, recycled ? row : null, segments);
			StringBuilder texts = new StringBuilder();
			for (int id : new int[] { R.id.time_text, R.id.top_text, R.id.segment_action, R.id.middle_text, R.id.bottom_text }) {
				TextView text = (TextView) row.findViewById(id);
				// INVISIBLE and GONE both read as empty. A stale text in a hidden view is ignored,
				// but a stale visible one shows up in the row.
				texts.append(texts.length() > 0 ? "|" : "").append(text.getVisibility() == View.VISIBLE ? text.getText() : "");
			}
			rows.add(texts.toString());
		}
		return rows;
	}
}
