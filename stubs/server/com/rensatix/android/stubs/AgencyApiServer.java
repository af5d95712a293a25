// Stands in for the transit agency API server the app calls through AppUtils.buildApiUrl
// (GET /<controller>/<action>?...&passcode=..., POST form bodies too), on this machine only.
package com.rensatix.android.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the agencies in data/agency-N.json: "agency" is the object agency/list returns (bus icon
 * paths without a scheme are served from data/ and answered as full URLs), "passcode" (empty =
 * none; otherwise every call about that agency needs it), "numETA", "banner", "apps", "messages"
 * (minutesAgo before the data was loaded) and "service" (see RouteLine). State: alerts created and
 * deleted, device tokens registered, push messages for fcm_notifications/since.
 */
public class AgencyApiServer extends StubServer {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+");
    private final Map<Integer, JsonObject> agencies = new TreeMap<>();
    private final Map<Integer, JsonObject> alerts = new TreeMap<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private int lastAlertId;

    public AgencyApiServer(int port, File dataDir) throws IOException {
        super(port, dataDir);
        reset();
    }

    /** Reloads the data files and forgets alerts, tokens and posted messages. */
    public synchronized void reset() throws IOException {
        agencies.clear();
        alerts.clear();
        tokens.clear();
        File[] files = dataDir.listFiles((dir, name) -> name.matches("agency-\\d+\\.json"));
        for (File file : Objects.requireNonNull(files, "no data in " + dataDir)) {
            JsonObject data = read(file);
            for (JsonElement m : data.getAsJsonArray("messages")) {
                JsonObject message = m.getAsJsonObject();
                message.addProperty("created", now() - message.remove("minutesAgo").getAsLong() * 60);
            }
            agencies.put(data.getAsJsonObject("agency").get("id").getAsInt(), data);
        }
    }

    /** Replaces top-level entries of an agency's data (e.g. "apps", "banner", "agency") with json's. */
    public synchronized void update(int agencyId, String json) {
        JsonObject data = agencies.computeIfAbsent(agencyId, id -> new JsonObject());
        JsonParser.parseString(json).getAsJsonObject().entrySet().forEach(e -> data.add(e.getKey(), e.getValue()));
    }

    /** Posts a push message for fcm_notifications/since, created now; returns its message_id. */
    public synchronized long postMessage(int agencyId, String title, String body, String topic) {
        JsonArray messages = agencies.get(agencyId).getAsJsonArray("messages");
        long id = 1;
        for (JsonElement m : messages)
            id = Math.max(id, m.getAsJsonObject().get("message_id").getAsLong() + 1);
        messages.add(obj("message_id", id, "title", title, "body", body, "topic", topic, "created", now()));
        return id;
    }

    /** The device tokens registered through App/installAndroid, in order. */
    public synchronized List<String> tokens() {
        return new ArrayList<>(tokens.keySet());
    }

    /** The alerts kept now, as a JSON array of the stored entries (regID, stopID, routeID, ...). */
    public synchronized String alertsJson() {
        return array(new ArrayList<>(alerts.values())).toString();
    }

    synchronized List<JsonObject> openAgencies() {
        List<JsonObject> open = new ArrayList<>();
        for (JsonObject data : agencies.values())
            if (passcode(data).isEmpty())
                open.add(data);
        return open;
    }

    @Override
    Object answer(String path, Map<String, String> params) {
        if (path.startsWith("icons/"))
            return new File(dataDir, "icons/" + new File(path).getName());
        String call = path.toLowerCase();
        if (call.equals("notification/create"))
            return createAlert(params);
        if (call.equals("notification/list")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject alert : alerts.values())
                if (alert.get("regID").getAsString().equals(params.get("regID")) && allowed(agencies.get(alert.get("agencyID").getAsInt()), params))
                    list.add(alert);
            return obj("success", true, "notification", array(list));
        }
        if (call.equals("notification/delete")) {
            JsonObject alert = alerts.get(number(params.get("notificationID")));
            if (alert == null)
                return obj("success", true, "affectedRows", 0);
            if (!allowed(agencies.get(alert.get("agencyID").getAsInt()), params))
                return passcodeError();
            alerts.remove(alert.get("notificationID").getAsInt());
            return obj("success", true, "affectedRows", 1);
        }
        if (call.equals("agency2/list")) {
            List<JsonObject> list = new ArrayList<>();
            Matcher ids = NUMBER.matcher(String.valueOf(params.get("agencyID")));
            while (ids.find()) {
                JsonObject data = agencies.get(Integer.parseInt(ids.group()));
                if (data == null)
                    continue;
                if (!allowed(data, params))
                    return passcodeError();
                JsonObject agency = data.getAsJsonObject("agency");
                list.add(obj("agencyID", agency.get("id"), "agencyName", agency.get("name")));
            }
            return obj("success", true, "agency", array(list));
        }
        JsonObject data = agencies.get(number(params.getOrDefault("agencyID", params.get("agency_id"))));
        if (data == null)
            return obj("success", false, "errormsg", "No agency found");
        if (!allowed(data, params))
            return passcodeError();
        switch (call) {
            case "agency/list":
                JsonObject agency = data.getAsJsonObject("agency").deepCopy();
                for (int i = 0; i < 8; i++) {
                    String icon = agency.has("busIcon" + i) ? agency.get("busIcon" + i).getAsString() : "";
                    if (!icon.isEmpty() && !icon.contains("://"))
                        agency.addProperty("busIcon" + i, baseUrl() + icon);
                }
                return obj("success", true, "agency", agency);
            case "agency/numeta":
                return obj("success", true, "numETA", data.get("numETA"));
            case "agency/bannerdetails":
                return obj("success", true, "details", data.get("banner"));
            case "eta/arrivaltimes":
                for (RouteLine line : RouteLine.of(data)) {
                    JsonObject stop = line.stop(number(params.get("stopID")));
                    if (line.routeId() == number(params.get("routeID")) && stop != null) {
                        long now = now();
                        long eta1 = line.nextArrival(line.stopAlong.get(stop), now) - now;
                        return obj("success", true, "stop", array(List.of(obj("stopID", stop.get("stopID"),
                                "routeID", line.routeId(), "ETA1", eta1, "ETA2", eta1 + line.headway))));
                    }
                }
                return obj("success", false, "errormsg", "Stop " + params.get("stopID") + " is not on route " + params.get("routeID"));
            case "vehicle/list":
                String routeIds = params.getOrDefault("routeIDs", "");
                List<JsonObject> vehicles = new ArrayList<>();
                for (RouteLine line : RouteLine.of(data))
                    if (routeIds.isEmpty() || List.of(routeIds.split(",")).contains(String.valueOf(line.routeId())))
                        vehicles.addAll(line.vehicles(now()));
                return obj("success", true, "vehicle", array(vehicles));
            case "app/installandroid":
                tokens.put(params.get("regID"), params.get("agencyID"));
                return obj("success", true);
            case "fcm_notifications/since":
                List<JsonObject> messages = new ArrayList<>();
                for (JsonElement m : data.getAsJsonArray("messages"))
                    if (m.getAsJsonObject().get("created").getAsLong() > Long.parseLong(params.getOrDefault("created", "0")))
                        messages.add(m.getAsJsonObject());
                return obj("success", true, "fcm_notifications", array(messages));
            case "app2/list":
                List<JsonObject> apps = new ArrayList<>();
                for (JsonElement app : data.getAsJsonArray("apps"))
                    if (app.getAsJsonObject().get("package").getAsString().equals(params.get("package")))
                        apps.add(app.getAsJsonObject());
                return obj("success", true, "apps", array(apps));
        }
        return null;
    }

    /**
     * The alert watches the bus that reaches the stop after now + timediff seconds (0 for the
     * first bus) and fires warning minutes before it arrives.
     */
    private JsonObject createAlert(Map<String, String> params) {
        for (JsonObject data : agencies.values()) {
            for (RouteLine line : RouteLine.of(data)) {
                JsonObject stop = line.stop(number(params.get("stopID")));
                if (line.routeId() != number(params.get("routeID")) || stop == null)
                    continue;
                if (!allowed(data, params))
                    return passcodeError();
                int id = ++lastAlertId;
                alerts.put(id, obj("notificationID", id, "regID", params.get("regID"), "appID", params.get("appID"),
                        "stopID", stop.get("stopID"), "routeID", line.routeId(),
                        "alertAfter", now() + number(params.get("timediff")), "minutesBefore", number(params.get("warning")),
                        "audible", number(params.get("audible")), "agencyID", data.getAsJsonObject("agency").get("id")));
                return obj("success", true, "statusCode", 1, "notificationID", id);
            }
        }
        return obj("success", false, "statusCode", 0, "errormsg", "Stop " + params.get("stopID") + " is not on route " + params.get("routeID"));
    }

    private static boolean allowed(JsonObject data, Map<String, String> params) {
        return passcode(data).isEmpty() || passcode(data).equals(params.get("passcode"));
    }

    private static String passcode(JsonObject data) {
        return data.has("passcode") ? data.get("passcode").getAsString() : "";
    }

    private static JsonObject passcodeError() {
        return obj("success", false, "errormsg", "Incorrect passcode");
    }

    /** The first whole number in s, or -1. */
    private static int number(String s) {
        Matcher m = NUMBER.matcher(String.valueOf(s));
        return m.find() ? Integer.parseInt(m.group()) : -1;
    }
}
