/*
 * Connects the GoogleMap to the transit data: once both the map and the view layout report ready,
 * it builds a ClusterManager that uses ClusterAlgorithm and StopClusterRenderer, creates one
 * RouteOverlay per route, and centres the camera on the agency. It then registers with the
 * AgencyFetcher, which drives it through showRoute, hideRoute, showVehicles, showStop, refresh and
 * clear. Marker, cluster, info-window and map clicks all read or write the shared selectedItem.
 * They pass selections to the fetcher through selectStop and to registered StopSelectionListeners
 * through notifySelectionListeners or onCleared. onMapReady and onGlobalLayout may arrive in
 * either order; whichever comes second triggers setupInitialView.
 */
package com.rensatix.android.map;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rensatix.android.AgencyFetcher;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.listeners.StopCallbacks;
import com.rensatix.android.listeners.StopSelectionListener;
import com.rensatix.android.model.Agency;
import com.rensatix.android.model.BusStop;
import com.rensatix.android.model.Route;
import com.rensatix.android.model.Vehicle;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.visalia.R;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 *
 * Main class capable of managing map state.
 * Implements {@link StopCallbacks} so it can be attached to a
 * {@link AgencyFetcher}, which passes it new data to draw.
 *
 * This class' responsibilities:
 *  1) Show route overlays and their stops
 *  2) Pass stop selection from the map to the fetcher and to selection listeners
 *  3) Move the camera to selected routes and stops
 */
public class MapUiManager implements OnMapReadyCallback,
        ViewTreeObserver.OnGlobalLayoutListener,
        StopCallbacks,
        LocationListener {

    /**
     * Both readiness flags must be true before setupInitialView runs, because camera moves need
     * the map object and, for bounds-based moves, a laid-out view.
     */
    private boolean mapReady = false;
    private boolean layoutReady = false;
    /**
     * Set by the first setupInitialView, so later layout passes leave the camera alone unless
     * routesChangedWhileAway finds overlays out of step with the fetcher.
     */
    private boolean initialViewSet = false;

    private ArrayList<RouteOverlay> routeOverlays;
    private ArrayList<StopSelectionListener> selectionListeners;

    /**
     * Copied into StopItem.setVisible on each selection; StopInfoAdapter hides the snippet of an
     * item whose visible flag is false.
     */
    private boolean showInfoOnSelect = true;

    private final Activity activity;
    private GoogleMap map;
    private final Agency transitData;
    private StopClusterRenderer renderer;
    private ClusterManager clusterManager;
    /**
     * Current selection, shared by the click listeners, StopInfoAdapter, showStop and refresh;
     * null means nothing is selected.
     */
    private StopItem selectedItem;

    AgencyFetcher transitState;

    public MapUiManager(Activity activity, Agency transitData,
                        AgencyFetcher transitState) {
        this.activity = activity;
        this.transitData = transitData;
        this.transitState = transitState;
        this.routeOverlays = new ArrayList<>();
        this.selectionListeners = new ArrayList<>();
    }

    /**
     * getInfoWindow returns null, so the map keeps its default frame and asks getInfoContents for
     * the body. That body always describes selectedItem, not the marker passed in.
     */
    private class StopInfoAdapter implements GoogleMap.InfoWindowAdapter{
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // With both adapter methods returning null, the map falls back to its default info
            // window.
            if(selectedItem == null)
                return null;
            final View v  = LayoutInflater.from(activity).inflate(R.layout.stop_info_window, null);
            // Inflate the layouts for the info window, title and snippet.
            if(selectedItem != null){
            final TextView title = (TextView) v.findViewById(R.id.stop_title);
            final TextView snippet = (TextView) v.findViewById(R.id.stop_eta);

                title.setText(selectedItem.getTitle());
                // Closed stops get a fixed distinct title color; open stops use the black resource
                // color.
                if(selectedItem.getStop().isClosed())
                    title.setTextColor(Color.parseColor("#B01C2E"));
                else
                    title.setTextColor(activity.getResources().getColor(R.color.black));
                // An item selected while showInfoOnSelect was false has its snippet view removed
                // entirely (GONE), not just emptied.
                if (selectedItem.getVisible())
                    snippet.setText(selectedItem.getSnippet());
                else
                    snippet.setVisibility(View.GONE);
            }
            return v;
        }
    }

    /**
     * A tap on a cluster lists its stop titles in a dialog; picking one selects that stop as if
     * its own marker had been tapped, then zooms to it.
     */
    private class StopClusterClickListener implements ClusterManager.OnClusterClickListener<StopItem> {
        @Override
        public boolean onClusterClick(Cluster<StopItem> cluster) {
            final List<CharSequence> items = new ArrayList<>();
            for(StopItem stopItem : cluster.getItems())
                items.add(stopItem.getTitle());
            // The dialog row index which is later used on a list rebuilt from cluster.getItems().
            // The pick therefore maps to the shown title only while that collection iterates in
            // the same order both times.
            final CharSequence[] titles = items.toArray(new CharSequence[items.size()]);
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setTitle(R.string.select_stop);
            dialogBuilder.setItems(titles, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("busapp", "position: " + which);
                    final List<StopItem> stops = new ArrayList<>(cluster.getItems());
                    StopItem clickedStop = stops.get(which);
                    selectedItem = clickedStop;
                    selectedItem.setVisible(showInfoOnSelect);
                    animateToStop(selectedItem);
                    // The fetcher is told after the local selection and camera move, so the map
                    // already shows the stop when the fetcher reacts.
                    transitState.selectStop(clickedStop.getStop());
                }
            }).show();
            // Returning false lets the map's default marker-click handling run as well.
            return false;
        }

    }

    /**
     * Re-render the selected stop marker and all cluster markers so the
     * current selection is shown.
     */
    private void highlightSelection() {
        // The renderer may have no standalone marker for the item, for example when it is drawn
        // inside a cluster; then only the cluster markers are re-rendered.
        final Marker selectedMarker = renderer.getMarker(selectedItem);
        if (selectedMarker != null)
            renderer.onClusterItemRendered(selectedItem, selectedMarker);
        // Every cluster marker is re-rendered, so whichever cluster holds the selection can redraw
        // its highlight.
        for (final Marker clusterMarker : clusterManager.getClusterMarkerCollection().getMarkers()) {
            final Cluster<StopItem> cluster = renderer.getCluster(clusterMarker);
            renderer.onClusterRendered(cluster, clusterMarker);
        }
    }

    /**
     * Layout completion is the second half of the readiness handshake; setupInitialView runs here
     * only if onMapReady has already happened.
     */
    @Override
    public void onGlobalLayout() {
        layoutReady = true;
        if (mapReady)
            setupInitialView();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map = googleMap;
        // The algorithm and renderer are attached before any markers are added, so every stop is
        // grouped by ClusterAlgorithm and drawn by StopClusterRenderer.
        clusterManager = new ClusterManager<StopItem>(activity, map);
        renderer = new StopClusterRenderer(activity, map, clusterManager);
        clusterManager.setAlgorithm(new ClusterAlgorithm<StopItem>());
        clusterManager.setRenderer(renderer);

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);

        // Set click behaviour for map markers
        map.setInfoWindowAdapter(clusterManager.getMarkerManager());
        // The ClusterManager receives map marker and info-window events and dispatches them to its
        // item and cluster collections and their listeners.
        map.setOnMarkerClickListener(clusterManager);
        map.setOnInfoWindowClickListener(clusterManager);
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Forwarding camera idle makes the ClusterManager recluster at the new zoom, which
                // is how ClusterAlgorithm's zoom-dependent radius takes effect.
                clusterManager.onCameraIdle();
            }
        });
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // If the user clears the selection, get rid of the currently selected stop
                selectedItem = null;
                // An empty-map tap clears the selection in this class and in the renderer, then
                // tells each listener through onCleared.
                renderer.setSelectedItem(null);
                for(StopSelectionListener l : selectionListeners)
                    l.onCleared();
            }
        });


        // Set click behaviour for individual cluster items
        clusterManager.setOnClusterClickListener(new StopClusterClickListener());
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<StopItem>() {
            @Override
            public boolean onClusterItemClick(StopItem stopItem) {
                // The tapped item becomes the shared selection before the fetcher is told, so
                // StopInfoAdapter renders it when the default click handling (return false) opens
                // the info window.
                selectedItem = stopItem;
                selectedItem.setVisible(showInfoOnSelect);
                MapUiManager.this.transitState.selectStop(stopItem.getStop());
                return false;
            }
        });
        // Set a custom info window adapter & selection listener
        clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new StopInfoAdapter());
        // Cluster markers use the same adapter, so their info windows also describe selectedItem.
        clusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(new StopInfoAdapter());
        clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<StopItem>() {
            @Override
            public void onClusterItemInfoWindowClick(StopItem item) {
                // Listeners receive selectedItem rather than the tapped item;
                // notifySelectionListeners calls getStop on it, so a selection must already be
                // set.
                notifySelectionListeners(selectedItem);
            }
        });
        clusterManager.setOnClusterInfoWindowClickListener(new ClusterManager.OnClusterInfoWindowClickListener<StopItem>() {
            @Override
            public void onClusterInfoWindowClick(Cluster<StopItem> cluster) {
                notifySelectionListeners(selectedItem);
            }
        });

        // Called after map has been assigned, because enableMyLocation does nothing while map is
        // null.
        enableMyLocation();

        // Create route overlays
        for(Route r : transitData.getRoutes()){
            // Every overlay shares this ClusterManager, so stops from all routes are clustered
            // together.
            routeOverlays.add(new RouteOverlay(activity, r, googleMap, clusterManager, transitState));
        }
        // Registration comes after the overlays exist, so fetcher callbacks such as showRoute can
        // find them through findRouteOverlay.
        transitState.registerListener(this);
        mapReady = true;
        if (layoutReady)
            setupInitialView();
    }

    /**
     * On the first call it moves the camera to the agency location at zoom 13.5 and shows every
     * displayed route. Later calls return early unless overlay state disagrees with the fetcher.
     */
    private void setupInitialView() {
        // Because of short-circuit evaluation, routesChangedWhileAway, which hides overlays as a
        // side effect, runs only on repeat calls.
        if (initialViewSet && !routesChangedWhileAway())
            return;
        initialViewSet = true;

        final CameraUpdate desired = CameraUpdateFactory.newLatLngZoom(transitData.getLocation(), 13.5f);
        map.moveCamera(desired);
        if(transitState.getCurrentRoute() != null){
            // Show the currently displayed routes
            for(Route r : transitState.getDisplayedRoutes()){
               // showRoute ignores the overlay id, so -1 only fills the parameter.
               showRoute(r, -1);
            }
        }
    }

    /**
     * True when routes were picked while the map view was gone (no callbacks reach it then); the
     * stale overlays are hidden so setupInitialView can show the displayed routes again.
     */
    private boolean routesChangedWhileAway() {
        // Example: an overlay that is active while its route is missing from getDisplayedRoutes,
        // or inactive while present, sets changed to true.
        boolean changed = false;
        for (RouteOverlay overlay : routeOverlays)
            changed |= overlay.isActive() != transitState.getDisplayedRoutes().contains(overlay.getRoute());
        // All overlays are hidden, not just the mismatched ones, so setupInitialView's showRoute
        // loop rebuilds exactly the displayed set.
        if (changed)
            for (RouteOverlay overlay : routeOverlays)
                overlay.hide();
        return changed;
    }

    /**
     * Only logs; no map state is released or restored here or in onResume.
     */
    public void onPause() {
        Log.d("MapUIManager", "Pausing");
    }

    @Override
    public void clear(){
        for(final RouteOverlay overlay : routeOverlays){
            if(overlay.isActive()) {
                // Passing an empty vehicle list to each active overlay's refresh stands in for
                // clearing its vehicles.
                overlay.refresh(new ArrayList<Vehicle>());
            }
        }
    }

    public void onResume() {
        Log.d("MapUIManager", "Resuming");
    }

    @Override
    public void refresh() {
        // The fetcher may call before onMapReady, when clusterManager is also null, so the guard
        // protects both fields.
        if (map == null) return; // Not ready: the fetcher can call before onMapReady.
        // Update current marker snippets
        final Collection<Marker> markers = clusterManager.getMarkerCollection().getMarkers();
        final Collection<Marker> clusterMarkers = clusterManager.getClusterMarkerCollection().getMarkers();

        if(selectedItem != null) {
            // The snippet is rebuilt first so the reopened windows below show fresh text.
            selectedItem.refreshSnippet();
            for (final Marker marker : markers) {
                if (!marker.isInfoWindowShown())
                    continue;
                // Refresh the info window
                marker.hideInfoWindow();
                marker.showInfoWindow();
            }
            for (final Marker marker : clusterMarkers) {
                if (!marker.isInfoWindowShown())
                    continue;
                // Refresh the info window
                marker.hideInfoWindow();
                marker.showInfoWindow();
            }
        }
    }

    public void setShowInfoOnSelect(boolean showInfoOnSelect) {
        this.showInfoOnSelect = showInfoOnSelect;
    }

    /**
     * Example: from zoom 12 the camera goes to 15; from zoom 17 it stays at 17 and only recentres.
     * Requires map to be non-null.
     */
    public void animateToStop(StopItem item) {
        // Zoom in to at least level 15, keeping a closer zoom if already there.
        float zoom = map.getCameraPosition().zoom;
        if (zoom < 15)
            zoom = 15;
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(item.getPosition(), zoom);
        map.animateCamera(update, new GoogleMap.CancelableCallback() {

            @Override
            public void onFinish() {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Both fine and coarse permissions must be granted; otherwise, or while map is null, nothing
     * changes.
     */
    public void enableMyLocation() {
        if (AppUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                && AppUtils.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Display the My Location button.
            if (map != null) {
                map.setMyLocationEnabled(true);
            }
        }
    }


    /**
     * Register a stop selection listener to this map fragment.
     *
     * @param l The listener to add.
     */
    public void addSelectionListener(StopSelectionListener l) {
        selectionListeners.add(l);
    }

    /**
     * Each listener gets the item's BusStop, so item must not be null.
     */
    public void notifySelectionListeners(StopItem item){
        for(StopSelectionListener l : selectionListeners){
            l.onStopSelected(item.getStop());
        }
    }

    @Override
    public void showVehicles(List<Vehicle> vehicles){
        // Every active overlay receives the full vehicle list; inactive overlays receive nothing.
        for(final RouteOverlay overlay : routeOverlays){
            if(overlay.isActive()) {
                overlay.refresh(vehicles);
            }
        }
    }

    /**
     * Linear search by Route.equals; the first match wins and null means no overlay was built for
     * that route.
     */
    private RouteOverlay findRouteOverlay(Route r){
        for(final RouteOverlay o : routeOverlays){
            if(o.getRoute().equals(r))
                return o;
        }
        return null;
    }

    @Override
    public void hideRoute(Route r, int overlayId) {
        // Unknown routes are ignored, and overlayId is not used.
        final RouteOverlay overlay = findRouteOverlay(r);
        if(overlay != null)
            overlay.hide();
    }

    @Override
    public void showRoute(Route r, int overlayId) {
        // A route requested before the map exists is not lost, because setupInitialView shows the
        // displayed routes once ready.
        if (map == null) return; // setupInitialView shows the displayed routes once ready.
        // The "All Routes" placeholder first jumps the camera to the agency location.
        if(r.getRouteId() == MainActivity.SpecialRouteId.ALLROUTES_ID.getValue())
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(transitData.getLocation(), 13.5f));
        final RouteOverlay overlay = findRouteOverlay(r);
        if(overlay != null){
            overlay.show();
            final LatLngBounds bounds = overlay.getBounds();
            // A zero-area box, as when the overlay bounds collapse to one point, falls back to the
            // agency view at zoom 13.5. Otherwise the camera frames the bounds with 50 pixels of
            // padding.
            if(bounds.northeast.equals(bounds.southwest))
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(transitData.getLocation(), 13.5f));
            else
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(overlay.getBounds(), 50));
        }
    }

    /**
     * These StopCallbacks notifications, and onLocationChanged below, need no map action and are
     * left as no-ops.
     */
    @Override
    public void onCreateResult(AgencyFetcher.Listener type) {

    }

    @Override
    public void hideStatus(AgencyFetcher.Listener type) {

    }

    @Override
    public void onDistancesChanged() {

    }

    /**
     * Retrieve a StopItem representation of a particular BusStop created when drawing a RouteOverlay.
     * Desired as the map marker can register selection in the UI thread by itself but if something
     * else wants visual feedback, it will use this representation to inform the UI manager to
     * update the map with a selection display.
     *
     * @return  UI representation or null if overlay not shown.
     */
    public StopItem findStopItem(BusStop selectedStop) {
        // Only active overlays are searched, and the first overlay that knows the stop supplies
        // the item.
        for(final RouteOverlay overlay : routeOverlays){
            if(!overlay.isActive())
                continue;
            final StopItem item = overlay.findStopItem(selectedStop);
            if(item != null)
                return item;
        }
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void showStop(BusStop stop, boolean animate){
        // Make sure the stop's arrivals are loaded
        stop.loadArrivals();
        if (map == null) return;
        // The current item is kept when it already wraps this stop; otherwise it is looked up
        // among active overlays and may become null.
        if(selectedItem == null || !selectedItem.getStop().equals(stop))
            selectedItem = findStopItem(stop);
        // The renderer receives the selection even when it is null, and highlightSelection runs
        // before the null check.
        renderer.setSelectedItem(selectedItem);
        highlightSelection();
        if(selectedItem == null)
            Log.e("MapUIManager", "Selected stop marker is null");
        // Bring camera to stop if desired
        else if(animate)
            animateToStop(selectedItem);
    }
}
