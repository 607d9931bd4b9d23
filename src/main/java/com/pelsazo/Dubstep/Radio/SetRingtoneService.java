/*
 * Runs one ringtone job per intent on the IntentService worker thread. The job reads the item, its
 * folder and the sound type from extras, opens the audio as an asset or a URL stream, and store
 * copies it into the media store. Only when the store gives back a row is that row made the system
 * default for the type. Every job ends with exactly one local broadcast, so a screen waiting on
 * the result always hears back once.
 */
package com.pelsazo.Dubstep.Radio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist item the default ringtone, notification sound or alarm sound. The item's audio
 * (an asset under AUDIO_FOLDER, or the file at its URL) is copied to the shared Ringtones,
 * Notifications or Alarms folder through the media store, as a sound of that type, and set
 * through RingtoneManager. The result is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // When the extra is absent the sound is set as the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // The result starts as an error and is switched only after the default is set, so any
        // IOException along the way is reported as ERROR.
        String result = BROADCAST_ERROR;
        try {
            InputStream in;
            // For an asset, a non-empty folder is put in front of the item's path, e.g. folder
            // "audio" and uri "a.mp3" open "audio/a.mp3".
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                in = new URL(item.uri).openStream();
            }
            try {
                Uri uri = store(in, Uri.parse(item.uri).getLastPathSegment(), item.title, type);
                // A null uri means the media store refused the row, so the default is left
                // unchanged and ERROR is sent.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = BROADCAST_RINGTONE_SET;
                }
            } finally {
                // The input is closed on every path, because store closes only the output stream.
                in.close();
            }
        } catch (IOException e) {
            // reported as ERROR below
        }
        Intent broadcast = new Intent(result);
        // IntentFilter matching needs every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the audio as a media store sound of the given type in the shared folder for that
     * type: from API 29 through the media store itself, before that as a file under external
     * storage that is then added to the media store.
     * @return the sound's media store uri, or null if it could not be added
     */
    private Uri store(InputStream in, String fileName, String title, int type) throws IOException {
        String directory;
        // Any type other than notification or alarm, including unknown values, is stored under
        // Ringtones.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));

        ContentValues values = new ContentValues();
        // An empty or null title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one of these flags is true. IS_MUSIC is always false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // From API 29 on, RELATIVE_PATH places the row in the shared folder and the bytes go
        // through the resolver, with no direct file path.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                // Bytes are copied only when the insert gave a row. A failed insert returns null
                // without writing anything.
                copy(in, getContentResolver().openOutputStream(uri));
            }
            return uri;
        }
        // Before API 29 the file is written straight into the public folder. A file of the same
        // name there is overwritten.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is ignored. An existing folder is fine, and a folder that cannot be
        // made surfaces as an IOException when the FileOutputStream opens.
        dir.mkdirs();
        File file = new File(dir, fileName);
        copy(in, new FileOutputStream(file));
        // DATA points the media store row at the file just written.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // If this insert returns null, the caller reports ERROR even though the file stays on
        // disk.
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Closes the output but leaves the input open, since the caller owns the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in chunks of up to 8192 bytes until read signals end of stream with -1.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
