/*
 * Prints the registered module names in sorted order, then runs the metadata and ID calls of
 * InAppUtilsModule and prints each result once it settles.
 */
package com.cymefen.monitor;

import com.cymefen.monitor.InAppUtils.InAppUtilsModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: React Native's part, done by hand. Run it with `mvn -q test -Dtest=MonitorExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorExample {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.modules.keySet().stream().sorted().forEach(name -> System.out.println("module: " + name));
        InAppUtilsModule inAppUtils = (InAppUtilsModule) host.modules.get("InAppUtilsModule");
        Host.Result metaData = new Host.Result();
        Host.Result instanceId = new Host.Result();
        Host.Result gaid = new Host.Result();
        inAppUtils.getDeviceMetaData(metaData);
        inAppUtils.getInstanceID(instanceId);
        // All three calls start before any value() is read, so the advertising ID, which resolves
        // off the main thread, can settle meanwhile; each value() waits up to ten seconds.
        inAppUtils.getGAID(gaid);
        System.out.println("device metadata: " + metaData.value());
        System.out.println("installation ID: " + instanceId.value());
        System.out.println("advertising ID: " + gaid.value());
    }
}
