/*
 * Binds one route row, showing the route's long name and an image tinted for the route, and
 * reports taps to a RouteSelectionListener. The holder is its own row click listener. bind must
 * run before a tap, because the click reports the id of the bound route.
 */
package com.rensatix.android.adapter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensatix.android.AgencyFetcher;
import com.rensatix.android.model.Route;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.visalia.R;

public class RouteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private final TextView routeText;
    private final ImageView routeImage;
    private RouteSelectionListener listener;
    private Route route;
    /**
     * Package-visible so RouteAdapter can show or hide it for selected rows.
     */
    View selectedOverlay;

    public interface RouteSelectionListener {
        void onRouteSelected(int pos);
        void onRouteIdSelected(int routeId);
    }

    public RouteViewHolder(Context context, View v, AgencyFetcher agencyFetcher, RouteSelectionListener listener) {
        super(v);

        this.listener = listener;

        routeText = (TextView) v.findViewById(R.id.route_text);
        routeImage = (ImageView) v.findViewById(R.id.route_image);
        selectedOverlay = v.findViewById(R.id.selected_overlay);

        PreferenceManager.getDefaultSharedPreferences(context);

        v.setOnClickListener(this);
    }

    public void bind(Route r) {
        route = r;

        routeText.setText(r.getLongName());
        AppUtils.tintDrawable(r, routeImage);
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // Reports the layout position first, then the id of the route last passed to bind;
            // with no listener a tap does nothing.
            listener.onRouteSelected(getLayoutPosition());
            listener.onRouteIdSelected(route.getRouteId());
        }
    }
}
