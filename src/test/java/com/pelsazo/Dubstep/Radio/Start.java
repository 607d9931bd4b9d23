/*
 * Starts the app under Robolectric, drives it with actions read from system properties, and
 * reports the resulting screen. start() prepares the device and the local server, starts the
 * launcher found through the package manager, and may tap the named screen's row. It then hands
 * each action to act(), which runs the host 300 ms and passes control through next(), so any
 * in-app screen an action starts becomes the current activity. allow() keeps answering until
 * nothing new is asked. Finally show() draws the screen and any dialog it owns to a PNG and prints
 * its text, and printSounds() reports the default sounds.
 */
package com.pelsazo.Dubstep.Radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app in its host, Robolectric, the way a device would: the launcher is found through
 * the manifest and started. -Dscreen=RadioNNNN opens that screen from the launcher list, and
 * -Dactions=... acts on it, comma separated: row:N (tap row N), long:N:LABEL (long-press row N and
 * choose LABEL from its context menu), press:ID (press the view with that id), menu:ID (choose that
 * options menu item), up (the toolbar's Up), allow (grant the permission the app asks for and hand
 * it the system's answer), wait:MS. Prints each intent the app starts outside itself, writes
 * target/screen.png and prints the visible text, the latest toast and the default sounds. The
 * device has mounted storage and a phone line. A local server on 127.0.0.1:8000 serves the URLs the
 * station lists name; the sample and the served file carry the sample's tags.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Robolectric keeps returning the last permission request, so allow() remembers the one it
     * answered to avoid granting it again and looping forever.
     */
    private PermissionsRequest answeredRequest;

    @Test
    public void start() throws Exception {
        // The server starts before the app, since the station lists name its fixed port 8000.
        HttpServer server = serveStation();
        try {
            AppHost host = new AppHost();
            Application app = RuntimeEnvironment.getApplication();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                    .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            // setPackage limits the query to this app's launcher activities; the first match is
            // started.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager()
                    .queryIntentActivities(launch, 0);
            launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
            Activity activity = AppHost.start(launch).get();
            host.run(200);
            String screen = System.getProperty("screen", "");
            // An empty screen property skips the list and acts on the launcher screen itself.
            if (!screen.isEmpty()) {
                ListView list = (ListView) activity.findViewById(R.id.screens);
                String[] classes = activity.getResources().getStringArray(R.array.activity_000_screens);
                // Row i is matched by the class name suffix at index i of activity_000_screens;
                // getChildAt(i) needs that row laid out, and a name matching nothing taps no row.
                for (int i = 0; i < classes.length; i++) {
                    if (classes[i].endsWith("." + screen)) {
                        list.performItemClick(list.getChildAt(i), i, i);
                    }
                }
                // The tap only records the started screen; next() starts it.
                activity = next(activity, host);
            }
            // Splitting an empty property gives one empty string, which the isEmpty check skips.
            for (String action : System.getProperty("actions", "").split(",")) {
                if (!action.isEmpty()) {
                    activity = act(activity, action.split(":"), host);
                }
            }
            host.run(500);
            show(activity);
            printSounds();
        } finally {
            server.stop(0);
        }
    }

    private Activity act(Activity activity, String[] action, AppHost host) {
        // Echoes the action so the output shows what led to each printout.
        System.out.println("> " + String.join(":", action));
        switch (action[0]) {
            case "row":
                AppHost.row(activity, Integer.parseInt(action[1])).performClick();
                break;
            case "long":
                // LABEL is matched as text here, while the screen tests choose items by string
                // resource.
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
            case "allow":
                allow(activity, host);
                break;
            default:
                throw new IllegalArgumentException("Unknown action " + action[0]);
        }
        // Each action gets 300 ms for the app to react; then any screen it opened becomes the
        // current one.
        host.run(300);
        return next(activity, host);
    }

    private static int id(Activity activity, String name) {
        // getIdentifier returns 0 for an unknown name, which matches no view or menu item.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /**
     * Follows a screen the current one started, as the system would, and prints what it starts
     * outside the app, with the permissions it asks for.
     */
    private Activity next(Activity activity, AppHost host) {
        Intent opens = null;
        List<Intent> outside = new ArrayList<>();
        // Drains the whole queue; because the newest comes first, the in-app intent kept is the
        // earliest one started.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Intents with no component, such as implicit sends, count as leaving the app.
            if ((started.getComponent() != null)
                    && started.getComponent().getPackageName().equals(activity.getPackageName())) {
                opens = started;
            } else {
                // The newest comes first; they are printed in the order they were started.
                outside.add(0, started);
            }
        }
        for (Intent started : outside) {
            System.out.println("Started outside the app: " + started.getAction()
                    + ((started.getData() != null) ? " " + started.getData() : "")
                    + ((started.getType() != null) ? " " + started.getType() : ""));
            for (String extra : new String[] {Intent.EXTRA_SUBJECT, Intent.EXTRA_TEXT}) {
                if (started.getStringExtra(extra) != null) {
                    System.out.println("  " + extra + ": " + started.getStringExtra(extra));
                }
            }
            // A runtime permission request appears as a started intent with this extra, so the
            // names it asks for are printed too.
            if (started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) != null) {
                System.out.println("  permissions: "
                        + String.join(", ", started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            }
        }
        // No in-app screen was started, so the current one stays.
        if (opens == null) {
            return activity;
        }
        Activity opened = AppHost.start(opens).get();
        host.run(300);
        return opened;
    }

    /**
     * Answers what the app asks for as a user who grants it would: OK on the app's own question,
     * the switch in the settings screen it opens (which gives back no result), and the system's
     * runtime permission dialog.
     */
    private void allow(Activity activity, AppHost host) {
        // Repeats while any step answered something, since one answer can lead to the next
        // question, as OK on the app's dialog can open settings or a permission request.
        for (boolean answered = true; answered; ) {
            answered = false;
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing support AlertDialog counts; its positive button is pressed.
            if ((dialog instanceof AlertDialog) && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                host.run(100);
                answered = true;
            }
            IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            // An activity started for a result other than the write-settings screen is taken from
            // the queue and left unanswered.
            if ((settings != null) && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.intent.getAction())) {
                // Allowing the WRITE_SETTINGS app op is what the user's switch does; the app then
                // gets RESULT_CANCELED with no data.
                shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                        Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
                shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
                host.run(100);
                answered = true;
            }
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Compared by identity with the last answered request, so an old request is not
            // granted again on each pass.
            if ((request != null) && (request != answeredRequest)) {
                answeredRequest = request;
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                // Every requested permission is reported granted, under the app's own request
                // code.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                host.run(100);
                answered = true;
            }
        }
    }

    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Lays the window out at exactly 480 by 800, the size of the picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog from an earlier screen may still be the latest; shownBy keeps it out of this
        // screen's picture and text.
        if ((dialog != null) && dialog.isShowing() && shownBy(dialog, activity)) {
            View content = dialog.getWindow().getDecorView();
            // The dialog is 400 wide and at most 700 tall, drawn 40 from the left and 50 from the
            // top, which centres it in the 480 width.
            content.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.AT_MOST));
            content.layout(0, 0, 400, content.getMeasuredHeight());
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(40, 50);
            content.draw(canvas);
            // Dialog text prints before the screen line and the screen's own text.
            printText(content);
        }
        // FileOutputStream does not create the target directory, so it must already exist.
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

    /** @return true when the dialog belongs to the activity, not to a screen left before. */
    private static boolean shownBy(Dialog dialog, Activity activity) {
        Context context = dialog.getContext();
        // Unwraps context wrappers until it reaches the activity or a context that is not a
        // wrapper, since a dialog's context can wrap the activity in a theme.
        while ((context != activity) && (context instanceof ContextWrapper)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }

    private static void printText(View view) {
        // Hidden views and their children print nothing; text prints depth first, in child order.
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

    /** Prints the default sounds, as a user would find them in the sound settings. */
    private static void printSounds() {
        Application app = RuntimeEnvironment.getApplication();
        String[] names = {"ringtone", "notification sound", "alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // A type with no default sound prints nothing.
            if (sound != null) {
                System.out.println("Default " + names[i] + ": "
                        + RingtoneManager.getRingtone(app, sound).getTitle(app) + " (" + sound + ")");
            }
        }
    }

    /**
     * The station lists' URLs: a file, a stream and the stream server's 7.html statistics page.
     * The file is the sample, and both carry the sample's tags.
     */
    private static HttpServer serveStation() throws Exception {
        byte[] audio = AppHost.asset("Radio75999/sample.wav");
        // The root path serves the sample's bytes, so track.wav and the stream URL get them;
        // 7.html is answered separately next.
        HttpServer server = AppHost.serve(8000, "/", 200, audio, () -> { });
        // Both the sample's bytes and the track URL carry the same tags, so local and remote tag
        // reads agree.
        AppHost.tagFiles(audio, "http://127.0.0.1:8000/track.wav");
        AppHost.answer(server, "/7.html", 200,
                "<html><body>3,1,7,100,2,128,Local Artist - Local Song</body></html>".getBytes("UTF-8"), () -> { });
        return server;
    }
}
