/*
 * Lists routes in a RecyclerView, one RouteViewHolder per row, and tracks selection by position
 * through the SelectableAdapter base. Binding shows a route and its selection overlay. addRoute
 * and removeRoute change the list and refresh the whole view, and removal also clears the
 * selection because positions shift.
 */
package com.rensatix.android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.rensatix.android.AgencyFetcher;
import com.rensatix.android.model.Route;

import java.util.List;

public class RouteAdapter extends SelectableAdapter<RouteViewHolder> {

    /**
     * Public, and the same list the caller passed in, so changes made directly to it need a notify
     * call before they show.
     */
    public List<Route> routes;
    private Context context;
    private AgencyFetcher agencyFetcher;
    private int layoutResId;
    private RouteViewHolder.RouteSelectionListener listener;
    private boolean selectionEnabled;

    private static final String LOG_TAG = "f";

    private RouteViewHolder viewHolder;


    public RouteAdapter(Context context, AgencyFetcher agencyFetcher, int layoutResId, List<Route> routes, boolean selectionEnabled, RouteViewHolder.RouteSelectionListener listener) {
        this.routes = routes;
        this.context = context;
        this.agencyFetcher = agencyFetcher;
        this.layoutResId = layoutResId;
        this.listener = listener;
        this.selectionEnabled = selectionEnabled;
    }

    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    /**
     * Linear search by route id; when no route matches, it returns NO_POSITION if selection is
     * enabled and 0, the first row, otherwise.
     */
    public int findPositionOfId(int id) {
        for (int i = 0; i < routes.size(); i++) {
            if (routes.get(i).getRouteId() == id) {
                return i;
            }
        }

        return selectionEnabled ? RecyclerView.NO_POSITION : 0;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    @Override
    public void onBindViewHolder(RouteViewHolder holder, int position) {
        Route currentRoute = routes.get(position);
        Log.d(LOG_TAG, "onBindViewHolder for position " + position);


        holder.bind(currentRoute);
        // INVISIBLE keeps the overlay's space in the layout whether or not it shows.
        holder.selectedOverlay.setVisibility(isPositionSelected(position) ? View.VISIBLE : View.INVISIBLE);
    }

    //remove route from the routes array
    public void removeRoute(int position)
    {
        routes.remove(position);
        notifyDataSetChanged();
        // Selection is stored by position, so after a removal the stored positions would point at
        // different routes; clearing avoids that mismatch.
        this.clearSelections();

    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
        public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);

        // Every holder gets the same listener; the field keeps only the most recently created
        // holder.
        viewHolder = new RouteViewHolder(context, v, agencyFetcher, listener);

        return viewHolder;
    }

    //Add a single new route
    public void addRoute(Route r) {
        this.routes.add(r);
        this.notifyDataSetChanged();
        this.notifyDataSetChanged();

    }
}
