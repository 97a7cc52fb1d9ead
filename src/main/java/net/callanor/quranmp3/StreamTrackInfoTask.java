/*
 * Works on an AsyncTask worker thread. doInBackground derives the status page url from the stream
 * url, fetches the page with a browser User-Agent and passes the text to TrackMetadata.parse.
 * TrackInfoTaskBase then delivers the result to the listener, reporting null as an error.
 */
package net.callanor.quranmp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page (scheme://host:port/7.html) of a live stream url. A failed
 * request or a page that does not parse is reported as an error.
 */
class StreamTrackInfoTask extends TrackInfoTaskBase<String> {
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * The limit is checked before each read, so the kept page can exceed 64 KiB by less than one 4
     * KiB buffer.
     */
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    StreamTrackInfoTask(AudioCacheContract listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast v1 serves 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return TrackMetadata.parse(readPage(connection.getInputStream()));
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Stopping on cancel returns a partial page, but AsyncTask does not deliver a
            // cancelled task's result to onPostExecute.
            while (!isCancelled() && page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
