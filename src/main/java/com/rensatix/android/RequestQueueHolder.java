/*
 * Keeps one Volley request queue for the whole process, created lazily from the application
 * context of the first Context given to getInstance. After that, Context arguments to getInstance
 * are ignored.
 */
package com.rensatix.android;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestQueueHolder {

	private static volatile RequestQueue requestQueue;
	private static Context appContext;
	private static RequestQueueHolder instance;


	private RequestQueueHolder(Context context) {
		RequestQueueHolder.appContext = context;
		requestQueue = getRequestQueue();
	}
	public static synchronized RequestQueueHolder getInstance(Context context) {
		if (instance == null) {
			synchronized (RequestQueueHolder.class) {
				if (instance == null) {

					instance = new RequestQueueHolder(context);
				}
			}
		}

		return instance;
	}

	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			// The application context is used so the queue does not keep the caller's activity
			// alive.
			requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
		}

		return requestQueue;
	}
}
