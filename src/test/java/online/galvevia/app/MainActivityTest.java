/*
 * Checks that starting MainActivity attaches each JavaScript bridge under its page name, installs
 * WebPermissionHandler as the chrome client and registers both media plugins with the Capacitor
 * bridge.
 */
package online.galvevia.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.bridge.AppInfoBridge;
import app.bridge.BiometricBridge;
import app.bridge.PushBridge;
import app.bridge.PushStatusBridge;
import app.bridge.WebPermissionHandler;

import org.junit.Test;

public class MainActivityTest extends AppTest {
    @Test
    public void startInstallsTheBridgesAndPlugins() {
        assertTrue(jsInterface("AppInfo") instanceof AppInfoBridge);
        assertTrue(jsInterface("Biometric") instanceof BiometricBridge);
        assertTrue(jsInterface("Push") instanceof PushBridge);
        assertTrue(jsInterface("PushStatus") instanceof PushStatusBridge);
        assertTrue(shadowOf(webView).getWebChromeClient() instanceof WebPermissionHandler);
        // Plugins are looked up by the name in their @CapacitorPlugin annotation.
        assertNotNull(activity.getBridge().getPlugin(pluginName(MediaLibraryPlugin.class)));
        assertNotNull(activity.getBridge().getPlugin(pluginName(MediaSavePlugin.class)));
    }
}
