/*
 * Shows saved push notifications as a paged list with swipe-to-dismiss, load-more and undo.
 * loadItems merges pending notifications into the saved feed, drops entries dismissed in an
 * earlier session and sorts the result. items holds every message, and pagePositions holds the
 * indexes into items currently shown. NotificationAdapter calls back through
 * onNotificationDismissed and onLoadMore. Dismissals are pushed on removedPositions for the undo
 * button and are persisted with the feed in onDestroy, so the next loadItems can apply them.
 */
package com.rensatix.android.activities;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensatix.android.adapter.NotificationAdapter;
import com.rensatix.android.fcm.FcmService;
import com.rensatix.android.model.Message;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.visalia.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class NotificationFeedActivity extends AppCompatActivity implements NotificationAdapter.OnNotificationActionListener {
    public ProgressDialog loadingDialog;
    public RecyclerView recyclerView;
    /**
     * Every loaded message, sorted; indexes in pagePositions and removedPositions refer to this
     * list.
     */
    public List<Message> items;
    public List<Integer> pagePositions;
    public int defaultPageSize = 3;
    public int pageSize = 3;
    /**
     * Indexes into items dismissed this session, newest on top; saved on destroy and applied on
     * the next load.
     */
    public Stack<Integer> removedPositions;
    /**
     * Maps a dismissed item index to the list position it was dismissed from, so undo can reinsert
     * it in place.
     */
    private Map<Integer, Integer> removedIndexMap;
    private Button undoButton;
    public MenuItem undoMenuItem;
    SharedPreferences preferences;

    private void loadItems() {
        // Load pending notifications
        Map<String, Message> pendingNotifications = FcmService.loadNotificationMap(getApplicationContext(),
                "PENDING_NOTIFICATIONS");
        // The pending store is emptied right after reading, so the same entries are not read again
        // on the next load.
        FcmService.savePendingList(preferences.edit(), "PENDING_NOTIFICATIONS", new ArrayList<>());
        // Load notifications from feed
        List<Message> savedNotifications = FcmService.loadNotifications("NOTIFICATION_FEED", getApplicationContext());

        // The stored indexes are applied to the feed as it was saved, before pending messages are
        // merged in and the list is re-sorted, which could move entries. Sorting [4, 1, 7] gives
        // [1, 4, 7], so the pops remove 7, then 4, then 1.
        removedPositions = loadRemovedPositions();
        // Persisted dismissals are sorted so they pop highest index first, and removed by index;
        // intValue() selects remove(int) rather than remove(Object). No removal shifts an index
        // still to come.
        Collections.sort(removedPositions);
        while (!removedPositions.empty()) {
            savedNotifications.remove(removedPositions.pop().intValue());
        }
        // The stack is empty after the loop, so this clears the stored dismissals once they have
        // been applied.
        saveRemovedPositions();

        FcmService.mergeNotifications(getApplicationContext(),
                savedNotifications,
                pendingNotifications);

        items = savedNotifications;
        Collections.sort(items);
        pagePositions = pageRange(items, 0, pageSize);
    }

    private Stack<Integer> loadRemovedPositions() {
        Gson gson = new Gson();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String preferenceJson = prefs.getString("NOTIFICATION_REMOVE_KEY", "");
        Type stackType = new TypeToken<Stack<Integer>>(){}.getType();
        // When nothing is stored or the text parses to null, an empty stack is used instead.
        Stack<Integer> saved = gson.fromJson(preferenceJson, stackType);
        if (saved == null) {
            saved = new Stack<Integer>();
        }
        return saved;
    }

    private void saveRemovedPositions() {
        Gson gson = new Gson();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        String preferenceJson = gson.toJson(removedPositions);
        editor.putString("NOTIFICATION_REMOVE_KEY", preferenceJson);
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();
        int primaryColor = 0;
        if (extras == null) {
            super.onCreate(savedInstanceState);
            this.finish();
            return;
        }

        boolean hasColor = false;
        if (extras.containsKey("primaryColor")) {
            primaryColor = extras.getInt("primaryColor");
            if (AppUtils.isLightColor(primaryColor)) {
                setTheme(R.style.ScheduleLight);
            } else {
                setTheme(R.style.ScheduleDark);
            }
            hasColor = true;
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_feed);

        if (hasColor) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColor));
                getSupportActionBar().setTitle("Notifications");
            }
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // get the list view and reload the list from storage
        loadingDialog = ProgressDialog.show(NotificationFeedActivity.this, "Loading", "Please wait while loading...");
        recyclerView = (RecyclerView) findViewById(R.id.notificationFeedList);

        loadItems();

        int sizeBefore = pagePositions.size();
        // Load more is offered when items outnumber the first page: with 5 items and pageSize 3, 3
        // positions are shown and 5 - 3 leaves 2, so it is visible.
        boolean loadMoreVisible = items.size() - sizeBefore != 0;

        loadingDialog.dismiss();

        setupList(loadMoreVisible);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification_menu, menu);

        MenuItem undoItem = menu.findItem(R.id.notificationFeed_button_item);
        undoMenuItem = undoItem;
        // The undo button lives in the menu item's action view, so it exists only after the
        // options menu is created.
        undoButton = (Button) undoItem.getActionView().findViewById(R.id.undoButton);
        undoButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                try {
                    NotificationAdapter adapter = (NotificationAdapter) recyclerView.getAdapter();
                    // Undo restores the most recent dismissal. Its item index is popped and put
                    // back into pagePositions, the list handed to the adapter in setupList, at the
                    // position it was dismissed from.
                    Integer originalPosition = removedPositions.pop();
                    Integer previousIndex = removedIndexMap.get(originalPosition);
                    if (removedPositions.empty()) {
                        undoButton.setVisibility(View.GONE);
                    }
                    pagePositions.add(previousIndex, originalPosition);
                    adapter.notifyItemInserted(previousIndex);
                } catch (EmptyStackException ex) {
                    // Nothing is left to undo, so the button is hidden.
                    undoButton.setVisibility(View.GONE);
                }
            }
        });

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Dismissals and the feed are persisted under the keys loadItems reads, so the next
        // creation applies them.
        saveRemovedPositions();
        FcmService.savePendingList(prefs.edit(), "NOTIFICATION_FEED", items);
        finish();
    }

    // Refreshes the list when user returns
    @Override
    protected void onRestart () {
        super.onRestart();

        NotificationAdapter adapter = (NotificationAdapter)recyclerView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns consecutive indexes starting at from, at most itemsPerPage of them, clipped at
     * items.size(). From 3 with 3 per page and 5 items gives [3, 4], and a start at or past the
     * end gives an empty list.
     */
    private List<Integer> pageRange(List<Message> items, int from, int itemsPerPage) {
        int to = from + itemsPerPage;
        if (to > items.size()) {
            to = items.size();
        }
        List<Integer> range = new ArrayList<>();
        for (int j = from; j < to; j++) {
            range.add(j);
        }
        return range;
    }

    private void setupList(boolean loadMoreVisible) {
        // pass the notifications on to an adapter for the RecyclerView

        NotificationAdapter adapter = new NotificationAdapter(this, pageSize, pagePositions, items);
        adapter.setListener(this);
        adapter.setLoadMoreVisible(loadMoreVisible);

        recyclerView.setAdapter(adapter);

        GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
        removedIndexMap = new HashMap<>();
    }

    @Override
    public void onNotificationDismissed(int position, int index) {
        // Each dismissal makes undo available and records where it came from: index identifies the
        // message in items, and position identifies its row in the list.
        if (undoButton.getVisibility() == View.GONE) {
            undoButton.setVisibility(View.VISIBLE);
        }
        removedPositions.add(index);
        removedIndexMap.put(index, position);
        Log.d("NOTIFICATION ACTIVITY", "undoMap " + removedIndexMap.keySet().toString());
    }

    @Override
    public void onLoadMore(int currentPageLastPosition) {
        NotificationAdapter adapter = (NotificationAdapter) recyclerView.getAdapter();

        // The next page starts at the given position; setLoadMoreVisible then hides the control
        // once every item has a position, for example 5 shown out of 5.
        List<Integer> afterPositions = pageRange(items, currentPageLastPosition, pageSize);
        for (Integer toAdd: afterPositions) {
            adapter.addPosition(toAdd);
            adapter.notifyItemInserted(pagePositions.size());
        }

        int listSize = adapter.getPositionCount();
        adapter.setLoadMoreVisible(items.size() - listSize != 0);
    }

}
