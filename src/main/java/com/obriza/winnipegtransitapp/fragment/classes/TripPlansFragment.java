package com.obriza.winnipegtransitapp.fragment.classes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obriza.winnipegtransitapp.R;

import java.util.ArrayList;

/**
 * The trip plans, one page each (a SinglePlanFragment), titled "start - end".
 */
public class TripPlansFragment extends Fragment {

	/**
	 * Filled from the arguments each time the view is made. The pager reads both lists by
	 * position, so they must be the same length and in the same order.
	 */
	ArrayList<String> titles;
	ArrayList<Fragment> fragments;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public TripPlansFragment newInstance(ArrayList<String> titles, ArrayList<Fragment> fragments) {
		TripPlansFragment fragment = new TripPlansFragment();
		Bundle args = new Bundle();
		args.putStringArrayList("titles", titles);
		args.putParcelableArrayList("fragments", (ArrayList) fragments);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.trip_plans_layout, container, false);
		titles = getArguments().getStringArrayList("titles");
		// The raw cast lets the list of pages go in and out of the bundle as a parcelable list.
		// The arguments, pages included, are written to a parcel when state is saved.
		fragments = (ArrayList) getArguments().getParcelableArrayList("fragments");
		ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.plans_pager);
		// The adapter adds its pages to the fragment manager this fragment is in and reuses any
		// page it already finds there by tag. getItem is only asked for positions that have no
		// page yet.
		viewPager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}

			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles.get(position);
			}
		});
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// the pages live in the activity's fragment manager: remove them with the pager when the plans are left
		// (not when the activity goes: the manager keeps them in its saved state). The pager's adapter tags each
		// page "android:switcher:<pager id>:<position>", which finds them also after they were restored.
		if (!isRemoving()) {
			return;
		}
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		for (int position = 0; position < fragments.size(); position++) {
			Fragment page = getFragmentManager().findFragmentByTag("android:switcher:" + R.id.plans_pager + ":" + position);
			if (page != null) {
				transaction.remove(page);
			}
		}
		// Removal can come after the activity has saved its state, where a plain commit would
		// throw.
		transaction.commitAllowingStateLoss();
	}

}
