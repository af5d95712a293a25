/*
 * Holds one stop row: a header with the name, route icon and distance, and a details area with ETA
 * lines and buttons to show the stop on the map, save it and manage its arrival notification. The
 * adapter calls bind for each stop, setSubscription with the stop's notification or null, and
 * setExpanded to open or close the details. Button handlers read the stop field when tapped, so
 * they act on the stop bound last.
 */
package com.rensatix.android.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensatix.android.SavedStopsManager;
import com.rensatix.android.ServerNotificationManager;
import com.rensatix.android.listeners.StopUpdateListener;
import com.rensatix.android.model.BusStop;
import com.rensatix.android.model.Route;
import com.rensatix.android.model.StopNotification;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.util.DialogHelper;
import com.rensatix.android.visalia.R;

import java.text.DecimalFormat;

public class StopViewHolder extends RecyclerView.ViewHolder {
    /**
     * Hides the inherited itemView field and is set to the same row view.
     */
    public View itemView;

    private Context context;
    private BusStop stop;
    private ImageView iconImage;
    private TextView titleText;
    private TextView distanceText;
    private Button viewOnMapButton;
    private ImageButton starButton;
    private ImageButton notificationButton;
    private View detailsView;

    private final View nextBusView;
    private final View secondBusView;
    TextView eta1Text;
    TextView eta2Text;

    private StopNotification subscription = null;

    public StopViewHolder(View itemView, final SavedStopsManager manager, final ServerNotificationManager notificationTracker, Context context) {
        super(itemView);

        this.context = context;
        this.itemView = itemView;
        this.titleText = (TextView) this.itemView.findViewById(R.id.stop_title);
        this.distanceText = (TextView) this.itemView.findViewById(R.id.stop_distance);
        this.iconImage = (ImageView) this.itemView.findViewById(R.id.stop_icon);
        this.detailsView = this.itemView.findViewById(R.id.details_view);

        // New rows start collapsed, with details hidden and the row not activated.
        this.detailsView.setVisibility(View.GONE);
        this.itemView.setActivated(false);
        this.viewOnMapButton = (Button) this.itemView.findViewById(R.id.view_on_map_button);
        this.starButton = (ImageButton) this.itemView.findViewById(R.id.star_button);
        this.nextBusView = this.itemView.findViewById(R.id.next_bus_view);
        this.secondBusView = this.itemView.findViewById(R.id.second_bus_view);
        this.eta1Text = (TextView) this.itemView.findViewById(R.id.eta_bus_1_message);
        this.eta2Text = (TextView) this.itemView.findViewById(R.id.eta_bus_2_message);
        notificationButton = (ImageButton) this.itemView.findViewById(R.id.notification_button);

        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manager call decides the saved state; the button then mirrors stop.selected
                // as it stands after that call.
                if (!stop.selected) {
                    manager.addStop(stop);
                } else {
                    manager.removeStop(stop);
                }

                starButton.setSelected(stop.selected);
            }
        });

        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If stop subscription doesn't exist, create a new subscription
                if (subscription == null) {
                    DialogHelper.showNotificationCreationDialog(itemView.getContext(), stop, notificationTracker, true);
                } else {
                    // Else, show the dialog for the existing subscription
                    DialogHelper.showStopNotificationDialog(itemView.getContext(), notificationTracker, subscription);
                }
            }
        });
    }

    public BusStop getStop() {
        return stop;
    }

    public boolean hasSubscription() {
        return subscription != null;
    }

    public void updateEta() {
        // getEtaText(true) fills the first ETA line and getEtaText(false) the second.
        this.eta1Text.setText(this.stop.getEtaText(true));
        this.eta2Text.setText(this.stop.getEtaText(false));
    }

    public void setExpanded(boolean expanded) {
        this.detailsView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        // Activated state follows expansion, so drawables with an activated state can style the
        // open row.
        this.itemView.setActivated(expanded);
    }

    public void bind(BusStop stop, Route route) {
        this.stop = stop;

        this.titleText.setText(stop.getStopName());
        if (route != null) AppUtils.tintDrawable(route, this.iconImage);

        double miles = AppUtils.metersToMiles(stop.getDistance());
        String distanceString;
        // Distance shows in miles with two decimals; the #.00 pattern drops the leading zero, so
        // 0.25 shows as .25, and a distance of zero or less shows ---.
        if (miles > 0) {
            DecimalFormat formatter = new DecimalFormat("#.00");
            distanceString = formatter.format(miles) + " " + this.context.getString(R.string.miles_abbreviation);
        } else {
            distanceString = "---";
        }
        this.distanceText.setText(distanceString);

        this.eta1Text.setText(stop.getEtaText(true));
        this.eta2Text.setText(stop.getEtaText(false));

        this.starButton.setSelected(stop.selected);
    }

    public void setMapListener(final StopUpdateListener listener) {
        this.viewOnMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the stop bound at tap time, not the one bound when the listener was set.
                listener.onStopUpdated(stop);
            }
        });
    }

    public void setVisibleBusCount(int visibleBusCount) {
        // 1 shows only the next-bus line and 2 shows both; no case hides a line, and any other
        // count leaves visibility as it was.
        switch (visibleBusCount) {
            case 1:
                this.nextBusView.setVisibility(View.VISIBLE);
                break;
            case 2:
                this.nextBusView.setVisibility(View.VISIBLE);
                this.secondBusView.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void setSubscription(StopNotification notification) {
        // Stores the notification that the button handler opens, and marks the button selected
        // only when one exists.
        subscription = notification;

        if (notification != null) {
            notificationButton.setSelected(true);
        } else {
            notificationButton.setSelected(false);
        }
    }
}
