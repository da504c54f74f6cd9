/*
 * Checks how gate lines build and change the contact list model and its view. Cle adds a contact,
 * St sets a status and a message, and Rem removes a contact; the tests then read back rows, info
 * lines and icons. One connection as account 1001 is made for the class, and the tests run in name
 * order on the same list, so contacts added earlier are the ones later tests count, sort, collapse
 * and reload. Test e disconnects and reconnects to check that the saved list comes back when its
 * hash matches.
 */
package jobs;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.ContactList;
import core.ContactListElement;
import core.IMLoader;
import support.Phone;
import util.ContactListStore;
import util.ImageStore;
import util.SettingsManager;
import visual.SettingsDialog;
import visual.TransportList;
import visual.VisualContactList;

/** The contact list from the gate, statuses, groups, sorting, online-only mode, saved list reused. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactListTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startRegistered(false);
        Phone.connect('I', "1001", "secret");
    }

    private static VisualContactList cl() {
        return IMLoader.getVisualCL();
    }

    private static List<String> rows() throws Exception {
        return Phone.rows(cl());
    }

    private static String info(String row) throws Exception {
        return Phone.info(cl(), row);
    }

    private static Image icon(String row) throws Exception {
        return Phone.icon(cl(), row);
    }

    /**
     * Asserts the image is non-null, so a later assertSame cannot pass by comparing two nulls.
     */
    private static Image statusIcon(byte st) {
        Image i = ImageStore.getStatusImage('I', st);
        assertNotNull(i);
        return i;
    }

    @Test
    public void a_contactsAndGroupsComeFromTheGate() throws Exception {
        Phone.fromGate("Cle tr(I) id(2001) nick(Ann) grpid(Friends)");
        Phone.fromGate("Cle tr(I) id(2002) nick(Bob) grpid(Friends)");
        // This Cle line carries end(true); the list view is awaited only after it.
        Phone.fromGate("Cle tr(I) id(2003) nick(Cid) end(true)");
        Phone.waitFor(VisualContactList.class, 10000);
        // The group info line reads online / total, here 0 of 2 before any St line.
        assertEquals("0 / 2 contacts", info("Friends"));
        assertEquals("Offline", info("Ann"));
        // Status 6 is offline; b shows the whole mapping from 1 to 6.
        assertSame(statusIcon((byte) 6), icon("Ann"));

        Phone.fromGate("St tr(I) id(2001) st(away) psm(At lunch)");
        // Away Ann now sorts ahead of offline Bob inside Friends.
        assertEquals(Arrays.asList("Friends", "Ann", "Bob"), rows().subList(0, 3));
        assertEquals("At lunch", info("Ann"));
        assertSame(statusIcon((byte) 2), icon("Ann"));
        assertSame(icon("Ann"), Phone.ui(() -> ImageStore.getImageByStatus(IMLoader.getContactList().getElement("I2001"))));
        Phone.fromGate("St tr(I) id(2002) st(online)");
        // With Bob online and Ann away, online sorts first. Cid has no group and is listed under
        // Undefined after Friends.
        assertEquals(Arrays.asList("Friends", "Bob", "Ann", "Undefined", "Cid"), rows());
        assertEquals("Online", info("Bob"));
        assertSame(statusIcon((byte) 1), icon("Bob"));
        assertEquals("2 / 2 contacts", info("Friends"));

        Phone.fromGate("Rem tr(I) id(2003)");
        assertEquals(Arrays.asList("Friends", "Bob", "Ann"), rows());
        // Removing the only ungrouped contact also removes the Undefined row.
        assertNull(Phone.ui(() -> IMLoader.getContactList().getElement("I2003")));

        // AOL has no busy image of its own: a busy AOL contact still gets an icon
        Phone.connect('A', "1001", "secret");
        Phone.fromGate("Cle tr(A) id(al) nick(Al)");
        Phone.fromGate("St tr(A) id(al) st(dnd)");
        assertNotNull(icon("Al"));
        // Removing Al leaves the rows exactly as they were before the second service connected.
        Phone.fromGate("Rem tr(A) id(al)");
        assertEquals(Arrays.asList("Friends", "Bob", "Ann"), rows());
    }

    @Test
    public void b_statusWordsMapBothWays() {
        // Status numbers 1 to 6 map to the protocol words and display names in these arrays.
        String[] words = {"online", "away", "dnd", "n/a", "invisible", "offline"};
        String[] names = {"Online", "Away", "DND", "N/A", "Invisible", "Offline"};
        for (byte st = 1; st <= 6; st++) {
            assertEquals(words[st - 1], ContactListElement.getProtocolStatus(st));
            assertEquals(st, ContactListElement.getInternalStatus(words[st - 1]));
            assertEquals(names[st - 1], ContactListElement.status2str(st));
        }
        // An unknown word maps to 6, offline.
        assertEquals(6, ContactListElement.getInternalStatus("sleeping"));
    }

    @Test
    public void c_countsOnlineOnlyModeAndSortOrders() throws Exception {
        Phone.fromGate("Cle tr(I) id(2004) nick(Abe) grpid(Friends)");
        Phone.fromGate("St tr(I) id(2004) st(dnd)");
        ContactList model = IMLoader.getContactList();
        Phone.run(() -> {
            // Ann (away), Bob (online) and Abe (dnd) all count as online, so the count is 3 of 3.
            assertEquals(3, model.getGroupSize("Friends"));
            assertEquals(3, model.getOnlineContactsNumber("Friends"));
            assertEquals(Arrays.asList("Friends", "Bob", "Ann", "Abe"), rows());

            // sortType 1 gives alphabetical order (Abe, Ann, Bob). sortType 0 gives status order:
            // Bob online, Ann away, Abe dnd.
            SettingsDialog.sortType = 1;
            cl().refresh();
            assertEquals(Arrays.asList("Friends", "Abe", "Ann", "Bob"), rows());
            SettingsDialog.sortType = 0;
            cl().refresh();
            assertEquals(Arrays.asList("Friends", "Bob", "Ann", "Abe"), rows());
        });

        Phone.fromGate("St tr(I) id(2001) st(offline)");
        Phone.run(() -> {
            assertEquals(2, model.getOnlineContactsNumber("Friends"));
            // Ann, now offline, drops to the end and the group count falls to 2 of 3.
            assertEquals(Arrays.asList("Friends", "Bob", "Abe", "Ann"), rows());
            assertEquals("2 / 3 contacts", info("Friends"));
            // Online-only mode hides Ann but keeps dnd Abe.
            SettingsDialog.isOnlineMode = true;
            cl().refresh();
            assertEquals(Arrays.asList("Friends", "Bob", "Abe"), rows());
            SettingsDialog.isOnlineMode = false;
            cl().refresh();
            assertEquals(Arrays.asList("Friends", "Bob", "Abe", "Ann"), rows());
        });
    }

    @Test
    public void d_groupsCollapseAndExpand() throws Exception {
        Phone.fromGate("Cle tr(I) id(2005) nick(Eve) grpid(Friends)");
        Phone.run(() -> {
            cl().setSelectedIndex(0);
            // Commands are rebuilt for the selected group row so that Collapse is offered.
            cl().updateCommands();
        });
        Phone.press(cl(), "Collapse");
        assertEquals(Arrays.asList("Friends"), rows());
        // arrow_right marks a collapsed group; arrow_down marks an expanded one.
        assertSame(ImageStore.getImage("arrow_right"), icon("Friends"));
        // removing a member of the collapsed group keeps the group and its other members
        Phone.fromGate("Rem tr(I) id(2005)");
        assertEquals(Arrays.asList("Friends"), rows());
        assertTrue(Phone.ui(() -> IMLoader.getContactList().hasGroup("Friends")));
        // Commands are rebuilt again so that Expand replaces Collapse.
        Phone.run(cl()::updateCommands);
        Phone.press(cl(), "Expand");
        assertEquals(Arrays.asList("Friends", "Bob", "Abe", "Ann"), rows());
        assertSame(ImageStore.getImage("arrow_down"), icon("Friends"));
    }

    @Test
    public void e_savedListComesBackWhenTheHashMatches() throws Exception {
        TransportList services = IMLoader.getVisualTrList();
        Phone.pressOn(services, "ICQ", "Disconnect");
        // After the gate confirms the offline status, the view is empty and three contacts are
        // saved for this service.
        Phone.received("ChS tr(I)", "st(offline)");
        Phone.run(() -> {
            assertEquals(0, cl().size());
            ContactListStore saved = SettingsManager.getInstance().loadCL('I');
            assertEquals(3, saved.getData().size());
            // Saved contacts match only the same service letter and login.
            assertTrue(IMLoader.getContactList().hasContacts('I', "1001"));
            assertFalse(IMLoader.getContactList().hasContacts('I', "1002"));
            assertFalse(IMLoader.getContactList().hasContacts('M', "1001"));
        });

        // The saved hash is read before reconnecting; the Login line must carry it as clehash.
        String hash = Phone.ui(() -> SettingsManager.getInstance().loadCleHash('I'));
        Phone.select(services, "ICQ");
        Phone.waitUntil("ICQ connected", 15000, () -> IMLoader.getTransport().isConnected('I'));
        Phone.received("Login tr(I)", "clehash(" + hash + ")");
        Phone.waitUntil("the saved contacts", 5000, () -> rows().containsAll(Arrays.asList("Ann", "Bob", "Abe"))
                && "0 / 3 contacts".equals(info("Friends")));
        Phone.run(() -> {
            // Four rows: the group and its three contacts. The group id survives the reload.
            assertEquals(4, cl().size());
            assertEquals("Friends", IMLoader.getContactList().getElement("I2001").getGroupID());
        });
    }

    @Test
    public void f_upFromTheAdvertLineShowsTheLastRow() throws Exception {
        for (int i = 0; i < 8; i++) {
            Phone.fromGate("Cle tr(I) id(300" + i + ") nick(N" + i + ") grpid(Friends)");
        }
        Phone.run(() -> {
            cl().setSelectedIndex(0);
            // From row 0, the first up press lands on the advert line and the second wraps to the
            // last row.
            cl().keyPressed(cl().getKeyCode(Canvas.UP));
            cl().keyPressed(cl().getKeyCode(Canvas.UP));
            int sel = cl().getSelectedIndex();
            assertEquals(cl().size() - 1, sel);
            // The last row's text must be among the strings shown for it.
            assertTrue(cl().getShownStrings(sel).contains(cl().getString(sel)));
        });
    }
}
