// Stand-in for React Native's bridge, whose maps and arrays live in a JNI library with no desktop build.
// It wraps the host's Context, keeps the current activity and the activity listeners, and hands
// each event to the emitter that the host's part sets.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private final List<ActivityEventListener> listeners = new CopyOnWriteArrayList<>();
    private Activity currentActivity;
    private RCTDeviceEventEmitter emitter = (eventName, data) -> { };

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        listeners.add(listener);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void onNewIntent(Activity activity, Intent intent) {
        currentActivity = activity;
        for (ActivityEventListener listener : listeners) listener.onNewIntent(intent);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setEventEmitter(RCTDeviceEventEmitter emitter) {
        this.emitter = emitter;
    }

    public <T> T getJSModule(Class<T> type) {
        return type.cast(emitter);
    }
}
