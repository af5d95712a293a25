// Stand-in for the Google Maps Android SDK (play-services-maps) for running under Robolectric.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line on a GoogleMap, holding the options the app gave it. */
public final class Polyline {
    private final List<Polyline> onMap;
    private final List<LatLng> points;
    private final int color;
    private final boolean geodesic;
    private final List<PatternItem> pattern;

    /** Made by GoogleMap.addPolyline; onMap is the map's polyline list. */
    public Polyline(List<Polyline> onMap, PolylineOptions options) {
        this.onMap = onMap;
        points = new ArrayList<>(options.points);
        color = options.color;
        geodesic = options.geodesic;
        pattern = options.pattern;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public void remove() {
        onMap.remove(this);
    }
}
