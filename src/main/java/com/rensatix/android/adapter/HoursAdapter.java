/*
 * Lists the seven weekdays, Sunday to Saturday, each with its opening hours taken from a map of
 * strings. The constructor builds the day names once. getItem looks up the day's open and close
 * entries in the map and turns them from 24-hour times into 12-hour text, or into a closed label.
 * getView puts the day name and that text into a newly inflated row and colors the hours of open
 * days.
 */
package com.rensatix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rensatix.android.visalia.R;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class HoursAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private HashMap<String, String> hoursMap;
    private ArrayList<String> weekdayNames;
    private int rowLayoutRes;

    public HoursAdapter(Context context, int rowLayoutRes, HashMap<String, String> hoursMap) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.hoursMap = hoursMap;
        this.rowLayoutRes = rowLayoutRes;

        // getWeekdays returns an array whose slot 0 is empty so that Calendar day constants can
        // index it directly; removing empty and null entries leaves the seven names, Sunday
        // through Saturday.
        weekdayNames = new ArrayList<>(Arrays.asList(DateFormatSymbols.getInstance(Locale.US).getWeekdays()));
        weekdayNames.removeAll(Arrays.asList("", null));
    }

    @Override
    public int getCount() {
        return weekdayNames.size();
    }

    @Override
    public Object getItem(int position) {
        String dayName = weekdayNames.get(position);
        SimpleDateFormat parser = new SimpleDateFormat("HH:mm:ss", Locale.US);
        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.US);

        String openTime = "";
        // Map keys are the lowercased first three letters plus Open or Close; for example, Monday
        // gives monOpen and monClose.
        String dayShortName = dayName.substring(0, 3).toLowerCase();

        String openStr = hoursMap.get(dayShortName + "Open");
        if (openStr != null) {
            try {
                // A value such as 13:30:00 parses with the 24-hour pattern and formats as 01:30
                // PM.
                Date date = parser.parse(openStr);
                openTime = formatter.format(date);
            } catch (ParseException e) {
                openTime = "";
            }
        }

        String closeTime = "";
        String closeStr = hoursMap.get(dayShortName + "Close");
        if (closeStr != null) {
            try {
                Date date = parser.parse(closeStr);
                closeTime = formatter.format(date);
            } catch (ParseException e) {}
        }

        String hoursStr;
        // Only a missing key marks the day closed; a value that fails to parse just leaves its
        // half of the text empty.
        if (openStr == null || closeStr == null) {
            hoursStr = context.getString(R.string.closed);
        } else {
            hoursStr = openTime + " - " + closeTime;
        }

        return hoursStr;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so no text color from
        // an earlier row carries over.
        convertView = inflater.inflate(rowLayoutRes, parent, false);
        TextView dayLabel = (TextView) convertView.findViewById(R.id.hours_day_label);
        dayLabel.setText(weekdayNames.get(position));

        TextView hourLabel = (TextView) convertView.findViewById(R.id.hours_hour_label);
        String hours = (String) getItem(position);
        hourLabel.setText(hours);

        // Open days get dark blue hours; closed rows keep the layout's default color because each
        // row is freshly inflated.
        if (!hours.equals(context.getString(R.string.closed)))
            hourLabel.setTextColor(ContextCompat.getColor(context, R.color.dark_blue));

        return convertView;
    }
}
