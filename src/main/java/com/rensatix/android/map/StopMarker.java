/*
 * Creates and updates one Google Maps marker for a transit vehicle. The icon bitmaps and the base
 * drawable are static and shared by all instances through setIcons and setBaseDrawable, so they
 * must be set before any marker is built. The constructor adds a hidden marker with the vehicle's
 * location, then refresh sets title, snippet, icon and anchor. updateArrival merges new vehicle
 * data into the same Vehicle and refreshes again. The icon is a route-colour tint of the base
 * drawable when several routes are selected, and otherwise one of the variant bitmaps chosen by
 * the vehicle's icon index; both are rotated to the vehicle's course.
 */
package com.rensatix.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import com.rensatix.android.AgencyFetcher;
import com.rensatix.android.model.Route;
import com.rensatix.android.model.Vehicle;
import com.rensatix.android.visalia.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 *
 * This class encapsulates the appearance of a Google Maps Android API marker
 * for a single vehicle (in transit context, an actual bus).
 *
 */
public class StopMarker {

    /**
     * The icon bitmaps are static, shared by every StopMarker, and replaced only through setIcons.
     */
    private static Bitmap iconDefault;
    private static Bitmap iconVariant1;
    private static Bitmap iconVariant2;
    private static Bitmap iconVariant3;
    private static Bitmap iconVariant4;
    private static Bitmap iconVariant5;
    private static Bitmap iconVariant6;
    private static Bitmap iconVariant7;
    /**
     * Owned Vehicle instance; updateArrival changes it in place, so getArrival always returns the
     * same object.
     */
    private final Vehicle arrival;
    private final Marker marker;
    private AgencyFetcher transitState;
    private final Context context;
    /**
     * Shared by all instances; createTintedIcon changes its color filter and bounds on each draw.
     */
    private static Drawable baseDrawable;

    /**
     * Null arguments leave the matching stored icon unchanged, so callers can update only some
     * variants.
     */
    public static void setIcons(Bitmap iconDefault, Bitmap iconVariant1,
                         Bitmap iconVariant2, Bitmap iconVariant3, Bitmap iconVariant4, Bitmap iconVariant5,
                         Bitmap iconVariant6, Bitmap iconVariant7) {
        if (iconDefault != null)
            StopMarker.iconDefault = iconDefault;
        if (iconVariant1 != null)
            StopMarker.iconVariant1 = iconVariant1;
        if (iconVariant2 != null)
            StopMarker.iconVariant2 = iconVariant2;
        if (iconVariant3 != null)
            StopMarker.iconVariant3 = iconVariant3;
        if (iconVariant4 != null)
            StopMarker.iconVariant4 = iconVariant4;
        if (iconVariant5 != null)
            StopMarker.iconVariant5 = iconVariant5;
        if (iconVariant6 != null)
            StopMarker.iconVariant6 = iconVariant6;
        if (iconVariant7 != null)
            StopMarker.iconVariant7 = iconVariant7;
    }

    /**
     * A StopMarker wraps a GoogleMaps Android API Marker and is a utility
     * object managing its lifecycle.
     *
     * @param arrival   Transit vehicle object containing bus position information.
     * @param map       Map object where this marker is to be added.
     */
    public StopMarker(Context context, Vehicle arrival, GoogleMap map, AgencyFetcher transitState, String message) {
        this.context = context;
        this.arrival = arrival;
        this.transitState = transitState;
        final MarkerOptions opts = new MarkerOptions()
                .position(arrival.getLocation())
                .title(message).visible(false); // Hidden until determination
        // Note:
        // Anchor and icon will be set by refresh() method
        if (!transitState.isSnippetHidden())
            opts.snippet(buildSnippet());
        // The marker is added first because refresh, which sets the icon and anchor, writes to it.
        marker = map.addMarker(opts);
        refresh(message);
    }

    /**
     * Example: minsLate 3 gives "3 " + minute + plural_character + late; minsLate -1 gives "1 " +
     * minute + early. Both are followed by ", " and the updated part.
     */
    private String buildSnippet() {
        final String mins_late_text =  " " + context.getString(R.string.late);
        final String mins_early_text = " " +context.getString(R.string.early);
        final StringBuilder snippetBuilder = new StringBuilder();
        // The lateness part is included only while getMinsLateLastUpdated is under 300; otherwise
        // the snippet starts with the updated text.
        if (arrival.getMinsLateLastUpdated() < 300) {
            // A value of 0 maps to on_time and -9999 to unknown; every other value is shown by
            // magnitude, with its sign choosing late or early.
            if (arrival.getMinsLate() == 0)
                snippetBuilder.append(context.getString(R.string.on_time));
            else if (arrival.getMinsLate() == -9999)
                snippetBuilder.append(context.getString(R.string.unknown));
            else {
                snippetBuilder.append(Math.abs(arrival.getMinsLate()));
                snippetBuilder.append(" ");
                snippetBuilder.append(context.getString(R.string.minute));
                if (Math.abs(arrival.getMinsLate()) > 1)
                    snippetBuilder.append(context.getString(R.string.plural_character));
                if (arrival.getMinsLate() > 0)
                    snippetBuilder.append(mins_late_text);
                else
                    snippetBuilder.append(mins_early_text);
            }
            snippetBuilder.append(", ");
        }
        snippetBuilder.append(context.getString(R.string.updated));
        snippetBuilder.append(" ");
        // Example: 0 gives just_now; 45 gives "45" + plural_character + " " + ago_str; 90 gives
        // one_minute_ago; 150 gives 150/60 = 2 followed by mins_ago.
        if (arrival.getLastUpdated() == 0)
            snippetBuilder.append(context.getString(R.string.just_now));
        else if (arrival.getLastUpdated() < 60) {
            snippetBuilder.append(arrival.getLastUpdated());
            snippetBuilder.append(context.getString(R.string.plural_character));
            snippetBuilder.append(" ");
            snippetBuilder.append(context.getString(R.string.ago_str));
        } else if (arrival.getLastUpdated() < 120) {
            snippetBuilder.append(context.getString(R.string.one_minute_ago));
        } else {
            snippetBuilder.append(arrival.getLastUpdated() / 60);
            snippetBuilder.append(" " + context.getString(R.string.mins_ago));
        }
        return snippetBuilder.toString();
    }

    public void hideMarker(){
        marker.setVisible(false);
    }

    public void removeMarker(){
        marker.remove();
    }

    public void showMarker(){
        marker.setVisible(true);
    }

    public static void setBaseDrawable(Drawable baseDrawable) {
        if (baseDrawable != null)
            StopMarker.baseDrawable = baseDrawable;
    }

    /**
     * Icon 1 to 7 picks the matching variant; 0 and any other value pick iconDefault. A variant
     * that was never set also falls back to iconDefault.
     */
    static private Bitmap createRotatedIcon(int orientation, int icon) {
        final Bitmap source;
        switch (icon) {
            case 1:
                source = iconVariant1;
                break;
            case 2:
                source = iconVariant2;
                break;
            case 3:
                source = iconVariant3;
                break;
            case 4:
                source = iconVariant4;
                break;
            case 5:
                source = iconVariant5;
                break;
            case 6:
                source = iconVariant6;
                break;
            case 7:
                source = iconVariant7;
                break;
            case 0:
            default:
                source = iconDefault;
        }
        final Bitmap bitmap;
        if (source == null)
            bitmap = iconDefault;
        else
            bitmap = source;
        final Matrix mtx = new Matrix();
        // Flip the vehicle image if the bearing is past 180 degrees
        if (orientation > 180)
            mtx.postScale(-1, 1);
        // The flip is applied before the rotation. For example, 270 mirrors the image horizontally
        // and then rotates it 270 degrees, while 90 only rotates.
        mtx.postRotate(orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), mtx, true);
    }

    /**
     * Draws the shared drawable into a new ARGB bitmap of its intrinsic size, multiplied by the
     * route colour, or blue when the route is unknown. It then applies the same flip and rotation
     * as createRotatedIcon.
     */
    private Bitmap createTintedIcon(int orientation, Route route) {
        final Bitmap bitmap = Bitmap.createBitmap(baseDrawable.getIntrinsicWidth(),
                baseDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        int color = Color.BLUE;
        if (route != null)
            color = route.getColor();
        baseDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        baseDrawable.setBounds(0, 0, canvas.getWidth(),	canvas.getHeight());
        baseDrawable.draw(canvas);
        final Matrix mtx = new Matrix();
        // Flip the vehicle image if the bearing is past 180 degrees
        if (orientation > 180)
            mtx.postScale(-1, 1);
        mtx.postRotate(orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
    }

    public void updateArrival(Vehicle newArrival, String message) {
        // Data is copied into the existing Vehicle rather than replacing it, so arrival stays
        // final and shared references stay current.
        arrival.updateFrom(newArrival);
        refresh(message);
    }

    public Vehicle getArrival() {
        return arrival;
    }

    private void refresh(String message) {
        // Whether the info window is open is read first, so the window can be reopened at the end;
        // this redraws it with the new title and snippet.
        boolean show = marker.isInfoWindowShown();
        boolean hideSnippet = transitState.isSnippetHidden();

        marker.setPosition(arrival.getLocation());

        StringBuilder titleBuilder = new StringBuilder();
        titleBuilder.append(message);
        // Example: message "12" with APC at 40 gives the title "12 (40% " + full + ")".
        if (arrival.isHasApc())
            titleBuilder.append(" (").append(arrival.getApcPercentage()).append("% ").append(context.getString(R.string.full)).append(")");
        marker.setTitle(titleBuilder.toString());
        if(!hideSnippet)
            marker.setSnippet(buildSnippet());

        // When several routes are selected, icons are tinted by route so vehicles can be told
        // apart; otherwise the vehicle's own icon variant is used.
        if(transitState.isMultiRouteSelected()){
            Route route = transitState.getRouteById(arrival.getRouteId());
            Bitmap b = createTintedIcon(arrival.getCourse(), route);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(b));
        }else{
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(createRotatedIcon(arrival.getCourse(), arrival.getIcon())));
        }
        marker.setAnchor(0.5f, 0.5f); // Center the icon on the vehicle position

        if(show)
            marker.showInfoWindow();
    }
}
