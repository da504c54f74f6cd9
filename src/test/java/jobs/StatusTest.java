/*
 * Changes the app's own status on service 'M' and checks it from three sides: the ChS line the
 * gate receives, the St line another client sees, and the app's current status, stored status,
 * status message and list icon. Setup connects 'M', signs in Buddy as a second account, has it add
 * the app's account, and accepts that request with Yes, so Buddy is authorised and sees status
 * changes. The tests run in name order: a_ sets away with a message, b_ disconnects and reconnects
 * to show that status is used at login, and c_ picks Offline.
 */
package jobs;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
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
import visual.ChangeStatusDialog;
import visual.ConfirmDialog;
import visual.TransportList;
import visual.VisualContactList;

/** Own status and status message over TCP/IP, remembered for the next connection; Offline disconnects. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusTest {
    private static TransportList services;
    private static Buddy buddy;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startRegistered(false);
        services = IMLoader.getVisualTrList();
        Phone.connect('M', "me@msn.example", "pw");
        buddy = Buddy.signIn(Phone.gate.tcpPort(), 'M', "bud@msn.example", "bpw");
        buddy.send("Add tr(M) id(me@msn.example) nick(Me) lgn(bud@msn.example)");
        // The add request from Buddy shows as a ConfirmDialog, and Yes answers it with auth(true).
        Phone.press(Phone.waitFor(ConfirmDialog.class, 15000), "Yes");
        Phone.received("ARes tr(M)", "id(bud@msn.example) auth(true)");
        // Buddy must see the app online before any test changes the status.
        buddy.waitFor("St tr(M) id(me@msn.example)", "st(online)");
    }

    @AfterClass
    public static void stop() throws Exception {
        buddy.close();
    }

    @Test
    public void a_awayWithMessageReachesGateAndContacts() throws Exception {
        int mark = Phone.gate.received().size();
        showServices();
        Phone.pressOn(services, "MSN", "Status");
        Form dialog = Phone.waitFor(ChangeStatusDialog.class, 5000);
        Phone.run(() -> {
            // Index 0 is preselected on a connected service. Index 1 gives st(away) and status 2.
            assertEquals(0, ((ChoiceGroup) dialog.get(0)).getSelectedIndex());
            ((ChoiceGroup) dialog.get(0)).setSelectedIndex(1, true);
            ((TextField) dialog.get(1)).setString("At lunch (back at 2)");
        });
        Phone.press(dialog, "Change");

        // Parentheses in the message are escaped with a backslash on the wire. In these Java
        // strings, "\\(" is one backslash followed by a parenthesis.
        assertTrue(Phone.receivedSince(mark, "ChS tr(M)", "").contains("st(away) psm(At lunch \\(back at 2\\))"));
        buddy.waitFor("St tr(M) id(me@msn.example)", "st(away)", "psm(At lunch \\(back at 2\\))");
        Phone.waitFor(TransportList.class, 5000);
        Phone.run(() -> {
            assertEquals(2, IMLoader.getTransport().getCurrentStatus('M'));
            assertSame(ImageStore.getStatusImage('M', (byte) 2), Phone.icon(services, Phone.name('M')));
            // Both the status and the message are stored, for b_ to use at the next login.
            assertEquals(2, SettingsManager.getInstance().getPrevStatus('M'));
            assertEquals("At lunch (back at 2)", SettingsManager.getInstance().getPSM('M'));
        });
    }

    @Test
    public void b_nextConnectLogsInWithTheRememberedStatus() throws Exception {
        Phone.pressOn(services, "MSN", "Disconnect");
        Phone.received("ChS tr(M) st(offline)", "lgn(me@msn.example)");
        buddy.waitFor("St tr(M) id(me@msn.example)", "st(offline)");

        int mark = Phone.gate.received().size();
        Phone.waitFor(TransportList.class, 5000);
        // Selecting the disconnected row connects it, and the login line must carry the stored
        // away status and message.
        Phone.select(services, "MSN");
        String login = Phone.receivedSince(mark, "Login tr(M)", "");
        assertTrue(login, login.contains("st(away)") && login.contains("psm(At lunch \\(back at 2\\))"));
        Phone.waitUntil("MSN connected", 15000, () -> IMLoader.getTransport().isConnected('M'));
        Phone.run(() -> {
            assertEquals(2, IMLoader.getTransport().getCurrentStatus('M'));
            assertSame(ImageStore.getStatusImage('M', (byte) 2), Phone.icon(services, Phone.name('M')));
        });
        buddy.waitFor("St tr(M) id(me@msn.example)", "st(away)");
    }

    @Test
    public void c_offlineDisconnectsTheService() throws Exception {
        int mark = Phone.gate.received().size();
        showServices();
        Phone.select(services, "MSN");
        Form dialog = Phone.waitFor(ChangeStatusDialog.class, 5000);
        Phone.run(() -> {
            // The dialog now opens with away, index 1, preselected after b_; index 5 is Offline.
            assertEquals(1, ((ChoiceGroup) dialog.get(0)).getSelectedIndex());
            ((ChoiceGroup) dialog.get(0)).setSelectedIndex(5, true);
        });
        Phone.press(dialog, "Change");

        assertTrue(Phone.receivedSince(mark, "ChS tr(M)", "").contains("st(offline)"));
        buddy.waitFor("St tr(M) id(me@msn.example)", "st(offline)");
        Phone.run(() -> {
            assertFalse(IMLoader.getTransport().isConnected('M'));
            assertSame(ImageStore.getStatusImage('M', (byte) 6), Phone.icon(services, Phone.name('M')));
            // The stored previous status stays 2, so going offline does not overwrite what is
            // remembered.
            assertEquals(2, SettingsManager.getInstance().getPrevStatus('M'));
        });
    }

    /** Goes back to the service list as the user does: OK on alerts, Services on the contact list. */
    private static void showServices() throws Exception {
        // Each poll presses at most one command, depending on the current screen, and then checks
        // for the service list. Since the press happens inside the wait's condition, it repeats
        // until the list is current or ten seconds pass.
        Phone.waitUntil("the service list", 10000, () -> {
            Displayable d = Phone.current();
            if (d instanceof VisualContactList) {
                Phone.press(d, "Services");
            } else if (d instanceof GAlert) {
                Phone.press(d, "OK");
            }
            return d == services;
        });
    }
}
