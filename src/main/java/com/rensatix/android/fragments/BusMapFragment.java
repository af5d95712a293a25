/*
 * Shows the transit map with a sliding stop panel and a favorite-route star. The hosting activity
 * must implement FragmentListener. onCreateView reports the fragment to it, and attachControllers
 * supplies the AgencyFetcher and builds the StopPanelController, which stop selections later
 * expand or hide. onViewCreated creates the MapUiManager once and attaches it to a child map
 * fragment; onResume and onPause register and unregister it with the fetcher. onResume also shows
 * banner text in a snackbar and, the first time only, starts an ETA count task that shapes the
 * panel.
 */
package com.rensatix.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.rensatix.android.AgencyFetcher;
import com.rensatix.android.SavedStopsManager;
import com.rensatix.android.ServerNotificationManager;
import com.rensatix.android.StopPanelController;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.adapter.RouteAdapter;
import com.rensatix.android.listeners.FragmentListener;
import com.rensatix.android.listeners.StopSelectionListener;
import com.rensatix.android.map.MapUiManager;
import com.rensatix.android.map.RiderMapFragment;
import com.rensatix.android.model.Agency;
import com.rensatix.android.model.BusStop;
import com.rensatix.android.model.Route;
import com.rensatix.android.banner.BannerDetailsTask;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.visalia.R;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

public class BusMapFragment extends Fragment implements StopSelectionListener, LocationListener{
    private MapUiManager mapManager;
    private SupportMapFragment mapFragment;
    private SharedPreferences prefs;
    /**
     * Set only by attachControllers. It serves map registration and the route lookup when a
     * favorite is added.
     */
    private AgencyFetcher mapHelper;
    FragmentListener listener;
    SlidingUpPanelLayout slidingLayout;
    private StopPanelController panelController;
    /**
     * Each stop selection and clear is forwarded to these after the panel reacts.
     */
    ArrayList<StopSelectionListener> listeners = new ArrayList<>();
    private AppUtils routeSelection;
    private com.rensatix.android.model.BannerDetailsTask etaCountTask;

    public void enableMyLocation(){
        mapManager.enableMyLocation();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        /* Initialize Fragment Listener */
        try {
            // Fails at once with a ClassCastException when the host does not implement
            // FragmentListener.
            listener = (FragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implmenet FragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.d("BusMapFragment", "Fragment created");
        View self = inflater.inflate(R.layout.fragment_map, container, false);
        // Holds lastSelectedRouteID, which the favorite star reads below and on each tap.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        slidingLayout = self.findViewById(R.id.sliding_layout);
        // Runs after slidingLayout is found, so attachControllers, if called from the listener,
        // can build the panel on it.
        if (listener != null){
            listener.onFragmentAttached(this);
        }
        // Must be ready before bindFavoriteButton, which checks favorites through it.
        routeSelection = new AppUtils();
        routeSelection.setContext(getActivity());
        bindFavoriteButton(self);
        return self;
    }

    @Override
    public void onDestroyView() {
        Log.d("BusMapFragment", "Destroying");
        super.onDestroyView();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Location updates that arrive before onViewCreated builds the manager are dropped.
        if (mapManager != null) mapManager.onLocationChanged(location);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("BusMapFragment", "Pausing");
        if (mapManager != null) {
            // mapHelper is used without a null check, so attachControllers must have run whenever
            // mapManager exists. Unregistering comes before the manager itself pauses.
            mapHelper.unregisterMap(mapManager);
            mapManager.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback gets the banner text and shows it in an indefinite snackbar. Its Dismiss
        // action has an empty handler, and the snackbar still closes when the action is tapped.
        // Any exception, such as getView returning null once the view is gone, is logged to
        // Crashlytics instead of crashing.
        new BannerDetailsTask(response -> {
            Snackbar snackBar;
            try {
                snackBar = Snackbar.make((CoordinatorLayout) getView().findViewById(R.id.viewSnack), response, Snackbar.LENGTH_INDEFINITE);
                View snackBarView = snackBar.getView();
                snackBarView.setBackground(getResources().getDrawable(R.drawable.snack_bar_corner));
                snackBar.setAction("Dismiss", view -> {

                }).show();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log("Something happened getting rootview :" + e);
                Log.d("BusMapFragment","Something happened getting rootview :" + e);
            }
        }).execute();


        com.rensatix.android.model.BannerDetailsTask.EtaListener etaListener =
                new com.rensatix.android.model.BannerDetailsTask.EtaListener() {
                    @Override
                    public void onEta(int etaCount) {
                        // Turns off info-on-select before the panel update when the agency shows
                        // no ETAs.
                        if (etaCount == 0){
                            mapManager.setShowInfoOnSelect(false);
                        }
                        panelController.updatePanelLayout(etaCount);
                    }
                    @Override
                    public void onNoEta(){
                    }
                };
        // etaCountTask survives later resumes, so the listener from the first resume stays the one
        // in use.
        if(etaCountTask == null){ // Only started once
            etaCountTask = new com.rensatix.android.model.BannerDetailsTask(etaListener);
            etaCountTask.execute();
        }
        Log.d("BusMapFragment", "Resuming");
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseAnalytics.setCurrentScreen(getActivity(), BusMapFragment.class.getSimpleName(), BusMapFragment.class.getSimpleName());
        // Mirrors onPause. The map is registered and resumed only after onViewCreated has built
        // it.
        if (mapManager != null){
            mapHelper.registerMap(mapManager);
            mapManager.onResume();

        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("BusMapFragment", "Starting");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The manager is created only for the first view. Later views of this fragment keep it and
        // its map callback.
        if (mapManager == null) {
            Log.d("BusMapFragment", "Initializing Map");
            Agency agency = AppUtils.getAgency();
            // Built with mapHelper as it is now, so attachControllers must run first for the
            // manager to get the fetcher.
            mapManager = new MapUiManager(getActivity(), agency, mapHelper);
            mapManager.addSelectionListener(this);
            RiderMapFragment.setLayoutListener(mapManager);

            FragmentManager fm = getChildFragmentManager();
            // Looking up the tag first reuses a map fragment the child manager restored, rather
            // than adding a second one to the container.
            mapFragment = (SupportMapFragment) fm.findFragmentByTag("googleMap");
            if (mapFragment == null) {
                mapFragment = new RiderMapFragment();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.add(R.id.mapFragmentContainer, mapFragment, "googleMap");
                transaction.commit();
            }
            // mapManager receives the GoogleMap through its OnMapReadyCallback once the map is
            // ready.
            mapFragment.getMapAsync(mapManager);
        }
    }

    /**
     * Needs slidingLayout from onCreateView. The new panel is also attached to the fetcher.
     */
    public void attachControllers(AgencyFetcher agencyFetcher,  SavedStopsManager savedStopsManager, ServerNotificationManager notificationManager){
        mapHelper = agencyFetcher;
        setupPanel(savedStopsManager, notificationManager);
    }

    private void setupPanel(SavedStopsManager savedStopsHelper, ServerNotificationManager notificationsHelper){
        panelController = new StopPanelController(getActivity(),
                slidingLayout, savedStopsHelper, notificationsHelper);
        if (mapHelper != null) mapHelper.attachPanel(panelController);
    }

    /**
     * Flips the favorite state of the last selected route. Example: if route 12 is already a
     * favorite, a tap clears the star and removes 12 from favorites, and drops its row when the
     * list allows selection. Otherwise route 12 is marked a favorite, looked up through mapHelper,
     * and added to the list only if it is found and selection is enabled.
     */
    public void bindRouteToggle(ImageView toggle){
        toggle.setOnClickListener(v -> {
            int routeID = prefs.getInt("lastSelectedRouteID", 0);
            RecyclerView rv = v.getRootView().findViewById(R.id.route_list);
            RouteAdapter adapter = (RouteAdapter) rv.getAdapter();
            if (routeSelection.isFavoriteRoute(routeID)) { // Remove favorite.
                toggle.setSelected(false);
                routeSelection.getFavoriteRoutes();
                routeSelection.removeFavoriteRoute(routeID);
                int pos = adapter.findPositionOfId(routeID);
                if (adapter.isSelectionEnabled()){
                    adapter.removeRoute(pos);
                }
            } else {// Add favorite.
                toggle.setSelected(true);
                routeSelection.addFavoriteRoute(routeID);
                Route route = mapHelper.getRouteById(routeID);
                if(adapter.isSelectionEnabled() && route!= null){
                    adapter.addRoute(route);
                }
            }
        });
    }

    /**
     * The star shows only for a real route; the all-routes and not-found ids hide its container.
     * It starts filled when the route is already a favorite, and its click handler is bound in
     * both cases.
     */
    public void bindFavoriteButton(View v){
        ImageButton favoriteButton = v.findViewById(R.id.favorite_toggle_button);
        FrameLayout favoriteButtonContainer = v.findViewById(R.id.favoriteButtonContainer);

        // Check if current route is a favorite.
        int routeID = prefs.getInt("lastSelectedRouteID",0);
        if(routeID != MainActivity.SpecialRouteId.ALLROUTES_ID.getValue() &&
                routeID != MainActivity.SpecialRouteId.NOTFOUND.getValue()) {
            favoriteButtonContainer.setVisibility(View.VISIBLE);
            if (routeSelection.isFavoriteRoute(routeID)) { // Set filled star
                favoriteButton.setSelected(true);
            } else {
                favoriteButton.setSelected(false);
            }
        } else {
            favoriteButtonContainer.setVisibility(View.GONE);
        }
        bindRouteToggle(favoriteButton);
    }

    @Override
    public void onStopSelected(BusStop stop){
        // The panel expands before the other listeners hear of the stop, and panelController must
        // already be set by attachControllers.
        panelController.expandPanel();
        if(listeners !=null) {
            for(StopSelectionListener listener : listeners){
                listener.onStopSelected(stop);
            }
        }
    }

    @Override
    public void onCleared(){
        // Hides the panel first; like onStopSelected, it needs panelController to be set.
        panelController.hidePanel();
        if(listeners !=null) {
            for(StopSelectionListener listener : listeners){
                listener.onCleared();
            }
        }
    }
}
