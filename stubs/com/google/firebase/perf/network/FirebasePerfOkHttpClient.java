// Stand-in for Firebase Performance's OkHttp wrapper, a monitoring service: it traces nothing and
// hands the call to OkHttp.
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

public class FirebasePerfOkHttpClient {
    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
