/*
 * Builds the main screen's tabs and the pager behind them, and keeps the two in step. The
 * constructor adds a tab for each name in tabs that has an icon. It then attaches an adapter that
 * creates one fragment per name, and links pager swipes to tab selection and tab taps to page
 * changes. When a tab is selected or unselected, the page's fragment is looked up by the adapter's
 * tag and passed to the registered listener. The callbacks call that listener directly, so
 * setFragmentListener is expected to run before the first tab change.
 */
package com.rensatix.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.fragments.BusMapFragment;
import com.rensatix.android.fragments.ScheduleFragment;
import com.rensatix.android.fragments.StopListFragment;
import com.rensatix.android.fragments.TripPlannerFragment;
import com.rensatix.android.visalia.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class MainTabManager {

	/**
	 * Icon for each tab name. "TRIP" has an icon here and a fragment in getItem, but only names
	 * listed in tabs become tabs or pages.
	 */
	private static final Map<String, Integer> TAB_ICONS = new HashMap<String, Integer>() {{
		put("MAP", R.drawable.ic_map);
		put("STOPS", R.drawable.ic_pin_drop);
		put("SCHEDULE",R.drawable.ic_date_range);
		put("TRIP", R.drawable.ic_trip_planner);
	}};
	/**
	 * The order of this list sets both tab order and pager positions: MAP is 0, STOPS is 1 and
	 * SCHEDULE is 2. The adapter's count and getItem both read it.
	 */
	private ArrayList<String> tabs = new ArrayList<>(Arrays.asList("MAP", "STOPS", "SCHEDULE"));

	private ViewPager viewPager;
	private TabFragmentListener tabFragmentListener = null;

	public MainTabManager(TabLayout tabLayout, ViewPager viewPager, FragmentManager fragmentManager, Context context) {
		this.viewPager = viewPager;

		for (String tab : tabs) {
			// Names without an icon get no tab, and the tab label is the raw name, such as
			// "STOPS".
			if (TAB_ICONS.containsKey(tab)) {
				// set the tab icon
				final int tabIcon = TAB_ICONS.get(tab);
				tabLayout.addTab(tabLayout.newTab().setIcon(tabIcon).setText(tab));
			}
		}
		// GRAVITY_FILL spreads the tabs over the full width of the layout.
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
		TabPagerAdapter adapter = new TabPagerAdapter(fragmentManager);
		viewPager.setAdapter(adapter);
		// Swiping the pager moves the tab selection, so both controls show the same position.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Tab positions and page positions are both indexes into tabs, so the tab's
				// position can be passed straight to the pager.
				viewPager.setCurrentItem(tab.getPosition());
				Activity activity = (Activity) context;
				if (activity instanceof MainActivity) {
					MainActivity mainActivity = (MainActivity) activity;
					// findFragmentByTag returns null if the adapter has not added that page yet,
					// and the listener then receives null.
					Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag(getTabTag(tab.getPosition()));
					tabFragmentListener.showFragment(fragment);
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				Activity activity = (Activity) context;
				if (activity instanceof MainActivity) {
					MainActivity mainActivity = (MainActivity) activity;
					Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentByTag(getTabTag(tab.getPosition()));
					// For the tab being left, its fragment is handed to hideFragment, while the
					// new tab's fragment goes to showFragment in onTabSelected.
					tabFragmentListener.hideFragment(fragment);
				}
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
	}

	public void setFragmentListener(TabFragmentListener tabFragmentListener) {
		// Only the first listener is kept, and any later call is ignored.
		if (this.tabFragmentListener == null) {
			this.tabFragmentListener = tabFragmentListener;
		}
	}

	public void setCurrentTab(int position) {
		viewPager.setCurrentItem(position);
	}

	// Tag under which the pager adapter registers the fragment at this position
	public String getTabTag(int tab) {
		// FragmentPagerAdapter uses the position as the item id by default, so this rebuilds its
		// tag. For example, pager id 42 and tab 1 give "android:switcher:42:1".
		return "android:switcher:" + viewPager.getId() + ":" + tab;
	}


	public int getCurrentTab() {
		return viewPager.getCurrentItem();
	}

	public interface TabFragmentListener {
		void showFragment(Fragment fragment);
		void hideFragment(Fragment fragment);
	}

	private class TabPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The count is taken once, when the adapter is created, so later changes to tabs do not
		 * change the number of pages.
		 */
		public final int tabCount = tabs.size();

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.d("MainTabManager", "Instantiating Item: " + position);
			// Only adds logging. The superclass reuses a fragment already registered under the
			// page tag, or calls getItem for a new one.
			return super.instantiateItem(container, position);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// Switches on the tab name rather than the position. A name with no case returns null.
			switch (tabs.get(position)) {
				case "MAP":
					fragment = new BusMapFragment();
					break;
				case "STOPS":
					fragment = new StopListFragment();
					break;
				case "TRIP":
					fragment = new TripPlannerFragment();
					break;
				case "SCHEDULE":
					fragment = new ScheduleFragment();
					break;

			}
			return fragment;
		}

		@Override
		public int getCount() {
			return tabCount;
		}
	}
}
