// Stand-in for the Google Maps Android SDK (play-services-maps) for running under Robolectric.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    /** Length in pixels. */
    public final float length;

    public Gap(float length) {
        this.length = length;
    }
}
