package com.elretro.tracking;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example: an app, with Robolectric as its Android host, reports its start and two
 * page views. Run with -Delretro.tracker.endpoint pointing at the tracker server (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {
    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        ElretroTracker.trackAppStart(context, "demo-app", "1.0.0");
        ElretroTracker.trackPageView(context, "demo-app", "1.0.0", "app://home", "首页");
        ElretroTracker.trackPageView(context, "demo-app", "1.0.0", "app://settings", "Settings");
        awaitTracker();
    }

    /** Waits for the tracker's threads to end, so that their events have reached the server. */
    static void awaitTracker() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("elretro-tracker")) {
                thread.join();
            }
        }
    }
}
