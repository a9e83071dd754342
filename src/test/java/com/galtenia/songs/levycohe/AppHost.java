package com.galtenia.songs.levycohe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The part of the phone that Robolectric leaves out: it creates the app's real services (one instance a
 * class) for their binds and starts, runs IntentServices on their workers, gives the media player a
 * duration for every data source, a MediaStore whose rows name files by path (DeviceMediaStore) and
 * mounted storage, and settles the main looper, the workers and AsyncTasks.
 */
final class AppHost {
    /**
     * The duration every data source reports to the media player, in ms.
     */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final DeviceMediaStore mediaStore;
    /**
     * One instance a class; binds, starts and service() all reach that same object.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /** Robolectric records binds as starts too; these binds are not passed on as starts. */
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    /**
     * A real pool for AsyncTasks; settle watches its active count and its queue.
     */
    private final ThreadPoolExecutor tasks = new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    AppHost() {
        // A new process: the app's static state does not outlive a run.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(Audio535668_PlaylistManager.class, "loadedPlaylist", null);
        ReflectionHelpers.setStaticField(ThumbnailCache.class, "instance", null);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under MediaStore's authority, so the app's resolver calls reach
        // DeviceMediaStore.
        mediaStore = Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        // An asset's descriptor names the packaged file by its offset, so each open of it is one source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every source gets TRACK_MILLIS and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AudioService answers binds for these actions, and AudioCacheService for an intent with
        // no action.
        bindable(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        bindable(AudioCacheService.class, (String)null);
        // The app binds with these intents; their recorded starts are dropped in deliverStarts.
        bindOnly.add(new Intent.FilterComparison(new Intent(AudioService.ACTION_START).setClass(app, AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
    }

    /** The data source that a packaged asset gives the media player and the metadata retriever. */
    DataSource assetSource(String path) throws Exception {
        // Same "asset@offset" form as the transform above, so it equals what the app opened.
        return DataSource.toDataSource("asset@" + app.getAssets().openFd(path).getStartOffset());
    }

    private void bindable(Class<? extends Service> cls, String... actions) {
        final Service service = service(cls);
        final ComponentName name = new ComponentName(app, cls);
        for (String action : actions) {
            final Intent intent = new Intent(action).setComponent(name);
            // onBind runs once here, and its binder answers every later bind for that intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    <A extends Activity> ActivityController<A> start(Class<A> cls) {
        return start(Robolectric.buildActivity(cls));
    }

    <A extends Activity> ActivityController<A> start(ActivityController<A> controller) {
        // Settling after setup lets services and tasks started from onCreate to onResume finish
        // before visible.
        controller.setup();
        settle();
        controller.visible();
        settle();
        return controller;
    }

    /** Delivers started services and runs the loopers and tasks until nothing is left to do (10 s at most). */
    void settle() {
        final long deadline = System.currentTimeMillis() + 10000;
        int quiet = 0;
        // Three idle rounds in a row, each followed by 20 ms, are needed, since a task may post
        // work just after a check.
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            boolean busy = deliverStarts();
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // Runs each IntentService's queued onHandleIntent work on this thread.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                ShadowLooper.idleMainLooper();
                busy = true;
            }
            if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
                busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
            if (!busy) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag and stops settling.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Hands the services started so far their intents, without waiting for their workers. */
    boolean deliverStarts() {
        final ShadowApplication shadowApp = shadowOf(app);
        boolean delivered = false;
        Intent started;
        while ((started = shadowApp.getNextStartedService()) != null) {
            // Bind records are consumed without delivery but still count as activity.
            if (!bindOnly.contains(new Intent.FilterComparison(started))) {
                deliver(started);
            }
            delivered = true;
        }
        return delivered;
    }

    private void deliver(Intent intent) {
        try {
            final Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Every delivery uses flags 0 and startId 1.
            service(cls).onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper's clock run on, as when playback goes on for a while. */
    void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        settle();
    }
}
