/*
 * Notified with a bus stop whose data has been updated.
 */
package com.rensatix.android.listeners;

import com.rensatix.android.model.BusStop;

public interface StopUpdateListener {
    void onStopUpdated(BusStop stop);
}
