/*
 * Runs in doInBackground off the main thread. The stream URL becomes the status page URL, which is
 * fetched with five-second connect and read timeouts, read whole by readBody and split into fields
 * by parse. A non-200 answer, an I/O error or a parse failure all return the one shared empty
 * status, so the result is never null.
 */
package com.evretec.fire.alarm.sounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status of a Shoutcast (v1) stream from its server's /7.html page, at the host and
 * port of the stream's URI. The page's body is one comma-separated line:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle (the song
 * title may hold commas itself). The result is a ShoutcastStatus, or ShoutcastStatus.empty() when
 * the page cannot be fetched or read.
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {
    private static final int TIMEOUT_MILLIS = 5000;

    public ShoutcastMetadataTask(AndromoListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers answer 7.html only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            // Any answer other than 200 yields the empty status without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastStatus.empty();
            }
            return parse(readBody(connection));
        }
        catch (IOException | RuntimeException exception) {
            exception.printStackTrace();
            return ShoutcastStatus.empty();
        }
        finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection on success, on failure and on
                // the early return alike.
                connection.disconnect();
            }
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            // The body is always decoded as UTF-8, whatever charset the server declares.
            return body.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }

    /** Throws NumberFormatException or an index exception when the page is not a status line. */
    private static ShoutcastStatus parse(String html) {
        // Tags are stripped, so a wrapped body such as
        // <html><body>1,1,5,100,1,128,Song</body></html> leaves just the status line.
        String text = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the title inside the last field, e.g.
        // "3,1,5,100,2,128,Me, Myself" gives the title "Me, Myself".
        String[] fields = text.split(",", 7);
        return new ShoutcastStatus(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                fields.length > 6 ? fields[6] : "");
    }
}
