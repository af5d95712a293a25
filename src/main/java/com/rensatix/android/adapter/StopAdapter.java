/*
 * Shows bus stops in a RecyclerView backed by a SortedList whose order comes from a replaceable
 * comparator, and expands one row at a time to show arrival details. The SortedList callback turns
 * list changes into adapter notifications, so replaceStops, resortAll and setComparator only edit
 * the list. The expanded row is tracked by selectedPosition, -1 for none, and by selectedHolder,
 * and re-sorting or replacing stops collapses it because positions change. A BannerDetailsTask,
 * started when the first holder is created, sets how many ETA lines an expanded row shows.
 */
package com.rensatix.android.adapter;

import android.content.Context;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.rensatix.android.SavedStopsManager;
import com.rensatix.android.ServerNotificationManager;
import com.rensatix.android.listeners.StopUpdateListener;
import com.rensatix.android.model.BannerDetailsTask;
import com.rensatix.android.model.BusStop;
import com.rensatix.android.model.Route;
import com.rensatix.android.model.StopNotification;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.visalia.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class StopAdapter extends RecyclerView.Adapter<StopViewHolder> {
    ServerNotificationManager subscriptionTracker;
    /**
     * -1 means no row is expanded; otherwise this is the adapter position of the expanded row.
     */
    private int selectedPosition = -1;
    /**
     * Holder of the expanded row, used to collapse it or refresh its ETAs without a rebind.
     */
    private StopViewHolder selectedHolder = null;
    /**
     * Number of ETA lines an expanded row shows: 2 until the task reports a count, and 2 again
     * when it reports none.
     */
    private int visibleBusCount = 2;
    private BannerDetailsTask loadTask;
    private Comparator<BusStop> comparator;
    private SortedList<BusStop> sortedList;
    private SavedStopsManager starListener;
    private RecyclerView recyclerView;
    private StopUpdateListener mapListener;

    public StopAdapter(Comparator<BusStop> comparator, RecyclerView recyclerView,
                       StopUpdateListener mapListener, SavedStopsManager starListener,
                       ServerNotificationManager subscriptionTracker, Context context) {
        this.comparator = comparator;
        this.recyclerView = recyclerView;
        // The callback reads the comparator field on each compare, so the comparator has to be set
        // before the list is filled.
        sortedList = new SortedList<>(BusStop.class, diffCallback);
        this.mapListener = mapListener;
        this.starListener = starListener;
        this.subscriptionTracker = subscriptionTracker;
    }

    public void refreshSelectedTimes() {
        // Refreshes the ETA text of the expanded row in place instead of rebinding it.
        if (selectedPosition > -1 && selectedHolder != null) selectedHolder.updateEta();
    }

    @Override
    public int getItemCount() {
        return sortedList.size();
    }

    public void collapseSelection() {
        if (selectedPosition > -1 && selectedHolder != null) {
            selectedHolder.setExpanded(false);
            selectedHolder = null;
            selectedPosition = -1;
        }
    }

    public boolean hasSelection() {
        return selectedPosition > -1;
    }

    public void resortAll() {
        // Items are removed from the end so each removeItemAt index stays valid, then re-added so
        // the SortedList places them by the current comparator; batching merges the resulting
        // notifications.
        sortedList.beginBatchedUpdates();
        List<BusStop> list = new LinkedList<BusStop>();
        for (int i = sortedList.size() - 1; i >= 0; i--) {
            list.add(sortedList.get(i));
            sortedList.removeItemAt(i);
        }
        sortedList.addAll(list);
        sortedList.endBatchedUpdates();
        collapseSelection();
    }

    @Override
    public StopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);

        View row = layoutInflater.inflate(R.layout.stop_rv_row, parent, false);
        StopViewHolder stopViewHolder = new StopViewHolder(row, starListener, subscriptionTracker, context);
        stopViewHolder.setMapListener(mapListener);

        BannerDetailsTask.EtaListener etaListener = new BannerDetailsTask.EtaListener() {
            @Override
            public void onEta(int etas) {
                visibleBusCount = etas;
            }

            @Override
            public void onNoEta() {
                visibleBusCount = 2;
            }
        };
        // Only the first created holder starts the task; its listener writes visibleBusCount,
        // which later expansions read.
        if (loadTask == null) {
            loadTask = new BannerDetailsTask(etaListener);
            loadTask.execute();
        }
        return stopViewHolder;
    }

    public Comparator<BusStop> getComparator() {
        return comparator;
    }

    public void setComparator(Comparator<BusStop> comparator) {
        this.comparator = comparator;
        // The SortedList does not reorder existing items by itself, so they are removed and
        // re-added under the new comparator.
        resortAll();
    }

    public void onSubscriptionsChanged(List<StopNotification> subscriptions) {
        // Only the expanded row is checked: if the tracker's answer for its stop differs from what
        // the holder shows, the row is rebound, and onBindViewHolder then fetches the current
        // subscription.
        if (selectedHolder != null) {
            boolean hadAlert = selectedHolder.hasSubscription();
            boolean hasAlert = subscriptionTracker.hasNotification(selectedHolder.getStop());

            if (hasAlert != hadAlert) {
                notifyItemChanged(selectedPosition);
            }
        }
    }

    @Override
    public void onBindViewHolder(StopViewHolder holder, int position) {
        BusStop stop = sortedList.get(position);
        // The route is found by the stop's route id; a null result leaves the icon untinted in
        // bind.
        Route route = AppUtils.getAgency().findRouteById(stop.routeId);
        holder.bind(stop, route);
        holder.setSubscription(subscriptionTracker.findNotification(stop));
        holder.setExpanded(position == selectedPosition);

        // Rebinding the selected position makes this holder the selected one and collapses a
        // different holder still recorded as selected.
        if (position == selectedPosition) {
            if (selectedHolder != null && selectedHolder != holder) {
                selectedHolder.setExpanded(false);
            }

            selectedHolder = holder;
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the expanded row collapses it and sets selectedPosition to -1. Tapping
                // another row collapses the old holder, records this one, applies the ETA line
                // count and loads arrivals for the stop bound here.
                int index = holder.getAdapterPosition();
                boolean expanded = index == selectedPosition;
                selectedPosition = expanded ? -1 : index;

                ChangeBounds changeBoundsTransition = new ChangeBounds();
                changeBoundsTransition.setDuration(300);

                if (!expanded) {
                    if (selectedHolder != null) {
                        selectedHolder.setExpanded(false);
                    }
                    selectedHolder = holder;
                    selectedHolder.setVisibleBusCount(visibleBusCount);

                    stop.loadArrivals();
                }

                holder.setExpanded(!expanded);
                // The delayed ChangeBounds transition animates the row's size change over 300 ms.
                TransitionManager.beginDelayedTransition(recyclerView, changeBoundsTransition);
            }
        });
    }

    /**
     * Keeps stops found in both lists, removes those missing from the new list and adds the rest,
     * matching by equals; for example, current A, B, C and new B, C, D removes A and adds D.
     */
    public void replaceStops(List<BusStop> stops) {
        sortedList.beginBatchedUpdates();
        List<BusStop> addList = new ArrayList<>(stops);

        // Walking from the end keeps get(i) valid after a removal at or above i.
        for (int i = sortedList.size() - 1; i >= 0; i--) {
            BusStop sorted = sortedList.get(i);

            if (!stops.contains(sorted)) {
                sortedList.remove(sorted);
            } else {
                addList.remove(sorted);
            }
        }

        sortedList.addAll(addList);
        sortedList.endBatchedUpdates();
        collapseSelection();
    }

    /**
     * Forwards each SortedList change to the matching adapter notification; both the identity
     * check and the content check use equals, so a stop that equals its old version is not
     * reported as changed.
     */
    private final SortedList.Callback<BusStop> diffCallback = new SortedList.Callback<BusStop>() {
        @Override
        public int compare(BusStop one, BusStop two) {
            return comparator.compare(one, two);
        }

        @Override
        public void onChanged(int position, int count) {
            notifyItemRangeChanged(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onInserted(int position, int count) {
            notifyItemRangeInserted(position, count);
        }

        @Override
        public boolean areContentsTheSame(BusStop old, BusStop updated) {
            return old.equals(updated);
        }

        @Override
        public boolean areItemsTheSame(BusStop one, BusStop two) {
            return one.equals(two);
        }
    };
}
