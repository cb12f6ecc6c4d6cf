/*
 * Stands in for Android's process and service host in Robolectric runs. The constructor resets
 * shared state and registers binder answers for the two services the screen binds, creating those
 * services at once. service() keeps one instance per class. run() alternates between draining the
 * main looper and delivering the next queued startService intent until both are empty, skipping
 * intents that are really binds. A Host should be made before any screen, so the reset happens
 * before receivers register.
 */
package com.garvevik.bluejay;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app's services under Robolectric, as Android would: a started
 * service is created once and gets each start in onStartCommand; an IntentService handles each
 * request in turn; the services the screen binds answer its binds. AsyncTasks run as they are
 * executed, their results on the main looper; each sound plays for a second.
 */
public final class Host {
    private final Application app;
    private final Map<Class<?>, Service> services = new HashMap<>();
    // Robolectric lists a bind among the started services: these are skipped.
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    public Host(Application app) {
        this.app = app;
        // A new process starts with no local receivers: drop those of screens run before in this
        // JVM, which the support library's singleton would keep.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Running each AsyncTask's background work on the executing thread makes track-info tasks
        // finish synchronously, while onPostExecute still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Robolectric's MediaPlayer decodes nothing: here every sound plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The screen must bind with a filter-equal intent: the same action, data, type, categories
        // and component. Extras are ignored by the match.
        answerBind(new Intent("com.garvevik.bluejay.soundboard.action.START", null, app,
                SoundboardService.class), SoundboardService.class);
        answerBind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    private void answerBind(Intent intent, Class<? extends Service> serviceClass) {
        bindIntents.add(intent);
        // Calling onBind here creates the service now, so its onCreate has run before the screen
        // binds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(serviceClass).onBind(intent));
    }

    /**
     * The running instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create() runs onCreate only. These instances are never destroyed by Host, so callers
            // must call onDestroy themselves, as AudioCacheTest's tearDown does.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Delivers every pending main-looper message and started service until none is left.
     */
    public void run() {
        for (int round = 0; round < 1000; round++) {
            // Idling first lets messages posted by the screen or by an earlier start queue their
            // startService intents before the queue is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            start(intent);
        }
        // The limit of 1000 rounds turns an endless chain of services starting each other into a
        // failure instead of a hang.
        throw new IllegalStateException("services keep starting each other");
    }

    private void start(Intent intent) {
        for (Intent bind : bindIntents) {
            // Robolectric records bindService intents in the started-services queue. The identical
            // intents registered in answerBind are dropped here so that no bind is delivered as a
            // start.
            if (bind.filterEquals(intent)) {
                return;
            }
        }
        Class<? extends Service> serviceClass;
        try {
            // Every started intent must name its class explicitly. An implicit intent has no
            // component, and this line would throw.
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            // Each request gets a new IntentService that is created, handles the intent and is
            // destroyed, as Android does once its queue is empty.
            Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), intent)
                    .create().handleIntent().destroy();
        } else {
            // Other services keep one instance and get increasing start ids, starting at 1, on
            // every call.
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        }
    }
}
