/*
 * Fetches and parses a stream server's 7.html status page off the main thread. doInBackground
 * derives the page URL from the stream URL, reads the page as UTF-8 and parses the body. On
 * failure it records an error code in a field. onPostExecute then reports either the info or the
 * error followed by a null info. The url and errorCode fields are written on the worker thread and
 * read in onPostExecute, which AsyncTask runs after doInBackground.
 */
package com.pelsazo.Dubstep.Radio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's statistics from the 7.html status page of its server (same host and
 * port as the stream URL passed to execute). The page body holds seven comma-separated values:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title (which may itself hold commas).
 * <p>
 * On success the callback gets onLoaded(info). On failure it gets onError(url, code) with the
 * stream URL, then onLoaded(null) so the caller can show the item without statistics. Codes -1
 * (the page is not a status page) and -3 (the server answered with an HTTP error) mean the
 * server has no usable 7.html, so callers remember the URL and do not query it again; -2 (the
 * connection failed) may pass, so it is not remembered.
 */
class StreamInfoTask extends TrackInfoTask {
    interface LoadCallback {
        void onLoaded(TrackInfo2 info);

        void onError(String html, int code);
    }

    /**
     * Non-greedy, so only the first body is taken. DOTALL lets it span line breaks, and the match
     * ignores case.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LoadCallback callback;
    private String url;
    /**
     * Meaningful only when the result is null; a successful run leaves it at its last value.
     */
    private int errorCode;

    StreamInfoTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        url = (String) params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast servers send the stream itself instead of the page to clients that do not
            // look like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as a server error. An IOException from
            // getResponseCode itself leads to -2 instead.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            StringBuilder html = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                char[] buffer = new char[1024];
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    html.append(buffer, 0, n);
                }
            } finally {
                reader.close();
            }
            TrackInfo2 info = parse(html.toString());
            // The page was fetched but its content did not parse.
            if (info == null) {
                errorCode = -1;
            }
            return info;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                // The connection is released on every path, including early returns and
                // exceptions.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Errors are reported first, and onLoaded(null) always follows, so callers can rely on
        // onLoaded being the final call.
        if (result == null) {
            callback.onError(url, errorCode);
        }
        callback.onLoaded((TrackInfo2) result);
    }

    /**
     * The statistics in the page's body, or null when the body is missing or does not hold six
     * numbers and a title.
     */
    private static TrackInfo2 parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // A limit of 7 leaves any further commas in the title, e.g. "5,1,10,100,4,128,Artist,
        // Song" gives values[6] = "Artist, Song".
        String[] values = body.group(1).split(",", 7);
        // Fewer than six commas in the body is treated as not a status page.
        if (values.length < 7) {
            return null;
        }
        TrackInfo2 info = new TrackInfo2();
        try {
            // Values are trimmed before parsing. A single non-integer field rejects the whole
            // page.
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title may be empty when nothing follows the sixth comma.
        info.songTitle = values[6].trim();
        return info;
    }
}
