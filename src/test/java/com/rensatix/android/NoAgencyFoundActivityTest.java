package com.rensatix.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.rensatix.android.activities.NoAgencyFoundActivity;
import com.rensatix.android.visalia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoAgencyFoundActivityTest {
    @Test
    public void closeEndsTheScreen() {
        Activity activity = Robolectric.buildActivity(NoAgencyFoundActivity.class).setup().get();
        activity.findViewById(R.id.close_app).performClick();
        assertTrue(activity.isFinishing());
    }
}
