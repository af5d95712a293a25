// Stand-in for the Google Maps Android SDK (play-services-maps) for running under Robolectric.
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
}
