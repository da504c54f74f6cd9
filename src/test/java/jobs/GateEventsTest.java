/*
 * Drives the app against two gate stubs through the events a gate can raise. Setup starts the
 * phone on the first stub and points that stub's redirect at a second stub, which offers version
 * 9.9. It then presses Try and makes Phone.gate name the second stub, so count, Phone.received and
 * sessionLost all work on the stub the app ends up on. The tests share one running app and depend
 * on JUnit's name order: c_ needs the service list that b_ returns to, and d_ runs last because an
 * expired trial leaves the app without a session.
 */
package jobs;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.IMLoader;
import gate.GateStub;
import net.Poster;
import support.Phone;
import util.SettingsManager;
import visual.LicenceDialog;
import visual.SettingsDialog;
import visual.TransportList;

/** Redirect to another gate, update available, lost session, an expired trial. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GateEventsTest {
    /**
     * Kept after Phone.gate moves to the second stub, so a_ can still check what the app first
     * sent here.
     */
    private static GateStub first;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(false);
        first = Phone.gate;
        GateStub second = GateStub.start(0, 0, null);
        // The newer version offered here is what b_ expects to find on the update form.
        second.setNewVersion("9.9", "http://127.0.0.1/im.jad");
        // Set before Try is pressed, so the logon that Try starts is sent on to the second stub.
        first.setRedirectPort(second.tcpPort());
        Phone.waitFor(LicenceDialog.class, 20000);
        Phone.press("Try");
        // Swapped only after the redirect is in place; every later helper and test reads the
        // second stub.
        Phone.gate = second;
    }

    /**
     * Counts the lines with this prefix that the current gate has received so far. Tests take a
     * count before an event and then wait for an exact rise, so a duplicate line makes the wait
     * time out instead of passing.
     */
    private static long count(String prefix) {
        return Phone.gate.received().stream().filter(l -> l.startsWith(prefix)).count();
    }

    /** The gate's Err code(1): the answers to what the app sends meanwhile are handled after it. */
    private static void sessionLost() throws Exception {
        Phone.fromGate("Err code(1) desc(Session lost)");
    }

    @Test
    public void a_redirectMovesTheLogonToTheSecondGate() throws Exception {
        // Seven rows in the service list is the sign that the redirected logon has finished.
        Phone.waitUntil("the service list", 20000, () -> IMLoader.getVisualTrList().size() == 7);
        // The first stub got the logon with rdr(false); the second got the repeated logon with
        // rdr(true) and the client version.
        assertTrue(first.received().stream().anyMatch(l -> l.startsWith("Id inst(") && l.contains("rdr(false)")));
        assertTrue(Phone.received("Id inst(", "rdr(true)").contains("cversion(1.6)"));
        // Also waits for the Mode line carrying pltime, which follows the logon.
        Phone.received("Mode", "pltime(");
    }

    @Test
    public void b_updateOfferShowsVersionAndNotes() throws Exception {
        Phone.waitUntil("update form", 10000, () -> Phone.current() instanceof Form
                && ((Form) Phone.current()).getTitle().startsWith("New version of"));
        Form form = (Form) Phone.current();
        StringBuilder text = new StringBuilder();
        // Read on the UI thread. The label and text of each item are appended with no separator,
        // so one contains check covers both. Every item is cast to StringItem, so any other item
        // type fails with ClassCastException.
        Phone.run(() -> {
            for (int i = 0; i < form.size(); i++) {
                text.append(form.get(i).getLabel()).append(((StringItem) form.get(i)).getText());
            }
        });
        assertTrue(text.toString(), text.toString().contains("Version: 9.9"));
        assertTrue(text.toString(), text.toString().contains("Update notes: Version 9.9 is available."));
        // Cancel must lead back to the service list, because c_ presses commands on that list.
        Phone.press(form, "Cancel");
        Phone.waitFor(TransportList.class, 5000);
    }

    @Test
    public void c_lostSessionLogsOnAndReconnectsEachService() throws Exception {
        Phone.configure('I', "4001", "secret");
        Phone.waitFor(TransportList.class, 5000);
        // The second service is configured as well, so the single Connect all press signs in both
        // 'I' and 'Y'.
        Phone.configure('Y', "4002", "secret");
        Phone.press(Phone.waitFor(TransportList.class, 5000), "Connect all");
        Phone.waitUntil("both connected", 15000, () -> IMLoader.getTransport().isConnected('I')
                && IMLoader.getTransport().isConnected('Y'));
        // When the update was last offered, read before the session drops. The final assert needs
        // it unchanged, so the re-logon must not offer the update again.
        long offered = Phone.ui(() -> SettingsManager.getLongRMSFlag(SettingsDialog.UPDATE_DISPLAY_TIME_ID));
        long logons = count("Id inst(");
        long icq = count("Login tr(I)");
        long yahoo = count("Login tr(Y)");
        sessionLost();
        // Each count must rise by exactly one: one new logon and one login per service.
        Phone.waitUntil("logon and logins again", 15000, () -> count("Id inst(") == logons + 1
                && count("Login tr(I)") == icq + 1 && count("Login tr(Y)") == yahoo + 1);
        Phone.waitUntil("both connected again", 15000, () -> IMLoader.getTransport().isConnected('I')
                && IMLoader.getTransport().isConnected('Y'));
        assertEquals("the update is offered once a day", offered, (long) Phone.ui(() -> SettingsManager.getLongRMSFlag(SettingsDialog.UPDATE_DISPLAY_TIME_ID)));
    }

    @Test
    public void cb_silentGateIsReconnectedByOneThread() throws Exception {
        // Reflection reaches the poster's private lastCommandTime and watcher fields. The watcher
        // task is run by hand instead of waiting for its timer.
        Poster poster = (Poster) IMLoader.getTransport().getPoster();
        Field last = Poster.class.getDeclaredField("lastCommandTime");
        last.setAccessible(true);
        long logons = count("Id inst(");
        // the watcher's tick when nothing came from the gate for too long
        Phone.run(() -> {
            // A last-command time of 0 makes the gate look silent for far longer than any limit,
            // so this single tick triggers the reconnect.
            last.setLong(poster, 0);
            ((TimerTask) Phone.field(poster, Poster.class, "watcher")).run();
        });
        Phone.waitUntil("logon again", 15000, () -> count("Id inst(") > logons);
        // Counts the live threads whose stack contains net.Poster.run. After the reconnect exactly
        // one may remain, so the reader from before the tick must be gone and the tick must not
        // start two.
        long readers = Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(f -> "net.Poster".equals(f.getClassName()) && "run".equals(f.getMethodName()))).count();
        assertEquals("threads reading from the gate", 1, readers);
    }

    @Test
    public void d_expiredTrialRefusesTheLogon() throws Exception {
        // With zero trial days, the logon forced by the next lost session is refused.
        Phone.gate.setTrialDays(0);
        sessionLost();
        // A plain lcdui Alert is expected here, not the app's own GAlert.
        Phone.waitUntil("licence error", 15000, () -> Phone.current() instanceof Alert);
        Alert alert = (Alert) Phone.current();
        Phone.run(() -> {
            assertEquals("Error #32", alert.getTitle());
            assertEquals("The trial period has expired.", alert.getString());
        });
    }
}
