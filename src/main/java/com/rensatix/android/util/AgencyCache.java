/*
 * Stores ints and int arrays in the default shared preferences and keeps downloaded files in a
 * cache subdirectory, with every key and the directory name tagged with the agency id so several
 * agencies never collide. An array is stored as a size entry plus one entry per index, and
 * getIntArray reads the size first to know how many entries to fetch. fetchToCache hands back a
 * usable file at once when one exists and refreshes it on a background thread; otherwise it blocks
 * on the first download.
 */
package com.rensatix.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class AgencyCache {

    private final Context appContext;
    private final int agencyId;
    private final SharedPreferences prefs;

    public AgencyCache(Context context, int agencyId) {
        this.appContext = context;
        this.agencyId = agencyId;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Example with agency 7, key "stops" and {4, 9}: stops_size_agency_7=2, stops_0_agency_7=4,
     * stops_1_agency_7=9, each written through putInt so it gets the agency suffix.
     */
    public void putIntArray(String key, int[] array) {
        SharedPreferences.Editor editor = prefs.edit();
        Log.d("busapp", "putArrayPref: " + key + " " + array.length);
        putInt(key + "_size", array.length);
        for (int i = 0; i < array.length; i++)
            putInt(key + "_" + i, array[i]);
        editor.apply();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(agencyKey(key), value);
        editor.apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(agencyKey(key), defValue);
    }

    /**
     * Appends "_agency_<id>", so "stops_size" for agency 7 becomes "stops_size_agency_7".
     */
    private String agencyKey(String key) {
        return key + "_" + agencySuffix();
    }

    private String agencySuffix() {
        return "agency_" + agencyId;
    }

    /**
     * A missing size entry reads as 0 and yields an empty array; a missing element reads as
     * defaultValue.
     */
    public int[] getIntArray(String key, int defaultValue) {
        int size = getInt(key + "_size", 0);
        int[] array = new int[size];
        for (int i = 0; i < size; i++)
            array[i] = getInt(key + "_" + i, defaultValue);
        Log.d("busapp", "getArrayPref: " + key + " " + size);
        return array;
    }

    public File getCachedFile(final URL url) throws IOException {
        return fetchToCache(url, HttpUtil.getFileName(url));
    }

    /**
     * A cached file is returned immediately even if stale; the background refresh downloads only
     * when the server's Last-Modified is newer than the file's, and its errors leave the old copy
     * in place. Without a cached copy the download runs on the calling thread and its IOException
     * reaches the caller.
     */
    public File fetchToCache(final URL url, String fileName) throws IOException {

        final File cached = new File(cacheDir(), fileName);
        if (cached.exists() && cached.canRead()) {
            // Trigger update thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpUtil.downloadFile(url, cached, false);
                    } catch (IOException e) {
                    	// ignore error; update failed, the cached version is used
                    }
                }
            }, "Cache Update Thread").start();
        } else {
            // Download to cache and wait for it
            HttpUtil.downloadFile(url, cached);
        }
        return cached;
    }

    /**
     * Creates the per-agency directory on demand so the downloaded file has a parent to be written
     * into.
     */
    private File cacheDir() {
        File dir = new File(appContext.getCacheDir(), agencySuffix());
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

}
