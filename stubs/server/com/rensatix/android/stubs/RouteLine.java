// Part of the local agency API and Directions API stand-ins: one route of an agency data file as
// the stubs run it.
package com.rensatix.android.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A route's line ("routePoints") with its stops placed along it, run by the "service" entry of the
 * data file: a bus leaves the first point every headway (counted from the epoch), drives the line
 * at a steady speed and runs minsLate behind. So one formula gives both the arrival times at a
 * stop and where each bus is.
 */
final class RouteLine {
    final JsonObject route;
    final List<JsonObject> stops = new ArrayList<>();
    final Map<JsonObject, Double> stopAlong = new HashMap<>();
    private final JsonObject service;
    private final List<double[]> points = new ArrayList<>();
    private final List<Double> along = new ArrayList<>();
    final double speed;
    final long headway;
    private final long late;

    RouteLine(JsonObject data, JsonObject route) {
        this.route = route;
        service = data.getAsJsonObject("service").getAsJsonObject(route.get("routeID").getAsString());
        speed = service.get("speedKmh").getAsDouble() / 3.6;
        headway = service.get("headwayMinutes").getAsLong() * 60;
        late = service.get("minsLate").getAsLong() * 60;
        double total = 0;
        for (String pair : route.get("routePoints").getAsString().split(";")) {
            String[] latLng = pair.split(",");
            double[] point = {Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])};
            if (!points.isEmpty())
                total += metres(points.get(points.size() - 1), point);
            points.add(point);
            along.add(total);
        }
        List<Integer> ids = new ArrayList<>();
        route.getAsJsonArray("stopsIDs").forEach(id -> ids.add(id.getAsInt()));
        for (JsonElement s : data.getAsJsonObject("agency").getAsJsonArray("stop")) {
            JsonObject stop = s.getAsJsonObject();
            if (ids.contains(stop.get("stopID").getAsInt())) {
                stops.add(stop);
                stopAlong.put(stop, project(latLng(stop)));
            }
        }
        stops.sort(Comparator.comparing(stopAlong::get));
    }

    static List<RouteLine> of(JsonObject data) {
        List<RouteLine> lines = new ArrayList<>();
        for (JsonElement r : data.getAsJsonObject("agency").getAsJsonArray("route"))
            lines.add(new RouteLine(data, r.getAsJsonObject()));
        return lines;
    }

    int routeId() {
        return route.get("routeID").getAsInt();
    }

    JsonObject stop(int stopId) {
        for (JsonObject stop : stops)
            if (stop.get("stopID").getAsInt() == stopId)
                return stop;
        return null;
    }

    /** The first time at or after t (epoch seconds) that a bus reaches the point m metres along. */
    long nextArrival(double m, long t) {
        long offset = Math.round(m / speed) + late;
        return Math.floorDiv(t - offset + headway - 1, headway) * headway + offset;
    }

    /** The last time at or before t that a bus reaches the point m metres along. */
    long lastArrival(double m, long t) {
        long offset = Math.round(m / speed) + late;
        return Math.floorDiv(t - offset, headway) * headway + offset;
    }

    /** The buses on the line at time t, where they were at their last position report. */
    List<JsonObject> vehicles(long t) {
        long report = service.get("reportSeconds").getAsLong();
        long reportedAt = t - Math.floorMod(t, report);
        double length = along.get(along.size() - 1);
        List<JsonElement> fleet = new ArrayList<>();
        service.getAsJsonArray("fleet").forEach(fleet::add);
        List<JsonObject> vehicles = new ArrayList<>();
        for (long trip = Math.floorDiv(reportedAt - late, headway); ; trip--) {
            double m = (reportedAt - late - trip * headway) * speed;
            if (m > length)
                break;
            JsonObject v = fleet.get(Math.floorMod(trip, fleet.size())).getAsJsonObject().deepCopy();
            double[] at = pointAt(m);
            v.addProperty("routeID", routeId());
            v.addProperty("lat", at[0]);
            v.addProperty("lng", at[1]);
            v.addProperty("course", Math.round(at[2]));
            v.addProperty("speed", Math.round(speed * 2.23694));
            v.addProperty("lastUpdated", t - reportedAt);
            v.addProperty("minsLateLastUpdated", t - reportedAt);
            v.addProperty("minsLate", late / 60);
            vehicles.add(v);
        }
        return vehicles;
    }

    /** The line from a metres along to b metres along. */
    List<double[]> part(double a, double b) {
        List<double[]> part = new ArrayList<>();
        part.add(pointAt(a));
        for (int i = 0; i < points.size(); i++)
            if (along.get(i) > a && along.get(i) < b)
                part.add(points.get(i));
        part.add(pointAt(b));
        return part;
    }

    /** lat, lng and course (degrees clockwise from north) at m metres along the line. */
    double[] pointAt(double m) {
        int i = 0;
        while (i < points.size() - 2 && along.get(i + 1) < m)
            i++;
        double[] a = points.get(i), b = points.get(i + 1);
        double segment = along.get(i + 1) - along.get(i);
        double f = segment == 0 ? 0 : Math.max(0, Math.min(1, (m - along.get(i)) / segment));
        double course = Math.toDegrees(Math.atan2((b[1] - a[1]) * Math.cos(Math.toRadians(a[0])), b[0] - a[0]));
        return new double[]{a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1]), (course + 360) % 360};
    }

    /** How far along the line (metres) the point of the line nearest p lies. */
    private double project(double[] p) {
        double best = Double.MAX_VALUE, result = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] a = points.get(i), b = points.get(i + 1);
            double kx = 111320 * Math.cos(Math.toRadians(a[0])), ky = 110574;
            double bx = (b[1] - a[1]) * kx, by = (b[0] - a[0]) * ky, px = (p[1] - a[1]) * kx, py = (p[0] - a[0]) * ky;
            double lengthSquared = bx * bx + by * by;
            double f = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / lengthSquared));
            double d = Math.hypot(px - f * bx, py - f * by);
            if (d < best) {
                best = d;
                result = along.get(i) + f * Math.sqrt(lengthSquared);
            }
        }
        return result;
    }

    static double[] latLng(JsonObject o) {
        return new double[]{o.get("lat").getAsDouble(), o.get("lng").getAsDouble()};
    }

    /** Metres between two lat, lng points (flat-earth approximation, fine over a city). */
    static double metres(double[] a, double[] b) {
        double kx = 111320 * Math.cos(Math.toRadians((a[0] + b[0]) / 2));
        return Math.hypot((b[1] - a[1]) * kx, (b[0] - a[0]) * 110574);
    }
}
