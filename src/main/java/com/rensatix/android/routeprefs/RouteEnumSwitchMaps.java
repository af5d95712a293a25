/*
 * Declares an empty public final class with no members of its own.
 */
package com.rensatix.android.routeprefs;

public final class RouteEnumSwitchMaps {
}
