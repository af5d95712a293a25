package com.rensatix.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Build settings of the app: the agencies it serves (the first one is the default), the agency
 * API address and the trip planner settings ("north_east" and "south_west" as "lat,lng", the
 * bounds of place suggestions; empty means none).
 */
public class AppConfig {
    public static int[] agencyIds = {1, 2};

    public static String apiBaseUrl = System.getProperty("visalia.apiBaseUrl", "http://localhost:8080/");

    public static Map<String, String> settings = new HashMap<>();
}
