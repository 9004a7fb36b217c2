/*
 * Checks the track-info dialog the soundboard opens for a row, and the Shoutcast status fetch
 * behind it. setUp makes AsyncTask background work run on the calling thread, so a test only has
 * to idle the main looper for results to arrive. The first test feeds fake tags for the first
 * asset to the metadata retriever and checks which dialog sections show. The second serves a
 * status page from a local HTTP server and checks the parsed fields, then points the fetch at a
 * closed port to get the empty status.
 */
package com.evretec.fire.alarm.sounds;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The track-info dialog and the Shoutcast status behind it. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Before
    public void setUp() {
        // The tasks' background work runs at once; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void assetInfoShowsTagsAndDescriptionAndHidesEmptySections() throws Exception {
        Audio432814 activity = Robolectric.buildActivity(Audio432814.class).setup().get();
        // Asset descriptors differ per open; the retriever's source is keyed by the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String asset = activity.getResources().getStringArray(R.array.Audio432814_track_files)[0];
        try (AssetFileDescriptor file = activity.getAssets().openFd(asset)) {
            // The key is built from the asset's descriptor, start offset and length so that it
            // matches what the retriever receives when it opens the same asset; the transform
            // above reduces it to the offset.
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // Only title and artist are set; with no album or year, those sections are expected to
            // be hidden below.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Fire Brigade");
        }

        // The item is made by hand with group 6, item id 0 and order 0, and the dialog it opens is
        // for the first row, whose description is checked below.
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(6, 0, 0, "Info"));
        // Delivers the task results posted to the main looper, so the dialog is filled before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Bell", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(activity.getResources().getStringArray(R.array.Audio432814_track_descriptions)[0],
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals("Fire Brigade", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.artist_heading).getVisibility());
        // An asset has no Shoutcast status, so that heading and text are expected to be gone along
        // with album and year.
        for (int id : new int[] {R.id.album_heading, R.id.album_text, R.id.year_heading, R.id.year_text,
                R.id.shoutcast_heading, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void shoutcastStatusFromTheStatusPageOrEmpty() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Six integers come first, then the title. The title itself contains commas, so the
            // assertion below needs everything after the sixth comma kept together.
            byte[] body = "<html><body>12,1,40,500,9,128,Bells, Horns and Sirens</body></html>".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ShoutcastStatus status;
        try {
            // The stream path is /stream, but the server answers only /7.html, so the task has to
            // fetch that page on the stream's host and port.
            status = (ShoutcastStatus) fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        } finally {
            server.stop(0);
        }
        // Fields map in order: 12 current listeners, 1 online, 40 peak, 500 max, 9 unique and 128
        // bitrate.
        assertArrayEquals(new int[] {12, 1, 40, 500, 9, 128}, new int[] {status.currentListeners, status.online,
                status.peakListeners, status.maxListeners, status.uniqueListeners, status.bitrate});
        assertEquals("Bells, Horns and Sirens", status.getSongTitle());

        int closedPort;
        // Binding a socket to port 0 and closing it leaves a port that nothing is listening on, so
        // the fetch fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        // assertSame requires a failed fetch to return the one shared empty instance, not an equal
        // new one.
        assertSame(ShoutcastStatus.empty(), fetch("http://127.0.0.1:" + closedPort + "/stream"));
    }

    /**
     * Runs the task to completion: execute does the background part at once through the overridden
     * executor, and idling delivers the result to the callback. The callback stores the result in
     * a one-slot array because a lambda cannot assign a local variable.
     */
    private static Object fetch(String streamUri) {
        Object[] result = new Object[1];
        new ShoutcastMetadataTask(r -> result[0] = r).execute(streamUri);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}
