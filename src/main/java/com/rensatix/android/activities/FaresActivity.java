/*
 * Shows fares as an accordion. Each entry of a JSON array passed in the intent becomes a
 * collapsible group, with the entry's title as its header and a list of fare rows as its body, and
 * an optional free-text note becomes one extra group at the end. The activity is its own adapter
 * and listener, so the accordion calls getGroupCount, getHeaderView and getContentView on it. All
 * three read the fares and fareText fields that onCreate fills before it wires up the accordion.
 * An optional primary colour extra picks a light or dark theme and the header text colour.
 */
package com.rensatix.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatix.android.FareRow;
import com.rensatix.android.roboaccordion.AccordionAdapter;
import com.rensatix.android.roboaccordion.AccordionListener;
import com.rensatix.android.roboaccordion.RoboAccordionView;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.visalia.R;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FaresActivity extends Activity implements AccordionAdapter, AccordionListener {
    private String fareText;
    private JSONArray fares;
    /**
     * Header background and label colour; both stay 0 when no primaryColor extra is given.
     */
    int primaryColor;
    int textColor;

    @Override
    public int getGroupCount() {
        // The note gets its own trailing group only when it has at least five characters; with
        // three fare entries and the note "Cash only." this returns 4, and position 3 is the note.
        if (fareText != null && fareText.length() >= 5) {
            return fares.length() + 1;
        }
        return fares.length();
    }

    @Override
    public View getContentView(int position) {
        ListView list = new ListView(this);

        // populate data
        ArrayList<FareRow> itemData = new ArrayList<FareRow>();
        // Positions below fares.length() are fare groups; the one past them exists only under the
        // rule in getGroupCount and shows the note.
        if (position < fares.length()) {
            try {
                String descr = fares.getJSONObject(position).getString("description");

                // A group description longer than five characters becomes a first row with an
                // empty title, which RowAdapter hides. Literal backslash-n pairs in the JSON text
                // become real line breaks.
                if (descr != null && descr.length() > 5) {
                    FareRow row = new FareRow();
                    row.setTitle("");
                    row.setDescription(descr.replace("\\n", System.getProperty("line.separator")));
                    itemData.add(row);
                }
                JSONArray fareJSONArray = fares.getJSONObject(position).getJSONArray("fare");

                for (int i = 0; i < fareJSONArray.length(); i++) {
                    FareRow row = new FareRow();

                    String title = fareJSONArray.getJSONObject(i).getString("title");

                    double price = fareJSONArray.getJSONObject(i).getDouble("price");

                    // An exact zero price is labelled with the free string; any other value is
                    // formatted as currency for the default locale, so 2.5 gives "(\$2.50)" in a
                    // US locale.
                    if (price == 0) {
                        row.setTitle(title + " (" + getString(R.string.free) + ")");
                    } else {
                        NumberFormat formatter = NumberFormat.getCurrencyInstance();
                        row.setTitle(title + " (" + formatter.format(price) + ")");
                    }

                    row.setDescription(fareJSONArray.getJSONObject(i).getString("description"));
                    itemData.add(row);
                }

            } catch (JSONException e) {
                // A missing key or a value of the wrong type ends the group here; rows built
                // before the failure are still shown.
                e.printStackTrace();
            }


        } else {
            FareRow row = new FareRow();
            row.setTitle("");
            row.setDescription(fareText.replace("\\n", System.getProperty("line.separator")));
            itemData.add(row);
        }

        // populate adapter
        RowAdapter adapter = new RowAdapter(FaresActivity.this, R.layout.row, itemData);
        list.setAdapter(adapter);

        return list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            this.finish();
            return;
        }

        fareText = extras.getString("fareText");
        // A missing or malformed extra leaves no fare groups, only the fare text.
        fares = new JSONArray();
        try {
            fares = new JSONArray(extras.getString("faresJson", "[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        primaryColor = 0;

        // setTheme is called before setContentView so the layout below inflates with the chosen
        // style; the text colour is picked to contrast with the primary colour.
        if (extras.containsKey("primaryColor")) {
            primaryColor = extras.getInt("primaryColor");
            if (AppUtils.isLightColor(primaryColor)) {
                setTheme(R.style.ScheduleLight);
                textColor = getResources().getColor(R.color.black);
            } else {
                setTheme(R.style.ScheduleDark);
                textColor = getResources().getColor(R.color.white);
            }
        }

        setContentView(R.layout.activity_fares);
        RoboAccordionView accordion = (RoboAccordionView) findViewById(R.id.accordion);

        accordion.setAccordionAdapter(this);
        accordion.setListener(this);
        accordion.setAnimDuration(300);
    }

    @Override
    public View getHeaderView(int position) {
        // inflate header view layout
        LayoutInflater inflater = LayoutInflater.from(this);
        View headerView = inflater.inflate(R.layout.accordion_header, null);

        // set up view
        TextView label = (TextView) headerView.findViewById(R.id.header_text);
        // The label size is set here to 20 dip, whatever the inflated layout specifies.
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        headerView.setBackgroundColor(primaryColor);

        if (position < fares.length()) {
            try {
                // A fare entry without a title throws, leaving the label with its inflated text.
                label.setText(fares.getJSONObject(position).getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            label.setText(getString(R.string.more_info));
        }
        label.setTextColor(textColor);
        return headerView;
    }

    @Override
    public void onGroupOpened(int groupPosition, int groupId) {
        // Both callbacks only log the group's position and id.
        Log.i("DemoActivity",String.format("onAccordionStateChanged:%d,%d",groupPosition,groupId));
    }

    @Override
    public void onGroupClosed(int groupPosition, int groupId) {
        Log.i("DemoActivity",String.format("onAccordionStateWillChange:%d,%d",groupPosition,groupId));
    }

    /**
     * Binds FareRow objects to the row layout, putting the title in the top text view and the
     * description in the bottom one.
     */
    private class RowAdapter extends ArrayAdapter<FareRow> {

        private ArrayList<FareRow> rows;

        public RowAdapter(Context context, int resource,
                          ArrayList<FareRow> items) {
            super(context, resource, items);
            this.rows = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Recycled row views are reused; a new one is inflated only when the list has none to
            // offer.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.row, null);
            }

            FareRow fareRow = rows.get(position);

            if (fareRow != null) {
                TextView topText = (TextView) v.findViewById(R.id.toptext);
                TextView bottomText = (TextView) v.findViewById(R.id.bottomtext);

                if (topText != null) {
                    // Titles of length 0 or 1 hide the view and collapse its height, which is how
                    // the untitled description row shows only its text.
                    // A recycled row is shown again at its natural height.
                    if (fareRow.getTitle().length() > 1) {
                        topText.setText(fareRow.getTitle());
                        topText.setVisibility(View.VISIBLE);
                        topText.setMinLines(0);
                        topText.setMaxLines(Integer.MAX_VALUE);
                    } else {
                        topText.setVisibility(View.GONE);
                        topText.setHeight(0);
                    }
                }
                if (bottomText != null) {
                    // The description follows the same rule as the title, so an empty description
                    // hides the bottom line.
                    if (fareRow.getDescription().length() > 1) {
                        bottomText.setText(fareRow.getDescription());
                        bottomText.setVisibility(View.VISIBLE);
                        bottomText.setMinLines(0);
                        bottomText.setMaxLines(Integer.MAX_VALUE);
                    } else {
                        bottomText.setVisibility(View.GONE);
                        bottomText.setHeight(0);
                    }
                }
            }

            return v;
        }
    }
}
