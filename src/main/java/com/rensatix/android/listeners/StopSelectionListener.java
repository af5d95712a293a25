/*
 * Notified when a bus stop is selected or the selection is cleared.
 */
package com.rensatix.android.listeners;

import com.rensatix.android.model.BusStop;

public interface StopSelectionListener {
    void onStopSelected(BusStop busStop);
    void onCleared();
}
