package core;

import glib.GAlert;
import glib.GList;

import history.HistoryManager;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import net.HttpPooler;
import net.HttpPoster;
import net.TransportManager;

import util.ImageStore;
import util.MessageManager;
import util.ResourceManager;
import util.SettingsManager;

import visual.LicenceDialog;
import visual.SettingsDialog;
import visual.SplashScreen;
import visual.TransportList;
import visual.VisualContactList;

/**
 * The MIDlet: creates the model, the screens and the gate connection once, and gives every part
 * access to them.
 */
public class IMLoader extends MIDlet {
    public static int softKey = Command.SCREEN;
    public static int backKey = Command.BACK;
    /** Alerts with this timeout stay until the user closes them. */
    public static int NULL_TIMEOUT = 0;
    public static boolean isUIQ = false;
    public static boolean paused = false;

    private static IMLoader instance = null;
    private static Display display;
    private static TransportManager transport;
    private static ContactList contactList;
    private static VisualContactList visualCL;
    private static TransportList visualTrList;

    public String platform;
    public int midpVersion = 1;
    private boolean stopped = false;

    public IMLoader() {
        instance = this;
        platform = System.getProperty("microedition.platform");
        // Any platform string containing "UIQ" sets the flag. A device with no platform property
        // leaves it false.
        isUIQ = (platform != null) && (platform.indexOf("UIQ") != -1);
        try {
            // GameCanvas exists only on MIDP 2. Throwable is caught so that a missing class on
            // MIDP 1 leaves version 1.
            Class.forName("javax.microedition.lcdui.game.GameCanvas");
            midpVersion = 2;
        } catch (Throwable e) {
            midpVersion = 1;
        }
    }

    protected void startApp() {
        // startApp runs again after each pause. A non-null display means everything was already
        // built, so only the poster is woken.
        if (null != display) {
            paused = false;
            wakeUpIfSleeped();
            return;
        }
        display = Display.getDisplay(this);
        // Created first because the settings, the screens and the default group name all read
        // ResourceManager.instance.
        ResourceManager.instance = new ResourceManager();
        SettingsDialog.getInstance(null);
        ImageStore.loadStatusImages();
        GList.initImagesPosition();

        // The transport must exist before any registerNetListener call, since those calls reach it
        // through getTransport().
        transport = new TransportManager();
        contactList = new ContactList();
        visualTrList = new TransportList();
        visualCL = new VisualContactList();
        visualTrList.registerNetListener();
        contactList.registerNetListener();
        MessageManager.getInstance().registerNetListener();
        // The poster starts only after every net listener has been added.
        transport.getPoster().posterStart();

        setSafeCurrent(new SplashScreen());
    }

    protected void pauseApp() {
        paused = true;
    }

    /**
     * Stops the pooler and the poster, once.
     */
    protected void destroyApp(boolean unconditional) {
        // Runs once. shutDown calls it, and the platform may call it again. A null transport means
        // startApp never ran, so there is nothing to stop.
        if (null != transport && !stopped) {
            stopped = true;
            HttpPooler.getInstance().stop();
            transport.getPoster().abort();
        }
    }

    /**
     * Asks a new installation to register, otherwise logs on to the gate.
     */
    public void initGateConnection() {
        // A missing installation id means the app was never registered. The welcome alert then
        // leads to the licence dialog instead of a logon.
        if (null == SettingsManager.getInstance().getInstID()) {
            setSafeAlert(getProperty("MIDlet-Name"), ResourceManager.instance.getString(ResourceManager.WELCOME_STR), null,
                    AlertType.INFO, NULL_TIMEOUT, LicenceDialog.getInstance());
        } else {
            transport.logonToServer();
        }
    }

    /**
     * Disconnects the services when asked, stops the connection and ends the MIDlet.
     */
    public void shutDown(boolean disconnect) {
        // Services are disconnected only when asked and when at least one is connected.
        if (disconnect && null != transport && transport.hasConnectedTransports()) {
            transport.disconnectAll();
        }
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Lets the poster go on when it waits for the application to resume.
     */
    public void wakeUpIfSleeped() {
        if (!paused && null != transport) {
            HttpPoster poster = transport.getPoster();
            // notifyAll requires holding the poster's monitor. Nothing is woken while the MIDlet
            // is paused.
            synchronized (poster) {
                poster.notifyAll();
            }
        }
    }

    public String getProperty(String name) {
        return getAppProperty(name);
    }

    public MessageManager getMessageManager() {
        return MessageManager.getInstance();
    }

    public static IMLoader getInstance() {
        return instance;
    }

    public static Display getDisplay() {
        return display;
    }

    public static TransportManager getTransport() {
        return transport;
    }

    public static ContactList getContactList() {
        return contactList;
    }

    public static VisualContactList getVisualCL() {
        return visualCL;
    }

    public static TransportList getVisualTrList() {
        return visualTrList;
    }

    public static HistoryManager getHistoryManager() {
        return HistoryManager.getInstance();
    }

    public static void setSafeCurrent(Displayable d) {
        // A null screen is ignored, so the current screen stays.
        if (null != d) {
            display.setCurrent(d);
        }
    }

    /**
     * Shows a GAlert that goes on to next (the current screen when null) after timeout
     * milliseconds, or when closed.
     */
    public static void setSafeAlert(String title, String text, Image image, AlertType type, int timeout,
            Displayable next) {
        GAlert alert = new GAlert(title, text, image, type, next);
        alert.setTimeout(timeout);
        setSafeCurrent(alert);
    }

    /**
     * Shows the device's own Alert, which no other screen can hide before it is closed. With a
     * next screen, that screen is made current first and the alert put over it afterwards, so the
     * screen being replaced is hidden in the ordinary way (a GAlert then cancels its timer).
     */
    public static void setImportantAlert(String title, String text, Image image, AlertType type, int timeout,
            final Displayable next) {
        final Alert alert = new Alert(title, text, image, type);
        // A timeout of 0 or less, such as NULL_TIMEOUT, makes the alert stay until it is closed.
        alert.setTimeout(timeout > 0 ? timeout : Alert.FOREVER);
        if (null == next) {
            display.setCurrent(alert);
        } else {
            display.setCurrent(next);
            display.callSerially(new Runnable() {
                public void run() {
                    display.setCurrent(alert, next);
                }
            });
        }
    }

    /**
     * @return true when the device has the Mobile Media API for tones
     */
    public static boolean canSound() {
        try {
            Class.forName("javax.microedition.media.Manager");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * from must not be empty, or the loop never ends. Matches are replaced left to right without
     * overlap: "a.b.c" with "." -> "::" gives "a::b::c", and "aaa" with "aa" -> "b" gives "ba".
     */
    public static String replace(String s, String from, String to) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int index;
        while ((index = s.indexOf(from, start)) != -1) {
            sb.append(s.substring(start, index)).append(to);
            start = index + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }
}
