/*
 * Scrolling list canvas that keeps parallel arrays of row strings, row images and optional
 * second-line strings, and draws a header with the title and a banner description above a window
 * of rows. n counts the rows, sel is the selected row and start is the first visible row; append,
 * insert, delete and set rebuild or patch the arrays and repaint. paint draws the header and calls
 * selel, which draws the visible rows through drawlist, then overlays the highlighted selection
 * with its extra line and, for contact lists, a scrollbar. Key and pointer input feed doOnUp and
 * doOnDown, which also move focus onto the banner past either end; FIRE notifies each
 * GListListener with sel or opens the banner link. Arrow releases call the doOnArrowReleased hook,
 * sometimes after a half-second Timer delay.
 */
package glib;

import core.ContactListElement;
import core.IMLoader;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.Tools;
import util.banner.Banner;
import util.banner.BannerManager;

import visual.SettingsDialog;

public class GList extends GComponent {

    /**
     * Bit flags combined in the itype constructor argument; CONTACT_LIST and DOUBLE_ELEMENT are
     * tested by mask, but getMaxCountOfVisibleStrings compares type to SERVICE_LIST by equality,
     * so a service list must use exactly 2.
     */
    public static final int CONTACT_LIST = 1;
    public static final int SERVICE_LIST = 2;
    public static final int DOUBLE_ELEMENT = 4;
    /**
     * Left inset of the row background in contact lists, leaving the strip from x 1 to 3 for the
     * scrollbar.
     */
    private static final int borderH = 4;
    private static final int borderV = 2;
    /**
     * Image x positions for contact and other lists; both stay 0 until initImagesPosition is
     * called.
     */
    private static int imageX1;
    /**
     * Text x position; the unread star is drawn here and row text starts one '*' width further
     * right.
     */
    private static final int startOfString = 23;
    private static final int startOfLine = 8;
    private static int imageX2;
    protected PaintListener paintListener = null;
    private int w, h, n; //w - available width; h -available height; n - count of strings
    private int vc = 1; //visiblecount
    private int sel = 0; //selectedindex
    /**
     * Index of the first visible row; the selected row is normally kept between start and start +
     * vc - 1.
     */
    private int start;
    /**
     * Count of strings drawn by the last drawlist, reused in the scrollbar arithmetic.
     */
    private int stringNumber;
    /**
     * 0 or 1: whether the selected row's extra line is shown; reset by getShownStrings and read
     * afterwards by selel and drawGListImage.
     */
    private int numberOfAdditionalStrings;
    private String title = "";
    private String[] list;
    private String[] additionalList;
    private int selbgcolor = LIGHT_YELLOW;
    private int seltextcolor = BLACK;
    private int talign = Graphics.LEFT;
    private Image[] imarray;
    private Vector listeners = new Vector();
    /**
     * Scratch references to the old arrays while they are copied into resized ones.
     */
    private String[] buf;
    private String[] additionalBuf;
    private Image imbuf[];
    private int head_h = 2 * Font.getFont(fface, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + 5; //высота верхней панельки
    private int sb_pos = 1; // global position of scrollbar
    private int type = CONTACT_LIST;
    private boolean isListWithAdditions;
    private boolean isContactListType;
    /**
     * Non-null while a deferred doOnArrowReleased is scheduled.
     */
    private Timer uclTimer;
    protected boolean isFocusOnAdverts = false;
    protected Banner currentBanner;
    private int pointerY;
    /**
     * Set to 1 on press; each drag step ORs in 0x08 or 0x02, so any drag makes it differ from 1
     * and the release is not treated as a tap.
     */
    private byte wasDragged;
    protected Command readMore;
    /**
     * Slider height from the last paint, used by pointer hit tests on the scrollbar.
     */
    int cur_h;

    public GList(String title, int itype) {

        serviceRepaints();
        setTheme(SettingsDialog.theme);
        this.title = title;
        type = itype;
        isListWithAdditions = false;
        isContactListType = false;
        if ((itype & DOUBLE_ELEMENT) > 0) {
            isListWithAdditions = true;
        }//double element type
        if ((itype & CONTACT_LIST) > 0) {
            isContactListType = true;
        }//contact list type
        // Width and height are read once here; paint keeps using these values.
        h = getHeight();
        w = getWidth();
        n = 0;
        // Length-1 arrays while n is 0; the first append copies no entries, so the empty slot is
        // dropped.
        list = new String[1];
        if (isListWithAdditions) {
            additionalList = new String[1];
        }
        imarray = new Image[1];
        updateBanner(); // show advert in top panel
    }

    /**
     * Must run before images are drawn; with imageX1 = 11, contact lists draw images at x 11 and
     * other lists at x 8.
     */
    public static void initImagesPosition() {
        imageX1 = 11;
        imageX2 = imageX1 - 3;
    }

    /**
     * Themes 0 to 3 are known; any other value leaves the current colours as they are.
     */
    private void setTheme(int i) {
        if (i == 0) {
            setTextColor(BLACK);
            setSelTextColor(BLACK);
            setSelBGColor(LIGHT_YELLOW);
            setBackgroundColor(WHITE);
        } else if (i == 1) { // green
            setTextColor(DARK_GREEN);
            setSelTextColor(WHITE);
            setSelBGColor(DARK_GREEN);
            setBackgroundColor(WHITE);
        } else if (i == 2) { //blue
            setTextColor(BLUE);
            setSelTextColor(WHITE);
            setSelBGColor(BLUE);
            setBackgroundColor(WHITE);
        } else if (i == 3) { //dark blue
            setTextColor(BLUE);
            setSelTextColor(GREY);
            setSelBGColor(DARK_BLUE);
            setBackgroundColor(DARK_BLUE);
        }
    }

    protected void append(String r, javax.microedition.lcdui.Image i) {
        append(r, null, i);
    }

    /**
     * Grows every array by one, copying the first n entries, so each append costs O(n);
     * additionalList is only grown when r2 is non-null.
     */
    protected synchronized void append(String r, String r2, javax.microedition.lcdui.Image i) {
        buf = list;
        imbuf = imarray;
        list = new String[n + 1];
        imarray = new Image[n + 1];
        System.arraycopy(buf, 0, list, 0, n);
        System.arraycopy(imbuf, 0, imarray, 0, n);
        list[n] = r;

        imarray[n] = i;
        if (r2 != null) {
            additionalBuf = additionalList;
            additionalList = new String[n + 1];
            System.arraycopy(additionalBuf, 0, additionalList, 0, n);
            additionalList[n] = r2;
        }
        // sel is -1 only after delete emptied the list, so the first row added afterwards becomes
        // selected.
        if (sel == -1) {
            sel = n;
        }
        n++;
        repaint();
    }

     /**
      * Indexes outside 0..n-1 are ignored; rows after s shift down one, and a sel above s is left
      * unchanged, so it then points at the following entry.
      */
     protected synchronized void delete(int s) {
        if (size() > 0) {
            if (s >= 0 && s < size()) {
                buf = list;
                imbuf = imarray;
                list = new String[n - 1];
                imarray = new Image[n - 1];
                for (int k = 0; k < n; k++) {
                    if (k < s) {
                        list[k] = buf[k];
                        imarray[k] = imbuf[k];
                    } else if (k > s) {
                        list[k - 1] = buf[k];
                        imarray[k - 1] = imbuf[k];
                    }
                }
                if (isListWithAdditions) {
                    additionalBuf = additionalList;
                    additionalList = new String[n - 1];
                    for (int k = 0; k < n; k++) {
                        if (k < s) {
                            additionalList[k] = additionalBuf[k];
                        } else if (k > s) {
                            additionalList[k - 1] = additionalBuf[k];
                        }
                    }

                }
                n--;
                // Pulls the window back when it runs past the end, e.g. start 5, vc 4 and new n 6
                // gives 9 > 8, so start becomes 4.
                if (start > 0 && start + vc > n + 2) {
                    start--;
                }
                // When the selected last row was removed, selection moves to the new last row and
                // start is set so it ends the window, e.g. n 10 and vc 4 give start 7.
                if (sel >= n) {
                    if (n > 0) {
                        start = n - vc + 1 > 0 ? n - vc + 1 : 0;
                        sel = (sel == n) ? (n - 1) : n;
                    } else {
                        sel = -1;
                    }
                }
                repaint();
            }
        }
    }

    /**
     * Each delete(0) rebuilds the arrays and repaints; the loop ends with sel at -1.
     */
    protected synchronized void deleteAll() {
        while (size() > 0) {
            delete(0);
        }

    }

    protected void insert(int i, String r, Image iar) {
        insert(i, r, null, iar);
    }

    /**
     * i must lie in 0..n or arraycopy throws; sel is not shifted when a row is inserted before it.
     */
    protected synchronized void insert(int i, String r, String r2, Image iar) {

        buf = list;
        imbuf = imarray;
        list = new String[n + 1];
        imarray = new Image[n + 1];
        System.arraycopy(buf, 0, list, 0, i);
        System.arraycopy(imbuf, 0, imarray, 0, i);
        list[i] = r;
        imarray[i] = iar;
        System.arraycopy(buf, i, list, i + 1, n - i);
        System.arraycopy(imbuf, i, imarray, i + 1, n - i);
        //add additional list
        if (r2 != null) {
            additionalBuf = additionalList;
            additionalList = new String[n + 1];
            System.arraycopy(additionalBuf, 0, additionalList, 0, i);
            additionalList[i] = r2;
            System.arraycopy(additionalBuf, i, additionalList, i + 1, n - i);
        }
        if (sel == -1) {
            sel = n;
        }
        n++;
        // Scrolls one row down if sel now falls past the last visible slot.
        if (start + vc <= sel) {
            start++;
        }
        repaint();
    }

    protected void set(int i, String r, Image iar) {
        set(i, r, null, iar);
    }

    /**
     * Replaces a row in place; a null r2 keeps the old extra line, while the image is always
     * replaced, even by null.
     */
    protected synchronized void set(int i, String r, String r2, Image iar) {
        if (size() > 0) {
            if (i >= 0 && i < size()) {
                list[i] = r;
                if (r2 != null) {
                    additionalList[i] = r2;
                }
                imarray[i] = iar;
                repaint();
            }
        }
    }

    /**
     * Rows that fit the height, e.g. height 320 and font height 15 give 320 / 20 = 16; a service
     * list instead shows one row per transport plus one.
     */
    public int getMaxCountOfVisibleStrings() {
        if (type != SERVICE_LIST) {
            return (getHeight() / (5 + Font.getFont(fface, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight()));
        }
        return IMLoader.getVisualTrList().size() + 1;
    }

    /**
     * The argument is ignored; vc is recomputed, and until this runs vc stays 1.
     */
    public synchronized void setVisibleCount(int i) {
        vc = getMaxCountOfVisibleStrings();
    }

    public synchronized int getVisibleCount() {
        return (vc);
    }

    /**
     * Reapplies the theme so a settings change shows the next time the list is displayed.
     */
    protected void showNotify() {
        setTheme(SettingsDialog.theme);
        repaint();
    }

    /**
     * The title sits at the top, a rule one small-bold line below, and the banner description
     * under it, in blue when focus is on the banner.
     */
    public void paint(Graphics g) {
        int y = Font.getFont(fface, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
        g.setColor(WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(textcolor);
        g.setFont(Font.getFont(fface, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(title, startOfLine, yofcomp + 1, Graphics.TOP | Graphics.LEFT);
        g.drawLine(7, y + 2, w - 7, y + 2);
        g.setFont(Font.getFont(fface, Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM));
        g.setColor(isFocusOnAdverts ? BLUE : BLACK);
        if (null != currentBanner) {
            g.drawString(currentBanner.getDescription(), startOfLine, y + 3, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(BLACK);
        // Rows are drawn only when vc is non-zero, since row heights divide by vc.
        if (list != null && vc != 0) {
            selel(sel, g);
        }
        if (paintListener != null) {
            paintListener.screenRepainted(g);
        }
    }

    /**
     * Clears the row area below the header with bgcolor and draws each shown string at slot i; b
     * controls whether images are drawn.
     */
    private void drawlist(int selIndex, boolean b, Graphics g) {
        g.setFont(Font.getFont(fface, fstyle, fsize));
        g.setColor(bgcolor);
        int x = isContactListType ? borderH : 0;
        g.fillRect(x, head_h + 2, w - x, h - (head_h + 2));
        Vector shownStrings = getShownStrings(selIndex);
        stringNumber = shownStrings.size();
        String listString;
        Font font;
        for (int i = 0; i < stringNumber; i++) {
            listString = (String) shownStrings.elementAt(i);
            if (listString != null) {
                font = g.getFont();
                drawGListString(g, listString, i, textcolor, talign);
                drawGListImage(g, start, i, selIndex, b);
                g.setFont(font);
            }
        }
    }

    /**
     * Cuts the string so it plus the star and "..." fit; row y is head_h + 2 + h / (8 * vc) + i *
     * rowHeight, with rowHeight = (h - head_h - 2) / vc, e.g. h 320, head_h 35 and vc 8 put slot 2
     * at 37 + 5 + 70 = 112.
     */
    public void drawGListString(Graphics g, String listString, int i, int color, int align) {
        String fullString = listString;
        int visibleCharsNumber = cutStringToDisplayWidth(g.getFont(), listString, w - startOfString - g.getFont().charWidth('*') - 3 * g.getFont().charWidth('.'));
        if (visibleCharsNumber != listString.length()) //string was cut - add ...
        {
            listString = listString.substring(0, visibleCharsNumber) + "...";
        }
        int ly = head_h + 2 + h / (8 * vc) + i * ((h - (head_h + 2)) / vc);//y offset
        if (align == Graphics.LEFT) {
            g.setColor(color);
            g.drawString(listString, startOfString + g.getFont().charWidth('*'),
                    head_h + 2 + h / (8 * vc) + i * ((h - (head_h + 2)) / vc), align | Graphics.TOP);
            // The group lookup uses the full, uncut string, so truncation does not hide the red
            // unread star.
            if (IMLoader.getContactList().hasGroup(fullString)) {
                if (IMLoader.getContactList().getGroupByName(fullString).hasUnreadMessages()) {
                    g.setColor(RED);
                    g.drawString("*", startOfString, ly, align | Graphics.TOP);
                }
            }
        }
        // Centred rows are drawn at w / 2 + 8 without a star; other alignments draw no text.
        if (align == Graphics.HCENTER) {
            g.setColor(color);
            g.drawString(listString, w / 2 + 8,
                    ly, align | Graphics.TOP);
        }
    }

    /**
     * An image is only drawn when b is true. Rows below the selected element selIndex are pushed
     * down by the number of additional rows.
     */
    public void drawGListImage(Graphics g, int start, int i, int selIndex, boolean b) {
        // Images are indexed by start + i, so the row right after the selection takes its image
        // from the next list entry, one slot lower.
        if (b) {
            if (start + i < imarray.length && imarray[start + i] != null) {
                int add = 0;
                if (start + i > selIndex) {
                    add += numberOfAdditionalStrings;
                }
                g.drawImage(imarray[start + i], isContactListType ? imageX1 : imageX2,
                        head_h + 3 + h / (8 * vc) + (i + add) * ((h - (head_h + 2)) / vc),
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Drops one trailing character at a time until the text fits w1 and returns the length of that
     * prefix.
     */
    public int cutStringToDisplayWidth(Font f, String s, int w1) {
        int w2 = f.stringWidth(s);
        while (w2 > w1) {
            s = s.substring(0, s.length() - 1);
            w2 = f.stringWidth(s);
        }
        return s.length();
    }

    /**
     * Walks list from start, adding up to vc entries; when the selected row has an extra string,
     * it is added right after that row and uses one of the vc slots.
     */
    public Vector getShownStrings(int selIndex) {
        Vector stringsShownInList = new Vector();
        try {
            numberOfAdditionalStrings = 0;
            int i = 0;
            int j = start;//local cursor='start' from GList
            boolean b = false;
            while (i < getVisibleCount() && !b) {
                if (j < list.length) {
                    stringsShownInList.addElement(list[j]);
                    i++;
                    if (additionalList != null) {
                        if (j == selIndex && additionalList[j] != null) {
                            i += addAdditionalStrings(stringsShownInList, additionalList, j);
                        }
                    }

                    j++;
                } else {
                    b = true;
                }
            } // end while

        } catch (Exception e) {
        }
        return stringsShownInList;
    }

    /**
     * Returns the number of slots used; only one extra line is ever added.
     */
    public int addAdditionalStrings(Vector strings, String[] list1, int j) {
        strings.addElement(list1[j]);
        numberOfAdditionalStrings = 1;
        return 1;
    }

    /**
     * Draws every visible row first, then paints the selection over it, because drawlist fills the
     * whole row area.
     */
    private synchronized void selel(int selIndex, Graphics g) {

        try {
            if (size() != 0) {
                drawlist(selIndex, true, g);
                // The highlight spans 1 + numberOfAdditionalStrings slots and is skipped while the
                // banner has focus.
                if (!isFocusOnAdverts) {
                    g.setColor(selbgcolor);
                    int x1 = isContactListType ? 5 : 0;
                    g.fillRect(x1, head_h + 4 + (selIndex - start) * ((h - (head_h + 2)) / vc),
                            w - 1, (1 + numberOfAdditionalStrings) * (h - (head_h + 2)) / vc - 1);//filling selected element rect
                }
                g.setFont(Font.getFont(fface, isFocusOnAdverts ? Font.STYLE_PLAIN : Font.STYLE_BOLD, fsize));
                g.setColor(GREY);
                if (!isFocusOnAdverts) {
                    int x1 = isContactListType ? 5 : 0;
                    g.drawRect(x1, head_h + 4 + (selIndex - start) * ((h - (head_h + 2)) / vc),
                            w - x1 - 1, (1 + numberOfAdditionalStrings) * (h - (head_h + 2)) / vc - 1);
                }
                drawGListString(g, list[selIndex], selIndex - start, seltextcolor, talign);
                drawGListImage(g, start, selIndex - start, selIndex, true);
                g.setFont(Font.getFont(fface, Font.STYLE_ITALIC, fsize));
                for (int i = 0; i < numberOfAdditionalStrings; i++) {
                    if (!isFocusOnAdverts) {
                        drawGListString(g, additionalList[selIndex + i], selIndex + i + 1 - start, GREY, talign);
                    }
                    drawGListImage(g, start, i, selIndex, true);
                }
                if (isContactListType) {
                    // Scrollbar position scales sel over size, e.g. h 320, head_h 35, 8 drawn
                    // strings, 40 rows and sel 20 give 277 * 20 / 40 = 138.
                    sb_pos = (h - head_h - stringNumber) * selIndex / size(); // global scrollbar position
                    int sliderHeight = (h - head_h - 2 - stringNumber) / size();
                    // Slider is at least 4 pixels tall; if it would exceed half the height, the
                    // list is short and no scrollbar is drawn.
                    if (sliderHeight < 4) {
                        sliderHeight = 4;
                    } else if (sliderHeight > h / 2) {
                        return;
                    }
                    cur_h = sliderHeight;
                    g.setColor(textcolor);
                    g.drawLine(2, head_h + 2, 2, h - 2);
                    g.drawRect(1, head_h + 2 + sb_pos, 2, sliderHeight);
                }
            }
        }//end if
        catch (Exception e) {
        }
    }

    public void setSelBGColor(int selbgcolor) {
        this.selbgcolor = selbgcolor;
    }

    public int getSelBGColor() {
        return selbgcolor;
    }

    public void setSelTextColor(int seltextcolor) {
        this.seltextcolor = seltextcolor;
    }

    public void setTextAlign(int talign) {
        this.talign = talign;
    }

    public void setTop(String s) {
        title = s;
        repaint();
    }

    public int getTextAlign() {
        return talign;
    }

    public synchronized int getSelectedIndex() {
        return (sel);
    }

    /**
     * Out-of-range indexes are ignored; index 0 resets to the top, otherwise sel steps forward,
     * wrapping from the last row to 0, and start follows.
     */
    public synchronized void setSelectedIndex(int selIndex) {
        if (selIndex <= size() - 1 && selIndex >= 0) {
            if (selIndex == 0) {
                sel = selIndex;
                start = 0;
            } else {
                // e.g. n 10, vc 4, sel 8, start 5 and target 2: sel 9 and start 6, then wrap to
                // sel 0 and start 0, then sel 1 and 2.
                while (sel != selIndex) {
                    if (sel == n - 1) {
                        sel = 0;
                        start = 0;
                    } else {
                        sel++;
                    }
                    if (sel == start + vc) {
                        start++;
                    }

                }
            }
            repaint();
        }
    }

    /**
     * null is ignored; duplicates are kept, so a listener added twice is notified twice.
     */
    public void addGListListener(GListListener fl) {
        if (fl == null) {
            return;
        }
        listeners.addElement(fl);
    }

    public void removeGListListener(GListListener fl) {
        listeners.removeElement(fl);
    }

    public synchronized void keyPressed(int i) {
        // On platforms whose name starts with "SE", key -11 calls doOnBack, and the key is still
        // handled below.
        if (IMLoader.getInstance().platform != null) {
            if (IMLoader.getInstance().platform.startsWith("SE")) {
                if (i == -11) {
                    doOnBack();
                }
            }
        }
        int k;
        try {
            // Codes with no game action can throw here; such keys are ignored.
            k = getGameAction(i);
        } catch (Exception e) {
            return;
        }
        // Raw codes -39 and -38 act as down and up but defer doOnArrowReleased to the timer; a
        // timer already pending is not restarted.
        if (k == Canvas.DOWN || i == -39) {
            doOnDown();
            if (i == -39) {
                if (uclTimer == null) {
                    timerReRun();
                }
            } else {
                doOnArrowReleased();
            }
            repaint();
        } else if (k == Canvas.UP || i == -38) {
            doOnUp();
            if (i == -38) {
                if (uclTimer == null) {
                    timerReRun();
                }
            } else {
                doOnArrowReleased();
            }
            repaint();
        } else if (k == Canvas.LEFT) {
            doOnLeft();
            repaint();
        } else if (k == Canvas.RIGHT) {
            doOnRight();
            repaint();
        } else if (k == Canvas.FIRE || i == -42) {
            if (isFocusOnAdverts) {
                if (null != currentBanner) {
                    Tools.gotoUrl(currentBanner.getUrl());
                }
            } else {
                if (size() <= 0) {
                    return;
                }
                for (int j = 0; j < listeners.size(); j++) {
                    ((GListListener) listeners.elementAt(j)).listElementPressed(sel);
                }
            }
        }
    }

    /**
     * Repeats count as presses, so holding a key keeps scrolling.
     */
    public void keyRepeated(int i) {
        keyPressed(i);
    }

    /**
     * Up and down releases on UIQ defer the hook through the timer; other arrow releases call it
     * at once.
     */
    public void keyReleased(int i) {
        int k = getGameAction(i);
        if (k == Canvas.DOWN || k == Canvas.UP || k == Canvas.LEFT || k == Canvas.RIGHT) {
            if (k == Canvas.DOWN || k == Canvas.UP) {
                if (IMLoader.isUIQ) {// on UIQ the update is deferred via uclTimer
                    if (uclTimer == null) {
                        timerReRun();
                    }
                } else {
                    doOnArrowReleased();
                }
            } else {
                doOnArrowReleased();
            }
        }
    }

    /**
     * Each schedule creates a new Timer with its own thread, which runs UpdateCLTask once after
     * 500 ms.
     */
    private void timerReRun() {
        if (uclTimer != null) {
            try {
                uclTimer.cancel();
            } catch (Exception e) {
            }
        }
        uclTimer = new Timer();
        uclTimer.schedule(new UpdateCLTask(this), 500);
    }

    /**
     * No bounds check: i must be a valid row index.
     */
    public synchronized String getString(int i) {
        return list[i];
    }

    public String toString() {
        return "GList";
    }

    public synchronized int size() {
        return n;
    }

    /**
     * Page down: moves to the last visible slot, or a full page when already there, stopping at
     * the last row instead of moving to the banner.
     */
    public void doOnRight() {
        int add = 0;
        if ((type & DOUBLE_ELEMENT) != 0) {
            add = 1;
        }
        // Double lists leave one slot for the extra line; e.g. vc 8, start 0 and sel 2 give 7 - 2
        // = 5 steps, ending at row 7.
        int notSelectedVisibleStringsCount = getVisibleCount() - 1 - add;
        if (getSelectedIndex() < getStart() + notSelectedVisibleStringsCount) {
            notSelectedVisibleStringsCount -= getSelectedIndex() - getStart();
        }
        for (int i = 0; i < notSelectedVisibleStringsCount; i++) {
            if (getSelectedIndex() < n - 1) {
                doOnDown();
            }
        }
    }

    /**
     * Page up: moves to the first visible row, or vc - 2 rows when already there, stopping at row
     * 0.
     */
    public void doOnLeft() {
        int notSelectedVisibleStringsCount = getVisibleCount() - 2;
        if (getSelectedIndex() > getStart()) {
            notSelectedVisibleStringsCount = getSelectedIndex() - getStart();
        }
        for (int i = 0; i < notSelectedVisibleStringsCount; i++) {
            if (getSelectedIndex() > 0) {
                doOnUp();
            }
        }
    }

    /**
     * Moving up from row 0 puts focus on the banner and scrolls to the list end, so the next up
     * lands on the last row already in view.
     */
    public void doOnUp() {
        if (size() <= 0) {
            return;
        }
        if (isFocusOnAdverts) {
            sel = n - 1;// move down to last element; start already shows the end of the list
            isFocusOnAdverts = false;
        } else {
            if (sel == 0) {
                isFocusOnAdverts = true;
                // Double lists start one row later because the selected last row uses two slots.
                if (n >= vc && (type & DOUBLE_ELEMENT) != 0) {
                    start = n - vc + 1;
                }
                if (n >= vc && (type & DOUBLE_ELEMENT) == 0) {
                    start = n - vc;
                }
            } else {
                sel--;
            }
            if (sel == start - 1) {
                start--;
            }
        }
    }

    /**
     * Down from the last row focuses the banner and leaves sel in place; down from the banner
     * returns to the top.
     */
    public void doOnDown() {
        if (size() <= 0) {
            return;
        }
        if (isFocusOnAdverts) {
            sel = 0;// move to first element
            start = 0;
            isFocusOnAdverts = false;
        } else {
            if (sel == n - 1) {
                isFocusOnAdverts = true;
            } else {
                sel++;
            }
            // Double lists scroll when sel reaches the last slot, since its extra line needs the
            // slot below; single lists scroll when sel passes the window.
            if (sel == (start + vc) - 1 && (type & DOUBLE_ELEMENT) != 0) {
                start++;
            }
            if (sel == start + vc && (type & DOUBLE_ELEMENT) == 0) {
                start++;
            }
        }
    }

    /**
     * Empty hook called after arrow moves, pointer releases and deferred timer runs.
     */
    public void doOnArrowReleased() {
    }

    public void doOnBack() {
    }

    public void setPaintListener(PaintListener pl) {
        paintListener = pl;
    }

    private int getStart() {
        return start;
    }

    private void setStart(int i) {
        start = i;
    }

    /**
     * Height of one row slot, the same rowHeight used in drawing.
     */
    private int getSelHeight() {
        return ((h - (head_h + 2)) / vc);
    }

    private int upperBoard() {
        return head_h + 2;
    }

    private int getSliderHeight() {
        return cur_h;
    }

    private int getSliderPos() {
        return sb_pos;
    }

    /**
     * For each contact in the pending messages, opens the message dialog only while that contact
     * still has unread messages.
     */
    public static void pickEnvelop() {
        if (IMLoader.getInstance().getMessageManager().hasUnreadMessages()) {
            Enumeration keys = IMLoader.getInstance().getMessageManager().getNewMessages().keys();
            String contact;
            while (keys.hasMoreElements()) {
                contact = (String) keys.nextElement();
                ContactListElement cle = IMLoader.getContactList().getElement(contact);
                if (IMLoader.getInstance().getMessageManager().hasUnreadMessages(cle)) {//only if has new messages
                    IMLoader.getInstance().getMessageManager().showDialogFor(cle);
                }
            }
        }
    }

    /**
     * Each 30-pixel move from the anchor simulates one DOWN or UP key, e.g. press at 100 and drag
     * to 135 gives one DOWN and a new anchor at 135.
     */
    protected void pointerDragged(int x, int y) {//scrolling elements
        int minDiff = 30;
        int moved = y - pointerY;
        if (moved > minDiff) {
            wasDragged |= 0x08;
            keyPressed(getKeyCode(Canvas.DOWN));
            pointerY = y;
        } else if (moved < -1 * minDiff) {
            wasDragged |= 0x02;
            keyPressed(getKeyCode(Canvas.UP));
            pointerY = y;
        }
    }

    protected void pointerPressed(int x, int y) {
        pointerY = y;
        wasDragged = 1;
    }

    /**
     * Only releases without a drag step count as taps; every release except a header tap ends with
     * doOnArrowReleased.
     */
    protected void pointerReleased(int x, int y) {
        if (wasDragged == 1) {
            // In the header only the 23-pixel strip near the right edge of the visual contact list
            // reacts, opening unread-message dialogs.
            if (y <= upperBoard()) {
                //mail icon at contact list
                if (x >= IMLoader.getVisualCL().getWidth() - 25
                        && x <= IMLoader.getVisualCL().getWidth() - 2) {
                    pickEnvelop();
                }
                return;
            } else if (x < 7) { //touched by scroller
                if (y < (getSliderPos() + upperBoard())) {// top scroller area
                    // If the top visible row is already selected, jump a page up, clamped to 0;
                    // otherwise select the top visible row.
                    if (getSelectedIndex() == getStart()) { //selected is on board
                        int newStart = getStart() - getVisibleCount() + 1;
                        if (newStart < 0) {
                            newStart = 0;
                        }
                        setSelectedIndex(newStart);
                        setStart(newStart);
                    } else {
                        setSelectedIndex(getStart());//set selected the first element
                        setStart(getSelectedIndex());//show selected
                    }
                } else if (y > (getSliderPos() + getSliderHeight() + upperBoard())) {//bottom scroller area
                    // Page down by vc - 1 rows, clamped to the last row.
                    int newSelectedIndex = getSelectedIndex() + getVisibleCount() - 1;
                    setSelectedIndex(newSelectedIndex >= size() ? size() - 1 : newSelectedIndex);
                }
            } else {//touched by selected element
                // Slot under the finger, e.g. upperBoard 37, row height 35, start 4 and y 120 give
                // 4 + 83 / 35 = 6.
                int newSelIndex = getStart() + (y - upperBoard()) / getSelHeight();
                // Tapping the selected row, or its extra line in double lists, acts as FIRE.
                if (getSelectedIndex() == newSelIndex || (isListWithAdditions
                        && getSelectedIndex() == newSelIndex - 1)) {
                    keyPressed(getKeyCode(Canvas.FIRE));
                } else {
                    int startLocal = getStart();
                    if (isListWithAdditions) {
                        // In double lists slots below the selection are one lower than their rows
                        // because of the extra line, hence the minus one.
                        if (newSelIndex < getSelectedIndex()) {
                            setSelectedIndex(newSelIndex);
                        } else {
                            setSelectedIndex(newSelIndex - 1);
                        }
                    } else {
                        setSelectedIndex(newSelIndex);
                    }
                    // Restores start because setSelectedIndex may wrap or scroll, so the view
                    // stays where it was tapped.
                    setStart(startLocal);
                }
            }
        }
        doOnArrowReleased();
    }

    /**
     * Takes the next banner from the BannerManager singleton and repaints the header.
     */
    public void updateBanner() {
        currentBanner = BannerManager.getInstance().getNextBanner();
        repaint();
    }

    public void showAdvertisement() {
        if (null != currentBanner) {
            Tools.gotoUrl(currentBanner.getUrl());
        }
    }

    /**
     * Runs the deferred release action, then cancels uclTimer, ending its thread, and clears it so
     * the next move can schedule a new one.
     */
    private static class UpdateCLTask extends TimerTask {

        /**
         * List whose hook runs and whose timer field is cleared.
         */
        private final GList owner;

        private UpdateCLTask(GList owner) {
            this.owner = owner;
        }

        /**
         * Runs on the Timer's background thread, not the UI event thread.
         */
        public void run() {
            owner.doOnArrowReleased();
            owner.uclTimer.cancel();
            owner.uclTimer = null;
        }
    }
}
