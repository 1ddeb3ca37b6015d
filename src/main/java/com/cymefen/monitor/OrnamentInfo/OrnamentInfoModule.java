/*
 * Fetches one JSON document over HTTP when the module is built and hands it to JavaScript callers
 * of getInfo as a map. The response field caches the body string, done marks that the latest
 * request has finished (with success or failure), and promises queues callers that arrived while a
 * request was in flight. getInfo and both network callbacks change this shared state under the
 * instance lock. On success every queued promise gets a map; on failure every one gets null, and
 * the next getInfo after a failure starts a new request.
 */
package com.cymefen.monitor.OrnamentInfo;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import le.JsonMapper;

import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OrnamentInfoModule extends ReactContextBaseJavaModule {
    private static final String TAG = OrnamentInfoModule.class.getSimpleName();
    private final OkHttpClient client = new OkHttpClient();
    /**
     * A system property of this name overrides the default endpoint.
     */
    private final String url = System.getProperty("ornament.info.url", "https://api.app-service.example/info");
    private String response = null;
    /**
     * Starts false because the constructor starts a request straight away.
     */
    private Boolean done = false;
    private List<Promise> promises = new ArrayList<Promise>();

    public OrnamentInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Starting the request at construction means the data is often cached before the first
        // getInfo call.
        this.init();
    }

    @Override
    public String getName() {
        return "OrnamentInfoModule";
    }

    public void init() {
        this.request(url);
    }

    /**
     * Synchronized so draining the queue cannot interleave with getInfo adding to it. response
     * stays null, which makes the next getInfo retry.
     */
    private synchronized void onFailure(Call call, IOException e) {
        done = true;
        promises.forEach(p -> p.resolve(null));
        promises.clear();
    }

    private void onResponse(Call call, Response response) {
        try {
            String body = response.body().string();
            // Only the body string is cached. Each promise gets its own map from that string, as
            // the bridge consumes a map when it hands it on.
            JSONObject json = new JSONObject(body);
            // Parsing happens before the lock is taken, so a bad body throws into the catch below
            // and nothing gets cached.
            synchronized (this) {
                this.response = body;
                done = true;
                for (Promise p : promises) p.resolve(JsonMapper.toWritableMap(json));
                promises.clear();
            }
        }
        catch(Exception error) {
            Log.e(TAG + " onResponse catch", error.getMessage(), error);
            // The exception argument is unused by onFailure, so null is passed.
            onFailure(call, null);
        }
    }

    private void request(String url) {
        Request request = new Request.Builder()
            .addHeader("Accept", "application/json")
            .addHeader("app-version", "3.26.1")
            .url(url)
            .get().build();

        // The call runs on OkHttp's threads with Firebase Performance tracing; both callbacks only
        // forward to the outer methods.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                OrnamentInfoModule.this.onResponse(call, response);
            }
            @Override
            public void onFailure(Call call, IOException e) {
                OrnamentInfoModule.this.onFailure(call, e);
            }
        });
    }

    @ReactMethod
    public synchronized void getInfo(Promise promise) {
        try {
            // Three cases: finished with a cached body gives a fresh map; finished without one
            // (last request failed) queues the caller and refetches; still in flight just queues.
            if (done) {
                if (response != null) promise.resolve(JsonMapper.toWritableMap(new JSONObject(response)));
                else {
                    this.promises.add(promise);
                    // Reset before refetching so callers arriving meanwhile queue instead of
                    // starting a second request.
                    done = false;
                    request(url);
                }
            }
            else {
                this.promises.add(promise);
            }
        }
        catch(Exception error) {
            Log.e(TAG + " getInfo catch", error.getMessage(), error);
            // Errors resolve null, matching the network failure path.
            promise.resolve(null);
        }
    }
}
