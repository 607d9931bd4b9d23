/*
 * Runs SetRingtoneService's onHandleIntent on the test thread for one item and records the result
 * broadcasts it sends through LocalBroadcastManager. setUp registers a receiver for the
 * RINGTONE_SET and ERROR actions that stores each action's suffix in results. setRingtone builds
 * the intent, handles it, then idles the main looper so the broadcast arrives before the
 * assertions.
 */
package com.pelsazo.Dubstep.Radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.pelsazo.Dubstep.Radio.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter holding DEFAULT still matches broadcasts carrying that category; an intent with
        // a category missing from the filter would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void setRingtone(String file) {
        AudioItem item = new AudioItem();
        item.title = "Sample tune";
        item.uri = file;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        // The item's uri is a file name in the Radio76006 asset folder, as the first test's
        // comparison with that asset shows.
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Radio76006");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Called directly, so the service's work finishes on this thread before the method
        // returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so results stays empty until it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetItemBecomesTheDefaultRingtone() throws Exception {
        setRingtone("sample.wav");
        assertEquals("RINGTONE_SET", results.get(0));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        InputStream copy = app.getContentResolver().openInputStream(ringtone);
        InputStream asset = app.getAssets().open("Radio76006/sample.wav");
        // The byte counts of the stored copy and the asset are compared as a size check.
        assertEquals(asset.available(), copy.available());
    }

    @Test
    public void unreadableItemGivesError() {
        setRingtone("missing.wav");
        assertEquals("ERROR", results.get(0));
    }
}
