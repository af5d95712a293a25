// Stands in for the Google Directions web API (transit mode) that TripPlannerFragment calls, on this
// machine only. The key parameter is accepted unchecked.
package com.rensatix.android.stubs;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Plans a trip from origin to destination ("lat,lng") on one route of the open agencies that the
 * agency stub serves: walk to a stop, ride a bus whose times come from the same schedule as the
 * agency stub's arrival times, walk on. It honours departure_time (now or epoch seconds),
 * arrival_time and transit_routing_preference=less_walking; settings are in data/directions.json.
 * With no stop within walking distance of both ends on one route the answer has no routes
 * (status ZERO_RESULTS).
 */
public class DirectionsServer extends StubServer {
    private final AgencyApiServer agencies;
    private final JsonObject settings;

    public DirectionsServer(int port, File dataDir, AgencyApiServer agencies) throws IOException {
        super(port, dataDir);
        this.agencies = agencies;
        settings = read(new File(dataDir, "directions.json"));
    }

    @Override
    Object answer(String path, Map<String, String> params) {
        // Only "lat,lng" is read here: other text gives INVALID_REQUEST, or status 500 when a part
        // is not a number, whereas the Google Directions API also geocodes addresses.
        double[] from = point(params.get("origin")), to = point(params.get("destination"));
        if (from == null || to == null)
            return obj("status", "INVALID_REQUEST", "routes", array(List.of()));
        double walkSpeed = settings.get("walkMetersPerSecond").getAsDouble();
        double maxWalk = settings.get("maxWalkMeters").getAsDouble();
        boolean arriveBy = params.containsKey("arrival_time");
        String time = params.getOrDefault(arriveBy ? "arrival_time" : "departure_time", "now");
        long t = time.equals("now") ? now() : Long.parseLong(time);
        // Of the request options only less_walking changes the plan; mode, transit_mode,
        // fewer_transfers, alternatives and units are never read, so every answer is by bus, while
        // Google drives when mode is absent.
        boolean lessWalking = "less_walking".equals(params.get("transit_routing_preference"));
        JsonObject best = null;
        double bestScore = Double.MAX_VALUE;
        for (JsonObject data : agencies.openAgencies()) {
            for (RouteLine line : RouteLine.of(data)) {
                for (JsonObject board : line.stops) {
                    for (JsonObject alight : line.stops) {
                        double a = line.stopAlong.get(board), b = line.stopAlong.get(alight);
                        double walk1 = RouteLine.metres(from, RouteLine.latLng(board));
                        double walk2 = RouteLine.metres(RouteLine.latLng(alight), to);
                        if (b <= a || walk1 > maxWalk || walk2 > maxWalk || board.get("closed").getAsBoolean() || alight.get("closed").getAsBoolean())
                            continue;
                        long walk1Time = Math.round(walk1 / walkSpeed), walk2Time = Math.round(walk2 / walkSpeed);
                        long ride = Math.round((b - a) / line.speed);
                        long departs = arriveBy ? line.lastArrival(a, t - walk2Time - ride) : line.nextArrival(a, t + walk1Time);
                        double score = (lessWalking ? (walk1 + walk2) * 1e6 : 0) + (arriveBy ? -departs : departs + ride + walk2Time);
                        if (score < bestScore) {
                            bestScore = score;
                            best = plan(data, line, board, alight, from, to, walk1, walk2, departs - walk1Time,
                                    departs, departs + ride, departs + ride + walk2Time);
                        }
                    }
                }
            }
        }
        // geocoded_waypoints is sent only with ZERO_RESULTS in this stub, though Google sends it
        // with OK answers too.
        if (best == null)
            return obj("status", "ZERO_RESULTS", "routes", array(List.of()), "geocoded_waypoints", array(List.of()));
        return obj("status", "OK", "routes", array(List.of(best)));
    }

    private JsonObject plan(JsonObject data, RouteLine line, JsonObject board, JsonObject alight, double[] from,
                            double[] to, double walk1, double walk2, long leave, long departs, long arrives, long end) {
        double a = line.stopAlong.get(board), b = line.stopAlong.get(alight);
        JsonObject route = line.route;
        JsonObject agency = data.getAsJsonObject("agency");
        String color = "#" + route.get("color").getAsString();
        int rgb = Integer.parseInt(color.substring(1), 16);
        boolean dark = ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000 < 150;
        String headsign = line.stops.get(line.stops.size() - 1).get("stopName").getAsString();
        JsonObject transit = step("TRANSIT", line.part(a, b), b - a, arrives - departs,
                "Bus towards " + headsign);
        transit.add("transit_details", obj(
                "departure_stop", obj("name", board.get("stopName"), "location", latLng(RouteLine.latLng(board))),
                "arrival_stop", obj("name", alight.get("stopName"), "location", latLng(RouteLine.latLng(alight))),
                "departure_time", time(departs), "arrival_time", time(arrives), "headsign", headsign,
                "num_stops", line.stops.indexOf(alight) - line.stops.indexOf(board),
                "line", obj("name", route.get("longName"), "short_name", route.get("shortName"), "color", color,
                        "text_color", dark ? "#ffffff" : "#000000", "vehicle", obj("name", "Bus", "type", "BUS"),
                        "agencies", array(List.of(obj("name", agency.get("name"), "phone", agency.get("dispatchPhone"),
                                "url", agency.get("URL")))))));
        List<JsonObject> steps = List.of(
                walk(from, RouteLine.latLng(board), walk1, departs - leave, "Walk to " + board.get("stopName").getAsString()),
                transit,
                walk(RouteLine.latLng(alight), to, walk2, end - arrives, "Walk to destination"));
        // start_address and end_address hold the coordinates, not the street addresses Google
        // gives.
        JsonObject leg = obj("arrival_time", time(end), "departure_time", time(leave),
                "distance", distance(walk1 + (b - a) + walk2), "duration", duration(end - leave),
                "start_address", String.format(Locale.US, "%.5f,%.5f", from[0], from[1]),
                "end_address", String.format(Locale.US, "%.5f,%.5f", to[0], to[1]),
                "start_location", latLng(from), "end_location", latLng(to), "steps", array(steps));
        // The route lacks the bounds and overview_polyline that Google's routes carry.
        return obj("copyrights", settings.get("copyrights"), "summary", "", "legs", array(List.of(leg)),
                "warnings", array(List.of()));
    }

    private JsonObject walk(double[] from, double[] to, double metres, long seconds, String instructions) {
        JsonObject walk = step("WALKING", List.of(from, to), metres, seconds, instructions);
        walk.add("steps", array(List.of(step("WALKING", List.of(from, to), metres, seconds, instructions))));
        return walk;
    }

    private static JsonObject step(String mode, List<double[]> points, double metres, long seconds, String instructions) {
        return obj("travel_mode", mode, "html_instructions", instructions, "distance", distance(metres),
                "duration", duration(seconds), "start_location", latLng(points.get(0)),
                "end_location", latLng(points.get(points.size() - 1)), "polyline", obj("points", encode(points)));
    }

    private JsonObject time(long epochSeconds) {
        String zone = settings.get("timeZone").getAsString();
        SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return obj("text", format.format(new Date(epochSeconds * 1000)), "time_zone", zone, "value", epochSeconds);
    }

    /**
     * Always feet or miles, where Google uses the units of the origin's country unless units is
     * given.
     */
    private static JsonObject distance(double metres) {
        double miles = metres / 1609.344;
        return obj("text", miles < 0.1 ? Math.round(metres * 3.28084) + " ft" : String.format(Locale.US, "%.1f mi", miles),
                "value", Math.round(metres));
    }

    private static JsonObject duration(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        String text = (minutes >= 60 ? minutes / 60 + (minutes >= 120 ? " hours " : " hour ") : "")
                + (minutes % 60 == 0 && minutes >= 60 ? "" : minutes % 60 + (minutes % 60 == 1 ? " min" : " mins"));
        return obj("text", text.trim(), "value", seconds);
    }

    private static JsonObject latLng(double[] point) {
        return obj("lat", point[0], "lng", point[1]);
    }

    /** "lat,lng" as a point; null when the request gave none. */
    private static double[] point(String latLng) {
        String[] parts = String.valueOf(latLng).split(",");
        if (parts.length != 2)
            return null;
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    /** Google's encoded polyline: each coordinate in 1e-5 degrees, as a zig-zag delta in 5-bit chunks. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                for (; v >= 0x20; v >>= 5)
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }
}
