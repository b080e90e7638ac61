/*
 * Makes a track the default sound of a type on the IntentService worker thread. onHandleIntent
 * reads the track, its asset folder and the type from the intent. copy writes the sound into the
 * shared directory for that type and registers it with the media store, and RingtoneManager then
 * makes the returned content URI the default. From Android Q the media store entry is created
 * first and the bytes are written through it; earlier releases write the file to public storage
 * and then insert its path. Any IOException or RuntimeException becomes an ERROR broadcast with
 * its message, success broadcasts the URI, and both carry the type.
 */
package com.mivorio.dev546104.app954432;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (an asset under its
 * playlist's folder, or a file) where the system keeps sounds of that type, registers it with the
 * media store and sets it as the default, then broadcasts RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev546104.app954432.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_URI = PREFIX + "URI";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            Uri uri = copy(item, folder, type);
            // Reached only with a non-null URI from copy; if this throws a RuntimeException, ERROR
            // is broadcast as well.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_URI, uri.toString()).putExtra(EXTRA_RINGTONE_TYPE, type));
        }
        catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()))
                    .putExtra(EXTRA_RINGTONE_TYPE, type));
        }
    }

    /**
     * Copies the track into the media store's directory for sounds of the type and returns its
     * entry there. Nothing is stored when the track can't be read.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification, including an unknown value, goes to the
        // ringtones directory.
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The last path segment of the item's uri; for example "sounds/bell.mp3" gives "bell.mp3".
        // It serves as the file name, the display name and the fallback title.
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // Exactly one of the three flags is true for the three known types, and an unknown type
        // sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Opened before anything is inserted or written, so an unreadable track throws before the
        // media store is touched. try-with-resources closes it on every exit path.
        try (InputStream in = open(item, folder)) {
            // From Q the media store places the file itself using RELATIVE_PATH and DISPLAY_NAME,
            // so DATA is not set in this branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + name);
                }
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                }
                catch (IOException e) {
                    // Removes the half-written entry before rethrowing, so a failed copy leaves no
                    // media store row behind.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
                return uri;
            }
            // Before Q the file is written straight into the public directory, and a file already
            // there with the same name is overwritten.
            File sound = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The result of mkdirs is not checked; if the directory is missing, FileOutputStream
            // throws and the error is broadcast.
            sound.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(sound)) {
                copy(in, out);
            }
            // Tells the pre-Q media store where the file that was just written lies.
            values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("The media store did not take " + name);
            }
            return uri;
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.type == AudioItem.Type.ASSET) {
            // Assets are looked up under the folder, so folder "tracks" with uri "a.mp3" opens
            // "tracks/a.mp3". A null or empty folder opens the uri as it is.
            return getAssets().open(((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
        }
        if (item.type == AudioItem.Type.FILE) {
            return new FileInputStream(item.uri);
        }
        // Any other item type cannot be copied and ends as an ERROR broadcast.
        throw new IOException(item.uri + " is not on this device");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Runs until read returns -1, and writes only the n bytes actually read, which may be
        // fewer than the buffer holds.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    private static String mimeType(String fileName) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        return (type != null) ? type : "audio/*";
    }

    private void broadcast(Intent intent) {
        // Sent through the local manager, so only receivers in this process hear it. Because every
        // category of an intent must appear in a filter, receivers must list CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
