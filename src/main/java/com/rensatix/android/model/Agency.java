/*
 * Turns one agency JSON object into an Agency holding its contact details, map location, colours,
 * bus icon URLs, routes and stops. fromJson reads each key with the throwing getters except hours,
 * so any other missing key aborts the whole parse with JSONException, while malformed URLs become
 * null. Stops are parsed first into a lookup by id, which Route.fromJson uses to attach stops to
 * each route. After construction the object is read through getters, and attachActivity passes an
 * activity down to each route and stop.
 */
package com.rensatix.android.model;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Agency {

	private final int agencyId;
	private final String name;
	private final URL url;
	private final String dispatchPhone;
	private final String dispatchEmail;
	private final LatLng location;
	private final int primaryColor;
	private final int secondaryColor;
	private final URL busIcon0;
	private final URL busIcon1;
	private final URL busIcon2;
	private final URL busIcon3;
	private final URL busIcon4;
	private final URL busIcon5;
	private final URL busIcon6;
	private final URL busIcon7;
	/**
	 * Routes in JSON order; getRoutes hands out this same list, so changes made by callers show up
	 * here.
	 */
	private final ArrayList<Route> routes;
	/**
	 * Every stop of the agency in JSON order, including any with repeated ids; attachActivity
	 * walks this list.
	 */
	private final ArrayList<BusStop> stops;
	private final String twitter;
	/**
	 * Text of the hours JSON object, or an empty string when the key is missing or not an object.
	 */
	private final String hours;
	private final String faqUrl;
	private final String ridingUrl;
	private final String codeUrl;
	/**
	 * Text of the fareCategory JSON array, not a parsed list.
	 */
	private final String fareCategory;
	private final String fareText;
	private final boolean disableOtp;
	private String digitalPaymentUrl;

	/**
	 * Reachable only through fromJson, and it keeps the given routes and stops lists themselves
	 * rather than copies.
	 */
	private Agency(Activity activity, int agencyId, String name, URL url,
			String dispatchPhone, String dispatchEmail, LatLng location,
			long agencyDataUpdated, int primaryColor, int secondaryColor,
			URL busIcon0, URL busIcon1, URL busIcon2, URL busIcon3, URL busIcon4,
			URL busIcon5, URL busIcon6, URL busIcon7,
			ArrayList<AgencyApp> apps, ArrayList<Route> routes,
			ArrayList<BusStop> stops,
			String twitter, String hours, String faqUrl, String ridingUrl, String codeUrl,
			String fareCategory, String fareText, boolean useScheduleTable, boolean disableOtp,
			int nearFullApc, int fullApc, String digitalPaymentUrl) {
		this.agencyId = agencyId;
		this.name = name;
		this.url = url;
		this.dispatchPhone = dispatchPhone;
		this.dispatchEmail = dispatchEmail;
		this.location = location;
		this.primaryColor = primaryColor;
		this.secondaryColor = secondaryColor;
		this.busIcon0 = busIcon0;
		this.busIcon1 = busIcon1;
		this.busIcon2 = busIcon2;
		this.busIcon3 = busIcon3;
		this.busIcon4 = busIcon4;
		this.busIcon5 = busIcon5;
		this.busIcon6 = busIcon6;
		this.busIcon7 = busIcon7;
		this.routes = routes;
		this.stops = stops;
		this.twitter = twitter;
		this.hours = hours;
		this.faqUrl = faqUrl;
		this.ridingUrl = ridingUrl;
		this.codeUrl = codeUrl;
		this.fareCategory = fareCategory;
		this.fareText = fareText;
		this.disableOtp = disableOtp;
		this.digitalPaymentUrl = digitalPaymentUrl;
	}

	/**
	 * Throws JSONException at the first required key that is missing or of the wrong type, and
	 * Color.parseColor may throw IllegalArgumentException for a colour it cannot read, which is
	 * not caught here.
	 */
	public static Agency fromJson(Activity activity, JSONObject obj)
			throws JSONException {

		int id = obj.getInt("id");

		String name = obj.getString("name");
		String urlStr = obj.getString("URL");
		String twitter = obj.getString("twitter");
		String faqUrl = obj.getString("faqURL");
		String ridingUrl = obj.getString("ridingURL");
		String codeUrl = obj.getString("codeURL");
		String digitalPayUrl = obj.getString("digitalPaymentURL");
		// The four page links and the agency URL are upgraded to https, but the bus icon URLs
		// below are used as given.
		faqUrl = toHttps(faqUrl);
		ridingUrl = toHttps(ridingUrl);
		codeUrl = toHttps(codeUrl);
		digitalPayUrl = toHttps(digitalPayUrl);
		// A string that java.net.URL rejects leaves url null, which getUrlString turns into an
		// empty string.
		URL url = null;
		try {
			urlStr = toHttps(urlStr);
			url = new URL(urlStr);
		} catch (MalformedURLException ex) {
		}

		String dispatchPhone = obj.getString("dispatchPhone");
		String dispatchEmail = obj.getString("dispatchEmail");
		double lat = obj.getDouble("lat");
		double lng = obj.getDouble("lng");
		LatLng location = new LatLng(lat, lng);
		long agencyDataUpdated = obj.getLong("agencyDataUpdated");
		
		String primaryColorStr = obj.getString("primaryColor");
		
		// The feed may omit the leading hash; for example "1A2B3C" becomes "#1A2B3C" before
		// parsing.
		if(!primaryColorStr.startsWith("#")) {
			primaryColorStr = "#" + primaryColorStr;
		}
		
		int primaryColor = Color.parseColor(primaryColorStr);

		String secondaryColorStr = obj.getString("secondaryColor");
		
		if(!secondaryColorStr.startsWith("#")) {
			secondaryColorStr = "#" + secondaryColorStr;
		}
		
		int secondaryColor = Color.parseColor(secondaryColorStr);

		String busIcon0Str = obj.getString("busIcon0");
		// Each bus icon falls back to null when its string is not a valid URL, so callers of the
		// icon getters must handle null.
		URL busIcon0 = null;
		try {
			busIcon0 = new URL(busIcon0Str);
		} catch (MalformedURLException ex) {
		}

		String busIcon1Str = obj.getString("busIcon1");
		URL busIcon1 = null;
		try {
			busIcon1 = new URL(busIcon1Str);
		} catch (MalformedURLException ex) {
		}

		String busIcon2Str = obj.getString("busIcon2");
		URL busIcon2 = null;
		try {
			busIcon2 = new URL(busIcon2Str);
		} catch (MalformedURLException ex) {
		}

		String busIcon3Str = obj.getString("busIcon3");
		URL busIcon3 = null;
		try {
			busIcon3 = new URL(busIcon3Str);
		} catch (MalformedURLException ex) {
		}

		String busIcon4Str = obj.getString("busIcon4");
		URL busIcon4 = null;
		try {
			busIcon4 = new URL(busIcon4Str);
		} catch (MalformedURLException ex) {
		}

		String busIcon5Str = obj.getString("busIcon5");
		URL busIcon5 = null;
		try {
			busIcon5 = new URL(busIcon5Str);
		} catch (MalformedURLException ex) {
		}

		String busIcon6Str = obj.getString("busIcon6");
		URL busIcon6 = null;
		try {
			busIcon6 = new URL(busIcon6Str);
		} catch (MalformedURLException ex) {
		}

		String busIcon7Str = obj.getString("busIcon7");
		URL busIcon7 = null;
		try {
			busIcon7 = new URL(busIcon7Str);
		} catch (MalformedURLException ex) {
		}

		// Every entry of the app array must parse, or the whole agency parse fails.
		ArrayList<AgencyApp> apps = new ArrayList<AgencyApp>();

		JSONArray appsArr = obj.getJSONArray("app");

		for (int i = 0; i < appsArr.length(); ++i) {
			apps.add(AgencyApp.fromJson(appsArr.getJSONObject(i)));
		}
		
		String fareCategory = obj.getJSONArray("fareCategory").toString();
		String fareText = obj.getString("fareText");
		// parse stops first so they can be referenced by routes
		JSONArray stopsArr = obj.getJSONArray("stop");
		ArrayList<BusStop> stops = new ArrayList<BusStop>();
		// Keyed by stop id; if two stops share an id, the later one wins in this map while both
		// stay in stops.
		HashMap<Integer, BusStop> stopById = new HashMap<Integer, BusStop>();
		
		for (int i = 0; i < stopsArr.length(); ++i) {
			// Each stop receives the agency id read at the start of this method.
			BusStop bs = BusStop.fromJson(activity,	stopsArr.getJSONObject(i), id);
			stopById.put(bs.getStopId(), bs);
			stops.add(bs);
		}

		JSONArray routesArr = obj.getJSONArray("route");
		ArrayList<Route> routes = new ArrayList<Route>();

		for (int i = 0; i < routesArr.length(); ++i) {
			// Routes get the stop map to resolve their stop ids, and the agency location as a
			// fallback point set.
			routes.add(Route.fromJson(activity, routesArr.getJSONObject(i),
					stopById, location));
		}

		JSONObject hoursObj = null;

		// hours is the only key whose absence is tolerated; getJSONObject throws for a missing or
		// non-object value, and that exception is swallowed.
		try {
			hoursObj = obj.getJSONObject("hours");
		} catch (JSONException ex) {
		}

		String hours = "";

		if (hoursObj != null) {
			hours = hoursObj.toString();
		}
		
		// Only the integer 1 counts as true here, whereas disableOTP must be a JSON boolean.
		boolean useScheduleTable = obj.getInt("useScheduleTable") == 1;
		boolean disableOtp = obj.getBoolean("disableOTP");
		final int nearFullApc = obj.getInt("nearFullAPC");
		final int fullApc = obj.getInt("fullAPC");

		return new Agency(activity, id, name, url, dispatchPhone, dispatchEmail,
				location, agencyDataUpdated, primaryColor, secondaryColor,
				busIcon0, busIcon1, busIcon2, busIcon3, busIcon4, busIcon5, busIcon6,
				busIcon7, apps, routes, stops, twitter, hours, faqUrl, ridingUrl,
				codeUrl, fareCategory, fareText, useScheduleTable, disableOtp,
				nearFullApc, fullApc, digitalPayUrl);
	}

	public URL getBusIcon1() {
		return busIcon1;
	}

	public URL getBusIcon2() {
		return busIcon2;
	}

	public URL getBusIcon3() {
		return busIcon3;
	}

	public URL getBusIcon4() {
		return busIcon4;
	}

	public URL getBusIcon5() {
		return busIcon5;
	}

	public URL getBusIcon6() {
		return busIcon6;
	}

	public URL getBusIcon7() {
		return busIcon7;
	}

	public String getCodeUrl() {
		return codeUrl;
	}
	
	public String getDigitalPaymentUrl() {
		return digitalPaymentUrl;
	}
	
	public String getDispatchEmail() {
		return dispatchEmail;
	}

	public String getDispatchPhone() {
		return dispatchPhone;
	}

	public String getFaqUrl() {
		return faqUrl;
	}
	
	public String getFareCategory() {
		return fareCategory;
	}
	
	public String getFareText() {
		return fareText;
	}

	public String getHours() {
		return hours;
	}

	public int getAgencyId() {
		return agencyId;
	}

	public LatLng getLocation() {
		return location;
	}

	public String getName() {
		return name;
	}

	public int getPrimaryColor() {
		return primaryColor;
	}

	public String getRidingUrl() {
		return ridingUrl;
	}

	public ArrayList<Route> getRoutes() {
		return routes;
	}

	public int getSecondaryColor() {
		return secondaryColor;
	}

	public String getTwitter() {
		return twitter;
	}

	/**
	 * Returns an empty string instead of null when the agency URL was malformed.
	 */
	public String getUrlString() {
		if (url == null) {
			return "";
		}

		return url.toString();
	}
	
	public boolean isDisableOtp(){
		return disableOtp;
	}

	private static String toHttps(String url) {
		if (url.startsWith("http://")) {
			return url.replace("http://", "https://");
		}
		return url;
	}

	// Hands the activity on to every route and stop
	public void attachActivity(Activity activity) {
		for (Route r : routes) {
			r.attachActivity(activity);
		}

		for (BusStop bs : stops) {
			bs.setActivity(activity);
		}
	}

	/**
	 * Linear scan in route order that returns the first match; an unknown id logs a warning and
	 * yields null, so callers must check.
	 */
	public Route findRouteById(int id) {
		for (Route r : routes) {
			if (r.getRouteId() == id) {
				return r;
			}
		}

		Log.w("busapp", "returning null for routeID " + id);
		return null;
	}

	public URL getBusIcon0() {
		return busIcon0;
	}
}
