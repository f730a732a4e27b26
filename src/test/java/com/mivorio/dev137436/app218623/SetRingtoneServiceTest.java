/*
 * Drives SetRingtoneService under Robolectric and checks what it leaves behind. setAs builds the
 * start intent with extras keyed by the prefix P, starts the service and waits until a new
 * broadcast shows up, which it returns. The success test then reads the default URI of each
 * ringtone type back through the content resolver and compares bytes, title and the type's flag
 * column. The failure test checks for an ERROR broadcast with a message and a ringtone default
 * that stays unset.
 */
package com.mivorio.dev137436.app218623;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the extras and the actions, for example P + "RINGTONE_SET" as the success
     * action.
     */
    private static final String P = "com.mivorio.dev137436.app218623.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as setAsRingtone does and returns the broadcast it sends. */
    private Intent setAs(String asset, int type) throws Exception {
        // The title carries the type, so the title check tells the runs apart; TYPE_RINGTONE,
        // which is 1, gives "Beep 1".
        AudioItem item = new AudioItem(asset, "Beep " + type, null, AudioItem.TrackType.ASSET_FILE);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "audio")
                .putExtra(P + "RINGTONE_TYPE", type);
        // The broadcast count is taken first because broadcasts from earlier runs in the same test
        // stay in the list.
        int before = shadowOf(app).getBroadcastIntents().size();
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls for up to 500 × 10 ms, about 5 s; if nothing new arrives, the last older broadcast
        // is returned, and get throws when none was ever sent.
        for (int i = 0; i < 500 && shadowOf(app).getBroadcastIntents().size() == before; i++) {
            Thread.sleep(10);
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        // Every result broadcast is required to carry CATEGORY_DEFAULT, whichever action it has.
        assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
        return result;
    }

    /**
     * Copies the stream one byte at a time until read returns -1, then closes it; the close is
     * skipped if a read throws.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void assetBecomesTheDefaultOfEachType() throws Exception {
        // Reference bytes come from the same assets folder, "audio", that the AUDIO_FOLDER extra
        // names.
        byte[] audio = read(app.getAssets().open("audio/beep.wav"));
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // flags[i] and types[i] are paired by index, so IS_RINGTONE is checked for TYPE_RINGTONE,
        // and so on.
        for (int i = 0; i < 3; i++) {
            assertEquals(P + "RINGTONE_SET", setAs("beep.wav", types[i]).getAction());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The default URI must serve the asset byte for byte.
            assertArrayEquals(audio, read(app.getContentResolver().openInputStream(uri)));
            try (Cursor c = app.getContentResolver().query(uri,
                    new String[] {MediaStore.MediaColumns.TITLE, flags[i]}, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals("Beep " + types[i], c.getString(0));
                // Only the flag column matching this type is required to be 1.
                assertEquals(1, c.getInt(1));
            }
        }
    }

    @Test
    public void unreadableAudioChangesNoDefaultAndSendsError() throws Exception {
        // missing.wav is not in the assets, so the service cannot read the audio.
        Intent result = setAs("missing.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals(P + "ERROR", result.getAction());
        assertTrue(result.getStringExtra("com.mivorio.dev137436.app218623.extra.ERROR_MESSAGE").length() > 0);
        // A null default shows that no ringtone default was written during this test.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
