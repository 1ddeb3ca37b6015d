package com.cymefen.monitor;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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

    /**
     * The JS side of a promise: it takes the first settlement only, and counts them all, as React
     * Native's bridge throws at a second.
     */
    static class Result extends CompletableFuture<Object> implements Promise {
        final AtomicInteger settlements = new AtomicInteger();

        @Override
        public void resolve(Object value) {
            settlements.incrementAndGet();
            complete(value);
        }

        @Override
        public void reject(Throwable reason) {
            settlements.incrementAndGet();
            completeExceptionally(reason);
        }

        Object value() throws Exception {
            return get(10, TimeUnit.SECONDS);
        }
    }
}
