/*
 * Calls the Biometric bridge directly and drives Robolectric's prompt shadow to check the result
 * event sent to the page for success, cancellation and a refused id.
 */
package online.galvevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.bridge.BiometricBridge;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class BiometricBridgeTest extends AppTest {
    private void authenticate(String requestId) {
        BiometricBridge biometric = jsInterface("Biometric");
        biometric.authenticate(requestId);
        // Flushing the loopers lets the posted UI task show the prompt before the shadow acts on
        // it.
        lastScript();
    }

    @Test
    public void successSendsTrue() {
        authenticate("request-1");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        String script = lastScript();
        assertTrue(script, script.contains("'taiga:biometric-result',{detail:{\"requestId\":\"request-1\",\"success\":true}}"));
    }

    @Test
    public void cancelledPromptSendsFalse() {
        authenticate("request-2");
        ShadowBiometricPrompt.cancelCurrentSession();
        String script = lastScript();
        assertTrue(script, script.contains("{\"requestId\":\"request-2\",\"success\":false}"));
    }

    @Test
    public void shortIdShowsNoPrompt() {
        String before = lastScript();
        // A seven-character id is refused: no prompt appears and no new script reaches the page.
        authenticate("1234567");
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals(before, lastScript());
    }
}
