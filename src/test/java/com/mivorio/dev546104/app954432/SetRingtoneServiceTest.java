/*
 * Tests SetRingtoneService without a screen. set registers a local receiver for the service's done
 * and error broadcasts. It builds the service with the extras a screen's context menu sends and
 * calls onHandleIntent on the test thread. It then idles the main looper, so each broadcast has
 * reached the broadcasts list by the time set returns. The tests read the first broadcast, then
 * check the system default tone for the type and the size of the content behind the broadcast URI.
 */
package com.mivorio.dev546104.app954432;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.database.Cursor;
import android.provider.MediaStore;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Receivers from earlier set calls in the same test stay registered, so one broadcast can be
     * added more than once; tests clear the list first and read only index 0.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    private void set(AudioItem item, String folder, int type) {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // As a screen's context menu starts it.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_TYPE", type);
        // Only create is run; calling onHandleIntent directly does the work on the test thread, so
        // it has finished before the broadcasts are checked.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        // Local broadcasts are handed to receivers through a main-thread handler, so this idle is
        // what calls onReceive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AudioItem item(AudioItem.Type type, String uri) {
        AudioItem item = new AudioItem();
        item.title = "A Tone";
        item.uri = uri;
        item.type = type;
        return item;
    }

    private long length(Uri uri) throws Exception {
        // Counts bytes one by one until read gives -1, which yields the stored copy's size.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            long length = 0;
            while (in.read() != -1) {
                length++;
            }
            return length;
        }
    }

    @Test
    public void eachTypeMakesTheCopiedTrackItsDefault() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            broadcasts.clear();
            set(item(AudioItem.Type.ASSET, "tone.wav"), "Audio515554/playlist_3", types[i]);
            Intent done = broadcasts.get(0);
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, done.getAction());
            Uri uri = Uri.parse(done.getStringExtra(SetRingtoneService.EXTRA_URI));
            // The URI sent in EXTRA_URI must now be the default for that same type.
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            assertEquals(8044, length(uri));
        }

        // A FILE item takes its path as the uri and no folder; the 3 bytes written here must come
        // back as 3.
        File file = new File(context.getFilesDir(), "song.wav");
        java.nio.file.Files.write(file.toPath(), new byte[] {1, 2, 3});
        broadcasts.clear();
        set(item(AudioItem.Type.FILE, file.getPath()), null, RingtoneManager.TYPE_ALARM);
        assertEquals(3, length(Uri.parse(broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_URI))));
    }

    @Test
    public void aTrackThatCannotBeReadBroadcastsAnErrorAndChangesNothing() {
        // Read first, to show that a failed set leaves the default as it was.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        set(item(AudioItem.Type.ASSET, "missing.wav"), "Audio515554/playlist_3", RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).hasExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        // No row may have been added to the media store; a null cursor also passes.
        try (Cursor sounds = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertFalse(sounds != null && sounds.moveToFirst());
        }
    }
}
