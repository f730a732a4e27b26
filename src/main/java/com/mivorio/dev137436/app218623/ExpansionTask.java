/*
 * doInBackground resolves a playlist url to its first stream and fetches /7.html from that
 * stream's host and port. It strips the HTML tags and parses seven comma-separated fields into an
 * ExpansionResult. Failures leave null and an error code, and onPostExecute on the UI thread calls
 * onError and then onExpanded with the shared empty result, so onExpanded always runs exactly
 * once.
 */
package com.mivorio.dev137436.app218623;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Expands an M3U/PLS stream url to its first stream and reads that server's SHOUTcast status.
 */
public class ExpansionTask extends AsyncTask<String, Void, ExpansionResult> implements Cancellable {

    public interface ExpansionCallback {
        /**
         * Receives either a parsed result or ExpansionResult.empty(), which is compared with ==.
         */
        void onExpanded(ExpansionResult result);

        /**
         * Always followed by onExpanded with the empty result.
         */
        void onError(String url, int errorType);
    }

    private final ExpansionCallback callback;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask orders the two.
     */
    private String url;
    /**
     * -1 means a network or URL failure; -3 means a response that could not be parsed.
     */
    private int error;

    public ExpansionTask(ExpansionCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ExpansionResult doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(firstStream(url));
            // The stream's port is kept, and getPort gives -1 when the url has none, so the
            // protocol's default port is used.
            String body = read(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
            // current,status,peak,max,unique,bitrate,song title
            String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
            // The limit of 7 keeps any commas inside the title. For example,
            // "5,1,10,100,8,128,Song, Title" gives a title of "Song, Title".
            ExpansionResult result = new ExpansionResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (IOException e) {
            // Covers connection failures, timeouts and malformed urls.
            error = -1;
        } catch (RuntimeException e) {
            // Covers fewer than seven fields, which throws an index exception, and non-numeric
            // counts, which throw NumberFormatException.
            error = -3;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ExpansionResult result) {
        if (result == null) {
            callback.onError(url, error);
            result = ExpansionResult.empty();
        }
        callback.onExpanded(result);
    }

    /**
     * The url itself, or the first stream of the M3U/PLS playlist it names (null when it has none).
     */
    private static String firstStream(String url) throws IOException {
        // Only the path's extension decides, so a query string does not hide ".pls" or ".m3u".
        String path = new URL(url).getPath().toLowerCase();
        boolean pls = path.endsWith(".pls");
        if (!pls && !path.endsWith(".m3u")) {
            return url;
        }
        for (String line : read(new URL(url)).split("\r?\n")) {
            line = line.trim();
            if (pls && line.toLowerCase().startsWith("file") && line.contains("=")) {
                return line.substring(line.indexOf('=') + 1).trim();
            }
            // For M3U, the first non-empty line that is not a comment is the stream.
            if (!pls && line.length() > 0 && !line.startsWith("#")) {
                return line;
            }
        }
        return null;
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Each timeout is 10 seconds, so a silent server fails the task with an IOException
        // instead of hanging.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // SHOUTcast servers answer /7.html only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
