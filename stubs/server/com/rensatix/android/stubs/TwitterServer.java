// Stands in for the Twitter REST API 1.1 that twitter4j-core 4.0.7 calls (base URL from the system
// property twitter4j.restBaseURL), on this machine only. OAuth headers are accepted unchecked.
package com.rensatix.android.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Answers statuses/user_timeline.json (screen_name, count, page) from data/twitter.json: each
 * account with its posts, dated minutesAgo before the request, newest first, in the JSON shape of
 * Twitter statuses. An unknown account gets Twitter's 404 error.
 */
public class TwitterServer extends StubServer {
    private final JsonObject data;

    public TwitterServer(int port, File dataDir) throws IOException {
        super(port, dataDir);
        data = read(new File(dataDir, "twitter.json"));
    }

    @Override
    Object answer(String path, Map<String, String> params) {
        if (!path.endsWith("statuses/user_timeline.json"))
            return null;
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject().deepCopy();
            if (!user.get("screen_name").getAsString().equalsIgnoreCase(params.get("screen_name")))
                continue;
            List<JsonObject> posts = new ArrayList<>();
            user.remove("posts").getAsJsonArray().forEach(post -> posts.add(post.getAsJsonObject()));
            posts.sort(Comparator.comparing(post -> post.get("minutesAgo").getAsLong()));
            int count = Integer.parseInt(params.getOrDefault("count", "20"));
            int first = (Integer.parseInt(params.getOrDefault("page", "1")) - 1) * count;
            SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
            twitterDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            List<JsonObject> statuses = new ArrayList<>();
            for (JsonObject post : posts.subList(Math.min(first, posts.size()), Math.min(first + count, posts.size()))) {
                String text = post.get("text").getAsString();
                long created = (now() - post.get("minutesAgo").getAsLong() * 60) * 1000;
                statuses.add(obj("created_at", twitterDate.format(new Date(created)), "id", post.get("id"),
                        "id_str", post.get("id").getAsString(), "text", text, "source", "web", "truncated", false,
                        "in_reply_to_screen_name", text.startsWith("@") ? text.substring(1).split("\\W")[0] : null,
                        "user", user, "retweet_count", 0, "favorite_count", 0, "favorited", false,
                        "retweeted", false, "lang", "en"));
            }
            return array(statuses);
        }
        throw new Failure(404, obj("errors", array(List.of(obj("code", 34, "message", "Sorry, that page does not exist.")))));
    }
}
