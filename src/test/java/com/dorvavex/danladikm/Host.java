package com.dorvavex.danladikm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * Plays the system's part, which Robolectric leaves out: a started service runs (created once,
 * then onStartCommand with the intent, on the main thread as Android does), bindService is
 * answered with the service's own onBind binder, a service that stopped itself is destroyed,
 * and idle() runs the loopers and AsyncTasks until all is quiet.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class Host extends ShadowContextImpl {
    private static final Map<String, Service> services = new HashMap<>();
    private static PausedExecutorService asyncTasks;
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    private static int startId;
    private static final Queue<Runnable> calls = new ArrayDeque<>();
    private static boolean callsRunning;

    /** Called before each run, as a new process: no service runs yet, no static state is left. */
    static void start() {
        services.clear();
        calls.clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio457527_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        asyncTasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
    }

    /** Opens the launcher screen as the system does, lays it out and lets it settle. */
    static Audio457527 launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Audio457527 activity = Robolectric.buildActivity(Audio457527.class, intent).setup().get();
        idle();
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        return activity;
    }

    static <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass.getName()));
    }

    private static Service obtain(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    /**
     * Service calls run in the order they were made, on the main thread. Creating a service idles
     * the main looper under Robolectric, so a call made meanwhile waits for the ones before it.
     */
    private static void post(Runnable runnable) {
        calls.add(runnable);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callsRunning) {
                    return;
                }
                callsRunning = true;
                try {
                    for (Runnable call = calls.poll(); call != null; call = calls.poll()) {
                        call.run();
                    }
                } finally {
                    callsRunning = false;
                }
            }
        });
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        final Intent copy = new Intent(intent);
        post(new Runnable() {
            @Override
            public void run() {
                lastStartIds.put(copy.getComponent().getClassName(), ++startId);
                obtain(copy).onStartCommand(copy, 0, startId);
            }
        });
        return copy.getComponent();
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Implementation
    protected boolean bindService(Intent intent, final ServiceConnection connection, int flags) {
        final Intent copy = new Intent(intent);
        post(new Runnable() {
            @Override
            public void run() {
                connection.onServiceConnected(copy.getComponent(), obtain(copy).onBind(copy));
            }
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
    }

    /** Runs what is due on the main looper, the services' worker threads and AsyncTasks. */
    static void idle() {
        Looper main = Looper.getMainLooper();
        boolean busy = true;
        while (busy) {
            busy = !shadowOf(main).isIdle();
            shadowOf(main).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != main && looper.getThread().isAlive()) {
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException e) {
                        // a worker that quit
                    }
                }
            }
            busy |= !shadowOf(main).isIdle();
            busy |= asyncTasks.runAll() > 0;
            // stopSelf(startId) stops a service only when no later start came, as on Android.
            for (Map.Entry<String, Service> entry : new HashMap<>(services).entrySet()) {
                ShadowService service = shadowOf(entry.getValue());
                int stopId = service.getStopSelfId();
                if (service.isStoppedBySelf() && (stopId == 0 || lastStartIds.get(entry.getKey()) == stopId)) {
                    services.remove(entry.getKey());
                    entry.getValue().onDestroy();
                    busy = true;
                }
            }
        }
    }
}
