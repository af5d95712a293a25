/*
 * Drives the sliding bottom panel for one selected stop, showing its route and name, two arrival
 * estimates, a star for saving and two bell icons for alerts. showStop sets currentStop and fills
 * the views, while refresh rewrites only the estimates. The star adds or removes the stop through
 * SavedStopsManager. Tapping either estimate opens the stop's existing alert, or a creation dialog
 * for the first or second bus. The controller registers itself with ServerNotificationManager, and
 * every loaded alert list relights the bells from that manager's cache.
 */
package com.rensatix.android;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensatix.android.listeners.StopCallbacks;
import com.rensatix.android.model.BusStop;
import com.rensatix.android.model.Route;
import com.rensatix.android.model.StopNotification;
import com.rensatix.android.model.Vehicle;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.util.DialogHelper;
import com.rensatix.android.visalia.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.List;

public class StopPanelController implements StopCallbacks, ServerNotificationManager.NotificationListener {

	private final SlidingUpPanelLayout panel;
	private final TextView headerText;
	private final TextView eta1Text;
	private final TextView eta2Text;
	private final View nextBusView;
	private final View secondBusView;
	private final View etaHeaderView;
	private final ImageButton starButton;
	private final ImageView notification1Image;
	private final ImageView notification2Image;
	private final ServerNotificationManager notificationManager;
	/**
	 * Null until the first showStop. refresh and the estimate click handlers do nothing while it
	 * is null.
	 */
	private BusStop currentStop;

	public StopPanelController(Context context, SlidingUpPanelLayout slidingPanel, SavedStopsManager savedStops, ServerNotificationManager notificationManager) {
		panel = slidingPanel;
		this.notificationManager = notificationManager;

		notificationManager.addListener(this);
		headerText = panel.findViewById(R.id.bottom_panel_header);
		eta1Text = panel.findViewById(R.id.eta_bus_1_message);
		eta2Text = panel.findViewById(R.id.eta_bus_2_message);
		nextBusView = panel.findViewById(R.id.next_bus_view);
		secondBusView = panel.findViewById(R.id.second_bus_view);
		etaHeaderView = panel.findViewById(R.id.eta_header_view);

		starButton = panel.findViewById(R.id.star_button);
		notification1Image = panel.findViewById(R.id.notification_1_image);
		notification2Image = panel.findViewById(R.id.notification_2_image);
		starButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The star flips its own selected state first, and the new state decides whether
				// the stop is added or removed.
				v.setSelected(!v.isSelected());
				if (v.isSelected()) {
					savedStops.addStop(currentStop);
				} else {
					savedStops.removeStop(currentStop);
				}
			}
		});
		nextBusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentStop != null) {
					// Alerts are matched by stop and route, not by bus, so an existing alert opens
					// its management dialog from either row.
					StopNotification notification = notificationManager.findNotification(currentStop);
					if (notification != null) {
						DialogHelper.showStopNotificationDialog(context, notificationManager, notification);
					} else {
						DialogHelper.showNotificationCreationDialog(context, currentStop, notificationManager, true);
					}
				}
			}
		});
		secondBusView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentStop != null) {
					StopNotification notification = notificationManager.findNotification(currentStop);
					if (notification != null) {
						DialogHelper.showStopNotificationDialog(context, notificationManager, notification);
					} else {
						// false asks for the second bus, which createNotificationRemote times
						// halfway between the two estimates.
						DialogHelper.showNotificationCreationDialog(context, currentStop, notificationManager, false);
					}
				}
			}
		});
	}

	public void expandPanel() {
		panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
	}

	@Override
	public void refresh() {
		if (currentStop == null) {
		   return;
		}
		eta1Text.setText(currentStop.getEtaText(true));
		eta2Text.setText(currentStop.getEtaText(false));
	}

	/**
	 * etaCount is unboxed by the switch, so null throws. Heights are read before any view is hidden, so
	 * the subtraction uses their laid-out sizes. Each call subtracts from the current height, and
	 * case 2 keeps that height and leaves the ETA header as it is.
	 */
	public void updatePanelLayout(Integer etaCount) {
		int previousHeight = panel.getPanelHeight();
		int nextBusHeight = nextBusView.getHeight();
		int eta2Height = eta2Text.getHeight();
		int etaHeaderHeight = etaHeaderView.getHeight();
		switch (etaCount) {
			case 0: {
				// remove all eta views from panel and adjust panel height
				nextBusView.setVisibility(View.GONE);
				secondBusView.setVisibility(View.GONE);
				etaHeaderView.setVisibility(View.GONE);
				// Example: a 400 px panel with an 80 px next-bus view, a 40 px eta2Text and a 30
				// px header becomes 250 px.
				panel.setPanelHeight(previousHeight - nextBusHeight - eta2Height - etaHeaderHeight);
				break;
			}
			case 1: {
				secondBusView.setVisibility(View.GONE);
				// Only eta2Text's height is subtracted, so a 400 px panel with a 40 px eta2Text
				// becomes 360 px.
				panel.setPanelHeight(previousHeight - eta2Height);
				break;
			}
			case 2: {
				nextBusView.setVisibility(View.VISIBLE);
				secondBusView.setVisibility(View.VISIBLE);
				panel.setPanelHeight(previousHeight);
				break;
			}
			// Counts above 2, and negative counts, leave both the views and the height unchanged.
			default: {
				break;
			}
		}
	}

	public void hidePanel() {
		panel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
	}

	@Override
	public void hideRoute(Route route, int shapeType) {

	}

	@Override
	public void showVehicles(List<Vehicle> vehicles) {
	}

	@Override
	public void showStop(BusStop stop, boolean position) {
		currentStop = stop;
		// The header reads as "<route long name>: <stop name>", using the agency's route for the
		// stop's routeId.
		headerText.setText(AppUtils.getAgency().findRouteById(stop.routeId).getLongName() + ": " + stop.getStopName());
		eta1Text.setText(stop.getEtaText(true));
		eta2Text.setText(stop.getEtaText(false));
		// The star mirrors the stop's selected flag, which SavedStopsManager sets when it loads,
		// adds or removes the stop.
		starButton.setSelected(stop.selected);
		// The bells show this stop's alert at once, not the previous stop's until the next load.
		onNotificationsLoaded(null);
	}

	@Override
	public void hideStatus(AgencyFetcher.Listener msg) {
	}

	@Override
	public void showRoute(Route route, int routeCircleDrawable) {
		// Showing a route hides the stop panel.
		hidePanel();
	}

	@Override
	public void clear() {

	}

	@Override
	public void onDistancesChanged() {

	}

	@Override
	public void onCreateResult(AgencyFetcher.Listener msg) {

	}

	@Override
	public void onNotificationsChanged() {

	}

	@Override
	public void onCreateResult(ServerNotificationManager.CreateResult result) {

	}

	@Override
	public void onNotificationsLoaded(List<StopNotification> notifications) {
		// The list argument is ignored, and the answer comes from the manager's cache, which is
		// why showStop can pass null. Both bells share one state because alerts are matched per
		// stop and route, not per bus.
		if (currentStop != null && notificationManager.hasNotification(currentStop)) {
			notification1Image.setSelected(true);
			notification2Image.setSelected(true);
		} else {
			notification1Image.setSelected(false);
			notification2Image.setSelected(false);
		}
	}

	@Override
	public void onDeleteResult(boolean success) {

	}
}
