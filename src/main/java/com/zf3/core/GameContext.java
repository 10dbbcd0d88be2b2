/*
 * Process-wide singleton that holds the current Activity, an application Context and a registry of
 * service objects keyed by Class, and hands out the shared default event bus. The context comes
 * from attachApplication or, when none is set, from the next non-null activity passed to
 * setActivity; clear drops services, activity and context together.
 */
package com.zf3.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class GameContext {
    public static GameContext getInstance() {
        return INSTANCE;
    }

    public void clear() {
        this.services.clear();
        this.activity = null;
        this.context = null;
    }

    public void attachApplication(Application application) {
        this.context = application.getApplicationContext();
    }

    /**
     * Returns null when nothing is stored under cls, since cast passes null through.
     */
    public <T> T get(Class<T> cls) {
        return cls.cast(this.services.get(cls));
    }

    public Activity getActivity() {
        return this.activity;
    }

    public EventBus getEventBus() {
        return EventBus.getDefault();
    }

    public Context getContext() {
        return this.context;
    }

    public <T> void put(Class<T> cls, T service) {
        if (cls != null) {
            this.services.put(cls, service);
        }
    }

    /**
     * Keys by the runtime class, so an object of a subclass put here is found only by get with
     * that subclass, not with its parent.
     */
    public <T> void putInstance(T service) {
        this.services.put(service.getClass(), service);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        if (this.context == null && activity != null) {
            this.context = activity.getApplicationContext();
        }
    }

    private GameContext() {
        this.activity = null;
        this.context = null;
        this.services = new HashMap<>();
    }

    private static final GameContext INSTANCE = new GameContext();
    private Activity activity;
    private Context context;
    private final Map<Class, Object> services;
}
