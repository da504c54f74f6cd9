package glib;

import javax.microedition.lcdui.Graphics;

/**
 * This interface contains methods that are for use in non-standard graphics
 * drawing mode.
 */
public interface PaintListener {
  /**
   * Sets this listeners screen.
   * @param gc screen to set.
   */
  void setScreen(GComponent gc);

  /**
   * Called on screen repaint.
   * @param g Graphics.
   */
  void screenRepainted(Graphics g);
}
