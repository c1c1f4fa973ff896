/*
 * Looks up RSS feeds over HTTP and turns the JSON replies into SearchFeedsEntry objects. getFeeds
 * runs a keyword search against a Feedly endpoint and returns a list, while getFeedFromUrl asks a
 * Google feed-load endpoint for one feed's details. Each method URL-encodes its input, fetches the
 * body with httpConnectAndGet and passes it to the matching parser. Both base URLs can be replaced
 * through system properties, and network or JSON failures reach the caller as IOException or
 * JSONException.
 */
package com.obvovia.rss.reader.handler;

import com.obvovia.rss.reader.adapter.SearchFeedsEntry;
import com.obvovia.rss.reader.util.HtmlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleFeedHandler {

    private static final String GOOGLE_FEED_LOAD_API_URL = "https://ajax.googleapis.com/ajax/services/feed/load?v=1.0&num=0&q=";
    /**
     * Asks the search service for 50 results per query, with the encoded keyword appended after
     * q=.
     */
    private static final String FEEDLY_SEARCH_FEEDS = "https://cloud.feedly.com/v3/search/feeds?count=50&q=";

    /**
     * Turns the "results" array into entries in their original order. A result without feedId or
     * title throws JSONException, while description is optional.
     */
    private List<SearchFeedsEntry> getFeedEntries(String responseData) throws JSONException {
        List<SearchFeedsEntry> entries = new ArrayList<>();

        JSONObject json = new JSONObject(responseData);
        // Getting JSON Array node
        JSONArray entriesArray = json.getJSONArray("results");

        // looping through All entries
        for (int i = 0; i < entriesArray.length(); i++) {
            JSONObject result = entriesArray.getJSONObject(i);

            String url = result.getString("feedId");
            // Removes the "feed/" prefix from the id, so "feed/abc" becomes "abc".
            if(url.startsWith("feed/")) {
                url = url.substring(5, url.length());
            }
            // Strips the tags first, then lets Html.fromHtml decode the remaining entities into
            // plain text.
            String title = android.text.Html.fromHtml(HtmlUtils.stripTags(result.getString("title"))).toString();
            String description = result.has("description") ? android.text.Html.fromHtml(HtmlUtils.stripTags(result.getString("description"))).toString() : "";

            SearchFeedsEntry entry = new SearchFeedsEntry(title, url, description);
            // Skips entries with an empty URL and any entry already in the list according to
            // SearchFeedsEntry.equals, so only the first of several duplicates is kept.
            if(entry.getUrl() != null && !entry.getUrl().isEmpty() && !(entries.contains(entry))) {
                entries.add(entry);
            }
        }

        return entries;
    }

    /**
     * Expects responseData.feed to contain feedUrl, title and description. Any missing key throws
     * JSONException.
     */
    private SearchFeedsEntry getFeedEntry(String responseData) throws JSONException {
        JSONObject json = new JSONObject(responseData);
        JSONObject feed = json.getJSONObject("responseData");
        JSONObject feedContent = feed.getJSONObject("feed");

        String url = feedContent.getString("feedUrl");
        String title = android.text.Html.fromHtml(HtmlUtils.stripTags(feedContent.getString("title"))).toString();
        String description = android.text.Html.fromHtml(HtmlUtils.stripTags(feedContent.getString("description"))).toString();

        return new SearchFeedsEntry(title, url, description);
    }

    /**
     * Returns the response body for HTTP 200 and an empty string for any other status. An empty
     * string then makes the callers' JSONObject parsing throw JSONException.
     */
    private String httpConnectAndGet(URL url) throws IOException {
        // http connect to the given URL
        StringBuilder response  = new StringBuilder();
        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        try {
            // Reads time out after 10 seconds and connecting after 15, so a stalled server
            // surfaces as an IOException.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Referer","http://www.feedreader.example");
            urlConnection.setRequestProperty("User-agent", "gzip");
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // we got response successful
                try (BufferedInputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                     BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
                    String strLine;
                    // while loop, loop through every line of the response
                    while ((strLine = bufferedReader.readLine()) != null) {
                        // Lines are joined without separators, which leaves a JSON body readable.
                        response.append(strLine);
                    }
                }
            }
        } finally {
            if(urlConnection != null) {
                // Runs in finally, so the connection is released even when reading throws.
                urlConnection.disconnect();
            }
        }

        return response.toString();
    }

    public SearchFeedsEntry getFeedFromUrl(String searchString) throws IOException, JSONException {

        // URLEncoder turns spaces into '+', so "bbc news" is sent as "bbc+news".
        URL url = new URL(System.getProperty("rss.feedload.url", GOOGLE_FEED_LOAD_API_URL) + URLEncoder.encode(searchString,"UTF-8"));
        String responseData = httpConnectAndGet(url);
        return getFeedEntry(responseData);

    }

    public List<SearchFeedsEntry> getFeeds(String keyword) throws IOException, JSONException {
        // The rss.feedsearch.url property replaces the default search base when it is set. The
        // keyword is encoded the same way as in getFeedFromUrl.
        URL url = new URL(System.getProperty("rss.feedsearch.url", FEEDLY_SEARCH_FEEDS) + URLEncoder.encode(keyword,"UTF-8"));
        String responseData = httpConnectAndGet(url);

        return getFeedEntries(responseData);
    }
}
