// Starts the local stand-in servers for the agency API, the Twitter REST API and the Directions
// API, and points the app's settings at them.
package com.rensatix.android.stubs;

import java.io.File;
import java.io.IOException;

/**
 * One set of servers per JVM, on free ports of 127.0.0.1 (or the ports given to main), serving
 * the files in stubs/server/data (the system property visalia.stubData names another folder).
 * start() sets the system properties visalia.apiBaseUrl, twitter4j.restBaseURL and
 * visalia.directionsBaseUrl to them (and twitter4j.http.proxyHost to none).
 */
public final class StubServers {
    public static AgencyApiServer agency;
    public static TwitterServer twitter;
    public static DirectionsServer directions;

    private StubServers() {
    }

    public static synchronized void start() throws IOException {
        if (agency == null)
            start(0, 0, 0);
    }

    private static void start(int agencyPort, int twitterPort, int directionsPort) throws IOException {
        File data = new File(System.getProperty("visalia.stubData", "stubs/server/data"));
        agency = new AgencyApiServer(agencyPort, data);
        twitter = new TwitterServer(twitterPort, data);
        directions = new DirectionsServer(directionsPort, data, agency);
        System.setProperty("visalia.apiBaseUrl", agency.baseUrl());
        System.setProperty("twitter4j.restBaseURL", twitter.baseUrl());
        // twitter4j takes http.proxyHost as its own proxy and ignores http.nonProxyHosts
        System.setProperty("twitter4j.http.proxyHost", "");
        System.setProperty("visalia.directionsBaseUrl", directions.baseUrl() + "maps/api/directions/json?");
    }

    /** Runs the servers alone until killed: optional ports for the agency, Twitter and Directions servers. */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0,
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        for (String key : new String[]{"visalia.apiBaseUrl", "twitter4j.restBaseURL", "visalia.directionsBaseUrl"})
            System.out.println(key + "=" + System.getProperty(key));
    }
}
