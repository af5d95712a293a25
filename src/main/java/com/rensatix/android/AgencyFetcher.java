package com.rensatix.android;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.listeners.StopCallbacks;
import com.rensatix.android.map.MapUiManager;
import com.rensatix.android.model.Agency;
import com.rensatix.android.model.BusStop;
import com.rensatix.android.model.Route;
import com.rensatix.android.model.Vehicle;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.util.HttpUtil;
import com.rensatix.android.util.TaskUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the agency data and the selection (the routes shown, the selected stop), fetches the
 * vehicles, and sends StopCallbacks to the screens registered with it.
 */
public class AgencyFetcher implements LocationListener {

    /** Status passed to the callbacks' hideStatus and onCreateResult. */
    public enum Listener { NONE }

    /** The live instance, reached by updateStatus. */
    private static AgencyFetcher instance;

    private final Agency agency;
    private final MainActivity activity;
    private final List<StopCallbacks> callbacks = new ArrayList<>();
    private StopPanelController panel;
    /** The map, between registerMap and unregisterMap. */
    private MapUiManager map;
    /** Set once the map has called registerListener from onMapReady. */
    private boolean mapReady = false;

    private Route selectedRoute;
    private List<Route> displayedRoutes = new ArrayList<>();
    private boolean multiRouteSelected = false;
    private BusStop selectedStop;

    public AgencyFetcher(Agency agency, MainActivity activity) {
        this.agency = agency;
        this.activity = activity;
        instance = this;
    }

    /**
     * The agency JSON, holding "agency" or "errormsg"; the caller counts null as an IO failure.
     */
    public static String fetchAgencyJson(Context context, int agencyId) throws IOException {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("agencyID", String.valueOf(agencyId)));
        return HttpUtil.fetchString(AppUtils.buildApiUrl("agency", "list", params));
    }

    /**
     * Tells the live instance's screens that a status changed (a stop's arrivals have loaded),
     * so they refresh their ETA texts.
     */
    public static void updateStatus(Listener listener) {
        if (instance == null)
            return;
        for (StopCallbacks c : new ArrayList<>(instance.callbacks)) {
            c.hideStatus(listener);
            c.refresh();
        }
    }

    /** Updates the stops' distances and lets the screens re-sort. */
    @Override
    public void onLocationChanged(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        for (BusStop stop : getAllStops())
            stop.updateDistance(latLng);
        for (StopCallbacks c : new ArrayList<>(callbacks))
            c.onDistancesChanged();
    }

    /** Called from the map's onMapReady: from then on the map may take callbacks. */
    public void registerListener(MapUiManager listener) {
        mapReady = true;
        if (map == listener)
            registerCallbacks(listener);
    }

    public void registerCallbacks(StopCallbacks stopCallbacks) {
        if (!callbacks.contains(stopCallbacks))
            callbacks.add(stopCallbacks);
    }

    public void unregisterCallbacks(StopCallbacks stopCallbacks) {
        callbacks.remove(stopCallbacks);
    }

    /** The map takes callbacks only while registered (resumed) and once its map is ready. */
    public void registerMap(MapUiManager map) {
        this.map = map;
        if (mapReady)
            registerCallbacks(map);
    }

    public void unregisterMap(MapUiManager map) {
        callbacks.remove(map);
        if (this.map == map)
            this.map = null;
    }

    /** A new panel replaces the old one. */
    public void attachPanel(StopPanelController panel) {
        callbacks.remove(this.panel);
        this.panel = panel;
        registerCallbacks(panel);
    }

    public void selectStop(BusStop stop) {
        selectedStop = stop;
        for (StopCallbacks c : new ArrayList<>(callbacks))
            c.showStop(stop, true);
    }

    /** Shows the stop's route, then selects the stop (the map moves its camera to it). */
    public void selectStop(int stopId, int routeId) {
        selectRoute(routeId);
        BusStop stop = findStop(stopId, routeId);
        if (stop != null)
            selectStop(stop);
    }

    public void selectRoute(int routeId) {
        Route route = agency.findRouteById(routeId);
        if (route != null)
            showRoutes(route, Collections.singletonList(route), false, 0);
    }

    /** Selects the "All Routes" placeholder: every route of the agency is displayed. */
    public void selectAllRoutes(Route allRoutes, int crowding) {
        showRoutes(allRoutes, agency.getRoutes(), true, crowding);
    }

    /**
     * Hides the routes shown until now and shows the new ones; the selected route goes last, so
     * the map ends on the placeholder's agency-wide view when all routes are shown.
     */
    private void showRoutes(Route route, List<Route> routes, boolean multiRoute, int crowding) {
        List<StopCallbacks> targets = new ArrayList<>(callbacks);
        for (Route r : displayedRoutes)
            for (StopCallbacks c : targets)
                c.hideRoute(r, crowding);
        selectedRoute = route;
        displayedRoutes = new ArrayList<>(routes);
        multiRouteSelected = multiRoute;
        selectedStop = null;
        for (StopCallbacks c : targets) {
            for (Route r : displayedRoutes)
                if (r != route)
                    c.showRoute(r, crowding);
            c.showRoute(route, crowding);
        }
        refreshVehicles();
    }

    /** Fetches the vehicles of the displayed routes, then hands them to the screens. */
    public void refreshVehicles() {
        final List<String> routeIds = new ArrayList<>();
        for (Route r : displayedRoutes)
            routeIds.add(String.valueOf(r.getRouteId()));
        TaskUtils.executeTask(new AsyncTask<Void, Void, List<Vehicle>>() {
            @Override
            protected List<Vehicle> doInBackground(Void... params) {
                try {
                    List<NameValuePair> query = new ArrayList<>();
                    query.add(new BasicNameValuePair("agencyID", String.valueOf(agency.getAgencyId())));
                    query.add(new BasicNameValuePair("routeIDs", TextUtils.join(",", routeIds)));
                    String s = HttpUtil.fetchString(AppUtils.buildApiUrl("vehicle", "list", query));
                    return Vehicle.parseVehicles(new JSONObject(s));
                } catch (IOException | JSONException e) {
                    Log.d("AgencyFetcher", "Vehicles not loaded: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Vehicle> result) {
                if (result == null)
                    return;
                for (StopCallbacks c : new ArrayList<>(callbacks)) {
                    c.showVehicles(result);
                    c.refresh();
                }
            }
        }, new Void[0]);
    }

    /** The selected route: a route of the agency or the "All Routes" placeholder. */
    public Route getCurrentRoute() {
        return selectedRoute;
    }

    /**
     * A route of the agency (its stops, its schedule): with all routes shown, the first of them,
     * since the placeholder has neither.
     */
    public Route getSelectedRoute() {
        if (multiRouteSelected && !displayedRoutes.isEmpty())
            return displayedRoutes.get(0);
        return selectedRoute;
    }

    /** The selected stop, or null when none. */
    public BusStop getSelectedStop() {
        return selectedStop;
    }

    /** One route, or all routes for the "All Routes" placeholder. */
    public List<Route> getDisplayedRoutes() {
        return displayedRoutes;
    }

    public List<Route> getRoutes() {
        return agency.getRoutes();
    }

    /** The agency's routes with these ids, in the order given; unknown ids are left out. */
    public List<Route> findRoutes(List<Integer> routeIds) {
        List<Route> routes = new ArrayList<>();
        for (int id : routeIds) {
            Route route = agency.findRouteById(id);
            if (route != null)
                routes.add(route);
        }
        return routes;
    }

    /** The per-route stops of every route, which carry selected and routeId. */
    public List<BusStop> getAllStops() {
        List<BusStop> stops = new ArrayList<>();
        for (Route r : agency.getRoutes())
            stops.addAll(r.getStops());
        return stops;
    }

    /** The same instance the lists show, or null. */
    public BusStop findStop(int stopId, int routeId) {
        Route route = agency.findRouteById(routeId);
        if (route == null)
            return null;
        for (BusStop stop : route.getStops())
            if (stop.getStopId() == stopId)
                return stop;
        return null;
    }

    /** The vehicle snippets (late, early, on time) are hidden when the agency disables OTP. */
    public boolean isSnippetHidden() {
        return agency.isDisableOtp();
    }

    /** With several routes shown, vehicles are also tinted with their route's colour. */
    public boolean isMultiRouteSelected() {
        return multiRouteSelected;
    }

    public Route getRouteById(int routeId) {
        return agency.findRouteById(routeId);
    }

    public int getThemeColor() {
        return agency.getPrimaryColor();
    }

    public int getSecondaryColor() {
        return agency.getSecondaryColor();
    }

    public String getContactInfo() {
        return agency.getName();
    }

    public String getEmail() {
        return agency.getDispatchEmail();
    }

    public String getTwitter() {
        return agency.getTwitter();
    }

    public String getWebsite() {
        return agency.getUrlString();
    }

    public String getFaqUrl() {
        return agency.getFaqUrl();
    }

    public String getRidingUrl() {
        return agency.getRidingUrl();
    }

    public String getCodeUrl() {
        return agency.getCodeUrl();
    }

    public String getFareCategory() {
        return agency.getFareCategory();
    }

    public String getFareText() {
        return agency.getFareText();
    }

    public String getHours() {
        return agency.getHours();
    }

    public String getDigitalPaymentUrl() {
        return agency.getDigitalPaymentUrl();
    }
}
