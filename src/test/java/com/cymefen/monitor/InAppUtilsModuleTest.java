/*
 * Checks the package's module registry and the device and ID methods of InAppUtilsModule, using a
 * fresh Host for each test. Each promise is read through Host.Result, which blocks for up to ten
 * seconds.
 */
package com.cymefen.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cymefen.monitor.InAppUtils.InAppUtilsModule;
import com.cymefen.monitor.OrnamentInfo.OrnamentInfoModule;
import com.cymefen.monitor.ShareFiles.ShareFilesModule;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class InAppUtilsModuleTest {
    private final Host host = new Host();
    /**
     * Looked up by the name the module reports, so if getName changes, every test here fails on a
     * null module.
     */
    private final InAppUtilsModule module = (InAppUtilsModule) host.modules.get("InAppUtilsModule");

    @Test
    public void packageGivesTheThreeModulesUnderTheirNames() {
        assertEquals(InAppUtilsModule.class, host.modules.get("InAppUtilsModule").getClass());
        assertEquals(OrnamentInfoModule.class, host.modules.get("OrnamentInfoModule").getClass());
        assertEquals(ShareFilesModule.class, host.modules.get("ShareFilesModule").getClass());
        // Checked last, because the three name lookups alone would not catch an extra module.
        assertEquals(3, host.modules.size());
    }

    @Test
    public void getDeviceMetaDataGivesTheModelAndTheManufacturerAsBrand() throws Exception {
        ShadowBuild.setModel("Pixel 9");
        // ShadowBuild sets Build.MODEL and Build.MANUFACTURER for this test; the expected map
        // reports the manufacturer under the key brand.
        ShadowBuild.setManufacturer("Google");
        Host.Result result = new Host.Result();
        module.getDeviceMetaData(result);
        assertEquals(Map.of("model", "Pixel 9", "brand", "Google"), result.value());
    }

    @Test
    public void getInstanceIDAndGetGAIDResolveWithIds() throws Exception {
        Host.Result instanceId = new Host.Result();
        Host.Result gaid = new Host.Result();
        module.getInstanceID(instanceId);
        // The advertising ID refuses the main thread, so this resolves only from getGAID's thread.
        module.getGAID(gaid);
        // Only non-emptiness is checked, because each ID is made at random for the process.
        assertFalse(((String) instanceId.value()).isEmpty());
        assertFalse(((String) gaid.value()).isEmpty());
    }
}
