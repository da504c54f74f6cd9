/*
 * Checks the MIDlet's storage as it runs in the emulator. The logon digest helpers are compared
 * with the JDK's own MD5. SettingsManager must round-trip transport settings, a contact-list hash
 * and a serialized ContactListStore, all under one service char.
 */
package jobs;

import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Phone;
import util.ContactListStore;
import util.ContactListStoreStruct;
import util.SettingsManager;
import util.Tools;
import visual.LicenceDialog;

/** The logon digest (MD5) and the record store's mix of plain and serialized settings. */
public class StorageTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(false);
        Phone.waitFor(LicenceDialog.class, 20000);
    }

    @Test
    public void digestIsTheMd5OfTheRealmAndPassword() throws Exception {
        assertEquals(md5("$1AbCdE$2123456789012345$3#"), Tools.getDigest("AbCdEfGhIjKlMnO", Tools.getImei()));
        assertEquals(md5("$1$2secret$3#"), Tools.getDigest("AbCdE", "secret"));
        // Ten characters per pass until 120, which is exactly twelve appends: an input longer than
        // one 64-byte MD5 block.
        StringBuilder twoBlocks = new StringBuilder();
        while (twoBlocks.length() < 120) {
            twoBlocks.append("0123456789");
        }
        assertEquals(md5(twoBlocks.toString()), Tools.calcDigestMD5(twoBlocks.toString()));
    }

    @Test
    public void contactListIsStoredNextToPlainSettings() throws Exception {
        // The saves and loads run on the app's event thread through Phone.run, while no gate line
        // is being handled.
        Phone.run(() -> {
            SettingsManager sm = SettingsManager.getInstance();
            Hashtable<String, Object> account = new Hashtable<>();
            account.put("login", "me@example.org");
            account.put("password", "s3cret");
            sm.saveTransportSettings('Y', account);
            ContactListStore saved = new ContactListStore("me@example.org");
            saved.add(new ContactListStoreStruct("ann@example.org", "Ann", "Friends"));
            saved.add(new ContactListStoreStruct("bob@example.org", "Bob", "Work"));
            sm.saveCL('Y', saved);
            sm.saveCleHash('Y', "1F2E3D");

            Hashtable settings = sm.loadTransportSettings('Y');
            assertEquals("me@example.org", settings.get("login"));
            assertEquals("s3cret", settings.get("password"));
            assertEquals("1F2E3D", sm.loadCleHash('Y'));
            ContactListStore loaded = sm.loadCL('Y');
            assertEquals("me@example.org", loaded.getLogin());
            assertEquals(2, loaded.getData().size());
            // Compares each pair by index, so the loaded list must keep the saved order as well as
            // each id, nick and group.
            for (int i = 0; i < 2; i++) {
                ContactListStoreStruct a = (ContactListStoreStruct) saved.getData().elementAt(i);
                ContactListStoreStruct b = (ContactListStoreStruct) loaded.getData().elementAt(i);
                assertEquals(a.getID() + a.getNick() + a.getGroup(), b.getID() + b.getNick() + b.getGroup());
            }
        });
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Hex of the UTF-8 bytes, two uppercase digits per byte, giving 32 characters for the
        // 16-byte digest.
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
