package com.zenrano.airshow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.zenrano.airshow.autov2.MusicService;

import java.io.File;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.RadioServer;

/**
 * The host's part under Robolectric, for the tests and the start command: what a device and its
 * system do for the app (the stand-in server on this machine, permissions, service binding, media
 * session routing, the audio device, the next screen). Never part of the app.
 */
public final class Device {
    private static RadioServer server;
    private static boolean contentHandlers;
    public static MusicService service;

    private Device() {}

    /** The stand-in server, started once a JVM (its ports are fixed), serving the given configuration file. */
    public static RadioServer server(String configuration) throws Exception {
        File data = new File("stubs/data");
        // The server starts once per JVM because its ports are fixed. Later calls only switch the
        // configuration file and clear the received requests, so each test sees only its own
        // requests.
        if (server == null) {
            server = new RadioServer(data, new File(data, configuration)).start();
        }
        server.configuration = new File(data, configuration);
        server.received.clear();
        return server;
    }

    /** A user who says yes to the permissions, a system that binds MusicService, an audio device. */
    public static void prepare(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // URLConnection.setContentHandlerFactory may be set only once per JVM and throws an Error
        // on a second call, so this flag guards it across tests.
        if (!contentHandlers) {
            // Android's URLConnection.getContent() gives the stream for every type; the JVM's decodes images.
            URLConnection.setContentHandlerFactory(mime -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection c) throws java.io.IOException {
                    return c.getInputStream();
                }
            });
            contentHandlers = true;
        }
        // Every data source reports a duration of 3,600,000 ms (one hour) and a preparation delay
        // of 0, so the player prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        service = Robolectric.buildService(MusicService.class).create().get();
        // Reads the service's private field by name, so it must match the field in MusicService.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mSession");
        SessionRouting.route(session);
        // Binding to MusicService hands out the binder of the instance created above, so media
        // browser clients reach the same service that release() destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
    }

    /**
     * The system's part when a test ends: MusicService is destroyed once its running track lookup
     * is done, and the background work still running ends while this test's application lives, so
     * that none of it reaches the next test's main thread.
     */
    public static void release() throws InterruptedException {
        Timer trackTimer = ReflectionHelpers.getField(service, "mCurrentTrackTimer");
        // The empty task runs on the same timer thread after any task already due. When the latch
        // opens, a running lookup has finished. The wait is capped at 10 s and its result is
        // ignored.
        if (trackTimer != null) {
            CountDownLatch lookupDone = new CountDownLatch(1);
            trackTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    lookupDone.countDown();
                }
            }, 0);
            lookupDone.await(10, TimeUnit.SECONDS);
        }
        // Destroyed only after the lookup, so the lookup never runs against a destroyed service.
        service.onDestroy();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits up to 10 s for the AsyncTask pool to have no active and no queued work. A timeout
        // is not reported.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 10000);
    }

    /** The screen the activity asked for, started as the system would, or null. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Null when nothing was started or when the intent names no component.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity next = Robolectric.buildActivity(cls, intent).setup().get();
            // Runs what the new screen posted to the main looper during setup before returning it.
            idle();
            return next;
        } catch (ClassNotFoundException e) {
            // An unknown class is treated like no next screen.
            return null;
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work runs on real threads). */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 50 ms. After the deadline the condition is checked once more, so one met
        // during the last sleep still counts.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        idle();
        return condition.getAsBoolean();
    }
}
