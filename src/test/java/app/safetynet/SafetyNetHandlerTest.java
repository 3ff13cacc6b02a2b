/*
 * Starts a SafetyNetHandler that is expected to fail and records whichever callback fires;
 * onResult fails the test outright. The checks cover when the error arrives (not before start
 * returns, but within the wait) and the three fields it carries.
 */
package app.safetynet;

import static org.junit.Assert.*;

import app.player.exo.PlayerError;

import example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SafetyNet's failure path: a refused attestation gives 1270, posted rather than raised inside start. */
@RunWith(RobolectricTestRunner.class)
public class SafetyNetHandlerTest {

    @Test
    public void refusedAttestationGives1270() {
        // A one-slot array lets the anonymous callback store the error, because a captured local
        // must be effectively final.
        PlayerError[] error = new PlayerError[1];
        new SafetyNetHandler(RuntimeEnvironment.getApplication(), "", "otp-v1").start(new SafetyNetHandler.Callback() {
            @Override public void onResult(SafetyNetResult result) { fail("result " + result); }
            @Override public void onError(PlayerError e) { error[0] = e; }
        });
        // Read straight after start returns, so a null here shows the error was not delivered
        // synchronously from inside start.
        assertNull(error[0]);
        // Waits, bounded by 1000, for the posted onError to set the slot; the assertion fails if
        // it never arrives.
        assertTrue(Host.waitFor(() -> error[0] != null, 1000));
        assertEquals(1270, error[0].errorCode);
        assertEquals("SafetyNet attestation failed", error[0].errorMessage);
        // The actual message is passed as the assertion text, so a mismatch shows what was
        // received.
        assertTrue(error[0].errorDetails.message, error[0].errorDetails.message.startsWith("Code 10, "));
    }
}
