/*
 * Tests contact management against the test gate, using account 1001 and a live buddy, Ann (2001).
 * It covers a refused blank id, adding from the service list, the prompt when a stranger writes,
 * details, deleting a contact with its history, and answering authorization requests. Tests run in
 * name order and depend on each other: Ann is added in b, authorizes and sets a status in d, and
 * is deleted in e. The checks read both the screens and the lines the gate received.
 */
package jobs;

import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.IMLoader;
import glib.GAlert;
import support.Buddy;
import support.Phone;
import visual.AddContactDialog;
import visual.ConfirmDialog;
import visual.DetailsView;
import visual.SettingsDialog;
import visual.TransportList;
import visual.VisualContactList;

/** Add a contact (service list, stranger), delete it with its history, details; authorization requests. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    /**
     * Signed in as 2001 for the whole class, so later tests can send as her and wait for lines
     * addressed to her.
     */
    private static Buddy ann;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startRegistered(false);
        Phone.connect('I', "1001", "secret");
        ann = Buddy.signIn(Phone.gate.tcpPort(), 'I', "2001", "pw");
    }

    private static AddContactDialog openAddDialog() throws Exception {
        TransportList services = IMLoader.getVisualTrList();
        // Shows the service list first, so Add contact is reached from it whatever screen is
        // current.
        Phone.run(services::show);
        Phone.pressOn(services, "ICQ", "Add contact");
        return Phone.waitFor(AddContactDialog.class, 5000);
    }

    private static void selectContact(String nick) throws Exception {
        VisualContactList cl = Phone.waitFor(VisualContactList.class, 10000);
        Phone.run(() -> {
            cl.setSelectedIndex(Phone.indexOf(cl, nick));
            // Commands are rebuilt for the selected contact so that Details and Delete contact are
            // offered.
            cl.updateCommands();
        });
    }

    private static List<String> rows() throws Exception {
        return Phone.rows(IMLoader.getVisualCL());
    }

    private static String info(String row) throws Exception {
        return Phone.info(IMLoader.getVisualCL(), row);
    }

    private static String item(Form f, int i) throws Exception {
        return Phone.ui(() -> ((StringItem) f.get(i)).getText());
    }

    private static int history(String key) throws Exception {
        // Counts stored messages under the hash of a contact key such as I2001.
        return Phone.ui(() -> IMLoader.getHistoryManager().getTrHistory('I').getMessages(key.hashCode()).size());
    }

    @Test
    public void a_emptyIdIsRefused() throws Exception {
        AddContactDialog add = openAddDialog();
        // An id of two spaces counts as empty: an alert is shown and no Add line reaches the gate.
        Phone.type(add, "  ");
        Phone.press(add, "Add user");
        Phone.waitUntil("the alert", 5000, () -> Phone.current() instanceof GAlert);
        assertTrue(Phone.alertText(Phone.current()).contains("Please, enter correct ID."));
        Phone.press("OK");
        Phone.waitFor(AddContactDialog.class, 5000);
        assertFalse(Phone.gate.received().toString().contains("Add tr("));
    }

    @Test
    public void b_addContactFromTheServiceList() throws Exception {
        AddContactDialog add = openAddDialog();
        Phone.type(add, "2001", "Ann");
        Phone.press(add, "Add user");
        // The Add line carries the id, the nick and the phone's own login; Ann then receives an
        // authorization request naming 1001.
        Phone.received("Add tr(I)", "id(2001) nick(Ann) lgn(1001)");
        ann.waitFor("AReq tr(I) id(1001)");
        Phone.waitUntil("Ann listed", 5000, () -> rows().contains("Ann"));
        Phone.waitFor(VisualContactList.class, 5000);
        // Exactly one Add line, so a's refused attempt sent none.
        assertEquals(1, Phone.gate.received().stream().filter(l -> l.startsWith("Add ")).count());
    }

    @Test
    public void c_strangerWritesAndYesOpensTheAddDialog() throws Exception {
        Phone.run(() -> {
            SettingsDialog.isAllowReceiveNonCLmsgs = true;
            // sendMode must tell the gate ignoreNonCLMsg(false), so 2002's message reaches the
            // phone and prompts an add.
            IMLoader.getTransport().sendMode();
        });
        Phone.received("Mode", "ignoreNonCLMsg(false)");
        Buddy.signIn(Phone.gate.tcpPort(), 'I', "2002", "pw").send("Msg tr(I) id(1001) text(hello)");
        ConfirmDialog ask = Phone.waitFor(ConfirmDialog.class, 10000);
        assertEquals("Add user 2002 to contact list? ", item(ask, 0));
        Phone.press(ask, "Yes");
        AddContactDialog add = Phone.waitFor(AddContactDialog.class, 5000);
        // Yes opens the add dialog with the stranger's id already filled in.
        assertEquals("2002", Phone.ui(() -> ((TextField) add.get(0)).getString()));
        Phone.press(add, "Back");
        Phone.waitFor(VisualContactList.class, 5000);
    }

    @Test
    public void d_detailsShowNickIdServiceStatusAndMessage() throws Exception {
        // Ann authorizes and goes away; her info line then shows the status message.
        ann.send("ARes tr(I) id(1001) auth(true)");
        ann.send("ChS tr(I) st(away) psm(Busy day)");
        Phone.waitUntil("Ann away", 5000, () -> "Busy day".equals(info("Ann")));
        selectContact("Ann");
        Phone.press(IMLoader.getVisualCL(), "Details");
        DetailsView d = Phone.waitFor(DetailsView.class, 5000);
        // Details rows in order: nick, id, service name, status name and status message.
        assertEquals("Ann", item(d, 0));
        assertEquals("2001", item(d, 1));
        assertEquals("ICQ", item(d, 2));
        assertEquals("Away", item(d, 3));
        assertEquals("Busy day", item(d, 4));
        Phone.press(d, "Back");
        Phone.waitFor(VisualContactList.class, 5000);
    }

    @Test
    public void e_deleteContactAndItsHistory() throws Exception {
        // The limit is raised so Ann's message is stored, giving a history of 1 to delete.
        Phone.run(() -> SettingsDialog.HISTORY_MAX_MESSAGE = 50);
        ann.send("Msg tr(I) id(1001) text(see you)");
        Phone.waitUntil("history of Ann", 5000, () -> history("I2001") == 1);
        selectContact("Ann");
        Phone.press(IMLoader.getVisualCL(), "Delete contact");
        ConfirmDialog ask = Phone.waitFor(ConfirmDialog.class, 5000);
        assertEquals("Delete from contact list?", item(ask, 0));
        Phone.press(ask, "Yes");
        // Deleting sends Rem with her id and the login, removes her from the model and view, and
        // clears her history to 0.
        Phone.received("Rem tr(I)", "id(2001) lgn(1001)");
        Phone.waitUntil("Ann gone", 5000, () -> !rows().contains("Ann"));
        assertNull(Phone.ui(() -> IMLoader.getContactList().getElement("I2001")));
        assertEquals(0, history("I2001"));
    }

    @Test
    public void f_authorizationRequestsAllowedAndDenied() throws Exception {
        Buddy cat = Buddy.signIn(Phone.gate.tcpPort(), 'I', "2005", "pw");
        // An Add from another user to 1001 asks for permission. Yes sends ARes auth(true), and the
        // phone's online status then reaches cat.
        cat.send("Add tr(I) id(1001) nick(Me)");
        ConfirmDialog ask = Phone.waitFor(ConfirmDialog.class, 5000);
        assertEquals("Allow user 2005 to add you to his contact list? ", item(ask, 0));
        Phone.press(ask, "Yes");
        Phone.received("ARes tr(I)", "id(2005) auth(true)");
        cat.waitFor("St tr(I) id(1001)", "st(online)");

        Buddy dan = Buddy.signIn(Phone.gate.tcpPort(), 'I', "2006", "pw");
        dan.send("Add tr(I) id(1001) nick(Me)");
        // The second request is told apart from the first dialog by identity; answering No sends
        // auth(false).
        Phone.waitUntil("the second request", 5000, () -> Phone.current() instanceof ConfirmDialog && Phone.current() != ask);
        assertTrue(item((Form) Phone.current(), 0).contains("2006"));
        Phone.press("No");
        Phone.received("ARes tr(I)", "id(2006) auth(false)");
    }
}
