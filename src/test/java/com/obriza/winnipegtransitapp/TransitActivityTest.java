package com.obriza.winnipegtransitapp;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obriza.winnipegtransitapp.fragment.classes.NearbyFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class TransitActivityTest {

	@Before
	public void setUp() throws Exception {
		StandInApi.start();
	}

	private TransitActivity launch() {
		TransitActivity activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	@Test
	public void nearbyStopsShowCards() {
		StandInApi.locateAt(49.8947, -97.1407);
		TransitActivity activity = launch();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_content) instanceof NearbyFragment);
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.nearby_stop_rc_list);
		assertEquals(2, list.getChildCount());
		View card = list.getChildAt(0);
		assertEquals("Westbound Portage\n@ Fort", ((TextView) card.findViewById(R.id.nearbyStopName)).getText().toString());
		assertEquals("#10541", ((TextView) card.findViewById(R.id.nearbyStopNumber)).getText().toString());
	}
}
