/*
 * Lists recent posts from a Twitter account named in the intent. onCreate applies the optional
 * colour theme, then starts a background thread that builds a twitter4j client and fetches the
 * account's timeline. The thread drops posts that begin with "@" and hands the remaining list to
 * the UI thread, where an inline ArrayAdapter renders each post's text and creation time. A failed
 * fetch is logged and reported in a toast instead.
 */
package com.rensatix.android.activities;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.rensatix.android.util.AppUtils;
import com.rensatix.android.visalia.R;

import java.util.Date;
import java.util.List;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

@SuppressLint("InvalidPackage")
public class NewsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            // super.onCreate runs before finish, as Android requires.
            super.onCreate(savedInstanceState);
            this.finish();
            return;
        }

        // user is final so the background Runnable can capture it.
        final String user = extras.getString("user");

        if (user == null) {
            this.finish();
            return;
        }

        boolean hasColor = false;
        int primaryColor = 0;

        // The theme is chosen before super.onCreate so the window and layout inflate with it; the
        // action bar is tinted only when a colour was passed.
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
        setContentView(R.layout.activity_news);

        if (hasColor) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                Drawable colorDrawable = new ColorDrawable(primaryColor);
                actionBar.setBackgroundDrawable(colorDrawable);
            }
        }

        final ListView tweetListView = (ListView) findViewById(R.id.tweetListView);

        // Network calls are not allowed on Android's main thread, so the fetch runs on its own
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Builds the client configuration with debug logging and OAuth credentials.
                ConfigurationBuilder cb = new ConfigurationBuilder();
                cb.setDebugEnabled(true)
                        .setOAuthConsumerKey("YOUR_CONSUMER_KEY")
                        .setOAuthConsumerSecret("YOUR_CONSUMER_SECRET")
                        .setOAuthAccessToken("YOUR_ACCESS_TOKEN")
                        .setOAuthAccessTokenSecret("YOUR_ACCESS_TOKEN_SECRET");

                TwitterFactory tf = new TwitterFactory(cb.build());
                Twitter twitter = tf.getInstance();

                try {
                    // Paging(1, 20) asks for the first page of up to 20 posts.
                    final List<Status> tweets = twitter.getUserTimeline(user, new Paging(1, 20));

                    for (int i = 0; i < tweets.size(); i++) {
                        Status status = tweets.get(i);
                        User statusUser = status.getUser();
                        // get the user screen name
                        String screenName = statusUser.getScreenName();
                        Log.e("debug", "@" + screenName + ":" + status.getText());
                        // Posts whose text starts with "@" are removed in place, and i is stepped
                        // back so the element that shifts into slot i is checked next. With texts
                        // "@a", "@b", "news", the first two are each removed at index 0 in turn
                        // and only "news" is kept.
                        if (status.getText().startsWith("@")) {
                            Log.e("debug", "removing status: " + status.getText());
                            tweets.remove(i);
                            i--;
                        }
                    }

                    // Views may only be touched on the UI thread, so the adapter is built and
                    // attached there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter reads from the same filtered tweets list, which no shown
                            // code changes after this point.
                            final ArrayAdapter<Status> adapter = new ArrayAdapter<Status>(NewsActivity.this, R.layout.tweet, tweets) {

                                @Override
                                public View getView(int position, View convertView, final ViewGroup parent) {
                                    if (convertView == null) {
                                        LayoutInflater layoutInflater = getLayoutInflater();
                                        // Inflated against the parent for its layout params but
                                        // not attached, since the ListView adds the row itself.
                                        convertView = layoutInflater.inflate(R.layout.tweet, parent, false);
                                        if (convertView == null) {
                                            return null;
                                        }
                                    }

                                    Status status = tweets.get(position);

                                    TextView tweetText = (TextView) convertView.findViewById(R.id.tweet_text);
                                    TextView dateText = (TextView) convertView.findViewById(R.id.tweet_date);

                                    tweetText.setText(status.getText());
                                    Date tweetDate = status.getCreatedAt();
                                    // Date and time follow the device's locale and 12/24-hour
                                    // settings and are joined by a comma.
                                    dateText.setText(DateFormat.getLongDateFormat(getApplicationContext()).format(tweetDate)
                                            + ", " + DateFormat.getTimeFormat(getApplicationContext()).format(tweetDate));
                                    return convertView;
                                }

                            };

                            tweetListView.setAdapter(adapter);
                        }
                    });
                } catch (TwitterException te) {
                    // A failed fetch sets no adapter on the list; the user is told, so it is not
                    // taken for an account without posts.
                    Log.e("debug", "TwitterException", te);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NewsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }
}
