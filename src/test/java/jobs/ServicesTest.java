/*
 * Works the service list on a registered app over TCP/IP: the configure dialog for two services,
 * what is stored and shown again, the login lines the gate gets, and the connect, disconnect and
 * failure paths with the status icon each one leaves. The services field holds the list read once
 * in setup, and every test presses commands on it. The tests depend on name order: a_ and b_ leave
 * 'I' and 'J' connected, c_ signs both out, d_ signs both in, e_ takes 'I' down, and f_ and g_
 * reuse login 2001. Most checks first take a mark, the gate's received count, and look only at
 * lines after it, so lines from earlier tests cannot satisfy them.
 */
package jobs;

import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.IMLoader;
import glib.GAlert;
import support.Buddy;
import support.Phone;
import util.ImageStore;
import util.SettingsManager;
import visual.TransportConfigDialog;
import visual.TransportList;

/** Services over TCP/IP: configure a service; connect, disconnect, connect all, disconnect all, failures. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {
    private static TransportList services;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startRegistered(false);
        services = IMLoader.getVisualTrList();
    }

    @Test
    public void a_icqSettingsAreStoredShownAgainAndSent() throws Exception {
        Form form = openConfigure('I');
        Phone.type(form, "2001", "pw1");
        // Index 1 of the third item is stored as enc "1" and shows up in the login line as Cp1251.
        Phone.run(() -> ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true));
        Phone.press(form, "Save");
        Phone.waitFor(TransportList.class, 5000);
        Hashtable stored = settings('I');
        assertEquals("2001", stored.get("login"));
        assertEquals("pw1", stored.get("password"));
        assertEquals("1", stored.get("enc"));

        // Reopening the dialog must load the stored values back into the same item positions.
        Form again = openConfigure('I');
        Phone.run(() -> {
            assertEquals("2001", ((TextField) again.get(0)).getString());
            assertEquals("pw1", ((TextField) again.get(1)).getString());
            assertEquals(1, ((ChoiceGroup) again.get(2)).getSelectedIndex());
        });
        // Back leaves without saving, so the stored values stay as checked above.
        Phone.press(again, "Back");

        int mark = Phone.gate.received().size();
        connect('I');
        assertTrue(Phone.receivedSince(mark, "Login tr(I)", "").contains("enc(Cp1251) lgn(2001)"));
        // The icon must be the very image object for status 1, hence assertSame rather than
        // equals.
        assertSame(ImageStore.getStatusImage('I', (byte) 1), Phone.icon(services, Phone.name('I')));
    }

    @Test
    public void b_jabberHostAndPortAreStoredShownAgainAndSent() throws Exception {
        configureJabber("bob@chat.example", "", 0);
        Hashtable stored = settings('J');
        assertEquals("chat.example", stored.get("host"));
        assertEquals("5222", stored.get("port"));
        configureJabber("carol", "", 0);
        assertEquals("carol@jabber.org", settings('J').get("login"));
        configureJabber("alice", "talk.example", 1);
        stored = settings('J');
        assertEquals("alice@talk.example", stored.get("login"));
        assertEquals("talk.example", stored.get("host"));
        assertEquals("5223", stored.get("port"));

        Form form = openConfigure('J');
        Phone.run(() -> {
            assertEquals("alice@talk.example", ((TextField) form.get(0)).getString());
            // The host sits at item 2 because item 1 holds the password.
            assertEquals("talk.example", ((TextField) form.get(2)).getString());
            assertEquals(1, ((ChoiceGroup) form.get(3)).getSelectedIndex());
        });
        Phone.press(form, "Back");

        int mark = Phone.gate.received().size();
        connect('J');
        // The login line carries host, port and the full login, in that order.
        assertTrue(Phone.receivedSince(mark, "Login tr(J)", "").contains("hst(talk.example) prt(5223) lgn(alice@talk.example)"));
    }

    @Test
    public void c_disconnectAllSignsBothOut() throws Exception {
        int mark = Phone.gate.received().size();
        // Refreshes the list's commands on the UI thread before one is pressed by its label.
        Phone.run(services::updateCommands);
        Phone.press(services, "Disconnect all");
        // Both services must be offline on the gate and the app must hold no connected service.
        closeAlert("All services are now disconnected.");
        Phone.receivedSince(mark, "ChS tr(I) st(offline)", "");
        Phone.receivedSince(mark, "ChS tr(J) st(offline)", "");
        assertFalse(Phone.ui(IMLoader.getTransport()::hasConnectedTransports));
        // After a sign-out, each row shows the status 6 image.
        assertSame(ImageStore.getStatusImage('I', (byte) 6), Phone.icon(services, Phone.name('I')));
        assertSame(ImageStore.getStatusImage('J', (byte) 6), Phone.icon(services, Phone.name('J')));
    }

    @Test
    public void d_connectAllSignsBothIn() throws Exception {
        int mark = Phone.gate.received().size();
        Phone.run(services::updateCommands);
        Phone.press(services, "Connect all");
        // Each service sends its own login line, so both are checked after the mark.
        Phone.waitUntil("both connected", 15000,
                () -> IMLoader.getTransport().isConnected('I') && IMLoader.getTransport().isConnected('J'));
        Phone.receivedSince(mark, "Login tr(I)", "");
        Phone.receivedSince(mark, "Login tr(J)", "");
        assertSame(ImageStore.getStatusImage('I', (byte) 1), Phone.icon(services, Phone.name('I')));
        assertSame(ImageStore.getStatusImage('J', (byte) 1), Phone.icon(services, Phone.name('J')));
    }

    @Test
    public void e_disconnectSendsOfflineForThatServiceOnly() throws Exception {
        int mark = Phone.gate.received().size();
        // Disconnect on one row sends offline with that row's login only, and 'J' stays connected.
        Phone.pressOn(services, "ICQ", "Disconnect");
        assertTrue(Phone.receivedSince(mark, "ChS tr(I)", "").contains("st(offline) lgn(2001)"));
        assertFalse(connected('I'));
        assertTrue(connected('J'));
        assertSame(ImageStore.getStatusImage('I', (byte) 6), Phone.icon(services, Phone.name('I')));
    }

    @Test
    public void f_wrongPasswordGivesConnectionFailed() throws Exception {
        // The login stays 2001 but the password changes, and the test expects the gate's refusal
        // to come back in an alert.
        Phone.configure('I', "2001", "wrong");
        // Selecting a disconnected row starts its connection.
        Phone.select(services, "ICQ");
        assertTrue(closeAlert("Connection to ICQ failed.").contains("Reason: Wrong password."));
        assertFalse(connected('I'));
        assertSame(ImageStore.getStatusImage('I', (byte) 6), Phone.icon(services, Phone.name('I')));
    }

    @Test
    public void g_signingInElsewhereIsReported() throws Exception {
        Phone.connect('I', "2001", "pw1");
        // A second client signing in with the same login and password must end the app's 'I'
        // session, and the alert must give that reason.
        Buddy other = Buddy.signIn(Phone.gate.tcpPort(), 'I', "2001", "pw1");
        closeAlert("Connection to ICQ failed. Reason: You are signed in to ICQ on another device.");
        assertFalse(connected('I'));
        assertSame(ImageStore.getStatusImage('I', (byte) 6), Phone.icon(services, Phone.name('I')));
        other.close();
    }

    private static boolean connected(char tr) throws Exception {
        // Read through Phone.ui, so the value comes from the UI thread.
        return Phone.ui(() -> IMLoader.getTransport().isConnected(tr));
    }

    private static Hashtable settings(char tr) throws Exception {
        return Phone.ui(() -> SettingsManager.getInstance().loadTransportSettings(tr));
    }

    private static Form openConfigure(char tr) throws Exception {
        // Phone.name turns the service letter into the row label that pressOn looks for.
        Phone.pressOn(services, Phone.name(tr), "Configure");
        return Phone.waitFor(TransportConfigDialog.class, 5000);
    }

    private static void configureJabber(String login, String host, int port) throws Exception {
        Form form = openConfigure('J');
        Phone.type(form, login, "jpw", host);
        // Item 3 is the port choice; index 0 or 1 picks 5222 or 5223 as b_ checks.
        Phone.run(() -> ((ChoiceGroup) form.get(3)).setSelectedIndex(port, true));
        Phone.press(form, "Save");
        Phone.waitFor(TransportList.class, 5000);
    }

    private static void connect(char tr) throws Exception {
        // Selecting the row starts the connection; the wait then allows 15 seconds for it.
        Phone.select(services, Phone.name(tr));
        Phone.waitUntil(Phone.name(tr) + " connected", 15000, () -> connected(tr));
    }

    /** Waits for the alert that says text, reads it and closes it with OK. */
    private static String closeAlert(String text) throws Exception {
        // Runs of whitespace are folded to one space before matching. So alert text that breaks as
        // "failed.\nReason" still matches the one-space "failed. Reason" that f_ and g_ pass.
        Phone.waitUntil("alert " + text, 15000, () -> Phone.current() instanceof GAlert
                && Phone.alertText(Phone.current()).replaceAll("\\s+", " ").contains(text));
        GAlert alert = (GAlert) Phone.current();
        String shown = Phone.alertText(alert).replaceAll("\\s+", " ");
        Phone.press(alert, "OK");
        // Waits until the alert is no longer current, so the next step cannot act on it.
        Phone.waitUntil("alert closed", 5000, () -> Phone.current() != alert);
        return shown;
    }
}
