package support;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.device.ui.EventDispatcher;

import core.IMLoader;

import gate.GateStub;
import net.HttpPoster;
import net.HttpPosterListener;

/**
 * The MIDlet as its user runs it: started headless in MicroEmulator, in this JVM, against the gate
 * stand-in on loopback. One MIDlet per JVM (Surefire forks a JVM per test class).
 */
public class Phone {
    public static GateStub gate;
    /** The links the MIDlet asked the device to open (platformRequest), as the host reports them. */
    public static final Vector<String> opened = new Vector<>();
    /**
     * Held by the app's network thread while it handles a line from the gate, and by the tests
     * while they act on the app or read its state: they see each line handled wholly or not yet.
     */
    public static final Object LINES = new Object();

    /**
     * Starts the gate stand-in and the MIDlet; with tcpClosed the JAD's TCP/IP address is a closed
     * port, so the first run falls back to HTTP as the app does.
     */
    public static void start(boolean tcpClosed) throws Exception {
        // MicroEmulator reports a platformRequest as a message holding this text, followed by the
        // link.
        String request = "following URL: ";
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> {
            if (text != null && text.contains(request)) {
                opened.add(text.substring(text.indexOf(request) + request.length()).trim());
            }
        });
        // A temporary file is replaced by a directory of the same name, giving each run its own
        // folder.
        File dir = File.createTempFile("phone", "");
        dir.delete();
        dir.mkdirs();
        gate = GateStub.start(0, 0, new File(dir, "installations.txt"));
        // With tcpClosed a free port is used that nothing listens on, so connecting fails.
        int tcp = tcpClosed ? GateStub.freePort() : gate.tcpPort();
        File jad = new File(dir, "im.jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: IM\nMIDlet-Version: 1.6\nMIDlet-Vendor: IM Developers\n"
                + "MIDlet-1: IM, , core.IMLoader\nMIDlet-Jar-URL: im.jar\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\nCP-Date: 2026\n"
                + "GATE-URL: http://127.0.0.1:" + gate.httpPort() + "/gate\n"
                + "GATE-URL2: http://127.0.0.1:" + gate.httpPort() + "/gate\n"
                + "GATE-SOCK-URL: socket://127.0.0.1:" + tcp + "\n"
                + "GATE-SOCK-URL2: socket://127.0.0.1:" + tcp + "\n");
        w.close();
        // Record stores kept in memory: each JVM starts with no saved settings, as a first run.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", jad.getPath(), "core.IMLoader"});
    }

    /** Starts and takes the first run's way in: welcome notice, registration dialog, Try. */
    public static void startRegistered(boolean tcpClosed) throws Exception {
        start(tcpClosed);
        waitFor(visual.LicenceDialog.class, 20000);
        press("Try");
        waitUntil("the service list", 20000, () -> IMLoader.getVisualTrList().size() == 7);
        waitFor(visual.TransportList.class, 10000);
        // Lets events queued by the screen change run before the caller acts.
        settle();
    }

    public interface Task {
        void run() throws Exception;
    }

    /**
     * Runs q on the app's event thread, as the device runs keys and commands, after the events
     * queued so far and while no gate line is being handled; returns what q returns or throws.
     */
    @SuppressWarnings("unchecked")
    public static <T> T ui(Callable<T> q) throws Exception {
        // Already on the event thread: waiting for callSerially here would block the thread that
        // must run it.
        if (EventDispatcher.EVENT_DISPATCHER_NAME.equals(Thread.currentThread().getName())) {
            return q.call();
        }
        // Slot 0 holds the result, slot 1 whatever q threw.
        Object[] result = new Object[2];
        CountDownLatch done = new CountDownLatch(1);
        // Held while waiting, so no gate line is handled halfway through q.
        synchronized (LINES) {
            // Redone on each call because the poster exists only once the gate connection is made.
            watchLines();
            IMLoader.getDisplay().callSerially(() -> {
                try {
                    result[0] = q.call();
                } catch (Throwable t) {
                    result[1] = t;
                }
                done.countDown();
            });
            // Fifteen seconds without q finishing fails the test, naming the current screen.
            if (!done.await(15, TimeUnit.SECONDS)) {
                throw new AssertionError("the event thread is stuck; screen: " + IMLoader.getDisplay().getCurrent());
            }
        }
        // A caught throwable is rethrown on the calling thread as it was thrown.
        if (result[1] instanceof Exception) {
            throw (Exception) result[1];
        }
        if (result[1] != null) {
            throw (Error) result[1];
        }
        return (T) result[0];
    }

    /** The same for a step that returns nothing. */
    public static void run(Task t) throws Exception {
        ui(() -> {
            t.run();
            return null;
        });
    }

    /** Has the app's poster hand each gate line to the app while holding LINES. */
    private static void watchLines() throws Exception {
        // Before a connection there is no poster and so nothing to wrap.
        HttpPoster poster = IMLoader.getTransport() == null ? null : IMLoader.getTransport().getPoster();
        if (poster == null) {
            return;
        }
        Field f = poster.getClass().getDeclaredField("listener");
        f.setAccessible(true);
        HttpPosterListener app = (HttpPosterListener) f.get(poster);
        // Wrapped once only; a second wrap would just nest the lock.
        if (!(app instanceof Lines)) {
            f.set(poster, new Lines(app));
        }
    }

    private static class Lines implements HttpPosterListener {
        private final HttpPosterListener app;

        Lines(HttpPosterListener app) {
            this.app = app;
        }

        public void receiveHttpResponse(String s) {
            synchronized (LINES) {
                app.receiveHttpResponse(s);
            }
        }

        public boolean handleHttpError(String s) {
            synchronized (LINES) {
                return app.handleHttpError(s);
            }
        }
    }

    public static Displayable current() throws Exception {
        // Before the display exists there is no current screen.
        return IMLoader.getDisplay() == null ? null : ui(() -> IMLoader.getDisplay().getCurrent());
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until c holds, asking it on the event thread. */
    public static void waitUntil(String what, long millis, Condition c) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                // A RuntimeException, such as a screen not built yet, counts as not yet; other
                // exceptions end the wait.
                if (ui(c::holds)) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            // Checked after the attempt, so even a zero wait asks the condition once.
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
            // When waiting for a GAlert itself, alerts are left open.
            if (d instanceof glib.GAlert && !type.isAssignableFrom(glib.GAlert.class)) {
                press(d, "OK");
            }
            return false;
        });
        return (T) current();
    }

    /** Lets the display's event queue handle what is queued now, and what that queues in turn. */
    public static void settle() throws Exception {
        // The first pass runs what is queued; the second runs what that queued.
        run(() -> { });
        run(() -> { });
    }

    public static Vector commands(Displayable d) throws Exception {
        // getCommands is not public, so it is called by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return ui(() -> (Vector) m.invoke(d));
    }

    /** Chooses the command with this label on the current screen. */
    public static void press(String label) throws Exception {
        // current() runs on the event thread here, where ui calls it directly.
        run(() -> press(current(), label));
    }

    public static void press(Displayable d, String label) throws Exception {
        run(() -> {
            Vector cmds = commands(d);
            for (int i = 0; i < cmds.size(); i++) {
                Command c = (Command) cmds.elementAt(i);
                // The first command with the label is chosen.
                if (label.equals(c.getLabel())) {
                    press(d, c);
                    return;
                }
            }
            throw new AssertionError("no command " + label + " on " + d);
        });
    }

    /** Chooses the command as the device does, on the event thread. */
    public static void press(Displayable d, Command c) throws Exception {
        run(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d));
    }

    /** Selects the row with this text in a GList and presses it, as the select key does. */
    public static void select(glib.GList list, String row) throws Exception {
        run(() -> {
            list.setSelectedIndex(indexOf(list, row));
            press(list, javax.microedition.lcdui.List.SELECT_COMMAND);
        });
    }

    /** Moves the selection to the row, as the arrow keys do, and chooses a command it offers. */
    public static void pressOn(glib.GList list, String row, String label) throws Exception {
        run(() -> {
            list.setSelectedIndex(indexOf(list, row));
            // The commands a row offers are set when the arrow key is released.
            list.doOnArrowReleased();
            press(list, label);
        });
    }

    public static int indexOf(glib.GList list, String row) throws Exception {
        // Rows are matched on their whole text.
        int i = rows(list).indexOf(row);
        if (i < 0) {
            throw new AssertionError("no row " + row);
        }
        return i;
    }

    /** The service's name on the service list. */
    public static String name(char tr) {
        return IMLoader.getTransport().getTransportName(tr);
    }

    /** Types each text into the form's field of the same position, as the user does. */
    public static void type(javax.microedition.lcdui.Form form, String... texts) throws Exception {
        run(() -> {
            // Field i gets texts[i]; the form's first items must be TextFields in that order.
            for (int i = 0; i < texts.length; i++) {
                ((TextField) form.get(i)).setString(texts[i]);
            }
        });
    }

    /** Configure on the service list: login and password typed and saved. */
    public static void configure(char tr, String login, String password) throws Exception {
        pressOn(IMLoader.getVisualTrList(), name(tr), "Configure");
        javax.microedition.lcdui.Form form = waitFor(visual.TransportConfigDialog.class, 5000);
        // The login goes to the first field, the password to the second.
        type(form, login, password);
        press(form, "Save");
    }

    /** Configures the service and chooses it on the service list until the gate signs it in and the contact list shows. */
    public static void connect(char tr, String login, String password) throws Exception {
        configure(tr, login, password);
        select(IMLoader.getVisualTrList(), name(tr));
        waitUntil(name(tr) + " connected", 15000, () -> IMLoader.getTransport().isConnected(tr));
        waitFor(visual.VisualContactList.class, 10000);
        settle();
    }

    /** Waits until the gate stand-in has received a line starting with prefix and holding part. */
    public static String received(String prefix, String part) throws Exception {
        // Counts every line since the gate started, earlier ones included.
        return receivedSince(0, prefix, part);
    }

    /** The same, among the lines received after the first mark ones. */
    public static String receivedSince(int mark, String prefix, String part) throws Exception {
        String[] found = new String[1];
        waitUntil("gate to receive " + prefix + " " + part, 15000, () -> {
            java.util.List<String> lines = gate.received();
            // Lines before mark are skipped.
            for (String line : lines.subList(mark, lines.size())) {
                if (line.startsWith(prefix) && line.contains(part)) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Hands a gate line to the app as its poster does: off the event thread, holding LINES. */
    public static void fromGate(String line) throws Exception {
        synchronized (LINES) {
            watchLines();
            IMLoader.getTransport().new GateListener().processNextCommand(line);
        }
    }

    /** The text of the alert on screen: GAlert keeps it in lines. */
    public static String alertText(Displayable d) throws Exception {
        return ui(() -> {
            StringBuffer sb = new StringBuffer();
            // Each line is followed by a space, so the text ends with one.
            Vector lines = (Vector) field(d, glib.GAlert.class, "alertTexts");
            for (int i = 0; i < lines.size(); i++) {
                sb.append(lines.elementAt(i)).append(' ');
            }
            return sb.toString();
        });
    }

    /** A private field of the app's code, read as its screen uses it. */
    public static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return ui(() -> f.get(o));
    }

    /** The rows of a GList, top to bottom. */
    public static java.util.List<String> rows(glib.GList list) throws Exception {
        return ui(() -> {
            java.util.List<String> rows = new java.util.ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                rows.add(list.getString(i));
            }
            return rows;
        });
    }

    /** The icon a GList shows on the row with this text. */
    public static javax.microedition.lcdui.Image icon(glib.GList list, String row) throws Exception {
        // A row not on the list gives index -1 and an ArrayIndexOutOfBoundsException, not the
        // AssertionError of indexOf.
        return ui(() -> ((javax.microedition.lcdui.Image[]) field(list, glib.GList.class, "imarray"))[rows(list).indexOf(row)]);
    }

    /** The second line a GList shows for the row with this text. */
    public static String info(glib.GList list, String row) throws Exception {
        return ui(() -> ((String[]) field(list, glib.GList.class, "additionalList"))[rows(list).indexOf(row)]);
    }
}
