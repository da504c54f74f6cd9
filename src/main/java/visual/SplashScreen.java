/*
 * Shows a splash image centred on a white screen, then hands control to IMLoader's gate
 * connection. A timer task runs once at once and again every two seconds: its first run repaints,
 * its second starts the connection. Any key or pointer press, or an exception while painting,
 * starts the connection at once instead. initConnection cancels and drops the timer first, so no
 * further scheduled run follows.
 */
package visual;

import core.IMLoader;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.ImageStore;

public class SplashScreen extends Canvas {
    public static int screenWidth;
    public static int screenHeight;
    private int TIME_VIEW_SPLASH = 2000;
    private int halfHeight = 0;
    private static Image logos = null;
    private int halfWidth = 0;
    private Timer timer;

    public SplashScreen() {
        timer = new Timer();
        if (IMLoader.getDisplay().isColor()) {
            // Which image is used depends on the display's colour capability; paint skips the
            // image and shows only white while logos is null.
            logos = ImageStore.createImage("/im_color_splash.png");
        }else{
            logos = ImageStore.createImage("/im_mono_splash.png");
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        // Delay 0 and period 2000 ms: the first run raises count from 0 to 1 and repaints, and the
        // run about 2000 ms later sees count == 1 and connects, so the splash stays up for about
        // two seconds unless skipped.
        timer.schedule(new SplashScheduler(this), 0, TIME_VIEW_SPLASH);
    }

    public void paint(Graphics g) {
        try {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (logos != null) {
                g.drawImage(logos, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
            }
        } catch (Exception exc) {
            initConnection();
        }
    }

    public void keyPressed(int keyCode) {
        initConnection();
    }

    public void pointerPressed(int x, int y) {
        initConnection();
    }

    private void initConnection() {
        // The timer is cancelled only on the first call; later calls go straight to
        // initGateConnection.
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        IMLoader.getInstance().initGateConnection();
    }

    private static class SplashScheduler extends TimerTask {
        int count;

        private final SplashScreen screen;

        private SplashScheduler(SplashScreen splashScreen) {
            screen = splashScreen;
        }

        public void SplashScheduler() {
            count = 0;
        }

        public void run() {
            // first tick repaints, the second one starts the connection
            if (count == 1) {
                screen.initConnection();
            } else {
                try {
                    count++;
                } catch (Exception e) {
                }
                screen.repaint();
            }
        }
    }
}
