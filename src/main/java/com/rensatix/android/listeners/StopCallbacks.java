/*
 * Callbacks through which a stop display is cleared, shown vehicles, a stop, or routes with a
 * crowding value, refreshed, and given status listeners from AgencyFetcher.
 */
package com.rensatix.android.listeners;

import com.rensatix.android.AgencyFetcher;
import com.rensatix.android.model.BusStop;
import com.rensatix.android.model.Route;
import com.rensatix.android.model.Vehicle;

import java.util.List;

public interface StopCallbacks {
    void clear();
    void showVehicles(List<Vehicle> vehicles);
    void showStop(BusStop stop, boolean update);
    void showRoute(Route route, int crowding);
    void hideRoute(Route route, int crowding);
    void refresh();
    void hideStatus(AgencyFetcher.Listener listener);
    void onDistancesChanged();
    void onCreateResult(AgencyFetcher.Listener listener);
}
