/*
 * Map fragment that, once its view is created, registers the listener held in the static field on
 * the view's layout observer. Because the field is static, it is shared by every instance.
 * setLayoutListener must run before the view is created for that listener to be attached.
 */
package com.rensatix.android.map;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * A {@link SupportMapFragment} that registers a shared OnGlobalLayoutListener on its view.
 */
public class RiderMapFragment extends SupportMapFragment {

	private static MapUiManager layoutListener;

	public static void setLayoutListener(MapUiManager listener) {
		layoutListener = listener;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			// A null view here surfaces as a NullPointerException. It is caught and logged to
			// logcat and Crashlytics rather than crashing the fragment.
			getView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		} catch(NullPointerException e) {
			Log.d("RiderSupportMapFragment", "Couldn't get view tree observer");
			FirebaseCrashlytics.getInstance().log("Couldn't get tree observer -- map will fail to load");
		}
	}
}
