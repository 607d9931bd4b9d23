package com.pelsazo.Dubstep.Radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of the Android system for tests and tries under Robolectric: creates the app's
 * services when they are started or bound, delivers started intents to them, lets their worker
 * threads and the main looper run, and gives every media source a short playable length.
 */
public final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    public AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 10));
        ComponentName audio = new ComponentName(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audio, service(AudioService.class).onBind(new Intent()));
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        IBinder cacheBinder = service(AudioCacheService.class).onBind(new Intent());
        for (String action : new String[] {null, AudioCacheService.ACTION_START}) {
            Intent bind = new Intent(action).setComponent(cache);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cache, cacheBinder);
        }
    }

    /** @return The running instance of the service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * Runs the app for the given time: started intents are delivered, posted work and worker
     * threads run, and the clock moves on.
     */
    public void run(long millis) {
        long step = 50;
        for (long t = 0; t <= millis; t += step) {
            deliverStartedServices();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records bindService intents as started too; the cache's bind carries no
            // action, and a device does not start a service for a bind.
            boolean cacheBind = (intent.getComponent() != null) && (intent.getAction() == null)
                    && AudioCacheService.class.getName().equals(intent.getComponent().getClassName());
            if ((intent.getComponent() != null) && !cacheBind) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
        }
    }
}
