/*
 * A test harness that stands in for the Android system under Robolectric. The constructor clears
 * static state left by earlier tests, gives every MediaPlayer a fixed track length, and wires
 * bindService for the playback and cache services. Services are created once and kept in services,
 * so binding and start commands reach the same instance. settle() loops: it runs main-thread work,
 * takes the next started-service intent and delivers it, until no intents are left.
 */
package com.dralerio.marshmellosong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of the Android system for the tests and the start example: it runs the services
 * that the app starts (an IntentService on its own worker thread, as on a device), hands the
 * AudioService binder to bindService, and answers MediaPlayer as a device would.
 */
final class AppHost {
    /**
     * Every track the shadow MediaPlayer loads reports this length in milliseconds, with a
     * preparation delay of 0.
     */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /** The screens bind the cache service with this intent; binding is not a start command. */
    final Intent CACHE_BINDING = new Intent(app, AudioCacheService.class);
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Goes up by one for each delivered intent, as a device numbers start commands.
     */
    private int startId;

    AppHost() {
        // The app's static state outlives a test in Robolectric's sandbox, as it would not
        // outlive a process on a device.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(AudioCacheService.class, "cacheRegistry", null);
        Audio586510_PlaylistManager.setCurrentPlaylist(null);
        Audio586611_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // onBind runs on the single instance kept in services, so the bound binder and later start
        // commands share state.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(CACHE_BINDING,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    AudioService audioService() {
        return service(AudioService.class);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Delivers every started service intent, and what follows from it, until all is quiet. */
    void settle() {
        // The 200-round limit stops services that keep starting each other from looping forever.
        for (int round = 0; round < 200; round++) {
            idleMain();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            deliver(next);
        }
        throw new AssertionError("the app keeps starting services");
    }

    void deliver(Intent intent) {
        // A binding intent recorded as a start is skipped, so onStartCommand never receives it.
        if (intent.filterEquals(CACHE_BINDING)) {
            return;
        }
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            // onStartCommand only queues the work on the IntentService's own looper. Idling that
            // looper runs onHandleIntent before deliver returns.
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void setStatic(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
