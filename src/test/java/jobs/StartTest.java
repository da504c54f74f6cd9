package jobs;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import core.IMLoader;
import support.Phone;
import util.SettingsManager;
import visual.LicenceDialog;

/** Jobs 1 and 2: the start over TCP/IP, the welcome notice, the registration dialog. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(false);
    }

    @Test
    public void a_firstRunShowsWelcomeThenRegistration() throws Exception {
        Phone.waitUntil("welcome", 20000, () -> Phone.current() instanceof glib.GAlert);
        assertTrue(Phone.alertText(Phone.current()).contains("Welcome"));
        Phone.waitFor(LicenceDialog.class, 5000);
        assertNull(SettingsManager.getInstance().getInstID());
    }

    @Test
    public void b_tryRegistersAndShowsTheServices() throws Exception {
        Phone.press("Try");
        Phone.waitUntil("service list", 20000, () -> IMLoader.getVisualTrList().size() == 7);
        assertEquals(15, SettingsManager.getInstance().getInstID().length());
        Phone.waitFor(visual.TransportList.class, 10000);
        assertTrue(Phone.gate.received().toString().contains("AskGateOpt lckey()"));
    }
}
