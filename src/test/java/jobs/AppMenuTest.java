/*
 * Drives the application's menus on the emulated phone in one registered session started once for
 * the class: help topics and the support link, the About alert, the keypad lock, the advert line's
 * link, and Quit. The tests run in name order on the same service list. Tests a to c finish by
 * waiting for that list again so the next test starts from it. Quit runs last because it destroys
 * the MIDlet. Platform requests are checked through Phone.opened, which opens empties after each
 * match.
 */
package jobs;

import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import core.IMLoader;
import support.Phone;
import util.ResourceManager;
import visual.HelpMenu;
import visual.TransportList;

/** Help, About, keypad lock, the advert line's "Read more", Quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppMenuTest {
    /**
     * Captured once in start; each test presses this list's commands directly.
     */
    private static TransportList services;

    @BeforeClass
    public static void start() throws Exception {
        Phone.startRegistered(false);
        // Waits up to 10 seconds for the service list to become the current screen.
        services = Phone.waitFor(TransportList.class, 10000);
    }

    /**
     * The emulator's display access, used to send raw key events (press and repeat) to whatever
     * screen is current.
     */
    private static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Clears the record after a match, so a later call needs a new request; d relies on this to
     * check the same link twice.
     */
    private static void opens(String url) throws Exception {
        Phone.waitUntil("platformRequest of " + url, 5000, () -> Phone.opened.contains(url));
        Phone.opened.clear();
    }

    /**
     * Selection and select command happen in one UI run, so the press acts on the row just chosen.
     */
    private static void choose(HelpMenu help, int row) throws Exception {
        Phone.run(() -> {
            help.setSelectedIndex(row, true);
            Phone.press(help, javax.microedition.lcdui.List.SELECT_COMMAND);
        });
    }

    @Test
    public void a_helpShowsEachTopicAndOpensSupport() throws Exception {
        Phone.press(services, "Help");
        HelpMenu help = Phone.waitFor(HelpMenu.class, 5000);
        // Four rows: support at 0 and three topics at rows 1 to 3.
        assertEquals(4, (int) Phone.ui(help::size));
        for (int row = 1; row < 4; row++) {
            choose(help, row);
            Form topic = Phone.waitFor(Form.class, 5000);
            // Copied into an effectively final local so the lambda below can read it.
            int shown = row;
            Phone.run(() -> {
                assertEquals(help.getString(shown), topic.getTitle());
                // Topic row r shows resource HM_INTRO_TEXT + r - 1, so row 1 shows HM_INTRO_TEXT
                // itself and row 3 the resource two after it.
                assertEquals(ResourceManager.instance.getString(ResourceManager.HM_INTRO_TEXT + shown - 1), ((StringItem) topic.get(0)).getText());
            });
            Phone.press(topic, "Back");
            Phone.waitFor(HelpMenu.class, 5000);
        }
        // Row 0 is the support entry; choosing it makes a platform request for supportWapUrl
        // instead of showing a Form.
        Phone.run(() -> assertEquals(ResourceManager.instance.getString(ResourceManager.IMPLUS_SUPPORT), help.getString(0)));
        choose(help, 0);
        opens(ResourceManager.supportWapUrl);
        Phone.press(help, "Back");
        Phone.waitFor(TransportList.class, 5000);
    }

    @Test
    public void b_aboutNamesTheMidlet() throws Exception {
        Phone.press(services, "About");
        Phone.waitUntil("about", 5000, () -> Phone.current() instanceof glib.GAlert);
        // Whitespace runs are collapsed so line breaks in the alert text cannot split the phrases
        // checked below.
        String text = Phone.alertText(Phone.current()).replaceAll("\\s+", " ");
        assertTrue(text, text.contains("IM for Java v.1.6."));
        assertTrue(text, text.contains("IM Developers"));
        Phone.press("OK");
        Phone.waitFor(TransportList.class, 5000);
    }

    @Test
    public void c_keypadLockOpensOnlyOnHeldPound() throws Exception {
        Phone.press(services, "Block keypad");
        // The lock screen is a plain Canvas, not one of the app's GComponent screens.
        Phone.waitUntil("lock screen", 5000, () -> Phone.current() instanceof Canvas
                && !(Phone.current() instanceof glib.GComponent));
        Canvas lock = (Canvas) Phone.current();
        // A pound press, fire, and a held 1 must all leave the lock screen in place.
        keys().keyPressed(Canvas.KEY_POUND);
        keys().keyPressed(Phone.ui(() -> lock.getKeyCode(Canvas.FIRE)));
        keys().keyRepeated(Canvas.KEY_NUM1);
        Phone.settle();
        assertSame(lock, Phone.current());
        // Only a held (repeated) pound unlocks and returns to the service list.
        keys().keyRepeated(Canvas.KEY_POUND);
        Phone.waitFor(TransportList.class, 5000);
    }

    @Test
    public void d_readMoreOnTheAdvertLineOpensItsLink() throws Exception {
        Phone.run(() -> services.setSelectedIndex(0));
        // Up from row 0 moves onto the advert line, which then offers Read more.
        keys().keyPressed(Phone.ui(() -> services.getKeyCode(Canvas.UP)));
        Phone.waitUntil("Read more", 5000, () -> Phone.commands(services).stream()
                .anyMatch(c -> "Read more".equals(((javax.microedition.lcdui.Command) c).getLabel())));
        Phone.press(services, "Read more");
        opens("http://127.0.0.1/");
        // Fire on the advert line makes the same request as the Read more command.
        keys().keyPressed(Phone.ui(() -> services.getKeyCode(Canvas.FIRE)));
        opens("http://127.0.0.1/");
    }

    @Test
    public void e_quitEndsTheMidlet() throws Exception {
        Phone.press(services, "Quit");
        // The MIDlet's private destroyed flag is read by reflection to confirm that Quit ended it.
        java.lang.reflect.Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue("the MIDlet destroyed", destroyed.getBoolean(IMLoader.getInstance()));
    }
}
