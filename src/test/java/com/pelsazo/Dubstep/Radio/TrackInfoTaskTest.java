/*
 * Tests the stream status task and the two tag-reading tasks under Robolectric. Each test starts
 * an HttpServer on a free local port. The per-test page body, status code and an optional latch
 * that delays the reply sit in volatile fields, which the server thread reads. Tasks are started
 * with execute, and finish polls them while idling the main looper so their callbacks run. Both
 * kinds of callback append to delivered, so each test checks what arrived and in what order.
 */
package com.pelsazo.Dubstep.Radio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Volatile because the test thread writes these and the server's handler thread reads them.
     * While hold is null the handler replies at once.
     */
    private volatile String page;
    private volatile int status = 200;
    private volatile String userAgent;
    private volatile CountDownLatch hold;
    /**
     * Filled on the main looper during finish. The assertions show that each status-task error
     * gives an onError entry followed by an onLoaded(null) entry.
     */
    private final List<Object> delivered = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. The real port is read back from getAddress in
        // streamUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler answers only under /7.html, while streamUrl points at "/;stream.mp3", so the
        // status tests pass only if the task asks the stream's host for /7.html.
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            try {
                if (hold != null) {
                    // Bounded at 10 seconds so a test that never counts down cannot hang the
                    // server thread. The result of await is ignored, so the reply goes out either
                    // way.
                    hold.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared.
                Thread.currentThread().interrupt();
            }
            // page must be set before any request arrives.
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Runs the task to its end, delivering its result on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Sleeps 5 ms per round and idles the main looper so onPostExecute can run. It gives up
        // after 10 seconds, and the assertion then fails if the task is still running.
        long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private StreamInfoTask streamTask() {
        return new StreamInfoTask(new StreamInfoTask.LoadCallback() {
            @Override
            public void onLoaded(TrackInfo2 info) {
                delivered.add(info);
            }

            @Override
            public void onError(String html, int code) {
                // Errors become "html code" strings. The tests expect the html argument to hold
                // the requested URL, for example url + " -1".
                delivered.add(html + " " + code);
            }
        });
    }

    private List<Object> fetch(String html) throws Exception {
        page = html;
        delivered.clear();
        StreamInfoTask task = streamTask();
        task.execute(streamUrl());
        finish(task);
        // Returns a copy, so a later fetch that clears delivered leaves this result unchanged.
        return new ArrayList<>(delivered);
    }

    @Test
    public void streamInfoTaskReadsTheServersStatusPage() throws Exception {
        // The six numbers map in order to current, status, peak, max, unique and bitrate.
        // Everything after the sixth comma, commas included, becomes the title.
        List<Object> result = fetch("<html><body>12,1,40,500,9,128,Artist - Song, Live</body></html>");

        assertEquals(1, result.size());
        TrackInfo2 info = (TrackInfo2) result.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getSongTitle());
        assertTrue(userAgent.startsWith("Mozilla"));
    }

    @Test
    public void bodyIsFoundInAnyCaseAndAnEmptyTitleStaysEmpty() throws Exception {
        // Shows that the body tags match in any case and spaces after commas are allowed. A
        // trailing comma followed by a newline gives the title "".
        TrackInfo2 info = (TrackInfo2) fetch("<HTML><BODY>0, 0, 3, 32, 2, 64,\n</BODY></HTML>").get(0);

        assertEquals(0, info.status);
        assertEquals(64, info.bitrate);
        assertEquals("", info.getSongTitle());
    }

    @Test
    public void unparsablePagesGiveCodeMinusOneThenNoStats() throws Exception {
        String url = streamUrl();
        // The three pages in turn have no body tag, only six fields, and a non-numeric status.
        for (String bad : new String[] {"<html>12,1,40,500,9,128,Song</html>",
                "<html><body>12,1,40,500,9,128</body></html>",
                "<html><body>12,up,40,500,9,128,Song</body></html>"}) {
            List<Object> result = fetch(bad);
            assertEquals(bad, 2, result.size());
            // Code -1 marks a page that could not be parsed. It is followed by a null info.
            assertEquals(url + " -1", result.get(0));
            assertNull(result.get(1));
        }
    }

    @Test
    public void anHttpErrorGivesCodeMinusThree() throws Exception {
        // JUnit builds a new instance for each test, so this 404 does not leak into other tests.
        status = 404;
        List<Object> result = fetch("not found");

        assertEquals(streamUrl() + " -3", result.get(0));
        assertNull(result.get(1));
    }

    @Test
    public void aRefusedConnectionGivesCodeMinusTwo() throws Exception {
        // Binding and then closing leaves a port with no listener, so the connection is refused
        // and the task reports -2.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String url = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        socket.close();
        StreamInfoTask task = streamTask();
        task.execute(url);
        finish(task);

        assertEquals(url + " -2", delivered.get(0));
        assertNull(delivered.get(1));
    }

    @Test
    public void aCancelledTaskDeliversNothing() throws Exception {
        page = "<body>1,1,1,1,1,1,Song</body>";
        // The latch holds the reply so that cancel lands while the request is still in flight.
        // countDown then lets the handler finish, and finish waits for FINISHED.
        hold = new CountDownLatch(1);
        StreamInfoTask task = streamTask();
        task.execute(streamUrl());
        task.cancel(true);
        hold.countDown();
        finish(task);

        assertTrue(delivered.isEmpty());
    }

    private TrackInfoCallback tagCallback() {
        return info -> delivered.add(info);
    }

    @Test
    public void assetInfoTaskReadsTheAssetsTags() throws Exception {
        // The 64 zero bytes only give the descriptors something to open. The shadow retriever
        // answers from metadata registered against the DataSource, not from the file's content.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[64]);
        out.close();
        AssetFileDescriptor tagged = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // Metadata is keyed to tagged's descriptor and range. untagged opens its own descriptor
        // with nothing registered, so its task delivers null.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        AssetFileDescriptor untagged = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());

        AssetInfoTask task = new AssetInfoTask(tagCallback());
        task.execute(tagged);
        finish(task);
        AssetInfoTask none = new AssetInfoTask(tagCallback());
        none.execute(new AssetFileDescriptor[] {untagged});
        finish(none);

        TrackInfo info = (TrackInfo) delivered.get(0);
        assertEquals("Band", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2016", info.year);
        assertNull("no tags give null", delivered.get(1));
    }

    @Test
    public void remoteInfoTaskReadsTheTagsOfAServedFile() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        // Only the album is registered for this URL, so the artist stays null.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        TrackInfoTask task = new RemoteInfoTask(tagCallback());
        task.execute(url);
        finish(task);

        TrackInfo info = (TrackInfo) delivered.get(0);
        assertEquals("Album", info.album);
        assertNull(info.artist);
    }
}
