package com.mivorio.dev546104.app954432;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part, as the device does it: the media player knows each track (a minute long), the
 * services that screens bind are running, and the services they start get their intents.
 */
final class Host {
    static final int TRACK_MILLIS = 60000;

    private Host() {
    }

    /** Starts AudioService and hands it to whoever binds it. */
    static AudioService startAudioService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        return service;
    }

    /**
     * Delivers the intents of the services started so far: to the running AudioService, or to a
     * new IntentService, whose work runs here as its worker thread would run it.
     */
    static void runStartedServices(AudioService audioService) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            if (type == AudioService.class) {
                audioService.onStartCommand(started, 0, 1);
            }
            else {
                IntentService service = (IntentService) Robolectric.buildService(type, started).create().get();
                Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, started);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
