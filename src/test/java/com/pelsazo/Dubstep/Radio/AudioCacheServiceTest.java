/*
 * Robolectric tests that run AudioCacheService against a local HTTP server on a free port, which
 * serves three paths: a 100000-byte track, an HTML page with status 200, and a 6 MiB body that
 * stalls halfway until the release latch opens. A LocalBroadcastManager receiver records every
 * cache and FileDownloader broadcast in arrival order, and count, find and statusChanges read that
 * list. Started-service intents are not run by Robolectric, so deliverStartedServices takes them
 * from the shadow application and hands them to lazily built instances kept in services. run
 * repeats that delivery and a main-looper idle until a condition holds or 10 s pass. tearDown
 * opens the latch before stopping the server so the stalled handler thread can return.
 */
package com.pelsazo.Dubstep.Radio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the intent extra keys; tests append names such as FROM_URI, TO_PATH or
     * PROGRESS_BYTES.
     */
    private static final String EXTRA = "com.pelsazo.Dubstep.Radio.extra.";
    private static final String CACHE = "com.pelsazo.Dubstep.Radio.AudioCache.";
    /**
     * Prefix of the FileDownloader broadcast actions; setUp listens for its PROGRESS and
     * CANCELLED.
     */
    private static final String DOWNLOADER = "com.pelsazo.Dubstep.Radio.FileDownloader.broadcast.";
    /**
     * Filled in setUp with (byte) i, so the content repeats a 256-byte pattern. A truncated or
     * shifted copy then fails the byte-by-byte comparison in the first test.
     */
    private static final byte[] TRACK = new byte[100000];
    /**
     * 6 * 1024 * 1024 = 6291456 bytes. The handler writes 3145728 of them and then blocks, which
     * keeps the download running long enough to cancel it.
     */
    private static final int SLOW_SIZE = 6 * 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, and once by "reader"; every entry gets onDestroy in tearDown.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Opened by the cancel test and always by tearDown; the slow handler waits on it for at most
     * 10 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Incremented for each onStartCommand made by download and deliverStartedServices, so
     * successive starts get distinct ids.
     */
    private int startId;
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A fixed content length lets the downloader report TOTAL_BYTES; the first test checks
            // it equals TRACK.length.
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // Answers 200 with an HTML type, so only the content type can make the service reject
            // it.
            byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares the full length even though the second half is held back.
            exchange.sendResponseHeaders(200, SLOW_SIZE);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(new byte[SLOW_SIZE / 2]);
                out.flush();
                // The timed await keeps the handler thread from blocking forever if no test opens
                // the latch.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[SLOW_SIZE / 2]);
            } catch (IOException | InterruptedException e) {
                // the client stopped reading
            }
            exchange.close();
        });
        server.start();
        // Built from the port actually bound, because the server was created on port 0.
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Every action a test counts must be listed here; otherwise its count stays 0 and run
        // fails with "timed out".
        for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        filter.addAction(DOWNLOADER + "PROGRESS");
        filter.addAction(DOWNLOADER + "CANCELLED");
        // An intent matches only if all its categories are in the filter, so this admits
        // broadcasts that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Built through service() so that intents started for AudioCacheService reach this same
        // instance.
        service = (AudioCacheService) service(AudioCacheService.class.getName());
    }

    @After
    public void tearDown() {
        // Opened first so the blocked slow handler can finish before server.stop.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (Service s : services.values()) {
            s.onDestroy();
        }
        // registerCache is static, so its registrations outlive the service instances; each cache
        // file name the tests use, the empty one included, is given null.
        for (String name : new String[] {"", "audio_cache.dat", "other_cache.dat", "Radio76006_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        server.stop(0);
    }

    @Test
    public void downloadSavesTheFileAndPlaysWhenDone() throws IOException {
        String uri = base + "/track.mp3";
        // An explicit component outside the cache classes, so deliverStartedServices puts this
        // PLAY into otherStarts.
        Intent play = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY").setClassName(app, "com.pelsazo.Dubstep.Radio.AudioService");
        PendingIntent autoplayIntent = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);

        // Sets AUTOPLAY and the pending intent, then waits for DOWNLOADED.
        download(uri, autoplayIntent);

        assertEquals(1, count("DOWNLOADING"));
        // find returns the first PROGRESS, so the whole 100000-byte body was reported in one step.
        assertEquals(TRACK.length, find(DOWNLOADER + "PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(TRACK.length, find(DOWNLOADER + "PROGRESS").getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statusChanges(uri).toString());
        File file = new File(find(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The downloaded file must sit in the audio_cache folder under the external files dir.
        assertEquals(new File(app.getExternalFilesDir(null), "audio_cache").getPath(), file.getParent());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        CacheItem item = service.getItemInfo(uri);
        assertTrue(item.saved);
        assertEquals(file.getPath(), service.getItemPath(item.fileName));
        // The autoplay PLAY must be the only start that went to a class other than the cache
        // classes and FileDownloader.
        assertEquals(1, otherStarts.size());
        assertEquals("com.pelsazo.Dubstep.Radio.audio.action.PLAY", otherStarts.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadsThatStartNothingLeaveNoForegroundNotification() {
        String uri = base + "/track.mp3";
        download(uri, null);

        // A second DOWNLOAD for the same uri must broadcast ALREADY_IN_CACHE and start nothing.
        // The earlier run already drained the start queue, so any start found next comes from this
        // call.
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, count("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, service.getItemInfo(uri).state);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download must return false without starting a service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "/other.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.isDownloaded(base + "/other.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerGivesErrorForTheItem() {
        String uri = base + "/page.mp3";
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        // Waits only for the ERROR broadcast, because a rejected download never sends DOWNLOADED.
        run(() -> count("ERROR") == 1);

        Intent error = find(CACHE + "broadcast.ERROR");
        assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("Unacceptable content-type.", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItemInfo(uri).state);
        // No file may be left at the item's path after a rejected download.
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertEquals(0, count("DOWNLOADED"));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndTheNextOneRuns() {
        String uri = base + "/slow.mp3";
        service.download(uri);
        // The first PROGRESS shows the first 3145728 bytes arrived and the server is now stalled.
        run(() -> find(DOWNLOADER + "PROGRESS") != null);

        service.cancelDownload(uri);
        run(() -> service.getItemInfo(uri).state == CacheItem.CacheState.CANCELLED);
        // Lets the server finish writing so the downloader's blocked read returns.
        release.countDown();
        // The test waits until two CANCELLED broadcasts from FileDownloader have arrived.
        run(() -> countAction(DOWNLOADER + "CANCELLED") == 2);
        String path = service.getItemPath(uri);
        assertFalse(new File(path).exists());
        // Both the final file and its .part file must be gone after the cancel.
        assertFalse(new File(path + ".part").exists());

        String next = base + "/track.mp3";
        // The next download must run after the cancelled one, and the cancelled item must stay
        // CANCELLED.
        service.download(next);
        run(() -> count("DOWNLOADED") == 1);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItemInfo(uri).state);
        assertEquals(0, count("ERROR"));
        assertTrue(service.isItemCached(next));
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = base + "/track.mp3";
        download(uri, null);
        String path = service.getItemPath(uri);

        // Sends DELETE through onStartCommand and waits for the DELETED broadcast.
        service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        run(() -> count("DELETED") == 1);

        assertEquals(path, find(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(uri));
        // After the delete the item is still known, in state READY, but not cached.
        assertEquals(CacheItem.CacheState.READY, service.getItemInfo(uri).state);
    }

    @Test
    public void savedCacheIsReadBackByLoadCache() {
        // A second instance, kept under "reader" and not under its class name, so started intents
        // never go to it.
        AudioCacheService reader = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put("reader", reader);
        // No audio_cache.dat exists yet, so this produces one ERROR. The test waits for it to
        // settle first.
        reader.setCurrentFile("audio_cache.dat");
        run(() -> count("ERROR") == 1);

        service.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.CacheState.QUEUED);
        service.setItemSaved("http://127.0.0.1/b.mp3", true);
        service.setItemStatus("http://127.0.0.1/b.mp3", CacheItem.CacheState.DOWNLOADED);
        // Saves the writer's items to audio_cache.dat through the start command.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat"), 0, 1);
        run(() -> count("SAVED") == 1);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // LOAD carries no file name; the reader reads the file it was pointed at with
        // setCurrentFile.
        reader.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE), 0, 1);
        run(() -> count("LOADED") == 1);

        assertEquals(CacheItem.CacheState.QUEUED, reader.getItemInfo("http://127.0.0.1/a.mp3").state);
        // A QUEUED item is known but not cached; a DOWNLOADED one counts as cached.
        assertFalse(reader.isItemCached("http://127.0.0.1/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, reader.getItemInfo("http://127.0.0.1/b.mp3").state);
        assertTrue(reader.isItemCached("http://127.0.0.1/b.mp3"));
    }

    @Test
    public void mergingAScreenCacheAddsItsItemsAndDeletesIt() throws IOException {
        // Writes an old cache file by hand, holding one DOWNLOADED item, so it can be merged.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setSaved("http://127.0.0.1/old.mp3", true);
        old.setPath("http://127.0.0.1/old.mp3", "/somewhere/old.mp3");
        old.setStatus("http://127.0.0.1/old.mp3", CacheItem.CacheState.DOWNLOADED);
        File oldFile = app.getFileStreamPath("Radio76006_cache.dat");
        OutputStream out = new FileOutputStream(oldFile);
        old.write(out);
        out.close();

        service.setCurrentFile("audio_cache.dat");
        service.setItemStatus("http://127.0.0.1/new.mp3", CacheItem.CacheState.QUEUED);
        service.mergeCache("Radio76006_cache.dat");
        // Waits both for LOADED and for the merged file to be deleted.
        run(() -> (count("LOADED") == 1) && !oldFile.exists());

        assertEquals("Radio76006_cache.dat", find(CACHE + "broadcast.LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isItemCached("http://127.0.0.1/old.mp3"));
        // Merging keeps only the file name of the stored path "/somewhere/old.mp3".
        assertEquals("old.mp3", service.getItemInfo("http://127.0.0.1/old.mp3").fileName);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItemInfo("http://127.0.0.1/new.mp3").state);
        // The merge sets a preference flag named after the merged file.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_Radio76006_cache.dat", false));
    }

    @Test
    public void downloadFinishedForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        String uri = base + "/track.mp3";
        // The current file changes right after the download starts, yet the finished item must go
        // into other_cache.dat.
        service.setCurrentFile("other_cache.dat");
        service.download(uri);
        service.setCurrentFile("audio_cache.dat");
        run(() -> count("DOWNLOADED") == 1);

        AudioCacheMap other = new AudioCacheMap(null);
        InputStream in = new FileInputStream(app.getFileStreamPath("other_cache.dat"));
        other.read(in);
        in.close();
        assertTrue(other.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(uri));
        assertTrue(new File(find(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH")).exists());
        // The item must not show as downloaded in the now-current audio_cache.dat.
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void statusChangeIsToldOnlyWhenTheStatusChanges() {
        service.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.CacheState.PLAYING);
        // The repeated PLAYING must not broadcast again.
        service.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.CacheState.PLAYING);
        service.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.CacheState.STOPPED);
        // A condition that is always true gives one pass of delivery and looper idling, which
        // flushes the queued broadcasts.
        run(() -> true);
        assertEquals("[PLAYING, STOPPED]", statusChanges("http://127.0.0.1/a.mp3").toString());
    }

    private void download(String uri, PendingIntent autoplayIntent) {
        Intent intent = new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        // Pre-increment gives each start a new id above any used earlier.
        service.onStartCommand(intent, 0, ++startId);
        run(() -> count("DOWNLOADED") == 1);
    }

    /**
     * Delivers started intents to the cache services (others are kept in otherStarts) and lets
     * their threads and the main looper run until done is true.
     */
    private void run(BooleanSupplier done) {
        // A 10-second deadline.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Intents started by the previous pass are delivered before the looper runs, so their
            // broadcasts are seen in this same check.
            deliverStartedServices();
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                // Delivers starts made during the final idle so they are not left queued for the
                // next step of the test.
                deliverStartedServices();
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep lets the server and download threads make progress between
                // checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            // Handles classes whose names begin with the package name plus ".AudioCache", and
            // FileDownloader; every other start is only recorded.
            if (className.startsWith(AudioCacheService.class.getPackage().getName() + ".AudioCache") || className.equals(FileDownloader.class.getName())) {
                service(className).onStartCommand(intent, 0, ++startId);
            } else {
                otherStarts.add(intent);
            }
        }
    }

    private Service service(String className) {
        Service s = services.get(className);
        if (s == null) {
            try {
                // Created once per class name through Robolectric's create, then reused for all
                // later intents.
                s = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, s);
        }
        return s;
    }

    private int count(String cacheBroadcast) {
        return countAction(CACHE + "broadcast." + cacheBroadcast);
    }

    private int countAction(String action) {
        int n = 0;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                n++;
            }
        }
        return n;
    }

    private Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private List<String> statusChanges(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Collects STATUS_CHANGE values for one uri, in broadcast order.
            if ((CACHE + "broadcast.STATUS_CHANGE").equals(intent.getAction()) && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }
}
