/*
 * Draws a small animated progress bar under a line of centred text on a GComponent's screen.
 * GTable.paint calls screenRepainted through the PaintListener interface. Each call draws the text
 * and a frame, then a 4x4 block whose position advances by 4 on every paint. startAnimation runs a
 * Timer every 800 ms that repaints only the bar's rectangle. setScreen must be called before
 * painting or animating, because both read screen.
 */
package glib;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GProgressBar implements PaintListener {

    private String text = null;
    private Timer barTimer = null;
    private GComponent screen = null;
    private int blockCoord = 0;

    public GProgressBar(String text) {
        this.text = text;
    }

    /**
     * Requires setScreen to have been called.
     */
    public void screenRepainted(Graphics g) {
        g.setColor(screen.getTextColor());
        int screenWidth = screen.getWidth();
        int screenHeight = screen.getHeight();
        // Valid block offsets are 0, 4, …, 56, giving 15 positions. After the paint at 56 the
        // offset becomes 60, and the next paint resets it to 0.
        if (blockCoord >= 60) {
            blockCoord = 0;
        }
        g.setFont(Font.getFont(screen.fface, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(text, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
        g.setColor(GComponent.BLUE);
        g.drawRect(screenWidth / 2 - 30 - 1, screenHeight / 2 + 14, 61, 5);
        g.fillRect(screenWidth / 2 - 30 + blockCoord, screenHeight / 2 + 15, 4, 4);
        blockCoord += 4;
    }

    public void setScreen(GComponent screen) {
        this.screen = screen;
    }

    public void startAnimation() {
        if (!isPlaying()) {
            barTimer = new Timer();
            barTimer.schedule(new BarTask(this), 0l, 800l);
        }
    }

    public void pauseAnimation() {
        try {
            // If no timer is running, barTimer is null, and the exception thrown here is
            // swallowed.
            barTimer.cancel();
            barTimer = null;
        } catch (Exception e) {
            // NOP
        }
    }

    public void stopAnimation() {
        blockCoord = 0;
        pauseAnimation();
    }

    public boolean isPlaying() {
        return barTimer != null;
    }

    private static class BarTask extends TimerTask {

        private final GProgressBar progressBar;

        private BarTask(GProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void run() {
            progressBar.screen.repaint(progressBar.screen.getWidth() / 2 - 31, progressBar.screen.getHeight() / 2 + 14, 61, 5);
        }
    }
}
