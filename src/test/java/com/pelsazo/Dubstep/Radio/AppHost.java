/*
 * A test harness that stands in for the system under Robolectric. It keeps one instance per
 * service class in services, and both bindService and started intents are routed to that instance.
 * run is the clock: each step delivers queued starts, idles background loopers, advances the main
 * looper and briefly sleeps so real threads progress. tagFiles teaches Robolectric's metadata
 * shadow the tags parsed from a WAV, keyed the way readTags sets its data sources. Screens opened
 * through launch or openFromLauncher are remembered, so finish() can tear them down together with
 * the two services.
 */
package com.pelsazo.Dubstep.Radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of the Android system for tests and tries under Robolectric: creates the app's
 * services when they are started or bound, delivers started intents to them, lets their worker
 * threads and the main looper run, and gives every media source a short playable length. Also
 * drives the screens the way a user would (taps, presses, context menu choices) and serves pages
 * from 127.0.0.1.
 */
public final class AppHost {

    /** The INFO list's tag ids and the metadata keys they stand for. */
    private static final Map<String, Integer> INFO_TAGS = new HashMap<>();

    static {
        // Only these four INFO ids are read; any other tag in the list is skipped.
        INFO_TAGS.put("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE);
        INFO_TAGS.put("IART", MediaMetadataRetriever.METADATA_KEY_ARTIST);
        INFO_TAGS.put("IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM);
        INFO_TAGS.put("ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so every start, bind and lookup of a class reaches the same instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Screens that finish() will pause, stop and destroy.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /**
     * Grows with each delivered start, so the first start gets 1.
     */
    private int startId;

    public AppHost() {
        // Every media player source reports a 30000 ms duration and a 10 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 10));
        ComponentName audio = new ComponentName(app, AudioService.class);
        // Binding AudioService yields the binder of the instance kept in services.
        shadowOf(app).setComponentNameAndServiceForBindService(audio, service(AudioService.class).onBind(new Intent()));
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        IBinder cacheBinder = service(AudioCacheService.class).onBind(new Intent());
        // The same cache binder is registered for a bind with no action and for one with
        // ACTION_START, so either form of bind reaches it.
        for (String action : new String[] {null, AudioCacheService.ACTION_START}) {
            Intent bind = new Intent(action).setComponent(cache);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cache, cacheBinder);
        }
    }

    /** @return The running instance of the service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // create() runs onCreate before the instance is stored, so later starts and binds
                // see a created service.
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * Runs the app for the given time: started intents are delivered, posted work and worker
     * threads run, and the clock moves on.
     */
    public void run(long millis) {
        // t runs from 0 to millis inclusive, so run(300) takes 7 steps and moves the main clock
        // 350 ms.
        long step = 50;
        for (long t = 0; t <= millis; t += step) {
            deliverStartedServices();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Other loopers are drained without moving the clock; only the main looper is
                // advanced by a step.
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            try {
                // A real pause gives work on real threads, such as the HTTP server, time to
                // progress between steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A last pass delivers starts and runs main-thread work posted during the final step,
        // without moving the clock further.
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliverStartedServices() {
        Intent intent;
        // Drains the whole queue, including starts posted by services while handling earlier ones.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records bindService intents as started too; the cache's bind carries no
            // action, and a device does not start a service for a bind.
            boolean cacheBind = (intent.getComponent() != null) && (intent.getAction() == null)
                    && AudioCacheService.class.getName().equals(intent.getComponent().getClassName());
            // Intents with no component are dropped.
            if ((intent.getComponent() != null) && !cacheBind) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /** @return The whole content of the app's asset at that path. */
    public static byte[] asset(String path) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            // The array is sized by available(). The loop keeps reading because one read may
            // return fewer bytes than asked.
            byte[] content = new byte[in.available()];
            int n = 0;
            while (n < content.length) {
                n += in.read(content, n, content.length - n);
            }
            return content;
        }
    }

    /**
     * Gives media files their tags, as a device's media framework reads them from a WAV's INFO
     * list: the files at these URLs carry the tags of that WAV, and every asset the tags of its own.
     */
    public static void tagFiles(byte[] wav, String... urls) {
        for (String url : urls) {
            // The key matches readTags, which sets the URL with an empty header map, so the shadow
            // finds these tags for that source.
            addTags(DataSource.toDataSource(url, new HashMap<String, String>()), ByteBuffer.wrap(wav));
        }
        // Descriptor sources, as assets are read, are renamed to a key, and tags are registered
        // under it from the bytes at the descriptor's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // At most 1 << 20 = 1048576 bytes are read, which is enough when the INFO list lies
            // within that span.
            ByteBuffer data = ByteBuffer.allocate(1 << 20);
            try {
                // A positional read leaves the descriptor where it was.
                new FileInputStream(fd).getChannel().read(data, offset);
            } catch (IOException e) {
                // An unreadable descriptor gets a key with no tags, so lookups find no metadata.
                return fd + "@" + offset;
            }
            // The flip limits parsing and the hash to the bytes actually read.
            data.flip();
            // The offset and the content hash tell apart assets that share one descriptor.
            String key = "asset@" + offset + "#" + data.hashCode();
            addTags(DataSource.toDataSource(key), data);
            return key;
        });
    }

    private static void addTags(DataSource source, ByteBuffer wav) {
        // RIFF sizes are little-endian. getInt on wav uses this order, while byte reads through
        // duplicates are unaffected.
        wav.order(ByteOrder.LITTLE_ENDIAN);
        // The header is "RIFF", a 4-byte size and "WAVE", so anything under 12 bytes or with other
        // ids carries no tags.
        if ((wav.limit() < 12) || !"RIFF".equals(chunkId(wav, 0)) || !"WAVE".equals(chunkId(wav, 8))) {
            return;
        }
        // Each chunk is an 8-byte id and size followed by data padded to an even length, e.g. size
        // 5 advances 8 + 6 = 14 bytes and size 4 advances 12.
        for (int chunk = 12; chunk + 8 <= wav.limit(); chunk += 8 + ((wav.getInt(chunk + 4) + 1) & ~1)) {
            // The list type sits right after the LIST header; only INFO lists hold these tags.
            if (!"LIST".equals(chunkId(wav, chunk)) || !"INFO".equals(chunkId(wav, chunk + 8))) {
                continue;
            }
            // The end is clipped to the buffer, since the data may be cut short at 1 MiB.
            int end = Math.min(wav.limit(), chunk + 8 + wav.getInt(chunk + 4));
            // Sub-chunks start after "LIST", its size and "INFO", 12 bytes in, and use the same
            // even padding.
            for (int tag = chunk + 12; tag + 8 <= end; tag += 8 + ((wav.getInt(tag + 4) + 1) & ~1)) {
                Integer key = INFO_TAGS.get(chunkId(wav, tag));
                if (key != null) {
                    // The value is clipped to the bytes left before the list's end.
                    byte[] value = new byte[Math.min(wav.getInt(tag + 4), end - tag - 8)];
                    ((ByteBuffer) wav.duplicate().position(tag + 8)).get(value);
                    ShadowMediaMetadataRetriever.addMetadata(source, key,
                            new String(value, StandardCharsets.UTF_8).replace("\0", "").trim());
                }
            }
        }
    }

    private static String chunkId(ByteBuffer data, int at) {
        byte[] id = new byte[4];
        ((ByteBuffer) data.duplicate().position(at)).get(id);
        return new String(id, StandardCharsets.US_ASCII);
    }

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    public static ActivityController<? extends Activity> start(Intent intent) {
        try {
            // The intent must name its component explicitly.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume and makes it visible.
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity the intent names and lets it load; finish() stops it. */
    public Activity launch(Intent intent) {
        ActivityController<? extends Activity> controller = start(intent);
        // Remembered so finish() destroys it; the run(300) that follows moves the clock 350 ms.
        opened.add(controller);
        run(300);
        return controller.get();
    }

    /** Taps the screen's row in the launcher and opens what the launcher starts; finish() stops both. */
    public Activity openFromLauncher(Class<?> screen) {
        ActivityController<Activity000> launcher = Robolectric.buildActivity(Activity000.class).setup();
        opened.add(launcher);
        ListView screens = (ListView) launcher.get().findViewById(R.id.screens);
        // The row is the index of the screen's class name in the launcher's screen list.
        int row = Arrays.asList(launcher.get().getResources().getStringArray(R.array.activity_000_screens))
                .indexOf(screen.getName());
        screens.performItemClick(null, row, row);
        // The intent the tap started is launched, and launch remembers that screen too.
        return launch(shadowOf(launcher.get()).getNextStartedActivity());
    }

    /**
     * Stops the launched screens and the playback and cache services, so their receivers on the
     * LocalBroadcastManager, which outlives the test, go too.
     */
    public void finish() {
        for (ActivityController<? extends Activity> controller : opened) {
            // Lifecycle calls in the order the system uses. The service instances stay in the map
            // after onDestroy.
            controller.pause().stop().destroy();
        }
        service(AudioCacheService.class).onDestroy();
        service(AudioService.class).onDestroy();
    }

    /** Opens the screen and runs the app for the given time, so its playlist loads and the services bind. */
    public <T extends Activity> T open(Class<T> type, long millis) {
        // Not added to opened, so finish() leaves this screen alive.
        T screen = type.cast(start(new Intent(app, type)).get());
        run(millis);
        return screen;
    }

    /** @return The screen's track list, laid out on a 480 x 800 screen. */
    public static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measured at an exact 480 px width and at most 800 px height, so only rows that fit get
        // views.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    /** @return The view of the list's row at that position, scrolled into sight. */
    public static View row(Activity screen, int position) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(position);
        // Scrolling first and laying out again through list() makes the row at that position have
        // a view holder.
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /** @return The item the screen shows at that row (the object of its playlist). */
    public static AudioItem item(Activity screen, int position) {
        return ((PlaylistAdapter) list(screen).getAdapter()).getItem(position);
    }

    /** Taps the row and runs the app for a moment. */
    public void tap(Activity screen, int position) {
        row(screen, position).performClick();
        run(300);
    }

    /** Presses the view with that id and runs the app for a moment. */
    public void press(Activity screen, int id) {
        screen.findViewById(id).performClick();
        run(300);
    }

    /** Long-presses the row and gives the labels of its context menu. */
    public List<String> menu(Activity screen, int position) {
        row(screen, position).performLongClick();
        run(50);
        // The context menu shows as a dialog. The short run lets it appear, and its first ListView
        // holds the entries.
        ListView items = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            // Labels are the entries' String.valueOf forms, which is what choose matches against.
            labels.add(String.valueOf(items.getItemAtPosition(i)));
        }
        return labels;
    }

    /** Long-presses the row and chooses the context menu entry with the label of that string id. */
    public void choose(Activity screen, int position, int label) {
        choose(screen, position, screen.getString(label));
    }

    /** Long-presses the row and chooses the context menu entry with that label. */
    public void choose(Activity screen, int position, String label) {
        // menu long-presses the row again and opens a fresh dialog. An absent label fails the
        // test.
        int index = menu(screen, position).indexOf(label);
        if (index < 0) {
            throw new AssertionError("No context menu entry " + label);
        }
        ListView items = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The entry is clicked in that newest dialog, and the app then runs for a moment so the
        // choice takes effect.
        items.performItemClick(items.getChildAt(index), index, index);
        run(300);
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView in pre-order, or null when the tree
        // has none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** @return The text of the screen's view with that id. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** @return true when the screen's view with that id is visible. */
    public static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** @return The text of that view in the dialog on show, or "" when the view is hidden. */
    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test when the latest dialog has already been dismissed.
        if (!dialog.isShowing()) {
            throw new AssertionError("No dialog on show");
        }
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * Starts a server on 127.0.0.1 at the port (0 for a free one) that answers the path, and what
     * is below it, with the HTTP status and body; onRequest runs for every request.
     */
    public static HttpServer serve(int port, String path, int status, byte[] body, Runnable onRequest) throws IOException {
        // Bound to loopback only. Port 0 picks a free port, and a backlog of 0 leaves the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        answer(server, path, status, body, onRequest);
        server.start();
        return server;
    }

    /** Lets the server answer the path, and what is below it, with the HTTP status and body. */
    public static void answer(HttpServer server, String path, int status, byte[] body, Runnable onRequest) {
        // A context matches its path and every path below it. The handler runs on the server's own
        // thread.
        server.createContext(path, exchange -> {
            // onRequest runs before the response is sent, so a test can count or block requests.
            onRequest.run();
            // The body's length is sent as the content length. An empty body gives 0, which
            // HttpServer treats as chunked, and the response still ends with no bytes.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** @return The server's base URL, ending in "/". */
    public static String url(HttpServer server) {
        // The port is read from the bound address, so it is the real one even when the server was
        // created with port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
