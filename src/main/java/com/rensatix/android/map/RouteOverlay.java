/*
 * Draws one route on a Google map: its path as polylines, its stops as cluster items and its
 * vehicles as markers. show() and hide() toggle all of these and track the state in the active
 * flag. refresh() does nothing while hidden; otherwise it drops markers for vehicles no longer on
 * this route and updates or creates the rest through updateArrival. Bounds are computed on the
 * first show() and kept afterward. Equality and hashing go by route alone, so two overlays of one
 * route are interchangeable in sets and maps.
 */
package com.rensatix.android.map;

import android.content.Context;

import com.rensatix.android.AgencyFetcher;
import com.rensatix.android.model.BusStop;
import com.rensatix.android.model.Route;
import com.rensatix.android.model.Vehicle;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.List;

public class RouteOverlay {

	private final Context context;
	private final Route route;
	private final GoogleMap map;

	private ClusterManager clusterManager;
	private AgencyFetcher config;
	private ArrayList<Polyline> polylines;
	private ArrayList<StopItem> stopItems;
	private ArrayList<StopMarker> vehicleMarkers;
	/**
	 * Stays null until the first show(), so getBounds() returns null before then.
	 */
	private LatLngBounds bounds;
	private boolean active = false;

	public RouteOverlay(Context context, Route route, GoogleMap map, ClusterManager clusterManager, AgencyFetcher config) {
		this.context = context;
		this.route = route;
		this.map = map;
		this.clusterManager = clusterManager;
		this.config = config;
		polylines = new ArrayList<>();
		stopItems = new ArrayList<>();
		vehicleMarkers = new ArrayList<>();
	}

	private List<Vehicle> filterForRoute(List<Vehicle> vehicles) {
		List<Vehicle> renderedVehicles = new ArrayList<>();
		for(Vehicle vehicle: vehicles) {
			// Keeps only vehicles whose route id matches this overlay's route.
			if(vehicle.getRouteId() == route.getRouteId()) {
				renderedVehicles.add(vehicle);
			}
		}
		return renderedVehicles;
	}

	public void refresh(List<Vehicle> vehicles) {
		if(active) {
			List<Vehicle> renderedVehicles = filterForRoute(vehicles);
			//delete any markers that are no longer in the filtered list
			for(int i = 0; i < vehicleMarkers.size(); i++) {
				// contains relies on Vehicle.equals matching the vehicle stored in the marker.
				if(!renderedVehicles.contains(vehicleMarkers.get(i).getArrival())) {
					vehicleMarkers.remove(i).removeMarker();
					// Stepping back offsets the shift after remove so no element is skipped;
					// removing index 2 of 5 moves old index 3 into slot 2, which is checked next.
					i--;
				}
			}
			//add any markers that need to be added, update others
			for(Vehicle vehicle: renderedVehicles) {
				// The marker label is the route's long name, a space, then the vehicle name.
				String name = route.getLongName() + " "+vehicle.getVehicleName();
				updateArrival(vehicle, name);
			}
		}
	}

	public boolean isActive() {
		return active;
	}

	public void hide() {
		if(active) {
			for(Polyline polyline: polylines) { polyline.remove(); }
			polylines.clear();
			for(StopItem item: stopItems) { clusterManager.removeItem(item); }
			stopItems.clear();
			// Vehicle markers are only hidden and stay in vehicleMarkers, so show() can redisplay
			// them. Polylines and stop items are dropped and rebuilt.
			for(StopMarker marker: vehicleMarkers) { marker.hideMarker(); }
			clusterManager.cluster();
			active = false;
		}
	}

	public void show() {
		if(!active) {
			LatLngBounds.Builder builder = LatLngBounds.builder();
			for(ArrayList<LatLng> points: route.getPoints()) {
				PolylineOptions options = new PolylineOptions();
				options.addAll(points);
				options.color(route.getColor());
				options.geodesic(true);
				polylines.add(map.addPolyline(options));
				// Only the first show() feeds points into the builder; later calls reuse the
				// stored bounds.
				if(bounds == null) {
					for(LatLng point: points) { builder.include(point); }
				}
			}
			if(bounds == null) {
				bounds = builder.build();
			}
			for(BusStop stop: route.getStops()) {
				StopItem item = new StopItem(stop);
				clusterManager.addItem(item);
				stopItems.add(item);
			}
			for(StopMarker marker: vehicleMarkers) {
				marker.showMarker();
			}
			// Re-clustering is what makes the newly added stop items appear on the map.
			clusterManager.cluster();
			active = true;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) { return true; }
		if(obj != null && RouteOverlay.class == obj.getClass()) {
			RouteOverlay other = (RouteOverlay) obj;
			return this.route.equals(other.route);
		}

		return false;
	}

	@Override
	public int hashCode() {
		return route.hashCode();
	}

	public Route getRoute() {
		return route;
	}

	/**
	 * Reuses the marker whose vehicle equals the given one. A new marker is created and shown only
	 * when none matches, so vehicleMarkers holds at most one marker per equal vehicle.
	 */
	private void updateArrival(Vehicle vehicle, String name) {
		for(StopMarker marker: vehicleMarkers) {
			if(marker.getArrival().equals(vehicle)) {
				marker.updateArrival(vehicle, name);
				return;
			}
		}
		StopMarker marker = new StopMarker(context, vehicle, map, config, name);
		vehicleMarkers.add(marker);
		marker.showMarker();
	}

	/**
	 * Linear search that returns null when no item matches, including whenever the overlay is
	 * hidden, since hide() clears stopItems.
	 */
	public StopItem findStopItem(BusStop stop) {
		for(StopItem stopItem: stopItems) {
			if(stopItem.getStop().equals(stop)) {
				return stopItem;
			}
		}
		return null;
	}

	public LatLngBounds getBounds() {
		return bounds;
	}

}
