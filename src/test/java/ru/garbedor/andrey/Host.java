/*
 * Test setup that stands in for the device. registerPlayer makes every MediaPlayer data source
 * playable, creates a real MyPlayer service and routes bindService for it to that service's
 * binder. start does this before building MainActivity, because onCreate binds the service
 * straight away, and then drains the main looper.
 */
package ru.garbedor.andrey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part that a device would do: the player service for bindService, and a media
 * player that accepts any stream.
 */
class Host {

    static MyPlayer registerPlayer() {
        // LocalBroadcastManager keeps one instance per process; each test's app gets its own, so
        // that receivers of earlier tests' screens and services hear nothing of this one.
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Every data source is given media info 3,600,000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        Application app = RuntimeEnvironment.getApplication();
        MyPlayer player = Robolectric.buildService(MyPlayer.class).create().get();
        // A bindService call for this component then hands MainActivity's connection this
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyPlayer.class), player.onBind(null));
        return player;
    }

    static ActivityController<MainActivity> start() {
        registerPlayer();
        // setup runs create, start and resume. Idling afterwards runs whatever they posted to the
        // main looper.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work that other threads hand back. */
    static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Tries for at most 200 rounds with a 25 ms sleep each, about 5 seconds. The final check
        // is returned so the caller can assert it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        return condition.getAsBoolean();
    }
}
