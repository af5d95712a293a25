/*
 * Shows the selected route's timetable web page inside a WebView, loading it only over https.
 * Routes arrive through the StopCallbacks showRoute callback, which hands off to showSchedule;
 * onCreateView must have run first, because it sets up the WebView, the spinner dialog and the two
 * overlay views. While a page loads the dialog is shown and the WebView hidden. A finished load
 * reveals the page after 400 ms. Main-frame errors retry the same URL until the failure view is
 * shown. If the renderer process is lost, the WebView is destroyed and the field is set to null,
 * and the null checks on it then skip any further loads.
 */
package com.rensatix.android.fragments;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.rensatix.android.AgencyFetcher;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.listeners.FragmentListener;
import com.rensatix.android.listeners.StopCallbacks;
import com.rensatix.android.model.Route;
import com.rensatix.android.model.BusStop;
import com.rensatix.android.model.Vehicle;
import com.rensatix.android.visalia.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class ScheduleFragment extends Fragment implements StopCallbacks {

    /**
     * Becomes null once onRenderProcessGone destroys the view; showSchedule and the delayed reveal
     * check for null before using it.
     */
    WebView webView;
    private ProgressDialog progressDialog = null;
    private RelativeLayout loadFailureView = null;
    private RelativeLayout multiRouteView = null;
    FragmentListener listener;
    /**
     * Counts consecutive main-frame load errors for the retry logic in onReceivedError;
     * showLoadFailure sets it back to 0.
     */
    private int failureCount = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            // The host activity must implement FragmentListener, because onCreateView reports the
            // new fragment to it; any other host fails here with a clearer message.
            listener = (FragmentListener) context;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString()+" must implement FragmentListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_schedule, container, false);

        // A new dialog is built with each view; showSchedule shows it, and the delayed reveal or
        // onDestroyView dismisses it.
        progressDialog =  new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.schedule_loading_text));

        loadFailureView = rootView.findViewById(R.id.load_failure_view);
        multiRouteView = rootView.findViewById(R.id.multi_route_view);
        webView = rootView.findViewById(R.id.scheduleWebView);

        WebSettings webSettings = webView.getSettings();


        // Pinch zoom stays available but the on-screen zoom buttons are hidden; the wide viewport
        // plus overview mode start the page zoomed out to its full width.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheEnabled(true);
        // The page cache lives in the app's own cache directory, so the system can clear it with
        // other cached data.
        webSettings.setAppCachePath(getContext().getCacheDir().getPath());
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // A scale of 0 leaves the starting zoom to the wide-viewport and overview settings above
        // rather than fixing a percentage.
        webView.setInitialScale(0);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Hide old content
                webView.loadUrl("about: blank");
                // Trace: the first four errors raise the count from 0 to 4, each followed by a
                // reload of the failing URL; the fifth error finds 4 > 3 and shows the failure
                // view instead.
                if(failureCount > 3)
                    showLoadFailure();
                else {
                    failureCount++;
                    webView.loadUrl(failingUrl);
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Used on API levels without the WebResourceRequest overload. Any http resource is
                // fetched again over https by this code, and the fetched stream is handed to the
                // WebView as the response.
                if(url.startsWith("http://")) {
                    URLConnection connection;
                    try {
                        url = url.replace("http://", "https://");
                        connection = new URL(url).openConnection();
                        // "text/html; charset=UTF-8" gives the mime type and the charset.
                        String[] type = connection.getContentType().split(";\\s*(?i:charset=)?");
                        // A content type with no ";" splits into one part, so the encoding passed
                        // is null. Any exception during the fetch falls through to the default
                        // handling below.
                        return new WebResourceResponse(type[0],
                                type.length > 1 ? type[1] : null, connection.getInputStream());
                    }
                    catch(Exception e) {}
                }

                return super.shouldInterceptRequest(view, url);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Forwards the page's own errors to the older overload so both API levels share the
                // same retry counting; a failed image or script leaves the page as it is.
                if (request.isForMainFrame()) {
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Same https rewrite as the older overload, for devices that call this version;
                // both must be kept in step.
                if(url.startsWith("http://")) {
                    URLConnection connection;
                    try {
                        url = url.replace("http://", "https://");
                        connection = new URL(url).openConnection();
                        // "text/html; charset=UTF-8" gives the mime type and the charset.
                        String[] type = connection.getContentType().split(";\\s*(?i:charset=)?");
                        return new WebResourceResponse(type[0],
                                type.length > 1 ? type[1] : null, connection.getInputStream());
                    }
                    catch(Exception e) {}
                }

                return super.shouldInterceptRequest(view, request);
            }

            @TargetApi(Build.VERSION_CODES.O)
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // didCrash() false means the system reclaimed the renderer for memory rather than
                // the renderer failing; either way the old view cannot be reused.
                if (!detail.didCrash()) {
                    Log.e("ScheduleFragment", "System killed the WebView rendering process " +
                            "to reclaim memory. Recreating...");
                    // Removing the view from its parent before destroy() keeps a dead WebView out
                    // of the layout; setting the field to null makes showSchedule skip later
                    // loads.
                    if (webView != null) {
                        ViewGroup webViewPlaceholder = (ViewGroup) webView.getParent();
                        webViewPlaceholder.removeView(webView);
                        webView.destroy();
                        webView = null;
                    }
                    return true; // The app continues executing.
                }
                // The renderer crashed.
                // Do not try to use the same WebView instance anymore!
                Log.e("ScheduleFragment", "The WebView rendering process crashed!");
                ViewGroup webViewPlaceholder = (ViewGroup) webView.getParent();
                webViewPlaceholder.removeView(webView);
                webView.destroy();
                webView = null;
                Toast.makeText(getContext(), "Something went wrong with rendering",
                        Toast.LENGTH_SHORT).show();
                return true; // The app continues executing.
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int curProgress) {
                super.onProgressChanged(view, curProgress);
                // Progress reaches 100 once per finished load, error pages included; the 400 ms
                // delay lets the page lay out before it replaces the spinner.
                if(curProgress == 100)
                {

                    // Show the page after a short delay
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            // The WebView is gone if its renderer was lost meanwhile.
                            if (webView != null)
                                webView.setVisibility(View.VISIBLE);
                            progressDialog.dismiss();
                        }
                    }, 400);

                }
            }
        });

        // Tells the host the fragment's views now exist, so it can start feeding routes through
        // the callbacks.
        if(listener != null)
            listener.onFragmentAttached(this);

        Log.d("ScheduleFragment" ,"Fragment created");
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A schedule still loading leaves its spinner up; it goes with the view.
        progressDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ScheduleFragment" ,"Destroying");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("ScheduleFragment" ,"Pausing");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ScheduleFragment" ,"Resuming");
        // Reports this screen to Firebase Analytics each time the fragment resumes, using the
        // class name as both screen name and screen class.
        FirebaseAnalytics.getInstance(getContext())
                .setCurrentScreen(getActivity(), ScheduleFragment.class.getSimpleName(), ScheduleFragment.class.getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ScheduleFragment" ,"Starting");
    }

    public void showSchedule(Route selectedRoute)
    {
        // Nothing happens before the view exists, after renderer loss, for a null route, or (next
        // check) for a route without a schedule URL.
        if(webView != null && selectedRoute != null)
        {
            final URL url = selectedRoute.getScheduleUrl();

            if(url == null)
                return;

            // Assumes the host activity is MainActivity; its presenter decides whether several
            // routes are selected at once.
            final AgencyFetcher agency = ((MainActivity)getActivity()).presenter;

            // With a single route (or no presenter) both overlays are hidden and the page loads;
            // with several routes the WebView is hidden and the multi-route notice is shown
            // instead.
            if(agency == null || !agency.isMultiRouteSelected())
            {
                if(multiRouteView != null)
                    multiRouteView.setVisibility(View.GONE);
                if(loadFailureView != null)
                    loadFailureView.setVisibility(View.GONE);
                Log.d("ScheduleFragment" ,"Loading schedule");
                // Posting runs the load on the main thread after any work in progress; the WebView
                // must be used from that thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        String urlToLoad = url.toString();

                        // Only a fragment the user can see shows the spinner and hides the page; a
                        // hidden one loads quietly in the background.
                        if(getUserVisibleHint()) {
                            progressDialog.show();
                            webView.setVisibility(View.GONE);
                        }
                        if (urlToLoad.startsWith("http://"))
                            urlToLoad = urlToLoad.replace("http://", "https://");
                        webView.loadUrl(urlToLoad);
                    }
                });

            }
            else
            {
                webView.setVisibility(View.GONE);
                if(multiRouteView != null)
                    multiRouteView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Called when retries are exhausted; it resets the counter so a later schedule starts with a
     * fresh retry budget.
     */
    public void showLoadFailure() {
        failureCount = 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                // Hiding the WebView and loading a placeholder page clears the stale content
                // before the failure view is shown over it.
                webView.setVisibility(View.GONE);
                webView.loadUrl("about: blank");

                if(loadFailureView != null)
                    loadFailureView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Of the StopCallbacks methods, only showRoute does anything here; this one and the remaining
     * ones are left empty.
     */
    @Override
    public void onCreateResult(AgencyFetcher.Listener listener) {

    }

    @Override
    public void showRoute(Route selectedRoute, int position) {
        showSchedule(selectedRoute);
    }

    @Override
    public void hideRoute(Route selectedRoute, int position) {

    }

    @Override
    public void showStop(BusStop stop, boolean setSelected) {

    }

    @Override
    public void hideStatus(AgencyFetcher.Listener listener) {

    }

    @Override
    public void clear() {

    }

    @Override
    public void showVehicles(List<Vehicle> vehicles) {

    }

    @Override
    public void onDistancesChanged() {

    }

    @Override
    public void refresh() {

    }
}
