/*
 * Checks a start over HTTP: after the switch from TCP/IP, Try registers and then a contact is
 * added and messaged over the same connection. Setup signs in a second client, Buddy, as 2002 on
 * the stub's TCP port, and c_ waits on that client for the message the app sends. The buddy is
 * closed after all tests. The tests run in name order on one app session, so each one needs the
 * screen and state the one before it left.
 */
package jobs;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.IMLoader;
import glib.GDialog;
import glib.MessageForm;
import support.Buddy;
import support.Phone;
import util.SettingsManager;
import visual.AddContactDialog;
import visual.LicenceDialog;
import visual.SettingsDialog;
import visual.VisualContactList;

/** The start over HTTP: the fall-back from a closed TCP/IP port, Try, connecting and a chat carried by HTTP. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpStartTest {
    private static Buddy buddy;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(true);
        // The buddy must be signed in before c_ adds 2002 as a contact, so the message has
        // somewhere to go.
        buddy = Buddy.signIn(Phone.gate.tcpPort(), 'I', "2002", "pw2");
    }

    @AfterClass
    public static void stop() throws Exception {
        buddy.close();
    }

    @Test
    public void a_closedTcpPortFallsBackToHttp() throws Exception {
        Phone.waitUntil("the switch to HTTP", 20000, () -> "http".equals(IMLoader.getTransport().getPoster().getType()));
        Phone.waitFor(LicenceDialog.class, 20000);
        Phone.run(() -> {
            // After the fallback, the static flag and the stored connection type both read as
            // HTTP, which is stored as 0.
            assertFalse(SettingsDialog.tcpip);
            assertEquals(0, SettingsManager.getRMSFlag(SettingsDialog.CONNECTION_TYPE_ID));
        });
    }

    @Test
    public void b_tryRegistersOverHttp() throws Exception {
        Phone.press("Try");
        Phone.waitUntil("service list", 20000, () -> IMLoader.getVisualTrList().size() == 7);
        Phone.waitFor(visual.TransportList.class, 10000);
        String id = Phone.ui(() -> SettingsManager.getInstance().getInstID());
        // The installation id saved after Try is 15 characters long.
        assertEquals(15, id.length());
        // The gate must have seen the empty-key licence query and then a logon carrying that same
        // saved id.
        Phone.received("AskGateOpt lckey()", "");
        Phone.received("Id inst(" + id + ")", "");
    }

    @Test
    public void c_connectAddAndChatOverHttp() throws Exception {
        Phone.connect('I', "1001", "secret");
        Phone.press(IMLoader.getVisualTrList(), "Add contact");
        Form add = Phone.waitFor(AddContactDialog.class, 5000);
        // Fills the dialog's text fields in order: the number, then the nickname.
        Phone.type(add, "2002", "Bud");
        Phone.press(add, "Add user");
        VisualContactList contacts = Phone.waitFor(VisualContactList.class, 10000);
        // Polls the rows until Bud appears, which needs the add to go to the gate and back over
        // HTTP.
        Phone.waitUntil("the added contact", 15000, () -> Phone.rows(contacts).contains("Bud"));
        Phone.select(contacts, "Bud");
        Phone.press(Phone.waitFor(GDialog.class, 5000), "Compose");
        MessageForm compose = Phone.waitFor(MessageForm.class, 5000);
        Phone.run(() -> compose.setString("over http"));
        Phone.press(compose, "Send");
        // The buddy, connected over TCP, must receive the message as coming from 1001 with the
        // typed text.
        buddy.waitFor("Msg tr(I) id(1001)", "text(over http)");
    }
}
