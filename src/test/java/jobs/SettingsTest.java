/*
 * Opens each page of the settings dialog from the service list, changes its items, saves, and
 * checks three things: the text of the save alert, the stored flags, and the SettingsDialog
 * statics after reload. The page helper picks the named entry and presses the list's select
 * command. The item helper finds a form item by the start of its label. The save helper presses
 * Save, reads the alert and goes back with OK. The tests depend on name order and start from the
 * service list; f_ runs last because it ends on the settings list instead.
 */
package jobs;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Phone;
import util.ResourceManager;
import util.SettingsManager;
import visual.SettingsDialog;
import visual.TransportList;

/** The settings pages network, interface, notification, history, advanced, wipe user information. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    private static TransportList services;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startRegistered(false);
        services = Phone.waitFor(TransportList.class, 10000);
    }

    private static boolean configured() throws Exception {
        return Phone.ui(() -> SettingsManager.getInstance().isTransportConfigured('I'));
    }

    /**
     * Marks every row whose text equals name and presses SELECT_COMMAND, all in one UI-thread run.
     * When no row matches, the loop selects nothing.
     */
    private static Form page(String name) throws Exception {
        Phone.press(services, "Settings");
        SettingsDialog settings = Phone.waitFor(SettingsDialog.class, 5000);
        Phone.run(() -> {
            for (int i = 0; i < settings.size(); i++) {
                if (name.equals(settings.getString(i))) {
                    settings.setSelectedIndex(i, true);
                }
            }
            Phone.press(settings, List.SELECT_COMMAND);
        });
        return Phone.waitFor(Form.class, 5000);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Item> T item(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i).getLabel() != null && form.get(i).getLabel().startsWith(label)) {
                return (T) form.get(i);
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Save on the page; returns the alert's text once it leads back to the service list. */
    private static String save(Form form) throws Exception {
        Phone.press(form, "Save");
        // alert() gives an empty string while the current screen is not a GAlert, so the poll
        // keeps waiting until the alert shows.
        Phone.waitUntil("saved alert", 5000, () -> alert().contains("Settings saved."));
        String text = alert();
        Phone.press("OK");
        // Every caller relies on being back on the service list, because page presses Settings
        // there.
        Phone.waitFor(TransportList.class, 5000);
        return text;
    }

    private static String alert() throws Exception {
        // Whitespace is folded the same way the expected texts are written.
        return Phone.current() instanceof glib.GAlert ? Phone.alertText(Phone.current()).replaceAll("\\s+", " ") : "";
    }

    private static void reload() throws Exception {
        // Calls getInstance again; afterwards the statics must match the stored values, and d_
        // proves this by clearing one of them first.
        Phone.run(() -> SettingsDialog.getInstance(services));
    }

    private static int flag(int id) throws Exception {
        return Phone.ui(() -> SettingsManager.getRMSFlag(id));
    }

    @Test
    public void a_networkTypeAndPollingRate() throws Exception {
        Form form = page("Network");
        Phone.run(() -> {
            ((ChoiceGroup) item(form, "Connection Type")).setSelectedIndex(1, true);
            ((TextField) item(form, "Server polling rate")).setString("25");
        });
        String text = save(form);
        // Trimmed because the alert text has its whitespace folded to single spaces.
        String restart = ResourceManager.instance.getString(ResourceManager.SD_RESTART).trim();
        assertTrue(text, text.contains("Polling rate is set to 10 min") && text.contains(restart));
        // Index 1 on the page is stored as connection type 0, the same value HttpStartTest reads
        // for HTTP.
        assertEquals(0, flag(SettingsDialog.CONNECTION_TYPE_ID));
        assertEquals(10, flag(SettingsDialog.PASSIVE_POLLING_RATE_ID));
        // 10 minutes is sent as pltime(600), 10 × 60 seconds, and held as 600000, 10 × 60 × 1000
        // milliseconds.
        Phone.received("Mode", "pltime(600)");
        reload();
        assertFalse(SettingsDialog.tcpip);
        assertEquals(600000, SettingsDialog.passivePollingRate);
    }

    @Test
    public void b_interfacePage() throws Exception {
        Form form = page("Interface");
        Phone.run(() -> {
            ((ChoiceGroup) item(form, "Online only mode")).setSelectedIndex(0, true);
            ((ChoiceGroup) item(form, "Sort contacts")).setSelectedIndex(SettingsDialog.SORTING_TYPE_ALPHABET, true);
            ((ChoiceGroup) item(form, "Show groups")).setSelectedIndex(0, false);
            ((ChoiceGroup) item(form, ResourceManager.instance.getString(ResourceManager.IM_THEME))).setSelectedIndex(2, true);
        });
        save(form);
        assertTrue(SettingsDialog.isOnlineMode);
        assertEquals(1, flag(SettingsDialog.ONLINE_MODE_ONLY_ID));
        assertEquals(0, flag(SettingsDialog.ENABLE_GROUPS_ID));
        reload();
        assertTrue(SettingsDialog.isOnlineMode);
        assertEquals(SettingsDialog.SORTING_TYPE_ALPHABET, SettingsDialog.sortType);
        assertFalse(SettingsDialog.enableGroups);
        assertEquals(2, SettingsDialog.theme);
    }

    @Test
    public void c_notificationPage() throws Exception {
        Form form = page("Notification");
        Phone.run(() -> {
            ((ChoiceGroup) item(form, "Alert message")).setSelectedIndex(0, true);
            ((ChoiceGroup) item(form, "Vibration")).setSelectedIndex(0, false);
            ((ChoiceGroup) item(form, "Play sound")).setSelectedIndex(2, true);
            ((Gauge) item(form, "Volume")).setValue(7);
            ((ChoiceGroup) item(form, "Action")).setSelectedIndex(2, true);
        });
        save(form);
        assertEquals(0, flag(SettingsDialog.SHOW_ALERT_ID));
        assertEquals(0, flag(SettingsDialog.VIBRATION_MODE_ID));
        reload();
        assertTrue(SettingsDialog.showAlert);
        assertFalse(SettingsDialog.vibration);
        assertEquals(2, SettingsDialog.sound);
        assertEquals(70, SettingsDialog.volume);
        assertEquals(2, SettingsDialog.onlineAlertType);
    }

    @Test
    public void d_historySizeIsCappedAt300() throws Exception {
        Form form = page("History");
        // 500 is entered and 300 is stored.
        Phone.run(() -> ((TextField) item(form, "Maximum history size")).setString("500"));
        save(form);
        assertEquals(300, flag(SettingsDialog.HISTORY_MAX_MESSAGE_ID));
        // Clearing the static first shows that the 300 after reload was read from storage and not
        // left over.
        Phone.run(() -> SettingsDialog.HISTORY_MAX_MESSAGE = 0);
        reload();
        assertEquals(300, SettingsDialog.HISTORY_MAX_MESSAGE);
    }

    @Test
    public void e_messagesFromStrangersReachTheGate() throws Exception {
        // The default allows such messages, which the gate sees as ignoreNonCLMsg(false). Clearing
        // the choice sends true.
        assertTrue(SettingsDialog.isAllowReceiveNonCLmsgs);
        Phone.received("Mode", "ignoreNonCLMsg(false)");
        Form form = page("Advanced");
        Phone.run(() -> ((ChoiceGroup) item(form, "Allow messages from users not")).setSelectedIndex(0, false));
        save(form);
        Phone.received("Mode", "ignoreNonCLMsg(true)");
        reload();
        assertFalse(SettingsDialog.isAllowReceiveNonCLmsgs);
    }

    @Test
    public void f_wipeUserInformationClearsLogins() throws Exception {
        Phone.configure('I', "3001", "secret");
        Phone.waitFor(TransportList.class, 5000);
        assertTrue(configured());
        Form form = page("Wipe User Information");
        // No keeps the stored login and returns to the settings list.
        Phone.press(form, "No");
        Phone.waitFor(SettingsDialog.class, 5000);
        assertTrue(configured());
        Phone.press("Back");
        Phone.waitFor(TransportList.class, 5000);
        form = page("Wipe User Information");
        // Yes clears the login and the stored settings of 'I', and the dialog then returns to the
        // settings list rather than the service list.
        Phone.press(form, "Yes");
        Phone.waitUntil("wiped alert", 5000, () -> alert().contains("User information successfully deleted"));
        assertFalse(configured());
        assertTrue(Phone.ui(() -> SettingsManager.getInstance().loadTransportSettings('I').isEmpty()));
        Phone.waitFor(SettingsDialog.class, 5000);
    }
}
