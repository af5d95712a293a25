/*
 * Keeps the user's saved bus stops and stores them in the agency cache as two parallel int arrays,
 * one of stop ids and one of route ids. The constructor reads these arrays and resolves each id
 * pair to a stop through the fetcher. addStop and removeStop change the list, set the stop's
 * selected flag, write both arrays back and notify listeners. The stop list and the listener list
 * are static, so each new instance replaces those of any earlier one.
 */
package com.rensatix.android;

import android.util.Log;

import com.rensatix.android.model.BusStop;
import com.rensatix.android.util.AgencyCache;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class SavedStopsManager {

	private static ArrayList<BusStop> savedStops;
	private static  ArrayList<SavedStopsListener> listeners;
	private AgencyCache prefs;
	private AgencyFetcher stopRepository;

	public SavedStopsManager(AgencyCache prefs, AgencyFetcher stopRepository) {
		savedStops = new ArrayList<>();
		listeners = new ArrayList<>();
		this.prefs = prefs;
		this.stopRepository = stopRepository;
		// A stored pair that the fetcher no longer resolves is skipped, and it leaves storage at
		// the next save.
		savedStops = loadSavedStops();

		for (SavedStopsListener listener : listeners) {
			listener.onSavedStopsLoaded();
		}
	}

	public void addListener(SavedStopsListener listener) {
		listeners.add(listener);
		// The stops were loaded in the constructor, before any listener could be added.
		listener.onSavedStopsLoaded();
	}

	public void removeStop(BusStop stop) {
		stop.selected = false;
		// contains and remove depend on BusStop equality. The selected flag is cleared even when
		// the stop was not in the list.
		if (savedStops.remove(stop)) {
			saveSavedStops(savedStops);
			synchronized (listeners) {
				for (SavedStopsListener listener : listeners) {
					listener.onStopRemoved(stop);
				}
			}
		}
	}

	public void addStop(BusStop stop) {
		if (!savedStops.contains(stop)) {
			savedStops.add(stop);
			stop.selected = true;
			synchronized (listeners) {
				for (SavedStopsListener listener : listeners) {
					listener.onStopAdded(stop);
				}
			}
			// Listeners are told before the save here, while removeStop saves before telling them.
			saveSavedStops(savedStops);
		}
	}

	private ArrayList<BusStop> loadSavedStops() {
		Log.d("busapp", "SavedStops: getCachedStops");
		final int[] ids = prefs.getIntArray("saved_stop_id", -1);
		final int[] routeIds = prefs.getIntArray("saved_stop_route", -1);
		ArrayList<BusStop> savedStops = new ArrayList<>();
		// ids[i] is paired with routeIds[i]. saveSavedStops always writes both arrays from the
		// same list, so their lengths match.
		for (int i = 0; i < ids.length; i++) {
			BusStop stop = stopRepository.findStop(ids[i], routeIds[i]);
			if (stop != null) {
				savedStops.add(stop);
				stop.selected = true;
			}
		}
		return savedStops;
	}

	private void saveSavedStops(ArrayList<BusStop> stops) {
		Log.d("busapp", "cache saved stops: " + stops.size());
		// Example: stops (id 12, route 3) and (id 40, route 5) are stored as ids [12, 40] and
		// routeIds [3, 5].
		int[] ids = new int[stops.size()];
		int[] routeIds = new int[stops.size()];
		for (int i = 0; i < stops.size(); i++) {
			ids[i] = stops.get(i).getStopId();
			routeIds[i] = stops.get(i).routeId;
		}
		prefs.putIntArray("saved_stop_id", ids);
		prefs.putIntArray("saved_stop_route", routeIds);
	}

	public interface SavedStopsListener {
		void onSavedStopsLoaded();
		void onStopAdded(BusStop stop);
		void onStopRemoved(BusStop stop);
	}
}
