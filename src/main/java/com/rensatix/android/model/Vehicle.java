/*
 * Holds the latest position and status of one vehicle, as parsed from the vehicle array of a JSON
 * reply. Identity is the vehicle id: equals compares only that, and updateFrom overwrites every
 * other field from a fresh copy, so a kept instance can be refreshed in place from each new parse.
 */
package com.rensatix.android.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle {
	private final int vehicleId;
	/**
	 * Not final, unlike vehicleId, because updateFrom can move the vehicle to another route.
	 */
	private int routeId;
	private LatLng location;
	private int course;
	private int speed;
	private int icon;
	private long lastUpdated;
	private long minsLateLastUpdated;
	private int minsLate;
	private String vehicleName;
	private String vehicleType;
	private boolean hasApc;
	private int apcPercentage;

	private Vehicle(int vehicleId, int routeId, LatLng location, int course,
			int speed, int icon, long lastUpdated, long minsLateLastUpdated,
			int minsLate, String vehicleName, String vehicleType, boolean hasApc, int apcPercentage) {
		this.vehicleId = vehicleId;
		this.routeId = routeId;
		this.location = location;
		this.course = course;
		this.speed = speed;
		this.icon = icon;
		this.lastUpdated = lastUpdated;
		this.minsLateLastUpdated = minsLateLastUpdated;
		this.minsLate = minsLate;
		this.vehicleName = vehicleName;
		this.vehicleType = vehicleType;
		this.hasApc = hasApc;
		this.apcPercentage = apcPercentage;
	}

	/**
	 * Every listed key is required for each element, and one bad element makes the whole call
	 * throw JSONException, so no vehicles are returned at all.
	 */
	public static List<Vehicle> parseVehicles(JSONObject obj) throws JSONException {
		List<Vehicle> vehicles = new ArrayList<Vehicle>();

		JSONArray arr = obj.getJSONArray("vehicle");

		for (int i = 0; i < arr.length(); ++i) {
			JSONObject o = arr.getJSONObject(i);
			int vehicleId = o.getInt("vehicleID");
			int routeId = o.getInt("routeID");
			double lat = o.getDouble("lat");
			double lng = o.getDouble("lng");
			LatLng location = new LatLng(lat, lng);
			int course = o.getInt("course");
			int speed = o.getInt("speed");
			int icon = o.getInt("icon");
			long lastUpdated = o.getLong("lastUpdated");
			long minsLateLastUpdated = o.getLong("minsLateLastUpdated");
			int minsLate = o.getInt("minsLate");
			String vehicleName = o.getString("vehicleName");
			String vehicleType = o.getString("vehicleType"); 
			// HasAPC arrives as an integer, and only 1 sets hasApc.
			boolean hasApc = o.getInt("HasAPC") == 1;
			int apcPercentage = o.getInt("APCPercentage");
			Vehicle v = new Vehicle(vehicleId, routeId, location, course, speed,
					 icon, lastUpdated, minsLateLastUpdated, minsLate, vehicleName,
					 vehicleType, hasApc, apcPercentage);

			vehicles.add(v);
		}

		return vehicles;
	}

	public int getApcPercentage() {
		return apcPercentage;
	}

	public int getCourse() {
		return course;
	}

	public int getIcon() {
		return icon;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public LatLng getLocation() {
		return location;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
		// Vehicle.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		return vehicleId == ((Vehicle) obj).vehicleId;
	}

	public int getMinsLate() {
		return minsLate;
	}

	public long getMinsLateLastUpdated() {
		return minsLateLastUpdated;
	}

	public int getRouteId() {
		return routeId;
	}

	public String getVehicleName() {
		return vehicleName;
	}

	public boolean isHasApc() {
		return hasApc;
	}

	/**
	 * Copies references, so the LatLng and the strings become shared with other; the ids are not
	 * compared here, so callers must pair matching vehicles themselves, for example with equals.
	 */
	public void updateFrom(Vehicle other) {
		routeId = other.routeId;
		location = other.location;
		course = other.course;
		speed = other.speed;
		icon = other.icon;
		lastUpdated = other.lastUpdated;
		minsLateLastUpdated = other.minsLateLastUpdated;
		minsLate = other.minsLate;
		vehicleName = other.vehicleName;
		vehicleType = other.vehicleType;
		hasApc = other.hasApc;
		apcPercentage = other.apcPercentage;
		// The vehicle id is not copied
	}
}
