/*
 * Launches the app the way a launcher does and prints what it shows. Its one assertion is that
 * SplashActivity starts another activity. After following SplashActivity to MainActivity and
 * letting time pass, it prints the toolbar, the tabs, each route row and the paths of the agency
 * calls, then draws the content view to target/main-screen.png. nextStarted, settle and texts are
 * public helpers, and TripPlannerTest uses texts too.
 */
package com.rensatix.android.testing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.activities.SplashActivity;
import com.rensatix.android.stubs.StubServers;
import com.rensatix.android.visalia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 * starts the stub servers, launches the app from SplashActivity as the launcher does, follows it
 * to MainActivity, prints what the screens show and writes target/main-screen.png.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        // Prints the agency base url read from the system property.
        System.out.println("Agency API stub: " + System.getProperty("visalia.apiBaseUrl"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("SplashActivity: " + texts(splash.getWindow().getDecorView()));
        Intent next = nextStarted(splash);
        // If nothing was started, the failure message lists the splash screen's texts.
        assertNotNull("SplashActivity started nothing; it shows: " + texts(splash.getWindow().getDecorView()), next);
        System.out.println("SplashActivity started " + next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Two seconds of real time with the looper idled, 5 s of looper time, then another second,
        // so delayed work can run.
        settle(2000);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        settle(1000);
        ActionBar actionBar = main.getSupportActionBar();
        System.out.println("Toolbar title: " + actionBar.getTitle());
        System.out.println("Toolbar subtitle: " + actionBar.getSubtitle());
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("Tab: " + tabs.getTabAt(i).getText() + (tabs.getTabAt(i).isSelected() ? " (selected)" : ""));
        RecyclerView routes = main.findViewById(R.id.route_list);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) routes.getAdapter();
        // Each item is bound to a new holder, so all routes are printed, not only the laid-out
        // ones.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(routes, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            System.out.println("Route list: " + texts(holder.itemView));
        }
        // Only the part before "?" is printed, dropping the query.
        for (String call : StubServers.agency.requests())
            System.out.println("Agency API call: " + call.split("\\?")[0]);

        // The first-run tutorial (TapTargetView) lies over the screen as a child of the decor view;
        // the picture is of the activity's own views under it.
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // Matched by simple class name, so any decor child whose class name contains "TapTarget"
        // counts.
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i).getClass().getSimpleName().contains("TapTarget"))
                System.out.println("Tutorial shown over the screen (first run)");
        // Display metrics under this config: 720 × 1280 px at xhdpi.
        int width = main.getResources().getDisplayMetrics().widthPixels;
        int height = main.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        View content = main.findViewById(android.R.id.content);
        // Sized from the content view after layout; drawing uses native graphics, as set by
        // @GraphicsMode.
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen picture: " + png.getAbsolutePath());
    }

    /** The activity that activity starts next, waiting up to 30 s while background work answers; null if none. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        Intent next = null;
        // Up to 600 passes of settle(50), about 30 s; it stops at the first intent and returns
        // null if none comes.
        for (int i = 0; i < 600 && next == null; i++) {
            settle(50);
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** Runs what is due on the main thread for about millis ms while background work answers. */
    public static void settle(long millis) throws InterruptedException {
        // The final idle after the loop means due tasks run at least once, even when millis is 0.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the shown TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A null view, or one not VISIBLE, yields an empty list, so hidden subtrees are skipped.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return texts;
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
