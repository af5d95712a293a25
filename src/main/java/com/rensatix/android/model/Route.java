/*
 * Describes one route with its colour, schedule link, polyline parts and the stops it serves,
 * parsed from JSON by fromJson. The stop list is resolved from ids against a map of the agency's
 * stops, and each stop is copied and tagged with this route id. Routes are equal, and hash, by
 * route id alone.
 */
package com.rensatix.android.model;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.rensatix.android.util.AppUtils;
import com.google.android.gms.maps.model.LatLng;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Route implements Cloneable {

	private final int routeId;
	private final String longName;
	/**
	 * One inner list per slash-separated part of routePoints.
	 */
	private final ArrayList<ArrayList<LatLng>> points;
	private final int color;
	private final URL scheduleUrl;
	private final ArrayList<BusStop> stops;
	/**
	 * Raw calcETA value; isCalcEta treats any positive value as enabled.
	 */
	private final int calcEta;

	public Route(Activity activity, int routeId, String shortName,
			String longName, int onDemand, ArrayList<ArrayList<LatLng>> points,
			int color, URL scheduleUrl, ArrayList<BusStop> stops, int calcEta) {
		this.routeId = routeId;
		this.longName = longName;
		this.points = points;
		this.color = color;
		this.scheduleUrl = scheduleUrl;
		this.stops = stops;
		this.calcEta = calcEta;
	}

	public static Route fromJson(Activity activity, JSONObject obj, HashMap<Integer, BusStop> stopById, LatLng agencyLocation) throws JSONException {

		int routeId = obj.getInt("routeID");
		String shortName = obj.getString("shortName");
		String longName = obj.getString("longName");
		int onDemand = obj.getInt("onDemand");
		
		String pointsStr = obj.getString("routePoints");
		ArrayList<ArrayList<LatLng>> points = null;
		try {
			// Parse failures inside parsePoints are rethrown as JSONException, so callers handle
			// one exception type.
			points = parsePoints(pointsStr, agencyLocation);
		} catch(NumberFormatException | ArrayIndexOutOfBoundsException ex) {
			throw new JSONException("Unable to parse points");
		}
		
		String colorStr = obj.getString("color");
		
		if(!colorStr.startsWith("#")) {
			colorStr = "#" + colorStr;
		}

		// An unreadable colour leaves the route black instead of failing the parse, unlike the
		// agency colours.
		int color = Color.BLACK;

        try {
            color = Color.parseColor(colorStr);
        } catch(IllegalArgumentException ex) {

        }

		String scheduleUrlStr = obj.getString("scheduleURL");
		URL scheduleUrl = null;

		try {
			scheduleUrl = new URL(scheduleUrlStr);
		} catch (MalformedURLException ex) {
		}

		ArrayList<BusStop> stops = new ArrayList<BusStop>();

		// stopsIDs is optional; without it the route has an empty stop list.
		if(obj.has("stopsIDs")) {
        JSONArray stopsArr = obj.getJSONArray("stopsIDs");

        for (int i = 0; i < stopsArr.length(); ++i) {
            try {
                // Ids missing from the map are skipped silently, and an entry that is not an
                // integer is logged and skipped.
                BusStop bs = stopById.get(stopsArr.getInt(i));

                if (bs != null) {
                    // The shared stop is copied before routeId is set, so a stop served by several
                    // routes gets one copy per route and the agency's own list stays untouched.
                    bs = bs.copy();
                    bs.routeId = routeId;
                    stops.add(bs);
                }
            } catch (JSONException ex) {
                Log.e("Route",
                        "Failed to parse Stop " + stopsArr.opt(i) + ": " + ex.getMessage());
            }
        }
		}
		
		int calcEta = obj.getInt("calcETA");

        return new Route(activity, routeId, shortName, longName, onDemand,
                points, color, scheduleUrl, stops, calcEta);

	}

	public int getColor() {
		return color;
	}

	public int getRouteId() {
		return routeId;
	}
	
	/**
	 * Object.clone makes a shallow copy, so the clone shares the points and stops lists with this
	 * route.
	 */
	public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException cnse) {
            throw new RuntimeException(cnse);
        }
	}

	public String getLongName() {
		return longName;
	}

	public ArrayList<ArrayList<LatLng>> getPoints() {
		return points;
	}
	
	public boolean equals(Object obj) {
		return obj instanceof Route && ((Route) obj).getRouteId() == routeId;
	}

	@Override
	public int hashCode() {
		return routeId;
	}

	public URL getScheduleUrl() {
		return scheduleUrl;
	}

	/**
	 * Returns a new list so callers cannot change this route's stop list, though the BusStop
	 * objects themselves are shared.
	 */
	public ArrayList<BusStop> getStops() {
		return new ArrayList<BusStop>(stops);
	}
	
	public boolean isCalcEta() {
		return calcEta > 0;
	}
	
	public void attachActivity(Activity activity) {
	}
	
	/**
	 * routePoints uses "/" between parts, ";" between points and "," between latitude and
	 * longitude: "1.5,2.5;3.5,4.5/5.5,6.5" yields two parts, of two points and one point.
	 */
	private static ArrayList<ArrayList<LatLng>> parsePoints(String str, LatLng agencyLocation) {
		ArrayList<ArrayList<LatLng>> value = new ArrayList<ArrayList<LatLng>>();
		
		// An empty or one-character string yields a single part holding only the agency location.
		if(str.length() <= 1) {
			ArrayList<LatLng> inner =new ArrayList<LatLng>();
			inner.add(agencyLocation);
			value.add(inner);
		} else {
			String partStrs[] = str.split("/");
			
			for(String partStr : partStrs) {
				ArrayList<LatLng> part = new ArrayList<LatLng>();
				String pointsStr[] = partStr.split(";");
				
				for(String pointStr : pointsStr) {
					String pairStr[] = pointStr.split(",");
					Double lat = Double.parseDouble(pairStr[0]);
					Double lng = Double.parseDouble(pairStr[1]);
					
					// A coordinate rejected by AppUtils.isValidNumber throws
					// NumberFormatException, and a point without a comma
					// ArrayIndexOutOfBoundsException; fromJson turns both into JSONException.
					if(AppUtils.isValidNumber(lat) && AppUtils.isValidNumber(lng)) {
						part.add(new LatLng(lat, lng));
					} else {
						throw new NumberFormatException("Invalid coordinate");
					}
				}
				
				value.add(part);
			}
		}
		
		return value;
	}
}
