/*
 * Tracks app visibility by counting activities between onActivityStarted and onActivityStopped,
 * once resolve has registered it with the application. The counter changes under the object lock.
 * The steps from 0 to 1 and from 1 to 0 notify the added listeners outside the lock. Every start
 * and stop is also passed on to Feeds.sharedInstance(). A listener added later receives only later
 * transitions.
 */
package com.milevo.owl.android.feed.listener;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.milevo.owl.android.feed.Feeds;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the application's started activities. The first start and the last stop are the app's
 * foreground and background transitions; each start and stop is handed on to Feeds.
 */
public class MainActivityEventListener implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private final Activity activity;
    /**
     * Listeners are notified in the order they were added.
     */
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Guarded by this object's lock. A stop for an activity that started before resolve can take
     * the count below zero, and isBackground counts that as background.
     */
    private int activityCount = 0;

    public MainActivityEventListener(Activity activity, String appKey) {
        this.activity = activity;
    }

    /**
     * Registers this listener on the activity's application.
     */
    public void resolve() {
        // Activities already started when this runs are never counted, so a later stop of theirs
        // lowers the count without a matching start.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public synchronized int getActivityCount() {
        return activityCount;
    }

    public synchronized boolean isForeground() {
        return activityCount > 0;
    }

    public synchronized boolean isBackground() {
        return activityCount <= 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean first;
        synchronized (this) {
            // The increment and the compare happen in one locked step, so two starts can't both
            // see 1: count 0 becomes 1 and signals foreground, while 1 becomes 2 and does not.
            first = ++activityCount == 1;
        }
        // Listeners run outside the lock, so their code can't hold up other counter updates.
        if (first) {
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
        Feeds.sharedInstance().onStart();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean last;
        synchronized (this) {
            // Only the step from 1 to 0 signals background; going from 2 to 1 leaves the app in
            // the foreground.
            last = --activityCount == 0;
        }
        if (last) {
            for (Listener listener : listeners) {
                listener.onBecameBackground();
            }
        }
        // Called for every stop, after any background listeners have run.
        Feeds.sharedInstance().onStop();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
