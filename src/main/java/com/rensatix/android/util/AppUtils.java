/*
 * Static members hold process-wide state: the loaded agency, the theme id and the in-memory
 * passcode, while the primary colour and the passcode are also kept in the default shared
 * preferences. buildApiUrl reads whatever passcode setPasscode or savePasscode last set, so it
 * must be set before the requests that need it are built. Favourite routes live on an instance:
 * setContext must be called first, and each read parses a comma-separated string that every change
 * rewrites whole.
 */
package com.rensatix.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rensatix.android.AppConfig;
import com.rensatix.android.model.Agency;
import com.rensatix.android.model.Route;
import com.rensatix.android.visalia.R;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state and helpers: the loaded agency, its theme and colour, the agency passcode, the
 * agency API address, and the user's favourite routes (an instance bound to a context).
 */
public class AppUtils {
    private static final String FAVORITE_ROUTES = "favoriteRoutes";

    /**
     * Null until setAgency is called.
     */
    private static Agency agency;
    private static int theme;
    /**
     * Starts empty; buildApiUrl adds it to every query.
     */
    private static String passcode = "";

    /**
     * Used only by the favourite-route methods; it must be set through setContext before any of
     * them runs.
     */
    private Context context;

    public static Agency getAgency() {
        return agency;
    }

    public static void setAgency(Agency agency) {
        AppUtils.agency = agency;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * A colour is light when its perceived brightness is above half; dark text goes on it.
     */
    public static boolean isLightColor(int color) {
        // Weighted sum of the channels, each 0 to 255. For example, pure red gives 76.2/255 ≈
        // 0.30, so it is dark, while pure green gives 0.587, so it is light.
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return brightness / 255 > 0.5;
    }

    public static void tintDrawable(Route route, ImageView imageView) {
        imageView.setColorFilter(route.getColor(), PorterDuff.Mode.SRC_IN);
    }

    public static double metersToMiles(double meters) {
        // 1609.344 metres make one mile, so 3218.688 gives 2.0.
        return meters / 1609.344;
    }

    public static String formatDuration(Context context, int minutes) {
        // The count both picks the plural form and fills the number into the text.
        return context.getResources().getQuantityString(R.plurals.duration_minutes, minutes, minutes);
    }

    public static boolean isValidNumber(Double number) {
        // Rejects null, NaN and both infinities; zero and negative values pass.
        return number != null && !number.isNaN() && !number.isInfinite();
    }

    public static int getTheme() {
        return theme;
    }

    public static void setTheme(int theme) {
        AppUtils.theme = theme;
    }

    public static int getPrimaryColor(Context context) {
        // Black until setPrimaryColor has stored a colour, and black counts as dark for
        // isLightColor.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("primaryColor", Color.BLACK);
    }

    public static void setPrimaryColor(Context context, int color) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("primaryColor", color).apply();
    }

    public static void setPasscode(String passcode) {
        AppUtils.passcode = passcode;
    }

    /**
     * Keeps the passcode for the next requests and under "agencyPasscode" for the next launch.
     */
    public static void savePasscode(String passcode, Context context) throws IOException {
        // The in-memory passcode is set first, so requests use it even when saving it fails.
        setPasscode(passcode);
        // commit writes synchronously and returns false on failure, which becomes an IOException
        // here.
        if (!PreferenceManager.getDefaultSharedPreferences(context).edit().putString("agencyPasscode", passcode).commit())
            throw new IOException("The passcode could not be saved");
    }

    /**
     * The agency API call controller/action with the parameters and the saved passcode as query.
     */
    public static URL buildApiUrl(String controller, String action, List<NameValuePair> params) throws MalformedURLException {
        // Copies the list, so the caller's params are left without the passcode entry.
        List<NameValuePair> query = new ArrayList<>(params);
        query.add(new BasicNameValuePair("passcode", passcode == null ? "" : passcode));
        return new URL(AppConfig.apiBaseUrl + controller + "/" + action + "?" + URLEncodedUtils.format(query, "UTF-8"));
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The callers turn this null into a null name or a -1 code.
            return null;
        }
    }

    /**
     * Null when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    /**
     * -1 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? -1 : info.versionCode;
    }

    public static String getDeviceName() {
        // The comparison ignores case. Manufacturer "abc" with model "abc x1" gives "Abc X1",
        // while manufacturer "abc" with model "X1" gives "Abc X1" from the second branch.
        if (Build.MODEL.toLowerCase().startsWith(Build.MANUFACTURER.toLowerCase()))
            return capitalizeWords(Build.MODEL);
        return capitalizeWords(Build.MANUFACTURER) + " " + Build.MODEL;
    }

    /**
     * Debug builds register their alerts as development ones.
     */
    public static boolean isDebugSigned(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String capitalizeWords(String text) {
        if (text == null) return null;
        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        // A character is upper-cased when it comes first or follows whitespace. Other characters
        // keep their case, so "abc dEF" becomes "Abc DEF".
        for (char c : text.toCharArray()) {
            builder.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return builder.toString();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The favourite route ids in the order they were added.
     */
    public List<Integer> getFavoriteRoutes() {
        List<Integer> routeIds = new ArrayList<>();
        // An empty stored string splits into one empty piece, which is skipped. "3,7" gives [3,
        // 7], and a piece that is not a number throws NumberFormatException.
        for (String id : getPreferences().getString(FAVORITE_ROUTES, "").split(","))
            if (!id.isEmpty()) routeIds.add(Integer.valueOf(id));
        return routeIds;
    }

    private void saveFavoriteRoutes(List<Integer> routeIds) {
        getPreferences().edit().putString(FAVORITE_ROUTES, TextUtils.join(",", routeIds)).apply();
    }

    public boolean isFavoriteRoute(int routeId) {
        return getFavoriteRoutes().contains(routeId);
    }

    public void addFavoriteRoute(int routeId) {
        List<Integer> routeIds = getFavoriteRoutes();
        // An id already present is not added again, so each id appears once and new ids go at the
        // end.
        if (routeIds.contains(routeId)) return;
        routeIds.add(routeId);
        saveFavoriteRoutes(routeIds);
    }

    public void removeFavoriteRoute(int routeId) {
        List<Integer> routeIds = getFavoriteRoutes();
        // Boxing picks remove(Object), which removes the id itself rather than the element at that
        // index; an absent id leaves the list unchanged.
        routeIds.remove(Integer.valueOf(routeId));
        saveFavoriteRoutes(routeIds);
    }
}
