package com.ixlaza.Cytus.full;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.Helpers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does Android's part for the app under Robolectric, and no more: it launches CytusStarter from
 * the launcher intent, runs and binds CytusDownloaderService, runs background work on real
 * threads while the clock moves with real time, and runs the main looper.
 */
class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<CytusDownloaderService> service;
    private final List<Runnable> queued = new ArrayList<Runnable>();
    private final AtomicInteger running = new AtomicInteger();
    private int startId;

    AndroidHost() {
        // Background work is only queued here; settle starts each task on its own thread. The
        // executor is swapped before anything can run a task.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Intent bind = new Intent(app, CytusDownloaderService.class);
        service = Robolectric.buildService(CytusDownloaderService.class, bind).create();
        // The same intent serves as both the bind lookup key and the service's onBind argument, so
        // a client's bindService reaches this one service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, CytusDownloaderService.class), service.get().onBind(bind));
    }

    /** Sets one meta-data entry of CytusStarter, as the manifest would. */
    void setStarterMetaData(String name, Object value) throws PackageManager.NameNotFoundException {
        PackageManager pm = app.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(app, CytusStarter.class), PackageManager.GET_META_DATA);
        // An activity without manifest meta-data has a null bundle.
        if (info.metaData == null) info.metaData = new Bundle();
        // Integers are stored as int, and everything else is cast to String, so any other type
        // throws ClassCastException.
        if (value instanceof Integer) info.metaData.putInt(name, (Integer) value);
        else info.metaData.putString(name, (String) value);
        shadowOf(pm).addOrUpdateActivity(info);
    }

    /** Places data as the main expansion file, named with the manifest's versionCode. */
    File placeMainExpansionFile(byte[] data) throws IOException, PackageManager.NameNotFoundException {
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        File file = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, version)));
        // The obb folder may not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** Starts CytusStarter from the launcher intent, as a tap on the app's icon does. */
    CytusStarter launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(CytusStarter.class, intent).setup().get();
    }

    /**
     * Runs started services, background work and the main looper until all are done. Background
     * work runs on its own threads, started here, while the clock moves with real time.
     */
    void settle() throws InterruptedException {
        long last = System.nanoTime();
        while (true) {
            // Sample before the looper runs. If no task was running then, anything a task posted
            // has already been handled by the idle below, so returning is safe.
            boolean background_done = running.get() == 0;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists each bind as a start too, by an intent with no extras; the
                // app's own starts carry their notification target.
                if (started.getExtras() != null) service.get().onStartCommand(started, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // A service start queued during the idle keeps the loop going, so that start is
            // handled on the next pass.
            if (background_done && queued.isEmpty() && shadowOf(app).peekNextStartedService() == null) return;
            for (Runnable task : queued) {
                running.incrementAndGet();
                new Thread(() -> {
                    task.run();
                    // Count down only after run, so the count covers the whole task.
                    running.decrementAndGet();
                }).start();
            }
            queued.clear();
            // Advancing by the measured real time, at least the 1 ms slept, gives speed and time
            // figures a nonzero interval.
            Thread.sleep(1);
            long now = System.nanoTime();
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
            last = now;
        }
    }
}
