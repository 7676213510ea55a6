/*
 * Shows one transit plan as a list of its segments, with the trip's origin and destination handed
 * to the segment adapter. The plan, origin and destination live as Serializable entries in the
 * fragment's arguments. writeToParcel writes those three entries, and CREATOR reads them back in
 * the same order through newInstance(Parcel) into a new fragment.
 */
package com.obriza.winnipegtransitapp.fragment.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obriza.winnipegtransitapp.R;
import com.obriza.winnipegtransitapp.adapter.classes.SegmentsListAdapter;
import com.obriza.winnipegtransitapp.transit.classes.Location;
import com.obriza.winnipegtransitapp.transit.classes.Plan;
import com.obriza.winnipegtransitapp.transit.classes.Segment;

import java.util.ArrayList;

public class SinglePlanFragment extends Fragment implements Parcelable {

	Plan plan;
	Location origin;
	Location destination;
	SegmentsListAdapter segmentsListAdapter;
	ListView segmentsListView;
	ArrayList<Segment> segments;

	/**
	 * Reads plan, origin and destination in the order writeToParcel writes them; changing either
	 * order mixes up the entries.
	 */
	public SinglePlanFragment newInstance(Parcel in) {
		SinglePlanFragment fragment = new SinglePlanFragment();
		Bundle args = new Bundle();

		args.putSerializable("plan", in.readSerializable());
		args.putSerializable("origin", in.readSerializable());
		args.putSerializable("destination", in.readSerializable());

		fragment.setArguments(args);
		return fragment;
	}

	public SinglePlanFragment newInstance(Plan plan, Location origin, Location destination) {
		SinglePlanFragment fragment = new SinglePlanFragment();
		Bundle args = new Bundle();
		args.putSerializable("plan", plan);
		args.putSerializable("origin", origin);
		args.putSerializable("destination", destination);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read again in onCreateView, which is where the view is built from it.
		this.plan = (Plan) this.getArguments().getSerializable("plan");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.single_plan_layout, container, false);
		this.plan = (Plan) this.getArguments().getSerializable("plan");
		this.origin = (Location) this.getArguments().getSerializable("origin");
		this.destination = (Location) this.getArguments().getSerializable("destination");
		this.segmentsListView = (ListView) rootView.findViewById(R.id.segments_list_view);

		// The adapter is set only when the plan has at least one segment; otherwise the list stays
		// empty.
		if (this.plan != null) {
			if (this.plan.getSegments() != null) {
				this.segments = this.plan.getSegments();
				if (this.segments.size() > 0) {
					this.segmentsListAdapter = new SegmentsListAdapter(getActivity(), R.layout.segment_layout, this.segments, this.origin, this.destination);
					segmentsListAdapter.notifyDataSetChanged();
					segmentsListView.setAdapter(segmentsListAdapter);
				}
			}
		}

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public int describeContents() {
		// Zero: the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeSerializable(getArguments().getSerializable("plan"));
		parcel.writeSerializable(getArguments().getSerializable("origin"));
		parcel.writeSerializable(getArguments().getSerializable("destination"));
	}

	/**
	 * Makes a throwaway fragment only to call its instance method newInstance, which returns a
	 * different fragment.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public SinglePlanFragment createFromParcel(Parcel in) {
			return new SinglePlanFragment().newInstance(in);
		}

		public SinglePlanFragment[] newArray(int size) {
			return new SinglePlanFragment[size];
		}

	};
}
