/*
 * Shows images in a grid drawn over a fixed 3x3 net, with one selected cell highlighted. Images
 * are kept in a Vector, and selectedCell indexes into it. Arrow keys, repeated keys and pointer
 * taps move selectedCell, wrapping past either end. FIRE or a tap calls select, which passes
 * selectedCell to every registered GListListener. The constructor stores itself in a static field,
 * so getInstance returns the most recently built table. setNumOfCellsInRow must be called before
 * painting or moving, because numOfCellsInRow starts at 0 and is used as an integer divisor.
 */
package glib;

import core.IMLoader;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import visual.SettingsDialog;

/**
 * This class represents a table.
 */
public class GTable extends GComponent {
  /**
   * The title's left inset is borderH / 2, which is 2 pixels. borderH is also the per-row padding
   * in getMaxCountOfVisibleStrings.
   */
  private final int borderH = 5;
  private final int borderV = 2;
  private int width;
  private int height;
  private int cellSize;
  private int numOfCellsInRow;
  /**
   * Used as the divisor for cell height, so it must stay above zero.
   */
  private int numOfSeenRows = 1;
  /**
   * Only oneUp and oneDown change this, so left and right moves leave it unchanged.
   */
  private int selectedRow = 0;
  private int selectedCell;
  private int numOfFirstSeen;

  private String title = "";
  private Vector elements;
  private int selbgcolor = LIGHT_YELLOW;
  private int seltextcolor = BLACK;

  private int talign = Graphics.LEFT;

  private int head_h;

  private Vector listeners = new Vector();

  public static final Command selectCmd = new Command("Select", IMLoader.softKey, 1);
  private static GTable instance;

  public GTable(String title, int cellSize) {
    // The title occupies this height, and the separator line is drawn at head_h + 1.
    head_h = Font.getFont(fface, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
    paintListener = null;
    // Makes getInstance return this table, which MessageForm's smiley listener relies on.
    instance = this;
    serviceRepaints();
    this.title = title;
    this.cellSize = cellSize;
    setTheme(SettingsDialog.theme);
    // The size is captured once here, and painting and pointer handling use these fields rather
    // than the current size.
    width = getWidth();
    height = getHeight();
    selectedCell = 0;
    selectedRow = 0;
    elements = new Vector();
    addCommand(selectCmd);
  }

  public static GTable getInstance() {
    if (instance == null) {
      return new GTable("", 25);
    }
    return instance;
  }

  /**
   * Any theme other than 0 to 3 leaves the colours as they were.
   */
  private void setTheme(int theme) {
    if (theme == 0) {
      setTextColor(BLACK);
      setSelTextColor(BLACK);
      setSelBGColor(LIGHT_YELLOW);
      setBackgroundColor(WHITE);
    } else if (theme == 1) {
      setTextColor(DARK_GREEN);
      setSelTextColor(WHITE);
      setSelBGColor(DARK_GREEN);
      setBackgroundColor(WHITE);
    } else if (theme == 2) {
      setTextColor(BLUE);
      setSelTextColor(WHITE);
      setSelBGColor(BLUE);
      setBackgroundColor(WHITE);
    } else if (theme == 3) {
      setTextColor(BLUE);
      setSelTextColor(GREY);
      setSelBGColor(DARK_BLUE);
      setBackgroundColor(DARK_BLUE);
    }
  }

  protected synchronized void append(Image imel) {
    elements.addElement(imel);
    repaint();
  }

  /**
   * Only indices 1 to size-1 are removed. Removing the last index also decrements selectedCell.
   */
  protected synchronized void delete(int num) {
    if (elements.size() <= 0) {
      return;
    }
    if ((num <= 0) || (num >= elements.size())) {
      return;
    }
    if (num == elements.size() - 1) {
      selectedCell--;
    }
    elements.removeElementAt(num);
    repaint();
  }

  /**
   * There is no bounds check here, so Vector throws if num is negative or greater than size.
   */
  protected synchronized void insert(int num, Image imel) {
    elements.insertElementAt(imel, num);
    repaint();
  }

  /**
   * Uses the same accepted range as delete; other indices are silently ignored.
   */
  protected synchronized void set(int num, Image imel) {
    if (elements.size() <= 0) {
      return;
    }
    if ((num <= 0) || (num >= elements.size())) {
      return;
    }
    elements.setElementAt(imel, num);
    repaint();
  }

  /**
   * For example, a height of 320 with a 15-pixel font gives 320 / (5 + 15) = 16.
   */
  public int getMaxCountOfVisibleStrings() {
    return getHeight() / (borderH + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight());
  }

  public void setNumOfCellsInRow(int n) {
    numOfCellsInRow = n;
  }

  /**
   * Clamps the request to the screen's capacity. For example, a count of 3 with a maximum of 16
   * keeps 3.
   */
  public synchronized void setVisibleCount(int count) {
    int maxCount = getMaxCountOfVisibleStrings();
    if (count < maxCount) {
      numOfSeenRows = count;
    } else {
      numOfSeenRows = maxCount;
    }
  }

  public synchronized int getVisibleCountOfRows() {
    return 3;
  }

  /**
   * Re-reading the theme makes a change in SettingsDialog.theme show the next time the table
   * appears.
   */
  protected void showNotify() {
    setTheme(SettingsDialog.theme);
    repaint();
  }

  public void paint(Graphics g) {
    g.setColor(WHITE);
    g.fillRect(0, 0, width, height);
    g.setColor(super.textcolor);
    g.setFont(Font.getFont(fface, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.drawString(title, borderH / 2, super.yofcomp + 1, Graphics.TOP | Graphics.LEFT);
    g.drawLine(0, head_h + 1, width, head_h + 1);
    drawTable(g);
    // The paint listener draws last, so an overlay such as GProgressBar appears on top of the
    // grid.
    if (paintListener != null) {
      paintListener.screenRepainted(g);
    }
  }

  private void drawTable(Graphics g) {
    g.setFont(Font.getFont(fface, super.fstyle, super.fsize));
    g.setColor(super.bgcolor);
    g.fillRect(0, head_h, width, height - head_h);
    // Example: width 240 with 3 cells per row gives cellWidth 80, and height 320 with 3 rows gives
    // 106. Element 4 then falls in column 1, row 1, so its cell starts at (80, 106).
    int cellWidth = width / numOfCellsInRow;
    int cellHeight = height / numOfSeenRows;
    for (int i = 0; i < elements.size(); i++) {
      int startX = (i % numOfCellsInRow) * cellWidth;
      int startY = (i / numOfCellsInRow) * cellHeight;
      if (i == selectedCell) {
        g.setColor(selbgcolor);
        // The selection square is cellSize wide and centred in its cell. With cellWidth 80 and
        // cellSize 25, the horizontal offset is (80 - 25) / 2 = 27.
        g.fillRect(startX + (width / numOfCellsInRow - this.cellSize) / 2, startY + (height / numOfSeenRows - this.cellSize) / 2, this.cellSize, this.cellSize);
        g.setColor(seltextcolor);
        g.drawRect(startX + (width / numOfCellsInRow - this.cellSize) / 2, startY + (height / numOfSeenRows - this.cellSize) / 2, this.cellSize, this.cellSize);
      }
      g.drawImage((Image) elements.elementAt(i), startX + cellWidth / 2, startY + cellHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
    drawNet(g);
  }

  /**
   * The net is always 3x3 with double lines at each third, whatever numOfCellsInRow and
   * numOfSeenRows are.
   */
  private void drawNet(Graphics g) {
    g.setColor(BLACK);
    int hStep = height / 3;
    g.drawLine(0, 1, width, 1);
    g.drawLine(0, hStep - 1, width, hStep - 1);
    g.drawLine(0, hStep + 1, width, hStep + 1);
    g.drawLine(0, 2 * hStep - 1, width, 2 * hStep - 1);
    g.drawLine(0, 2 * hStep + 1, width, 2 * hStep + 1);
    g.drawLine(0, 3 * hStep - 1, width, 3 * hStep - 1);

    int bHStep = width / 3;
    g.drawLine(0, 1, 0, height);
    g.drawLine(bHStep - 1, 1, bHStep - 1, height);
    g.drawLine(bHStep + 1, 1, bHStep + 1, height);
    g.drawLine(2 * bHStep - 1, 1, 2 * bHStep - 1, height);
    g.drawLine(2 * bHStep + 1, 1, 2 * bHStep + 1, height);
    g.drawLine(3 * bHStep + 1, 1, 3 * bHStep + 1, height);
  }

  public void setSelBGColor(int c) {
    selbgcolor = c;
  }

  public int getSelBGColor() {
    return selbgcolor;
  }

  public void setSelTextColor(int c) {
    seltextcolor = c;
  }

  public void setTextAlign(int align) {
    talign = align;
  }

  public void setTop(String title) {
    this.title = title;
    repaint();
  }

  public int getTextAlign() {
    return talign;
  }

  public synchronized int getSelectedIndex() {
    return selectedCell;
  }

  /**
   * Steps by the difference one cell at a time, so out-of-range targets wrap. For example, going
   * from 2 to 7 makes five oneRight calls.
   */
  public void setSelectedIndex(int selectedIndex) {
    moveSelectedIndex(selectedIndex - selectedCell);
    repaint();
  }

  private void moveSelectedIndex(int shift) {
    if (shift < 0) {
      for (int i = 0; i < -shift; i++) {
        oneLeft();
      }
    } else if (shift > 0) {
      for (int i = 0; i < shift; i++) {
        oneRight();
      }
    }
  }

  /**
   * Stepping left from index 0 wraps to the last element.
   */
  private void oneLeft() {
    if (selectedCell > 0) {
      selectedCell--;
    } else {
      selectedCell = elements.size() - 1;
    }
  }

  /**
   * Stepping right from the last element wraps to index 0.
   */
  private void oneRight() {
    if (selectedCell < elements.size() - 1) {
      selectedCell++;
    } else {
      selectedCell = 0;
    }
  }

  /**
   * In the top row, this jumps to the last element and sets selectedRow to the row count.
   */
  private void oneUp() {
    if (selectedRow > 0) {
      moveSelectedIndex(-numOfCellsInRow);
    } else {
      selectedCell = elements.size() - 1;
      selectedRow = elements.size() / numOfCellsInRow;
      if (elements.size() % numOfCellsInRow > 0) {
            selectedRow++;
        }
    }
  }

  /**
   * When the row equals the number of full rows and a partial row exists, the row count grows and
   * the selection moves back one row. Otherwise it moves forward one row through oneRight,
   * wrapping. For example, with 9 elements and 3 per row, 9 % 3 is 0, so moving down from cell 7
   * steps 8, 0, 1 and lands on 1.
   */
  private void oneDown() {
    if (selectedRow == elements.size() / numOfCellsInRow && elements.size() % numOfCellsInRow > 0) {
      selectedRow++;
      moveSelectedIndex(-numOfCellsInRow);
    } else {
      selectedRow++;
      moveSelectedIndex(numOfCellsInRow);
    }
  }

  public void addGListListener(GListListener l) {
    if (l == null) {
      return;
    }
    listeners.addElement(l);
  }

  public void removeGListListener(GListListener l) {
    listeners.removeElement(l);
  }

  public synchronized void keyPressed(int keyCode) {
    // On platforms whose name starts with "SE", key -11 calls doOnBack, and handling then
    // continues to the game-action checks.
    if (IMLoader.getInstance().platform != null && IMLoader.getInstance().platform.startsWith("SE")) {
      if (keyCode == -11) {
        doOnBack();
      }
    }

    // All four arrow moves are ignored when there are fewer than two elements.
    if (getGameAction(keyCode) == Canvas.DOWN) {
      if (elements.size() <= 1) {
        return;
      }
      oneDown();
      repaint();
      doOnDown();
    } else if (getGameAction(keyCode) == Canvas.UP) {
      if (elements.size() <= 1) {
        return;
      }
      oneUp();
      repaint();
      doOnUp();
    } else if (getGameAction(keyCode) == Canvas.LEFT || keyCode == -38) {
      if (elements.size() <= 1) {
        return;
      }
      oneLeft();
      repaint();
      doOnUp();
    } else if (getGameAction(keyCode) == Canvas.RIGHT || keyCode == -39) {
      if (elements.size() <= 1) {
        return;
      }
      oneRight();
      repaint();
      doOnUp();
    } else if (getGameAction(keyCode) == Canvas.FIRE || keyCode == -42) {
      select();
    }
  }

  public void keyRepeated(int keyCode) {
    // Holding a key repeats the same move or selection.
    keyPressed(keyCode);
  }

  public void keyReleased(int keyCode) {
    // Only the UP and DOWN keys trigger the release hook.
    if ((getGameAction(keyCode) == Canvas.DOWN) || (getGameAction(keyCode) == Canvas.UP)) {
      doOnArrowReleased();
    }
  }

  public String toString() {
    return "GTable";
  }

  public synchronized int getSize() {
    return elements.size();
  }

  /**
   * These hooks are empty here, so subclasses override them to react to navigation.
   */
  public void doOnRight() {
  }

  public void doOnLeft() {
  }

  public void doOnUp() {
  }

  public void doOnDown() {
  }

  public void doOnArrowReleased() {
  }

  public void doOnBack() {
  }
  protected PaintListener paintListener = null;

  public void setPaintListener(PaintListener p) {
    this.paintListener = p;
  }

  public void select() {
    // An empty table notifies nobody.
    if (elements.size() <= 0) {
      return;
    }
    for (int i = 0; i < listeners.size(); i++) {
      ((GListListener) listeners.elementAt(i)).listElementPressed(selectedCell);
    }
  }

  /**
   * Assumes a 3x3 grid. Example: width 240 and height 320 give a column width of 80 and a row
   * height of 106. A tap at (170, 230) gives row 2 and column 2, so index 8 is selected and then
   * chosen.
   */
  protected void pointerPressed(int xp, int yp) {
    int startY = height / 3;
    int step = width / 3;
    int n = yp / startY;
    setSelectedIndex(3 * n + xp / step);
    select();
  }
}
