/*
 * Parses one entry of an agency's app array, reading package, marketURL and minVersion with the
 * throwing getters; a market URL that java.net.URL rejects is passed on as null.
 */
package com.rensatix.android.model;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AgencyApp {

	private AgencyApp(String pkg, URL marketUrl, int minVersion) {

	}

	public static AgencyApp fromJson(JSONObject obj) throws JSONException {

		String pkg = obj.getString("package");
		String marketUrlStr = obj.getString("marketURL");
		URL marketUrl = null;
		
		try {
			marketUrl = new URL(marketUrlStr);
		} catch (MalformedURLException ex) {
		}

		int minVersion = obj.getInt("minVersion");
		return new AgencyApp(pkg, marketUrl, minVersion);
	}
}
