// Stand-in for the Google Maps Android SDK (play-services-maps) for running under Robolectric.
package com.google.android.gms.maps.model;

/** One element of a polyline's stroke pattern: Dash or Gap. */
public abstract class PatternItem {
}
