/*
 * Checks that the retry question appears when the gate cannot be reached and that Yes repeats the
 * registration against a gate started again on the same HTTP port.
 */
package jobs;

import static org.junit.Assert.*;

import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.IMLoader;
import gate.GateStub;
import support.Phone;
import visual.ConfirmDialog;
import visual.LicenceDialog;

/** An unreachable gate brings the retry question; Yes tries again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GateUnreachableTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(true);
        // The stub is stopped right after the start, and setup waits until the poster has switched
        // to HTTP before the test runs.
        Phone.gate.stop();
        Phone.waitUntil("the HTTP fallback", 20000, () -> "http".equals(IMLoader.getTransport().getPoster().getType()));
    }

    @Test
    public void a_unreachableGateAsksToRetryAndYesRetries() throws Exception {
        Phone.waitFor(LicenceDialog.class, 20000);
        Phone.press(LicenceDialog.getInstance(), "Try");
        ConfirmDialog question = Phone.waitFor(ConfirmDialog.class, 30000);
        Phone.run(() -> {
            assertEquals("Error", question.getTitle());
            assertTrue(((StringItem) question.get(0)).getText().startsWith("Can`t connect to server. Try one more time?"));
        });
        // The new stub reuses the HTTP port the app already uses, and it is started before Yes so
        // that the retry finds it.
        Phone.gate = GateStub.start(0, Phone.gate.httpPort(), null);
        Phone.press(question, "Yes");
        // The retry sends the licence query with an empty key, the same one Try sends.
        Phone.received("AskGateOpt", "lckey()");
        Phone.waitUntil("the service list", 20000, () -> IMLoader.getVisualTrList().size() == 7);
    }
}
