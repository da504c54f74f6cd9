/*
 * Follows the first run over TCP/IP from the welcome alert, through the licence dialog, to the
 * service list, then a later logon and Quit. The tests run in name order on one app: a_ sees the
 * welcome, ab_ feeds three codes to Register, ac_ presses Buy Online, b_ presses Try, c_ logs on
 * again with the saved id, and z_ quits last. lines reads the gate's received lines by prefix, and
 * instID reads the stored installation id, which stays null until Try succeeds.
 */
package jobs;

import static org.junit.Assert.*;

import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.IMLoader;
import support.Phone;
import util.ResourceManager;
import util.SettingsManager;
import visual.LicenceDialog;
import visual.TransportList;

/** The start over TCP/IP, the welcome notice, the registration dialog, a later run, Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(false);
    }

    @Test
    public void a_firstRunShowsWelcomeThenRegistration() throws Exception {
        Phone.waitUntil("welcome", 20000, () -> Phone.current() instanceof glib.GAlert);
        assertTrue(Phone.alertText(Phone.current()).contains("Welcome"));
        Phone.waitFor(LicenceDialog.class, 5000);
        assertNull(instID());
    }

    @Test
    public void ab_registerChecksTheCodeThenShowsTheRefusal() throws Exception {
        // Ten characters give the RD_MESSAGE_2 text and a 15-character code with a dash gives
        // INCORRECT_LIC. Neither reaches the gate, since only one AskGateOpt is expected below.
        register("ABCDE12345");
        assertEquals(text(ResourceManager.RD_MESSAGE_2), alert());
        Phone.press("OK");
        register("ABCDE-12345FGHI");
        assertEquals(text(ResourceManager.INCORRECT_LIC), alert());
        Phone.press("OK");
        // Taken before the third Register. The sleep tops up to four seconds after this point, and
        // Math.max keeps it from going negative. If the alert shows after 1500 ms, the test sleeps
        // for about 2500 ms, and the same Alert must still be current, so it does not close by
        // itself.
        long registered = System.currentTimeMillis();
        register("ABCDE12345FGHIJ");
        Phone.waitUntil("the licence error", 15000, () -> Phone.current() instanceof Alert);
        Alert error = (Alert) Phone.current();
        Thread.sleep(Math.max(0, registered + 4000 - System.currentTimeMillis()));
        assertSame("the error stays until OK", error, Phone.current());
        Phone.run(() -> {
            assertEquals("Error #22", error.getTitle());
            assertEquals("The licence key is not accepted.", error.getString());
        });
        assertEquals(1, lines("AskGateOpt").size());
        // The key is sent with its first letter in lower case: ABCDE12345FGHIJ goes out as
        // aBCDE12345FGHIJ.
        assertTrue(lines("AskGateOpt").get(0).startsWith("AskGateOpt lckey(aBCDE12345FGHIJ) "));
        assertNull(instID());
        // Dismissing the error must bring back the licence dialog for ac_ and b_.
        Phone.press(error, Alert.DISMISS_COMMAND);
        Phone.waitFor(LicenceDialog.class, 5000);
    }

    @Test
    public void ac_buyOnlineOpensTheShop() throws Exception {
        Phone.press("Buy Online");
        // Phone.opened collects the links the app asked the platform to open; the dialog stays
        // current afterwards.
        Phone.waitUntil("the shop opened", 5000, () -> Phone.opened.contains("http://wap.imvendor.example"));
        assertTrue(Phone.current() instanceof LicenceDialog);
    }

    @Test
    public void b_tryRegistersAndShowsTheServices() throws Exception {
        Phone.press("Try");
        Phone.waitUntil("service list", 20000, () -> IMLoader.getVisualTrList().size() == 7);
        // The id saved after Try is 15 characters long.
        assertEquals(15, instID().length());
        Phone.waitFor(visual.TransportList.class, 10000);
        assertTrue(Phone.gate.received().toString().contains("AskGateOpt lckey()"));
    }

    @Test
    public void c_laterRunLogsOnWithTheSavedId() throws Exception {
        String id = instID();
        int logons = lines("Id inst(" + id + ")").size();
        // Calling initGateConnection directly stands for a later start of the app.
        Phone.run(() -> IMLoader.getInstance().initGateConnection());
        Phone.waitUntil("a new logon", 15000, () -> lines("Id inst(" + id + ")").size() == logons + 1);
        Phone.waitFor(TransportList.class, 10000);
        Phone.waitUntil("the services again", 10000, () -> IMLoader.getVisualTrList().size() == 7);
        // Still only one empty-key query, so the later logon uses the saved id with no new licence
        // query and no licence dialog.
        assertEquals(1, lines("AskGateOpt lckey()").size());
        assertFalse(Phone.current() instanceof LicenceDialog);
    }

    @Test
    public void z_quitEndsTheMidlet() throws Exception {
        Phone.press(IMLoader.getVisualTrList(), "Quit");
        // Reads the private destroyed field of MIDlet through reflection to see that Quit
        // destroyed the app.
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue("the MIDlet destroyed", destroyed.getBoolean(IMLoader.getInstance()));
    }

    private static void register(String code) throws Exception {
        LicenceDialog dialog = Phone.waitFor(LicenceDialog.class, 5000);
        Phone.run(() -> {
            // Sets every TextField on the dialog to the code.
            for (int i = 0; i < dialog.size(); i++) {
                if (dialog.get(i) instanceof TextField) {
                    ((TextField) dialog.get(i)).setString(code);
                }
            }
        });
        Phone.press(dialog, "Register");
    }

    private static String instID() throws Exception {
        return Phone.ui(() -> SettingsManager.getInstance().getInstID());
    }

    private static String text(int key) {
        // Folded and trimmed the same way alert() is, so the two compare as equal.
        return ResourceManager.instance.getString(key).replaceAll("\\s+", " ").trim();
    }

    private static String alert() throws Exception {
        return Phone.alertText(Phone.waitFor(glib.GAlert.class, 5000)).replaceAll("\\s+", " ").trim();
    }

    private static List<String> lines(String prefix) {
        return Phone.gate.received().stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }
}
