/*
 * Streams the body of one HTTP GET into a file. downloadFile sends the request, refuses non-2xx
 * statuses and any listed MIME type, writes the body to a sibling .part file and renames it onto
 * the target only after the whole body is read. The listener gets setTotalBytes once before
 * reading and onProgress during and after. A true answer from onProgress ends the download without
 * an exception and without the rename.
 */
package com.evretec.fire.alarm.sounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP.
 */
final class DownloadUtils {
    private DownloadUtils() {
    }

    /**
     * Told the total size before the body is read, and the bytes read so far every
     * {@link #getProgressInterval()} bytes and once at the end.
     */
    interface ProgressListener {
        /**
         * @return true to stop the download; no file is left then.
         */
        boolean onProgress(long loadedBytes);

        int getProgressInterval();

        /**
         * The Content-Length of the answer, or 0 when the server gives none.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Downloads fromUri into toFile, following redirects as HttpURLConnection does. The body
     * is written to a temporary file beside toFile, which is renamed to toFile once complete; a
     * failed or stopped download leaves no partial file behind.
     *
     * @param acceptHeader          The Accept request header, or null for none.
     * @param unacceptableMimeTypes MIME types refused in the answer's Content-Type, or null.
     * @throws IOException on a network error, an HTTP error status or a refused MIME type.
     */
    static void downloadFile(String fromUri, File toFile, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, ProgressListener listener)
            throws IOException {
        URL url = new URL(fromUri);
        // openConnection does not send anything yet, so the Accept header is set before
        // getResponseCode sends the request.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }

        // Anything but a 2xx answer is an error.
        int status = connection.getResponseCode();
        // A 304 or 404, for example, throws here before any file exists, so nothing needs
        // deleting.
        if (status < 200 || status >= 300) {
            String message = "HTTP " + status + " " + connection.getResponseMessage() + ": " + url;
            connection.disconnect();
            throw new IOException(message);
        }

        // If an older .part file sits at this path, the FileOutputStream below truncates it.
        File tempFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        try {
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "text/html; charset=utf-8" gives "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                // The set is checked against the lowercased type, so its entries match only if
                // they are written in lowercase.
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }

            // getContentLength gives -1 when the length is unknown, and max turns that into 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int interval = listener.getProgressInterval();

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                long loaded = 0;
                // Example with an interval of 65536 and full 8192-byte reads: the eighth read
                // reaches 65536, onProgress(65536) runs, and the next report falls due at 131072.
                // A short read can make a report land above its threshold. An interval of 0 or
                // less reports after every read.
                long nextReport = interval;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    loaded += count;
                    if (loaded >= nextReport) {
                        if (listener.onProgress(loaded)) {
                            // This return passes through the inner finally, which closes both
                            // streams, and then the outer one, which disconnects and deletes the
                            // .part file because complete is still false.
                            return;
                        }
                        nextReport = loaded + interval;
                    }
                }

                // This final report always runs, even right after a threshold report for the same
                // count, and a true answer here still discards the full body.
                if (listener.onProgress(loaded)) {
                    return;
                }
            }
            finally {
                // The streams close before the rename, so every written byte is in the .part file
                // when it moves.
                out.close();
                in.close();
            }

            // renameTo reports failure by returning false, so it is turned into an exception here,
            // and the finally then deletes the .part file.
            if (!tempFile.renameTo(toFile)) {
                throw new IOException("Unable to rename " + tempFile + " to " + toFile);
            }
            complete = true;
        }
        finally {
            connection.disconnect();
            // complete is set only after a successful rename, so every exception and every stopped
            // download ends in delete.
            if (!complete) {
                tempFile.delete();
            }
        }
    }
}
