package support;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import core.IMLoader;

import gate.GateStub;

/**
 * The MIDlet as its user runs it: started headless in MicroEmulator, in this JVM, against the gate
 * stand-in on loopback. One MIDlet per JVM (Surefire forks a JVM per test class).
 */
public class Phone {
    public static GateStub gate;

    /**
     * Starts the gate stand-in and the MIDlet; with tcpClosed the JAD's TCP/IP address is a closed
     * port, so the first run falls back to HTTP as the app does.
     */
    public static void start(boolean tcpClosed) throws Exception {
        File dir = File.createTempFile("phone", "");
        dir.delete();
        dir.mkdirs();
        gate = GateStub.start(0, 0, new File(dir, "installations.txt"));
        int tcp = tcpClosed ? GateStub.freePort() : gate.tcpPort();
        File jad = new File(dir, "im.jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: IM\nMIDlet-Version: 1.6\nMIDlet-Vendor: IM Developers\n"
                + "MIDlet-1: IM, /implus.png, core.IMLoader\nMIDlet-Jar-URL: im.jar\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\nCP-Date: 2026\n"
                + "GATE-URL: http://127.0.0.1:" + gate.httpPort() + "/gate\n"
                + "GATE-URL2: http://127.0.0.1:" + gate.httpPort() + "/gate\n"
                + "GATE-SOCK-URL: socket://127.0.0.1:" + tcp + "\n"
                + "GATE-SOCK-URL2: socket://127.0.0.1:" + tcp + "\n");
        w.close();
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", jad.getPath(), "core.IMLoader"});
    }

    /** Starts and takes the first run's way in: welcome notice, registration dialog, Try. */
    public static void startRegistered(boolean tcpClosed) throws Exception {
        start(tcpClosed);
        waitFor(visual.LicenceDialog.class, 20000);
        press("Try");
        waitUntil("the service list", 20000, () -> IMLoader.getVisualTrList().size() == 7);
    }

    public static Displayable current() {
        return IMLoader.getDisplay() == null ? null : IMLoader.getDisplay().getCurrent();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitUntil(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (c.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen: " + current());
            }
            Thread.sleep(50);
        }
    }

    /** Waits for a screen of the given type to be current, closing alerts (OK) on the way. */
    @SuppressWarnings("unchecked")
    public static <T> T waitFor(Class<T> type, long millis) throws Exception {
        waitUntil(type.getSimpleName(), millis, () -> {
            Displayable d = current();
            if (type.isInstance(d)) {
                return true;
            }
            if (d instanceof glib.GAlert && !type.isAssignableFrom(glib.GAlert.class)) {
                press(d, "OK");
            }
            return false;
        });
        return (T) current();
    }

    public static Vector commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    /** Chooses the command with this label on the current screen. */
    public static void press(String label) throws Exception {
        press(current(), label);
    }

    public static void press(Displayable d, String label) throws Exception {
        Vector cmds = commands(d);
        for (int i = 0; i < cmds.size(); i++) {
            Command c = (Command) cmds.elementAt(i);
            if (label.equals(c.getLabel())) {
                press(d, c);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    public static void press(Displayable d, Command c) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(d)).commandAction(c, d);
    }

    /** The text of the alert on screen: GAlert keeps it in lines. */
    public static String alertText(Displayable d) throws Exception {
        java.lang.reflect.Field f = glib.GAlert.class.getDeclaredField("alertTexts");
        f.setAccessible(true);
        StringBuffer sb = new StringBuffer();
        Vector lines = (Vector) f.get(d);
        for (int i = 0; i < lines.size(); i++) {
            sb.append(lines.elementAt(i)).append(' ');
        }
        return sb.toString();
    }
}
