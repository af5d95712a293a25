/*
 * Shows one notification in full. onCreate applies the optional colour theme, finds the four text
 * views, then reads the title, body, timestamp and topic extras and writes them into the views.
 * This order is needed because populateViews uses both the views and the fields. The action bar's
 * home button closes the activity.
 */
package com.rensatix.android.activities;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rensatix.android.util.AppUtils;
import com.rensatix.android.visalia.R;

public class NotificationFeedDetailActivity extends AppCompatActivity {

    TextView titleView;
    TextView bodyView;
    TextView timeView;
    TextView topicView;
    /**
     * Filled by readIntentExtras; each stays null unless all four extras are present.
     */
    String title, body, topic, timestamp;

    private void readIntentExtras() {
        // All four extras must be present or none is read; a missing one shows a short toast and
        // leaves the fields null.
        if (getIntent().hasExtra("NotificationTitle") &&
                getIntent().hasExtra("NotificationBody") &&
                getIntent().hasExtra("NotificationTimestamp") &&
                getIntent().hasExtra("NotificationTopic")) {

            title = getIntent().getStringExtra("NotificationTitle");
            body = getIntent().getStringExtra("NotificationBody");
            timestamp = getIntent().getStringExtra("NotificationTimestamp");
            topic = getIntent().getStringExtra("NotificationTopic");
        } else {
            Toast.makeText(this, "No data.", Toast.LENGTH_SHORT).show();
        }
    }

    private void populateViews() {
        titleView.setText(title);
        bodyView.setText(body);
        timeView.setText(timestamp + " -");
        topicView.setText(topic);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();
        // The theme is chosen before super.onCreate so the window and layout use it; the action
        // bar title is set only when a colour was passed.
        int primaryColor = 0;
        if (extras == null) {
            // super.onCreate still runs before finish, as Android requires.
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
        setContentView(R.layout.activity_notification_feed_detail);

        if (hasColor) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColor));
                getSupportActionBar().setTitle("Message");
            }
        }

        titleView = (TextView) findViewById(R.id.notificationDetailTitle);
        bodyView = (TextView) findViewById(R.id.notificationDetail);
        timeView = (TextView) findViewById(R.id.notificationDetailTime);
        topicView = (TextView) findViewById(R.id.notificationDetailTopic);

        readIntentExtras();
        populateViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up/home button finishes this activity, returning to whatever is
            // beneath it on the back stack.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
