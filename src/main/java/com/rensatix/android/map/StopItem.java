/*
 * Wraps a bus stop as a map cluster item, taking its position from the stop. The title is fixed at
 * construction as the stop name plus its route's long name, looked up from the current agency. The
 * snippet holds the stop's ETA text and changes only through refreshSnippet(). Icons are static
 * and shared by all items; setIcons must run before getIcon, which chooses closed or normal by the
 * stop's state. Equality and hashing follow the stop.
 */
package com.rensatix.android.map;

import android.graphics.Bitmap;

import com.rensatix.android.model.BusStop;
import com.rensatix.android.util.AppUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Represents stops on map for marker clustering.
 */
public class StopItem implements ClusterItem {

	private static Bitmap normalIcon, closedIcon;

	private final BusStop stop;
	private final String title;
	private String snippet;
	private boolean visible;

	public StopItem(BusStop stop) {
		this.stop = stop;
		this.title = stop.getStopName() + " - " + AppUtils.getAgency().findRouteById(stop.routeId).getLongName();
		this.snippet = stop.getEtaText(true);
		this.visible = true;
	}

	public static void setIcons(Bitmap normal, Bitmap closed) {
		normalIcon = normal;
		closedIcon = closed;
	}

	public Bitmap getIcon() {
		return stop.isClosed() ? closedIcon : normalIcon;
	}

	public boolean getVisible() { return visible; }

	public void refreshSnippet() {
		this.snippet = stop.getEtaText(true);
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) { return true; }
		if(obj != null && StopItem.class == obj.getClass()) {
			StopItem other = (StopItem) obj;
			return this.stop.equals(other.stop);
		}
		return false;
	}

	@Override
	public LatLng getPosition() {
		return stop.getPosition();
	}

	@Override
	public String getSnippet() {
		return snippet;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public int hashCode() {
		return stop.hashCode();
	}

	public BusStop getStop() {
		return stop;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
