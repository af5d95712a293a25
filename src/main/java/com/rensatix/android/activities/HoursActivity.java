/*
 * Shows opening hours passed in the intent as a JSON object of string pairs. Gson parses the
 * object into a map, which HoursAdapter lists. An optional primary colour extra picks a light or
 * dark theme and tints the action bar.
 */
package com.rensatix.android.activities;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.rensatix.android.adapter.HoursAdapter;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.visalia.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class HoursActivity extends AppCompatActivity {

    private HashMap<String, String> hours;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();

        // super.onCreate still runs before finish, as Android requires of every onCreate.
        if (extras == null) {
            super.onCreate(savedInstanceState);
            this.finish();
            return;
        }

        boolean hasColor = false;
        int primaryColor = 0;

        // The theme is set before super.onCreate and setContentView so both the window and the
        // layout use it.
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
        setContentView(R.layout.activity_hours);

        if (hasColor) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                Drawable colorDrawable = new ColorDrawable(primaryColor);
                actionBar.setBackgroundDrawable(colorDrawable);
                // The up arrow is shown only when a custom colour was passed.
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        String hoursJson = extras.getString("hours");
        Gson gson = new Gson();
        // A JSON object such as {"Mon":"8-5","Tue":"8-5"} becomes a two-entry map; a missing hours
        // extra gives Gson null input, so the adapter receives null.
        Type hoursMapType = new TypeToken<HashMap<String, String>>(){}.getType();
        hours = gson.fromJson(hoursJson, hoursMapType);

        listView = (ListView) findViewById(R.id.hours_list_view);
        HoursAdapter adapter = new HoursAdapter(this, R.layout.list_item_hours, hours);
        listView.setAdapter(adapter);
    }
}
