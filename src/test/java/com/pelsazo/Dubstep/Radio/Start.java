package com.pelsazo.Dubstep.Radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Starts the app in its host, Robolectric, the way a device would: the launcher is found through
 * the manifest and started. -Dscreen=RadioNNNN opens that screen from the launcher list, and
 * -Dactions=... acts on it, comma separated: row:N (tap row N), long:N:LABEL (long-press row N and
 * choose LABEL from its context menu), press:ID (press the view with that id), menu:ID (choose that
 * options menu item), up (the toolbar's Up), wait:MS. Writes target/screen.png and prints the
 * visible text. A local server on 127.0.0.1:8000 serves the URLs the station lists name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer server = serveStation();
        try {
            AppHost host = new AppHost();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0);
            launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
            Activity activity = AppHost.start(launch).get();
            host.run(200);
            String screen = System.getProperty("screen", "");
            if (!screen.isEmpty()) {
                ListView list = (ListView) activity.findViewById(R.id.screens);
                String[] classes = activity.getResources().getStringArray(R.array.activity_000_screens);
                for (int i = 0; i < classes.length; i++) {
                    if (classes[i].endsWith("." + screen)) {
                        list.performItemClick(list.getChildAt(i), i, i);
                    }
                }
                activity = next(activity, host);
            }
            for (String action : System.getProperty("actions", "").split(",")) {
                if (!action.isEmpty()) {
                    activity = act(activity, action.split(":"), host);
                }
            }
            host.run(500);
            show(activity);
        } finally {
            server.stop(0);
        }
    }

    private Activity act(Activity activity, String[] action, AppHost host) {
        System.out.println("> " + String.join(":", action));
        switch (action[0]) {
            case "row":
                AppHost.row(activity, Integer.parseInt(action[1])).performClick();
                break;
            case "long":
                host.choose(activity, Integer.parseInt(action[1]), action[2]);
                break;
            case "press":
                activity.findViewById(id(activity, action[1])).performClick();
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(activity, action[1]));
                break;
            case "up":
                shadowOf(activity).clickMenuItem(android.R.id.home);
                break;
            case "wait":
                host.run(Long.parseLong(action[1]));
                break;
            default:
                throw new IllegalArgumentException("Unknown action " + action[0]);
        }
        host.run(300);
        return next(activity, host);
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** Follows a screen the current one started, as the system would. */
    private Activity next(Activity activity, AppHost host) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        if ((started == null) || (started.getComponent() == null)) {
            return activity;
        }
        Activity opened = AppHost.start(started).get();
        host.run(300);
        return opened;
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if ((dialog != null) && dialog.isShowing()) {
            View content = dialog.getWindow().getDecorView();
            content.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.AT_MOST));
            content.layout(0, 0, 400, content.getMeasuredHeight());
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(40, 50);
            content.draw(canvas);
            printText(content);
        }
        File out = new File("target/screen.png");
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printText(root);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println("Picture: " + out.getAbsolutePath());
    }

    private static void printText(View view) {
        if (!view.isShown()) {
            return;
        }
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The station lists' URLs: a file, a stream and the stream server's 7.html statistics page. */
    private static HttpServer serveStation() throws Exception {
        byte[] audio;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Radio75999/sample.wav")) {
            audio = new byte[in.available()];
            int n = 0;
            while (n < audio.length) {
                n += in.read(audio, n, audio.length - n);
            }
        }
        HttpServer server = AppHost.serve(8000, "/", 200, audio, () -> { });
        AppHost.answer(server, "/7.html", 200,
                "<html><body>3,1,7,100,2,128,Local Artist - Local Song</body></html>".getBytes("UTF-8"), () -> { });
        return server;
    }
}
