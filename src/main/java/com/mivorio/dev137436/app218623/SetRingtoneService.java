/*
 * IntentService that handles each request on its worker thread. onHandleIntent reads the item,
 * asset folder and ringtone type from extras whose names start with P. addSound then copies the
 * audio and inserts a MediaStore row, and the returned uri becomes the system default sound for
 * that type. Any exception from opening, copying, inserting or setting the default becomes an
 * ERROR broadcast carrying e.toString(); otherwise RINGTONE_SET is sent. The input stream is
 * closed by addSound and the output stream by copy.
 */
package com.mivorio.dev137436.app218623;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item's audio into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and sets it as the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String P = "com.mivorio.dev137436.app218623.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // A missing type extra defaults to TYPE_RINGTONE.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        // Catching Exception rather than IOException turns failures from the MediaStore or
        // RingtoneManager calls into the same ERROR broadcast.
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addSound(item, folder, type));
            result = new Intent(P + "RINGTONE_SET");
        } catch (Exception e) {
            result = new Intent(P + "ERROR").putExtra("com.mivorio.dev137436.app218623.extra.ERROR_MESSAGE", e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Copies the audio into the folder of its type and returns its new MediaStore entry.
     */
    private Uri addSound(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types choose their own folders; any other value, TYPE_RINGTONE
        // included, goes to Ringtones.
        String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the url's last path segment, for example sounds/bell.mp3 gives
        // bell.mp3.
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Only the flag that matches the type is true, and IS_MUSIC is false, so the sound is not
        // marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        // Asset items are opened at folder + "/" + url, for example folder audio and url bell.mp3
        // open audio/bell.mp3; other items are read from their url.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url) : new URL(item.url).openStream()) {
            // From API 29 the row is inserted first, with DISPLAY_NAME and RELATIVE_PATH, and the
            // bytes are written through the content uri. Older versions write the file directly
            // and then insert a row whose DATA column holds its path.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, resolver.openOutputStream(uri));
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
                // Creates the public folder if it does not exist yet.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
            }
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream o = out) {
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks until read returns no more bytes; the try-with-resources
            // closes the output stream even on failure.
            for (int n; (n = in.read(buffer)) > 0; ) {
                o.write(buffer, 0, n);
            }
        }
    }
}
