/*
 * Hands React Native's host its native modules, each built on the same application context; the
 * host then keys them by the name each one reports.
 */
package com.cymefen.monitor;

import com.cymefen.monitor.InAppUtils.InAppUtilsModule;
import com.cymefen.monitor.OrnamentInfo.OrnamentInfoModule;
import com.cymefen.monitor.ShareFiles.ShareFilesModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the three native modules with React Native.
 */
public class MonitorPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list, so callers can read it but cannot add or remove
        // modules.
        return Arrays.asList(
                new InAppUtilsModule(reactContext),
                new OrnamentInfoModule(reactContext),
                new ShareFilesModule(reactContext));
    }
}
