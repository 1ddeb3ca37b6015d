/*
 * Exposes three promise-based bridge methods that report device data to JavaScript: the Firebase
 * installation ID, the Google advertising ID, and the device model and manufacturer. The methods
 * share no state and each settles only its own promise. An installation ID failure resolves null,
 * while advertising ID and metadata failures reject the promise.
 */
package com.cymefen.monitor.InAppUtils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;

public class InAppUtilsModule extends ReactContextBaseJavaModule {
    private static final String TAG = InAppUtilsModule.class.getSimpleName();

    public InAppUtilsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module through this exact string, so renaming it breaks every JS
        // caller.
        return "InAppUtilsModule";
    }

    @ReactMethod
    public void getInstanceID(Promise promise) {
        // getId runs asynchronously, so the method returns at once and the listener settles the
        // promise later when the task completes.
        FirebaseInstallations.getInstance().getId()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            try {
                                String instanceId = task.getResult();
                                promise.resolve(instanceId);
                            } catch (Exception error) {
                                // Failures resolve null instead of rejecting, so JS callers see a
                                // missing ID as null rather than a thrown error.
                                promise.resolve(null);
                                Log.d(TAG, "getInstanceID fail");
                            }
                        } else {
                            promise.resolve(null);
                            Log.d(TAG, "getInstanceID fail");
                        }
                    }
                });
    }

    @ReactMethod
    public void getGAID(Promise promise) {
        try {
            Context context = this.getReactApplicationContext();
            // getAdvertisingIdInfo blocks and refuses to run on the main thread, so the lookup
            // runs on a new thread that settles the promise itself.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                        // A null info object gives an empty string, not null.
                        String gaid = adInfo != null ? adInfo.getId() : "";
                        promise.resolve(gaid);
                    } catch (Exception error) {
                        promise.reject(error);
                        Log.d(TAG, "getGAID fail");
                    }
                }
            }).start();
        }
        catch (Exception error) {
            // This catch only covers getting the context and starting the thread; lookup errors
            // are rejected inside run.
            promise.reject(error);
            Log.d(TAG, "getGAID fail");
        }
    }

    @ReactMethod
    public void getDeviceMetaData(Promise promise) {
        try {
            WritableMap deviceMetaDataMap = new WritableNativeMap();
            deviceMetaDataMap.putString("model", Build.MODEL);
            // The "brand" key carries Build.MANUFACTURER, not Build.BRAND.
            deviceMetaDataMap.putString("brand", Build.MANUFACTURER);

            promise.resolve(deviceMetaDataMap);
        }
        catch (Exception error) {
            promise.reject(error);
            Log.d(TAG, "getDeviceMetaData fail");
        }
    }
}
