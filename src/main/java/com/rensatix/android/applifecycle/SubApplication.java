/*
 * Records when the user leaves the app and, on the next return, starts a server sync of
 * notifications sent since then. onCreate registers the application for its own activity
 * callbacks. A resume stores the activity and its preferences in static weak references, then
 * syncs if resumeFlag is set. A pause clears the activity and posts a check 750 ms later. That
 * check sets the flag and records the time only if no activity resumed in the meantime, so moving
 * between activities neither records nor syncs.
 */
package com.rensatix.android.applifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.rensatix.android.fcm.tasks.SinceNotificationsTask;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class SubApplication extends Application
        implements Application.ActivityLifecycleCallbacks {

    public static WeakReference<Activity> currentActivity;
    private static WeakReference<SharedPreferences> prefs;
    /**
     * Starts true, so the first resume after launch also syncs.
     */
    private static final AtomicBoolean resumeFlag = new AtomicBoolean(true);


    private void scheduleInactivityCheck(){
        // Bound to the looper of the calling thread, which is the main thread for lifecycle
        // callbacks.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!resumeFlag.get() && currentActivity == null) {
                    resumeFlag.set(true);
                    recordActiveTimestamp();
                }
            }
        },750);
    }

    private void checkPendingSync(){
        if (resumeFlag.get()){
            syncSinceLastActive();
            resumeFlag.set(false);
        }
    }

    /**
     * Stores whole seconds, e.g. 5,250 ms becomes 5. It reads prefs set by onActivityResumed, so
     * it needs a prior resume.
     */
    public static void recordActiveTimestamp(){
        long timestamp = ((new Date().getTime())/1000);

        SharedPreferences prefs = SubApplication.prefs.get();

        SharedPreferences.Editor editor = prefs.edit();
        //Dont record if this is first install
        if (prefs.getBoolean("FIRST_INSTALL", true)) {
            editor.putBoolean("FIRST_INSTALL", false).apply();
        }
        else {
            editor.putLong("TS_SinceActive", timestamp).apply();
            // The next onActivityResumed sets this reference again.
            SubApplication.prefs = null;
        }
    }

    public static void syncSinceLastActive(){
        // Preferences are reached through the stored activity, so nothing syncs while no activity
        // is resumed.
        if(currentActivity!= null){
            Activity activity = currentActivity.get();
            Context context = activity.getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long lastActiveSeconds = prefs.getLong("TS_SinceActive", 0);
            //Dont sync if this is first install
            if (lastActiveSeconds == 0) return;
            Context appContext = activity.getApplicationContext();
            new SinceNotificationsTask(appContext, lastActiveSeconds).execute();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        currentActivity = null;
        scheduleInactivityCheck();

    }

    @Override
    public void onActivityResumed(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Set before checkPendingSync so that syncSinceLastActive can reach this activity.
        SubApplication.currentActivity = new WeakReference<>(activity);
        SubApplication.prefs = new WeakReference<>(prefs);
        checkPendingSync();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {


    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }


}
