/*
 * Lists bus stops in a RecyclerView and lets the user narrow the list with a star filter, a
 * notification filter or a search query, and change its sort order with a spinner. All four
 * filters share the StopFilter interface, and exactly one of them is current at any time.
 * updateStopList runs the current filter and pushes the result into the StopAdapter, switching to
 * an empty-message view when nothing matches. The required order is onCreateView, which builds the
 * views and sort options, then initialize, which creates the adapter and subscribes to the agency
 * and notification manager. From then on, agency callbacks refresh the stop list, and
 * onDestroyView unsubscribes.
 */
package com.rensatix.android.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensatix.android.AgencyFetcher;
import com.rensatix.android.SavedStopsManager;
import com.rensatix.android.ServerNotificationManager;
import com.rensatix.android.adapter.StopAdapter;
import com.rensatix.android.listeners.FragmentListener;
import com.rensatix.android.listeners.StopCallbacks;
import com.rensatix.android.listeners.StopUpdateListener;
import com.rensatix.android.model.BusStop;
import com.rensatix.android.model.Route;
import com.rensatix.android.model.StopNotification;
import com.rensatix.android.model.Vehicle;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.visalia.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class StopListFragment extends Fragment
        implements
        SearchView.OnQueryTextListener,
        AdapterView.OnItemSelectedListener,
        StopCallbacks,
        ServerNotificationManager.NotificationListener {

  private RecyclerView stopRecyclerView;
  private StopAdapter adapter;
  TextView emptyView;
  private ServerNotificationManager notificationManager;


  /**
   * Spinner adapter whose last option is a "sort by" prompt; getCount hides that prompt from the
   * drop-down, while the spinner can still select and display it.
   */
  public class SortOptionAdapter extends ArrayAdapter<Comparator<BusStop>> {
    public SortOptionAdapter(Context context, List<Comparator<BusStop>> objects) {
      super(context, android.R.layout.simple_spinner_item, objects);

      setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public int getCount() {
      // With the three options built in onCreateView this returns 2, so only name and distance
      // appear in the drop-down; a list of one or zero options yields 0.
      int count = super.getCount();
      return count > 1 ? count - 1 : 0;
    }
  }

  /**
   * isActive decides the source list in updateStopList: active filters run over every stop from
   * the agency, inactive ones over the locally gathered stops.
   */
  public interface StopFilter
  {
    List<BusStop> filter(List<BusStop> stopList);
    String getEmptyMessage();
    boolean isActive();
  }

  private List<BusStop> stops = new ArrayList<>();
  private List<Comparator<BusStop>> sortOptions = new ArrayList<>();

  FragmentListener listener;

  /**
   * Passes the list through unchanged; being inactive, it works on the stops gathered by showRoute
   * or hideRoute.
   */
  final StopFilter defaultFilter =
      new StopFilter() {
        @Override
        public List<BusStop> filter(List<BusStop> stopList) {
          return stopList;
        }

        @Override
        public String getEmptyMessage() {
          return getString(R.string.no_stops_message_default);
        }

        @Override
        public boolean isActive() {
          return false;
        }
      };

  private StopFilter currentFilter = defaultFilter;

  final Comparator<BusStop> nameComparator =
      new Comparator<BusStop>() {
        @Override
        public int compare(BusStop lhs, BusStop rhs) {
          return lhs.getStopName().compareToIgnoreCase(rhs.getStopName());
        }

        @Override
        public String toString() {
          return getString(R.string.stop_name);
        }
      };

  final Comparator<BusStop> distanceComparator =
      new Comparator<BusStop>() {
        @Override
        public int compare(BusStop lhs, BusStop rhs) {
          return Double.compare(lhs.getDistance(), rhs.getDistance());
        }

        @Override
        public String toString() {
          return getString(R.string.nearest_stops_title);
        }
      };

  /**
   * Keeps only stops whose selected flag is set, that is, the starred ones.
   */
  final StopFilter starredFilter =
      new StopFilter() {
        @Override
        public List<BusStop> filter(List<BusStop> stopList) {
          List<BusStop> result = new ArrayList<>();

          for(BusStop stop : stopList)
          {
            if(stop.selected)
              result.add(stop);
          }

          return result;
        }

        @Override
        public String getEmptyMessage() {
          return getString(R.string.no_starred_stops_message);
        }

        @Override
        public boolean isActive() {
          return true;
        }
      };

  /**
   * Keeps stops that have a notification registered; before initialize supplies a manager, it
   * yields an empty list.
   */
  final StopFilter notificationFilter =
      new StopFilter() {
        @Override
        public List<BusStop> filter(List<BusStop> stopList) {
          List<BusStop> result = new ArrayList<>();

          for(BusStop stop : stopList)
          {
            if(notificationManager != null && notificationManager.hasNotification(stop))
              result.add(stop);
          }

          return result;
        }

        @Override
        public String getEmptyMessage() {
          return getString(R.string.no_notification_stops_message);
        }

        @Override
        public boolean isActive() {
          return true;
        }
      };

  /**
   * Substring search on stop names, compared in lower case under the default locale.
   */
  public class QueryFilter implements StopFilter {

    private String query = "";

    @Override
    public List<BusStop> filter(List<BusStop> stopList) {

      List<BusStop> result = new ArrayList<>();

      for(BusStop stop : stopList)
        if(stop.getStopName().toLowerCase(Locale.getDefault()).contains(query))
          result.add(stop);

      return result;
    }

    @Override
    public String getEmptyMessage() {
      return getString(R.string.no_stops_query_match_message)+" \""+query+"\".";
    }

    /**
     * The query is lower-cased and trimmed, so "  Main " becomes "main"; a query of only spaces
     * becomes "", which every name contains.
     */
    public void setQuery(String query) {
      this.query = query.toLowerCase(Locale.getDefault()).trim();
    }

    @Override
    public boolean isActive() {
      return true;
    }
  }

  final QueryFilter queryFilter = new QueryFilter();

  /**
   * Needs initialize to have run, since it uses the adapter and, for active filters, the agency.
   */
  public void updateStopList() {

    if(currentFilter.isActive())
      adapter.replaceStops(currentFilter.filter(agency.getAllStops()));
    else
      adapter.replaceStops(currentFilter.filter(stops));

    // Toggle empty view if necessary
    if(emptyView != null) {
      Log.d("StopListFragment", "Item count: " + adapter.getItemCount());
      // With no matching stops the list is hidden and the current filter's own message explains
      // why, for example the starred or query message.
      if (adapter.getItemCount() == 0) {
        stopRecyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        emptyView.setText(currentFilter.getEmptyMessage());
      }
      else {
        emptyView.setVisibility(View.GONE);
        stopRecyclerView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void hideRoute(Route selectedRoute, int position) {
    // Rebuilds the local list from every route the agency has, so hiding one route does not shrink
    // the list.
    if(agency != null)
    {
      stops.clear();
      for(Route route : agency.getRoutes())
        stops.addAll(route.getStops());
    }
    if(adapter != null)
      updateStopList();

  }

  @Override
  public void onDeleteResult(boolean result) {

  }

  private AgencyFetcher agency = null;

  @Override
  public void refresh() {
    if(adapter != null) {
      adapter.refreshSelectedTimes();
    }
  }

  @Override
  public void onDistancesChanged() {

    // Skipped while a stop is selected in the adapter, so the list does not reorder or redraw
    // under the user.
    if(adapter != null && !adapter.hasSelection()) {
      if(adapter.getComparator().equals(distanceComparator))
        adapter.resortAll();
      LinearLayoutManager locatableLayoutManager =
              (LinearLayoutManager)stopRecyclerView.getLayoutManager();
      // The layout manager's state is saved before the rebind and restored after it, so the scroll
      // position stays put.
      Parcelable parcelable = locatableLayoutManager
              .onSaveInstanceState();
      // Rebinds only the visible rows so their distances refresh; for example, first visible 3 and
      // last visible 7 gives 5 rows starting at 3.
      adapter.notifyItemRangeChanged(
              locatableLayoutManager.findFirstVisibleItemPosition(),
              locatableLayoutManager.findLastVisibleItemPosition() - locatableLayoutManager.findFirstVisibleItemPosition() + 1);
      locatableLayoutManager
              .onRestoreInstanceState(parcelable);

    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try{
      listener = (FragmentListener) context;
    } catch (ClassCastException e)
    {
      throw new ClassCastException(context.toString()+" must implmenet FragmentListener");
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    // The search item is built in code with a SearchView whose query changes arrive in
    // onQueryTextChange.
    MenuItem miSearch = menu.add(R.string.search);
    miSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

    final SearchView searchView = new SearchView(getActivity());
    searchView.setOnQueryTextListener(this);

    // On a dark agency theme color, the search text and hint are switched to white so they stay
    // readable.
    if(agency != null && !AppUtils.isLightColor(agency.getThemeColor()))
    {
      EditText searchEditText = searchView.findViewById(com.google.android.material.R.id.search_src_text);
      searchEditText.setTextColor(Color.WHITE);
      searchEditText.setHintTextColor(Color.WHITE);
    }

    miSearch.setActionView(searchView);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           Bundle savedInstanceState) {

    super.onCreateView(inflater, container, savedInstanceState);
    final View rootView = inflater.inflate(R.layout.fragment_stoplist, container, false);

    stopRecyclerView = rootView.findViewById(R.id.stop_rv);
    stopRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    setHasOptionsMenu(true);

    emptyView = rootView.findViewById(R.id.empty_view);

    final ImageButton starButton = rootView.findViewById(R.id.star_filter_button);
    final ImageButton notificationButton = rootView.findViewById(R.id.notification_filter_button);

    starButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The star and notification buttons exclude each other: turning one on turns the other
        // off, and turning it off restores the default filter. Either choice replaces any active
        // search filter.
        v.setSelected(!v.isSelected());
        if(v.isSelected())
        {
          currentFilter = starredFilter;
          notificationButton.setSelected(false);
        }
        else
          currentFilter = defaultFilter;
        updateStopList();
      }
    });
    notificationButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        v.setSelected(!v.isSelected());
        if(v.isSelected())
        {
          currentFilter = notificationFilter;
          starButton.setSelected(false);
        }
        else
          currentFilter = defaultFilter;

        updateStopList();
      }
    });

    // Order matters: spinner positions index this list in onItemSelected, and the prompt must be
    // last so SortOptionAdapter hides it. A rebuilt view starts the list anew.
    sortOptions.clear();
    sortOptions.add(nameComparator);
    sortOptions.add(distanceComparator);
    sortOptions.add(new Comparator<BusStop>() {
      @Override
      public String toString() {
        return getString(R.string.sort_by);
      }

      @Override
      public int compare(BusStop b1, BusStop b2) {
        // The prompt keeps the default order, by name.
        return nameComparator.compare(b1, b2);
      }
    });

    Spinner sortingSpinner = rootView.findViewById(R.id.sort_spinner);

    SortOptionAdapter sortOptionAdapter = new SortOptionAdapter(getContext(), sortOptions);
    sortingSpinner.setAdapter(sortOptionAdapter);
    // Selecting position getCount() (2) shows the hidden prompt at first; the adapter does not
    // exist yet, so onItemSelected ignores this first selection.
    sortingSpinner.setSelection(sortOptionAdapter.getCount());
    sortingSpinner.setOnItemSelectedListener(this);

    // Inform parent that Fragment has been created
    if(listener != null)
      listener.onFragmentAttached(this);

    return rootView;
  }

  @Override
  public void clear() {

  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // The position indexes sortOptions directly, so position 2, the prompt, sorts by name.
    if(adapter != null)
      adapter.setComparator(sortOptions.get(position));
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // initialize registers again when the view is rebuilt.
    if(agency != null)
      agency.unregisterCallbacks(this);
    if(notificationManager != null)
      notificationManager.removeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d("StopListFragment" ,"Resuming");
    FirebaseAnalytics.getInstance(getContext())
            .setCurrentScreen(getActivity(), StopListFragment.class.getSimpleName(), StopListFragment.class.getSimpleName());
  }


  /**
   * Must be called after onCreateView, because it attaches the adapter to the RecyclerView built
   * there; the name comparator is the starting order.
   */
  public void initialize(StopUpdateListener mapEventListener, AgencyFetcher agency, SavedStopsManager stopSelector, ServerNotificationManager notificationManager)
  {
    adapter = new StopAdapter(nameComparator, stopRecyclerView, mapEventListener, stopSelector, notificationManager, getContext());
    stopRecyclerView.setAdapter(adapter);
    this.agency = agency;
    agency.registerCallbacks(this);
    this.notificationManager = notificationManager;
    notificationManager.addListener(this);
    // Loads the initial stop list at once instead of waiting for the next agency callback.
    this.showRoute(agency.getSelectedRoute(), 0);
  }

  @Override
  public boolean onQueryTextChange(String newText) {

    // An empty query returns to the default filter; any other text switches to the search filter.
    if(newText.length() > 0) {
      queryFilter.setQuery(newText);
      currentFilter = queryFilter;
    }
    else
      currentFilter = defaultFilter;

    updateStopList();

    // Each change in the query jumps back to the top, so the best matches are visible.
    stopRecyclerView.scrollToPosition(0);

    return true;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    return false;
  }

  /**
   * With an agency, every route's stops are shown whatever route is selected; without one, the
   * given route's own list is used.
   */
  @Override
  public void showRoute(Route selectedRoute, int position) {
    if(agency != null)
    {
      stops.clear();
      for(Route route : agency.getRoutes())
        stops.addAll(route.getStops());
    }
    else
      stops = selectedRoute.getStops();
    if(adapter != null)
      updateStopList();
  }

  @Override
  public void showStop(BusStop stop, boolean setSelected) {

  }

  @Override
  public void hideStatus(AgencyFetcher.Listener listener) {

  }

  @Override
  public void onCreateResult(AgencyFetcher.Listener listener) {

  }

  @Override
  public void showVehicles(List<Vehicle> vehicles) {

  }

  @Override
  public void onCreateResult(ServerNotificationManager.CreateResult result) {

  }

  @Override
  public void onNotificationsLoaded(List<StopNotification> notifications) {
    // Passes loaded subscriptions to the adapter so its rows can reflect them; this assumes
    // initialize has already created the adapter.
    adapter.onSubscriptionsChanged(notifications);
  }

  @Override
  public void onNotificationsChanged() {

  }
}
