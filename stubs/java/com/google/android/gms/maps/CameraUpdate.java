// Stand-in for the Google Maps Android SDK (play-services-maps) for running under Robolectric.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: a target and zoom, or bounds to fit in the map view. */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update on a map view of the given size in pixels. */
    CameraPosition apply(int width, int height, float density) {
        if (bounds == null)
            return CameraPosition.fromLatLngZoom(target, zoom);
        if (width == 0 || height == 0)
            throw new IllegalStateException("newLatLngBounds needs a laid-out map view; its size is 0");
        final double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west)
            east += 1;
        final double north = Projection.y(bounds.northeast.latitude);
        final double south = Projection.y(bounds.southwest.latitude);
        // World size in pixels at zoom 0 is 256 dp; each zoom level doubles it.
        final double tile = 256 * density;
        final double scale = Math.min((width - 2 * padding) / ((east - west) * tile), (height - 2 * padding) / ((south - north) * tile));
        final LatLng center = new LatLng(Projection.latitude((north + south) / 2), ((west + east) / 2 - 0.5) * 360);
        return CameraPosition.fromLatLngZoom(center, (float) (Math.log(scale) / Math.log(2)));
    }
}
