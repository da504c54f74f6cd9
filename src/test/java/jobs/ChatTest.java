/*
 * Tests chat and history end to end. Buddies signed in through the test gate exchange messages
 * with the phone's account 2001, and the tests check dialogs, unread marks, alerts, the composer
 * and stored history. Setup sets the history limit to 50, turns alerts on, and adds Bob, Carol and
 * Dave through the Add contact dialog, waiting until each is in the model. Tests run in name order
 * and build on each other: the dialogs opened and the messages stored early are the ones later
 * tests move between, close, view and trim. The UIQ and alert settings changed inside a test are
 * restored in finally blocks.
 */
package jobs;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import core.ContactListElement;
import core.IMLoader;
import glib.GDialog;
import glib.GList;
import glib.GTable;
import glib.MessageForm;
import history.HistoryDialog;
import history.HistoryMessage;
import support.Buddy;
import support.Phone;
import util.ImageStore;
import util.MessageManager;
import visual.ActiveChats;
import visual.AddContactDialog;
import visual.ConfirmDialog;
import visual.SettingsDialog;
import visual.VisualContactList;

/** Chat (receive, open, compose, send, open dialogs, active chats, close) and history (keep, view, clear, trim). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    /**
     * Bob (3001) and Carol (3002) are live buddies; Dave (3003) is only a list entry and never
     * signs in.
     */
    static Buddy bob, carol;
    /**
     * Looked up after connecting; holds each contact's dialog, the unread marks and the ring of
     * opened dialogs.
     */
    static MessageManager mm;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startRegistered(false);
        Phone.run(() -> {
            SettingsDialog.HISTORY_MAX_MESSAGE = 50;
            SettingsDialog.showAlert = true;
        });
        Phone.connect('I', "2001", "pw");
        mm = MessageManager.getInstance();
        bob = Buddy.signIn(Phone.gate.tcpPort(), 'I', "3001", "b");
        carol = Buddy.signIn(Phone.gate.tcpPort(), 'I', "3002", "c");
        for (String[] c : new String[][] {{"3001", "Bob"}, {"3002", "Carol"}, {"3003", "Dave"}}) {
            // Each add goes through the Add contact command on the connected service row. The loop
            // then waits up to 10 seconds for the contact to reach the model.
            Phone.pressOn(IMLoader.getVisualTrList(), Phone.name('I'), "Add contact");
            Form form = Phone.waitFor(AddContactDialog.class, 5000);
            Phone.type(form, c[0], c[1]);
            Phone.press(form, "Add user");
            Phone.waitUntil(c[1] + " in the list", 10000, () -> contact(c[0]) != null);
        }
    }

    /**
     * Contact keys are the service letter followed by the id, so 3001 is looked up as I3001.
     */
    static ContactListElement contact(String id) {
        return IMLoader.getContactList().getElement("I" + id);
    }

    static GDialog dialog(String id) throws Exception {
        // The manager keeps one dialog per contact; the tests compare it by identity with the
        // current screen.
        return Phone.ui(() -> (GDialog) mm.getMessageDialog(contact(id)));
    }

    static String text(GDialog d) throws Exception {
        // Joins the dialog's private history lines with no separator, so substring checks can
        // match text that runs across pieces.
        return String.join("", (Vector<String>) Phone.field(d, GDialog.class, "history"));
    }

    static Image icon(String name) throws Exception {
        return Phone.icon(IMLoader.getVisualCL(), name);
    }

    static Vector history(String id) throws Exception {
        // History is filed under the hash code of the contact key, for example the hash of I3001.
        return Phone.ui(() -> IMLoader.getHistoryManager().getTrHistory('I').getMessages(contact(id).getKey().hashCode()));
    }

    static boolean unread(String id) throws Exception {
        return Phone.ui(() -> mm.hasUnreadMessages(contact(id)));
    }

    static GDialog open(String name, String id) throws Exception {
        VisualContactList cl = Phone.waitFor(VisualContactList.class, 5000);
        Phone.pressOn(cl, name, "Open dialog");
        return shows(id);
    }

    static GDialog shows(String id) throws Exception {
        // Waits up to 5 seconds until that contact's own dialog is the current screen.
        Phone.waitUntil(id + "'s dialog", 5000, () -> Phone.current() == dialog(id));
        return dialog(id);
    }

    static String rows(List l) throws Exception {
        // Joins row strings with single spaces, for example Bob Carol Dave for the active chats.
        return Phone.ui(() -> String.join(" ", java.util.stream.IntStream.range(0, l.size()).mapToObj(l::getString).toArray(String[]::new)));
    }

    @Test
    public void a_receivedMessageGoesToDialogUnreadAlertAndHistory() throws Exception {
        bob.send("Msg tr(I) id(2001) text(Hi there)");
        Phone.waitUntil("the alert", 10000, () -> Phone.current() instanceof glib.GAlert);
        // With alerts on and no dialog open, one message gives an alert, the text in Bob's dialog,
        // an unread mark, a new-message entry under I3001 and the envelope icon.
        assertTrue(Phone.alertText(Phone.current()).contains("received a message from Bob"));
        assertTrue(text(dialog("3001")).contains("<Bob>: Hi there"));
        assertTrue(unread("3001"));
        assertTrue(Phone.ui(() -> mm.getNewMessages().containsKey("I3001")));
        assertSame(ImageStore.getImage("unread_message"), icon("Bob"));
        // The phone must acknowledge the message to the gate with a MsgAck line.
        Phone.received("MsgAck", "msgId(");
        HistoryMessage stored = (HistoryMessage) history("3001").elementAt(0);
        assertEquals("Hi there", stored.getMessage());
        // Type 1 marks a received message; c checks that a sent one is stored as type 2.
        assertEquals(1, stored.getType());
    }

    @Test
    public void b_openingTheDialogClearsTheUnreadMark() throws Exception {
        GDialog d = open("Bob", "3001");
        assertFalse(unread("3001"));
        // Opening the dialog removes both the unread mark and the envelope icon.
        assertNotSame(ImageStore.getImage("unread_message"), icon("Bob"));
        // a tap with no drag event between press and release opens the composer
        Phone.run(() -> {
            // The press and release at x 40, half the dialog's height, are sent in one UI run.
            MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(40, d.getHeight() / 2);
            MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(40, d.getHeight() / 2);
        });
        Phone.press(Phone.waitFor(MessageForm.class, 5000), "Back");
        shows("3001");
    }

    @Test
    public void c_composeWithTemplateAndSmileyAndSend() throws Exception {
        Phone.press(dialog("3001"), "Compose");
        MessageForm form = Phone.waitFor(MessageForm.class, 5000);
        Phone.run(() -> form.setString("Yo "));
        Phone.press(form, "Insert template");
        GList templates = Phone.waitFor(GList.class, 5000);
        // Template row 1 inserts the text checked below, including its trailing space.
        Phone.run(() -> templates.setSelectedIndex(1));
        Phone.press(templates, "Select");
        Phone.waitFor(MessageForm.class, 5000);
        assertTrue(Phone.ui(form::getString).contains("Bye! See you later. "));
        Phone.press(form, "Emoticons");
        GTable smileys = Phone.waitFor(GTable.class, 5000);
        Phone.run(() -> smileys.setSelectedIndex(1));
        Phone.press(smileys, "Select");
        Phone.waitFor(MessageForm.class, 5000);
        Phone.press(form, "Emoticons");
        GTable again = Phone.waitFor(GTable.class, 5000);
        // up from the top row wraps to the last smiley
        Phone.run(() -> again.keyPressed(again.getKeyCode(Canvas.UP)));
        Phone.press(again, "Select");
        Phone.waitFor(MessageForm.class, 5000);
        String typed = Phone.ui(form::getString).trim();
        assertTrue(typed, typed.startsWith("Yo ") && typed.contains(":-D :-O"));
        Phone.press(form, "Send");
        shows("3001");
        // Bob must receive exactly the trimmed form text.
        bob.waitFor("Msg tr(I)", "id(2001)", "text(" + typed + ")");
        assertTrue(text(dialog("3001")).contains("<You>: Yo"));
        // The newest entry is at index 0: the message just sent, ahead of Hi there from a.
        HistoryMessage stored = (HistoryMessage) history("3001").elementAt(0);
        assertEquals(typed, stored.getMessage());
        assertEquals(2, stored.getType());
    }

    @Test
    public void cb_uiqEnterKeyBecomesALineBreakAndOtherTextStays() throws Exception {
        // With isUIQ on, the Unicode paragraph separator becomes a line break, while the non-ASCII
        // letters and the euro sign are sent unchanged.
        Phone.run(() -> IMLoader.isUIQ = true);
        try {
            Phone.press(dialog("3001"), "Compose");
            MessageForm form = Phone.waitFor(MessageForm.class, 5000);
            Phone.run(() -> form.setString("Grüße\u2029€ 5"));
            Phone.press(form, "Send");
            shows("3001");
            // On the wire the line break is written as a backslash followed by n.
            bob.waitFor("Msg tr(I)", "text(Grüße\\n€ 5)");
        } finally {
            Phone.run(() -> IMLoader.isUIQ = false);
        }
    }

    @Test
    public void d_noUnreadMarkWhileTheDialogShowsAndNoAlertWhenOff() throws Exception {
        // Bob's dialog is still current from c, so the message shows at once and sets no unread
        // mark.
        bob.send("Msg tr(I) id(2001) text(Seen at once)");
        Phone.waitUntil("the text in the open dialog", 10000, () -> text(dialog("3001")).contains("Seen at once"));
        assertFalse(unread("3001"));
        // With alerts off, Carol's message only sets her envelope icon. After settle, Bob's dialog
        // must still be current.
        Phone.run(() -> SettingsDialog.showAlert = false);
        try {
            carol.send("Msg tr(I) id(2001) text(Quiet)");
            Phone.waitUntil("Carol's envelope", 10000, () -> icon("Carol") == ImageStore.getImage("unread_message"));
            Phone.settle();
            assertSame(dialog("3001"), Phone.current());
        } finally {
            Phone.run(() -> SettingsDialog.showAlert = true);
        }
    }

    @Test
    public void e_moveBetweenOpenDialogsAndActiveChats() throws Exception {
        Phone.press(dialog("3001"), "Back");
        // Selecting Carol opens her dialog and clears the unread mark left by d.
        Phone.select(Phone.waitFor(VisualContactList.class, 5000), "Carol");
        Phone.press(shows("3002"), "Back");
        assertFalse(unread("3002"));
        GDialog dave = open("Dave", "3003");
        // The ring order is Bob, Carol, Dave, so right from Dave wraps to Bob; next then gives
        // Carol and previous gives Bob again.
        Phone.run(() -> dave.keyPressed(dave.getKeyCode(Canvas.RIGHT)));
        shows("3001");
        Phone.run(mm::nextOpenedDialog);
        shows("3002");
        Phone.run(mm::previousOpenedDialog);
        Phone.press(shows("3001"), "Active chats");
        ActiveChats chats = Phone.waitFor(ActiveChats.class, 5000);
        // Active chats lists the dialogs in the order they were opened.
        assertEquals("Bob Carol Dave", rows(chats));
        // Row 1 is Carol.
        Phone.run(() -> chats.setSelectedIndex(1, true));
        Phone.press(chats, List.SELECT_COMMAND);
        shows("3002");
    }

    @Test
    public void f_closingDialogsLeavesTheRingAndActiveChats() throws Exception {
        GDialog carols = dialog("3002");
        Phone.press(carols, "Close dialog");
        // Closing Carol's dialog shows the next one in the ring, Dave's, and removes her from
        // active chats, leaving two opened contacts.
        GDialog daves = shows("3003");
        assertEquals("Bob Dave", rows(ActiveChats.getInstance()));
        assertEquals(2, (int) Phone.ui(() -> mm.getOpenedContacts().size()));
        Phone.press(daves, "Close dialog");
        // Closing the last open dialog returns to the contact list.
        Phone.press(shows("3001"), "Close dialog");
        Phone.waitFor(VisualContactList.class, 5000);
        assertEquals(0, (int) Phone.ui(() -> ActiveChats.getInstance().size()));
        // Asking again makes a new dialog object, so the closed one is not reused.
        assertNotSame(carols, dialog("3002"));
    }

    static String shown(Form f) throws Exception {
        // Joins the text of every StringItem in the form.
        return Phone.ui(() -> String.join("", java.util.stream.IntStream.range(0, f.size()).mapToObj(i -> ((StringItem) f.get(i)).getText()).toArray(String[]::new)));
    }

    @Test
    public void g_historyShowsAndClears() throws Exception {
        Phone.press(open("Bob", "3001"), "History");
        HistoryDialog h = Phone.waitFor(HistoryDialog.class, 5000);
        String shown = shown(h);
        // Entries are numbered from 1) with the sender and the text on separate lines, newest
        // first, so Seen at once comes before Hi there.
        assertTrue(shown, shown.startsWith("1) ") && shown.contains("Bob:\nSeen at once") && shown.contains("You:\nYo"));
        assertTrue(shown.indexOf("Seen at once") < shown.indexOf("Hi there"));
        Phone.press(h, "Clear history");
        Phone.press(Phone.waitFor(ConfirmDialog.class, 5000), "Yes");
        shows("3001");
        assertEquals(0, (int) Phone.ui(h::size));
        assertEquals(0, history("3001").size());
        // Clearing affects only Bob; Carol keeps her one received message, Quiet.
        assertEquals(1, history("3002").size());
        Phone.press(dialog("3001"), "History");
        // An empty history shows a single line of text.
        assertEquals("History is empty.", shown(Phone.waitFor(HistoryDialog.class, 5000)));
    }

    @Test
    public void h_historyIsTrimmedAtTheMaximum() throws Exception {
        // The limit of 4 counts messages across all contacts. Before the loop only Carol's Quiet
        // is stored, so m0 to m2 bring the total to 4 and each store from m3 on must trim. The
        // check after each store requires the just-stored message to survive the trim.
        Phone.run(() -> SettingsDialog.HISTORY_MAX_MESSAGE = 4);
        String[] ids = {"3001", "3002", "3003"};
        for (int i = 0; i < 12; i++) {
            String id = ids[i % 3], text = "m" + i;
            // Stored directly as a received message (type 1), without going through the gate.
            Phone.run(() -> IMLoader.getHistoryManager().storeMessage(contact(id), (byte) 1, text));
            int total = Phone.ui(() -> IMLoader.getHistoryManager().getTotalMessageCount());
            assertTrue("total " + total + " after m" + i, total <= 4);
            String stored = "m" + i;
            assertTrue(stored + " kept", ((Vector<?>) history(ids[i % 3])).stream()
                    .anyMatch(m -> stored.equals(((HistoryMessage) m).getMessage())));
        }
    }
}
