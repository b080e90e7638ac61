/*
 * Runs the same set of screen jobs against each of ten audio screens: the parameterized runner
 * builds one test instance per name from screens(), and the inherited helpers open that screen,
 * drive its menus and context menu, and run the work it starts. Each test calls open() first, and
 * unless a test saves its own playlist, the screen is expected to list the two rows "A Tone" and
 * "Live Radio". Some tests reach into the activity by reflection, either for its Playlist field or
 * for Activity's managed-dialog methods.
 */
package com.mivorio.dev546104.app954432;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import shoutcast.ShoutcastServer;

/** The jobs of the full audio screens, each screen opened from the launcher as a listener would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest extends ScreenTestBase {

    /**
     * The runner passes one name from screens() to each instance, and the base class keeps it as
     * screen, which also prefixes the screen's "_playlist.json" file.
     */
    public AudioScreenTest(String screen) {
        super(screen);
    }

    /**
     * The "{0}" pattern labels each run with its screen name, so a failure reports which screen
     * failed.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Each name is wrapped in a one-element array because the runner spreads each Object[]
        // over the constructor's arguments; a name added here runs every test against that screen.
        for (String screen : new String[] {"Audio515554", "Audio515530", "Audio515541", "Audio515549", "Audio515556", "Audio515559", "Audio515561", "Audio515564", "Audio515567", "Audio515569"}) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    @Test
    public void thePlaylistShowsAndRefreshExpandsItAgain() throws Exception {
        open();
        assertEquals(Arrays.asList("A Tone", "Live Radio"), rows());
        // deleteFile returning true shows that open() had saved the file, and removing it makes
        // refresh rebuild the list rather than reuse it.
        assertTrue(context.deleteFile(screen + "_playlist.json"));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh work is only done after run(), so the rows and the file are checked after
        // it.
        run();
        assertEquals(Arrays.asList("A Tone", "Live Radio"), rows());
        assertTrue("the expanded playlist is saved again", context.getFileStreamPath(screen + "_playlist.json").exists());
    }

    @Test
    public void theControlsDriveTheAudioService() throws Exception {
        open();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
        run();
        assertTrue(audioService.isPlaying());
        assertEquals("A Tone", text(R.id.track_title));
        // Idling a little over a second lets the screen's delayed time update run; the host's
        // media player makes every track 60000 ms long, which shows as "1:00".
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        assertEquals("1:00", text(R.id.time_total));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 30000 ms is
        // half of the one-minute track, and idle() lets the seek reach the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, audioService.getPosition());

        click(R.id.pause);
        assertTrue(audioService.isPaused());
        View time = activity.findViewById(R.id.time_current);
        List<Integer> blinks = new ArrayList<>();
        // Four samples taken one blink period apart must contain both VISIBLE and INVISIBLE, so
        // the test does not depend on which phase the first sample falls in.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Blinker.PERIOD_MS));
            blinks.add(time.getVisibility());
        }
        assertTrue("the time blinks while paused: " + blinks, blinks.contains(View.VISIBLE) && blinks.contains(View.INVISIBLE));
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        // After resuming, the time must be visible whichever phase the blink was in.
        assertEquals(View.VISIBLE, time.getVisibility());

        // With two rows, next moves to "Live Radio" and prev moves back to "A Tone".
        click(R.id.next);
        assertEquals("Live Radio", audioService.getNowPlayingText());
        click(R.id.prev);
        assertEquals("A Tone", audioService.getNowPlayingText());
        // Stop is an options-menu item, and isStopped only holds after run() has delivered it.
        shadowOf(activity).clickMenuItem(R.id.stop);
        run();
        assertTrue(audioService.isStopped());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackFromAStoppedService() throws Exception {
        // The extra is set before open() so that it is part of the launch; index 1 is the second
        // row, "Live Radio", played from a stopped service.
        launchExtras.putInt("AutoPlayTrack", 1);
        open();
        assertTrue(audioService.isPlaying());
        assertEquals("Live Radio", audioService.getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        open();
        // Shuffle is toggled by its indicator view and repeat by a menu item, and both are read
        // from the screen's Playlist field rather than from the views.
        click(R.id.indicator_shuffle);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        Playlist playlist = playlist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

        // A full teardown and a fresh open must bring back both modes; the menu items then set the
        // other values.
        controller.pause().stop().destroy();
        open();
        playlist = playlist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, (playlist()).shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, (playlist()).repeatMode);
    }

    /** The screen's own playlist, whatever the screen calls it. */
    private Playlist playlist() throws Exception {
        // Only fields declared by the activity's own class are searched, and the first non-static
        // Playlist field is used; a playlist held only in a superclass ends in the AssertionError.
        for (java.lang.reflect.Field field : activity.getClass().getDeclaredFields()) {
            if ((field.getType() == Playlist.class) && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                return (Playlist) field.get(activity);
            }
        }
        throw new AssertionError(screen + " has no playlist");
    }

    @Test
    public void theTrackInfoDialogShowsTagsAndStreamFiguresOrTellsOfAFailure() throws Exception {
        // The metadata shadow is keyed by this exact path, so the artist tag is found only if the
        // screen reads this file.
        String path = context.getFilesDir() + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        // A third, file-type row is saved after the two expanded ones, which is why index 2 is "A
        // File".
        savePlaylistWith(path, "A File", "file");
        open();
        assertEquals(Arrays.asList("A Tone", "Live Radio", "A File"), rows());

        contextMenu(0, R.string.audio_context_menu_track_info);
        String asset = trackInfo();
        // For the asset row, any dialog passes: trackInfo() text that starts with "no dialog"
        // means none was shown.
        assertTrue(asset, !asset.startsWith("no dialog"));
        contextMenu(2, R.string.audio_context_menu_track_info);
        String file = trackInfo();
        assertTrue(file, file.contains("The Band"));

        // A local Shoutcast server on port 8000 answers for the live row; stopping it in finally
        // frees the port even if an assertion fails.
        ShoutcastServer server = new ShoutcastServer(8000, "Live Radio");
        try {
            contextMenu(1, R.string.audio_context_menu_track_info);
            String info = trackInfo();
            assertTrue(info, info.contains(context.getString(R.string.metadata_status_online)));
            // The expected text is built from the app's own format strings, so the check follows
            // their wording, with 64 filled in as the bitrate.
            assertTrue(info, info.contains(context.getString(R.string.metadata_bitrate, 64)));
        }
        finally {
            server.stop();
        }

        // An exception registered for the same path makes the next metadata read fail, and the
        // same row is asked for again.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        contextMenu(2, R.string.audio_context_menu_track_info);
        // A track that can't be read is told of: by a toast, or by a dialog without its tags.
        String failure = trackInfo();
        // This is the text trackInfo() gives when neither a dialog nor a toast appeared.
        assertNotEquals("no dialog; toast: null", failure);
        assertTrue(failure, !failure.contains("The Band"));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleOrIsToldOf() throws Exception {
        // An asset name with no file behind it becomes row 2.
        savePlaylistWith("missing.mp3", "Gone", "asset");
        open();
        contextMenu(2, R.string.audio_context_menu_track_info);
        String info = trackInfo();
        // Audio515554 and Audio515561 tell of it by a toast; Audio515564 only closes the progress.
        if (Arrays.asList("Audio515554", "Audio515561", "Audio515564").contains(screen)) {
            assertTrue(info, info.startsWith("no dialog"));
        }
        else {
            // The other screens show a dialog with the title followed by five empty fields.
            assertEquals("Gone|||||", info);
        }
    }

    @Test
    public void aScreenRecreatedWhileAnAssetsInfoIsFetchedShowsItsPlaylistAgain() throws Exception {
        open();
        // The handler is called directly, and run() does not follow, so the request is still
        // pending; the id of the progress dialog is taken from the last managed dialog shown.
        activity.onContextItemSelected(menuItem(0, R.string.audio_context_menu_track_info));
        int progress = shadowOf(activity).getLastShownDialogId();
        Bundle state = new Bundle();
        // Saving state while that dialog is up, then building a new activity from the bundle and
        // the same intent, recreates the screen as a configuration change would.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state);
        activity = controller.get();
        // As a device restores the managed progress dialog, while the playlist is still loading.
        Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class);
        Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class);
        create.setAccessible(true);
        prepare.setAccessible(true);
        // onCreateDialog and then onPrepareDialog are invoked with the saved id before run(); the
        // recreated screen must still list both rows afterwards.
        prepare.invoke(activity, progress, create.invoke(activity, progress));
        run();
        assertEquals(Arrays.asList("A Tone", "Live Radio"), rows());
    }

    /**
     * Sets the shadow app-op mode for writing settings, for this app's uid and package.
     */
    private void allowWritingSettings(int mode) {
        shadowOf((android.app.AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(), mode);
    }

    @Test
    public void aTrackBecomesRingtoneNotificationSoundAndAlarm() throws Exception {
        open();
        // With writing denied, confirming the ringtone dialog must start the manage-write-settings
        // screen for a result.
        allowWritingSettings(android.app.AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWritingSettings(android.app.AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result arrives, so the screen goes on to ask for storage
        // access.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // No system dialog answers in the test, so the permission is granted in the shadow
        // application and the result is delivered by hand with the recorded request code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));

        // Once both are held, the notification and alarm items set their sounds without run() or
        // any further prompt.
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareFromTheOptionsMenuAndTheContextMenu() throws Exception {
        open();
        // The options-menu share only needs some text, while the context-menu share for row 1 must
        // name "Live Radio".
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).length() > 0);

        contextMenu(1, R.string.audio_context_menu_share);
        shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Live Radio"));
    }
}
