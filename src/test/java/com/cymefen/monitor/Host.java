package com.cymefen.monitor;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * React Native's part in the tests and the example: the context on Robolectric's application, and
 * the modules of MonitorPackage by name.
 */
class Host {
    final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    final Map<String, NativeModule> modules = new HashMap<>();

    Host() {
        for (NativeModule module : new MonitorPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
    }

    /** The JS side of a promise: like React Native, it takes the first settlement only. */
    static class Result extends CompletableFuture<Object> implements Promise {
        @Override
        public void resolve(Object value) {
            complete(value);
        }

        @Override
        public void reject(Throwable reason) {
            completeExceptionally(reason);
        }

        Object value() throws Exception {
            return get(10, TimeUnit.SECONDS);
        }
    }
}
