/*
 * Shows one conversation with a contact as a canvas, with a header above the message rows that
 * holds the contact's name, a banner description and arrows for switching dialogs. addText wraps
 * each message into rows kept in a Vector, using getNextWord and calculateWidth, which count each
 * recognised emoticon as one smiley image wide. paint draws those rows through drawHistory from
 * the vertical offset start, which addText and the up and down keys shift, and then paints the
 * header over them. While the canvas is shown, a timer task repaints the header every second so
 * the unread-message envelope blinks. Commands, keys and pointer gestures lead to composing,
 * history, active chats, closing the dialog or opening the banner's link.
 */
package glib;

import core.ContactListElement;
import core.IMLoader;

import history.HistoryDialog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import net.TransportManager;

import util.ImageStore;
import util.MessageManager;
import util.ResourceManager;
import util.Tools;
import util.banner.Banner;
import util.banner.BannerManager;

import visual.ActiveChats;

public class GDialog extends Canvas implements CommandListener {
	private ContactListElement user = null;

	/**
	 * The y of the first history row. It begins below the header, drops by one row each time
	 * addText overflows the screen, and moves with the up and down keys; paint copies it into end,
	 * which drawHistory then advances row by row.
	 */
	private int start;
	private int end;
	/**
	 * A snapshot of history.size() taken in paint, which bounds the drawHistory loop.
	 */
	private int size;

	private int h;
	private int w;

	private Vector history;
	private Font f;

	/**
	 * Row height: the font height, or the smiley height plus 1 when that is larger. For example, a
	 * 12 px font with a 15 px smiley gives 16.
	 */
	private int dfontheight;
	/**
	 * The x position of the next glyph within the row being drawn; it is reset to 0 for every row.
	 */
	private int pix_counter = 0;
	/**
	 * These carry nick-colouring state from one character to the next in drawHistory.
	 */
	private boolean isnick = false;
	private boolean ismymesg = false;

	private Command addCmd;
	private Command backCmd;
	private Command activeChatsCmd;
	private Command historyCmd;
	/**
	 * Each index matches one command in add/remSpecialCommands: 0 readMore, 1 addCmd, 2 backCmd, 3
	 * activeChatsCmd, 4 historyCmd, 5 closeDialogCmd.
	 */
	private boolean[] valuesCommands = new boolean[6];
	private Command closeDialogCmd;

	private int smileyWidth = 0;
	private int anchor = Graphics.LEFT | Graphics.TOP;

	/**
	 * The timer task flips this each second while there are unread messages, and paint draws the
	 * envelope only when it is true.
	 */
	private boolean udtFlag = false;
	private Timer udTimer;

	private int pointerX;
	private int pointerY;
	/**
	 * Bit set for the current gesture: 0x01 means pressed with no drag event yet, 0x08 a drag more
	 * than 30 px right, 0x02 more than 30 px left, 0x10 a move under 5 px on both axes.
	 * pointerDragged rebuilds it on each event, so only the last drag position counts.
	 */
	private byte wasDragged;

	private Banner currentBanner;
	/**
	 * Set by the up key and cleared by the down key. It decides whether readMore is offered, the
	 * banner text colour, and whether FIRE opens the banner or the composer.
	 */
	private boolean isFocusOnAdverts = false;
	private Command readMore;

	public GDialog(ContactListElement user) {
		f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		dfontheight = f.getHeight() < ImageStore.getImage("smiley_amused").getHeight()
				? ImageStore.getImage("smiley_amused").getHeight() + 1
				: f.getHeight();
		// The first row sits below two text lines, the arrow image and 2 px. For example, a 12 px
		// font with an 8 px arrow image gives 34.
		start = 2 * f.getHeight() + MessageManager.getInstance().dLeftImage.getHeight() + 2;
		end = 0;
		h = this.getHeight();
		w = this.getWidth();
		smileyWidth = ImageStore.getImage("smiley_amused").getWidth();

		history = new Vector();
		this.user = user;
		// initCommands must run before addCommands, which adds the commands without null checks.
		initCommands();
		addCommands();
		setCommandListener(this);
		updateBanner();
	}

	private void initCommands() {
		readMore = new Command(ResourceManager.instance.getString(ResourceManager.SHOW_ADVERT_CMD), IMLoader.softKey, 1);
		addCmd = new Command(ResourceManager.instance.getString(ResourceManager.COMPOSE), IMLoader.softKey, 10);
		backCmd = new Command(ResourceManager.instance.getString(ResourceManager.DF_CLOSE_CMD), IMLoader.backKey, 20);
		activeChatsCmd = new Command(ResourceManager.instance.getString(ResourceManager.ACTIVE_CHATS), IMLoader.softKey,
				50);
		historyCmd = new Command(ResourceManager.instance.getString(ResourceManager.HIS_HISTORY_TEXT), IMLoader.softKey, 40);
		closeDialogCmd = new Command(ResourceManager.instance.getString(ResourceManager.CLOSE_DIALOG_CMD), Command.EXIT, 30);
	}

	/**
	 * Commands are removed before they are added. Since defineSpecialCommands always turns on
	 * indexes 1 to 5, in effect only readMore comes and goes with the banner focus.
	 */
	public void updateCommands() {
		defineSpecialCommands();
		remSpecialCommands();
		addSpecialCommands();
		repaint();
	}

	private void defineSpecialCommands() {
		// Every flag is cleared first, so readMore stays off unless the banner has focus.
		initArrayCommands();

		if (isFocusOnAdverts)
			valuesCommands[0] = true;
		valuesCommands[1] = true;
		valuesCommands[2] = true;
		valuesCommands[3] = true;
		valuesCommands[4] = true;
		valuesCommands[5] = true;
	}

	private void initArrayCommands() {
		for (int i = 0; i < valuesCommands.length; i++)
			valuesCommands[i] = false;
	}

	private void addSpecialCommands() {
		if (valuesCommands[0] && null != readMore) {
			addCommand(readMore);
		}
		if (valuesCommands[1] && null != addCmd) {
			addCommand(addCmd);
		}
		if (valuesCommands[2] && null != backCmd) {
			addCommand(backCmd);
		}
		if (valuesCommands[3] && null != activeChatsCmd) {
			addCommand(activeChatsCmd);
		}
		if (valuesCommands[4] && null != historyCmd) {
			addCommand(historyCmd);
		}
		if (valuesCommands[5] && null != closeDialogCmd) {
			addCommand(closeDialogCmd);
		}
	}

	private void remSpecialCommands() {
		if (!valuesCommands[0] && null != readMore) {
			removeCommand(readMore);
		}
		if (!valuesCommands[1] && null != addCmd) {
			removeCommand(addCmd);
		}
		if (!valuesCommands[2] && null != backCmd) {
			removeCommand(backCmd);
		}
		if (!valuesCommands[3] && null != activeChatsCmd) {
			removeCommand(activeChatsCmd);
		}
		if (!valuesCommands[4] && null != historyCmd) {
			removeCommand(historyCmd);
		}
		if (!valuesCommands[5] && null != closeDialogCmd) {
			removeCommand(closeDialogCmd);
		}
	}

	/**
	 * Used only by the constructor. isFocusOnAdverts is still false at that point, so readMore is
	 * not added.
	 */
	private void addCommands() {
		if (isFocusOnAdverts)
			addCommand(readMore);
		addCommand(this.addCmd);
		addCommand(backCmd);
		addCommand(activeChatsCmd);
		addCommand(historyCmd);
		addCommand(closeDialogCmd);
	}

	private void removeAllCommands() {
		if (null != readMore) {
			removeCommand(readMore);
		}
		if (null != addCmd) {
			removeCommand(addCmd);
		}
		if (null != backCmd) {
			removeCommand(backCmd);
		}
		if (null != activeChatsCmd) {
			removeCommand(activeChatsCmd);
		}
		if (null != historyCmd) {
			removeCommand(historyCmd);
		}
		if (null != closeDialogCmd) {
			removeCommand(closeDialogCmd);
		}
	}

	/**
	 * The old Command objects are removed before initCommands replaces them, because removeCommand
	 * matches by object. Skipping that step would leave the previous commands on screen next to
	 * the new ones, which re-read their labels from ResourceManager.
	 */
	public void updateInterface() {
		removeAllCommands();
		defineSpecialCommands();
		initCommands();
		addSpecialCommands();
		repaint();
	}

	public void sendMessage(String message) {
		IMLoader.getInstance().getMessageManager().sendMessage(user, message);
		// Code 2 is the value addText treats as the local user's own message. This method stores
		// and sends the message but does not add it to the visible history.
		IMLoader.getHistoryManager().storeMessage(this.user, (byte) 2, message);
	}

	public void paint(Graphics graphics) {
		// Rows are drawn first and the header is painted over them afterwards, so rows scrolled
		// above the header area are covered. Any exception from drawHistory is swallowed so that
		// the header is still drawn.
		end = start;
		graphics.setColor(GComponent.WHITE);
		graphics.fillRect(0, 0, w, h);
		graphics.setFont(f);
		size = history.size();
		try {
			drawHistory(graphics);
		} catch (Exception e) {
		}
		graphics.setColor(GComponent.WHITE);
		// The header covers two rows plus 4 px. For example, dfontheight 16 gives 36 px.
		int headerHeight = 2 * dfontheight + 4;
		graphics.fillRect(0, 0, w, headerHeight);
		graphics.setColor(GComponent.BLACK);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		graphics.drawString(user.getName(), 8, 1, Graphics.TOP | Graphics.LEFT);
		graphics.drawLine(7, dfontheight + 2, w - 7, dfontheight + 2);
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM));
		graphics.setColor(isFocusOnAdverts ? GComponent.BLUE : GComponent.BLACK);
		if (null != currentBanner) {
			graphics.drawString(currentBanner.getDescription(), 8, dfontheight + 3, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setColor(GComponent.BLACK);
		graphics.setFont(f);
		// The left and right arrows appear only while more than one dialog is open.
		if (MessageManager.getInstance().hasMoreDialogs()) {
			graphics.drawImage(MessageManager.getInstance().dLeftImage, 1, dfontheight - 2, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(MessageManager.getInstance().dRightImage, w - 5, dfontheight - 2,
					Graphics.TOP | Graphics.LEFT);
		}

		if (udtFlag)
			drawNMFlag(graphics);
	}

	public void drawNMFlag(Graphics g) {
		if (MessageManager.getInstance().hasUnreadMessages()) {
			g.drawImage(IMLoader.getVisualCL().messageImg, w - 2, 1, Graphics.TOP | Graphics.RIGHT);
		}
	}

	protected void showNotify() {

		// Opening the dialog marks this contact's messages as read.
		if (IMLoader.getInstance().getMessageManager().hasUnreadMessages(user))
			IMLoader.getInstance().getMessageManager().setNoNewMessages(user);
		udtFlag = true;
		udTimer = new Timer();
		// The first tick comes after 1 s and then one every second; hideNotify cancels the timer.
		// A new Timer is made on each show because a cancelled Timer cannot be rescheduled.
		udTimer.schedule(new UpdateDialogTask(this), 1000, 1000);
	}

	protected void hideNotify() {
		udtFlag = false;
		// The exception is swallowed, for example when udTimer is null because the canvas was
		// hidden without being shown.
		try {
			udTimer.cancel();
			udTimer = null;
		} catch (Exception e) {
		}

	}

	/**
	 * The first character of a row picks its style. "<" or "[" followed by the local nick or the
	 * contact's name starts a nick part or a grey system row. Other text is black, and recognised
	 * emoticons are drawn as images.
	 */
	public void drawHistory(Graphics graphics) {
		boolean usedsmile = false;
		String nick_s = ResourceManager.instance.getString(ResourceManager.YOU);
		// This is kept across rows. A row that does not start with a bracket keeps the previous
		// row's setting, so the wrapped rows of a system message stay grey, since addText prefixes
		// only the first row.
		boolean systmsg = false;
		for (int msgIdx = 0; msgIdx < size; msgIdx++) {
			String hst = (String) history.elementAt(msgIdx);
			pix_counter = 0;

			boolean hasSmileys = isThereSmileys(hst);
			for (int j = 0; j < hst.length(); j++) {

				// The length checks stop substring from throwing on rows shorter than the nick
				// being compared.
				if (j == 0 && (hst.charAt(j) == '<' || hst.charAt(j) == '[') && ((hst.length() >= nick_s.length() + 1
						&& hst.substring(1, nick_s.length() + 1).equals(nick_s))
						|| (hst.length() >= user.getName().length() + 1
								&& hst.substring(1, user.getName().length() + 1).equals(user.getName())))) {
					if (hst.charAt(j) == '[') {
						systmsg = true;
						isnick = false;
						graphics.setColor(GComponent.GREY);
						graphics.drawChar(hst.charAt(j), pix_counter, end, anchor);
					} else {
						isnick = true;
						systmsg = false;
						// This compares "<" + nick + ">" from the row start. For example, with the
						// nick "You", a row starting "<You>" marks the local user's own message.
						if (nick_s.length() + 2 < hst.length()
								&& hst.substring(j, nick_s.length() + 2).equals("<" + nick_s + ">")) {
							ismymesg = true;
							graphics.setColor(GComponent.DARK_BLUE);
						} else {
							ismymesg = false;
							graphics.setColor(GComponent.RED);
						}
						graphics.setColor(GComponent.BLACK);
						graphics.drawChar(hst.charAt(j), pix_counter, end, anchor);
					}
				} else if (isnick && hst.charAt(j) == '>' && hst.length() > j + 1
						&& hst.charAt(j + 1) == ':') {
					isnick = false;
					graphics.setColor(GComponent.BLACK);
					graphics.drawChar(hst.charAt(j), pix_counter, end, anchor);
				} else if (isnick) {
					if (ismymesg)
						graphics.setColor(GComponent.DARK_BLUE);
					else
						graphics.setColor(GComponent.RED);
					graphics.drawChar(hst.charAt(j), pix_counter, end, anchor);
				} else if (systmsg) {
					graphics.setColor(GComponent.GREY);
					graphics.drawChar(hst.charAt(j), pix_counter, end, anchor);
				} else {
					graphics.setColor(GComponent.BLACK);
					// line breaks are not drawn but still advance the position
					if (hst.charAt(j) != '\r' && hst.charAt(j) != '\n') {
						boolean checkSmiles = true;
						if (hasSmileys) {
							try {
								// Two-character emoticons advance j by 1 and three-character ones
								// by 2, so the loop skips the characters already consumed. The
								// image width is added later through usedsmile.
								if (hst.charAt(j) == ':') {
									if (hst.charAt(j + 1) == ')') {
										graphics.drawImage(ImageStore.getImage("smiley_amused"), pix_counter, end,
												Graphics.TOP | Graphics.LEFT);
										j++;
									} else if (hst.charAt(j + 1) == '(') {
										graphics.drawImage(ImageStore.getImage("smiley_sad"), pix_counter, end,
												Graphics.TOP | Graphics.LEFT);
										j++;
									} else if (hst.charAt(j + 1) == '$') {
										graphics.drawImage(ImageStore.getImage("smiley_ablush"), pix_counter, end,
												Graphics.TOP | Graphics.LEFT);
										j++;
									} else if (hst.charAt(j + 1) == '@') {
										graphics.drawImage(ImageStore.getImage("smiley_wicked"), pix_counter, end,
												Graphics.TOP | Graphics.LEFT);
										j++;
									} else if (hst.charAt(j + 1) == 'D') {
										graphics.drawImage(ImageStore.getImage("smiley_laughing"), pix_counter, end,
												Graphics.TOP | Graphics.LEFT);
										j++;
									} else if (hst.charAt(j + 1) == 'P') {
										graphics.drawImage(ImageStore.getImage("smiley_tongueout"), pix_counter, end,
												Graphics.TOP | Graphics.LEFT);
										j++;
									} else if (hst.charAt(j + 1) == '\'') {
										if (hst.charAt(j + 2) == '(') {
											graphics.drawImage(ImageStore.getImage("smiley_crying"), pix_counter, end,
													Graphics.TOP | Graphics.LEFT);
											j += 2;
										} else {
											checkSmiles = false;
										}

									} else if (hst.charAt(j + 1) == '-') {
										if (hst.charAt(j + 2) == ')') {
											graphics.drawImage(ImageStore.getImage("smiley_amused"), pix_counter, end,
													Graphics.TOP | Graphics.LEFT);
										} else if (hst.charAt(j + 2) == '(') {
											graphics.drawImage(ImageStore.getImage("smiley_sad"), pix_counter, end,
													Graphics.TOP | Graphics.LEFT);
										} else if (hst.charAt(j + 2) == '$') {
											graphics.drawImage(ImageStore.getImage("smiley_ablush"), pix_counter, end,
													Graphics.TOP | Graphics.LEFT);
										} else if (hst.charAt(j + 2) == 'D') {
											graphics.drawImage(ImageStore.getImage("smiley_laughing"), pix_counter,
													end, Graphics.TOP | Graphics.LEFT);
										} else if (hst.charAt(j + 2) == 'P') {
											graphics.drawImage(ImageStore.getImage("smiley_tongueout"), pix_counter,
													end, Graphics.TOP | Graphics.LEFT);
										} else if (hst.charAt(j + 2) == 'o' || hst.charAt(j + 2) == 'O') {
											graphics.drawImage(ImageStore.getImage("smiley_surprised"), pix_counter,
													end, Graphics.TOP | Graphics.LEFT);
										} else {
											j -= 2;
											checkSmiles = false;
										}
										j += 2;
									} else {
										checkSmiles = false;
									}
								} else if (hst.charAt(j) == ';') {
									if (hst.charAt(j + 1) == ')') {
										graphics.drawImage(ImageStore.getImage("smiley_wink"), pix_counter, end,
												Graphics.TOP | Graphics.LEFT);
										j++;
									} else if (hst.charAt(j + 1) == '-' && hst.charAt(j + 2) == ')') {
										graphics.drawImage(ImageStore.getImage("smiley_wink"), pix_counter, end,
												Graphics.TOP | Graphics.LEFT);
										j += 2;
									} else {
										checkSmiles = false;
									}
								} else {
									checkSmiles = false;
								}
							} catch (IndexOutOfBoundsException e) {
								checkSmiles = false;
							}
						} else {
							checkSmiles = false;
						}

						if (checkSmiles == false) {
							usedsmile = false;
							graphics.drawChar(hst.charAt(j), pix_counter, end, anchor);
						} else
							usedsmile = true;
					}
				}
				// Emoticons advance by smileyWidth, and everything else by the width of the
				// character at j, including line breaks that are not drawn.
				if (usedsmile == true) {
					usedsmile = false;
					pix_counter += smileyWidth;
				} else {
					pix_counter += f.charWidth(hst.charAt(j));
				}
			}
			// Every line is dfontheight tall, which is at least one smiley image height plus 1, so
			// lines with smileys fit too.
			end += dfontheight;
		}
	}

	/**
	 * Sender 2 is labelled with the local nick, and any other value with the contact's name.
	 * Sender 3 gets the "[name]: " prefix and the rest get "<name>: ". Each row added past h /
	 * dfontheight - 2 rows moves start up one row. For example, with h 320 and dfontheight 16 the
	 * limit is 18 rows, so the 19th row scrolls.
	 */
	public void addText(int sender, String textMessage) {
		String from = sender == 2 ? ResourceManager.instance.getString(ResourceManager.YOU)
				: user.getName();
		textMessage = textMessage.trim().replace('\t', ' ');

		if (sender == 3)
			textMessage = "[" + from + "]: " + textMessage;
		else
			textMessage = "<" + from + ">: " + textMessage;

		String hs = "";
		int i = 0;
		int width = 0;
		while (i < textMessage.length()) {
			width = this.w;

			// Words are added to the row while more than 17 px remain. The width budget resets to
			// the full canvas width for each new row.
			while (width > 17 && i < textMessage.length()) {

				String buf = getNextWord(textMessage.substring(i, textMessage.length()), width);
				i += buf.length();
				// For this transport, a word exactly matching one of these tokens plus its
				// trailing space is swapped for emoticon text before its width is measured, so a
				// token followed by a comma or at a line break is not replaced.
				if (user.getTransport() == TransportManager.TRANSPORT_MYS) {
					if (buf.equals("*HAPPY* "))
						buf = ":) ";
					else if (buf.equals("*BIGSMILE* "))
						buf = ":D ";
					else if (buf.equals("*DEVIL* "))
						buf = ":@ ";
					else if (buf.equals("*SIDEFROWN* "))
						buf = ":'( ";
					else if (buf.equals("*GROWL* "))
						buf = ":@ ";
					else if (buf.equals("*UPSET* "))
						buf = ":( ";
					else if (buf.equals("*SCARED* "))
						buf = ":-O ";
					else if (buf.equals("*MESSED* "))
						buf = ":-P ";
					else if (buf.equals("*FRAZZLED* "))
						buf = ":$ ";
					else if (buf.equals("*PIRATE* "))
						buf = ";) ";
					else if (buf.equals("*TONGUE* "))
						buf = ":-P ";
					else if (buf.equals("*WINK* "))
						buf = ";) ";
					else if (buf.equals("*WARRIED* "))
						buf = ":( ";
					else if (buf.equals("*GOOGLES* "))
						buf = ":$ ";
					else if (buf.equals("*MAD* "))
						buf = ":@ ";
					else if (buf.equals("*SMIRK* "))
						buf = ":$ ";
				}
				hs = hs + buf;
				// Rows with emoticons are measured with calculateWidth so that each emoticon
				// counts as one smiley image, matching what drawHistory draws.
				if (!isThereSmileys(buf)) {
					width -= f.stringWidth(buf);
				} else {
					width -= calculateWidth(buf, f);
				}
				// An empty word means the next word does not fit the remaining width, so the row
				// ends, as it does after a newline.
				if (buf.endsWith("\n") || buf.equals("")) {
					break;
				}
			}
			history.addElement(hs);
			if (history.size() > h / dfontheight - 2) {
				start = start - dfontheight;
			}
			hs = "";
		}
		repaint();
	}

	/**
	 * Returns the next token: the text up to and including the earliest of the space and the
	 * delimiters below. A space is appended so that a delimiter always exists. For example, "Hi,
	 * there" gives "Hi,", then " ", then "there ". The width check measures the token without its
	 * delimiter.
	 */
	public String getNextWord(String str, int width) {
		int space = 0;
		str = str + (' ');
		// A leading space gives an index of 0, so space stays 0, no later check can lower it, and
		// the token is just that single space.
		if (str.indexOf(' ') > space && str.indexOf(' ') != -1) {
			space = str.indexOf(' ');
		}
		if (str.indexOf('\n') < space && str.indexOf('\n') != -1) {
			space = str.indexOf('\n');
		}
		if (str.indexOf(',') < space && str.indexOf(',') != -1) {
			space = str.indexOf(',');
		}
		if (str.indexOf('.') < space && str.indexOf('.') != -1) {
			space = str.indexOf('.');
		}
		if (str.indexOf('?') < space && str.indexOf('?') != -1) {
			space = str.indexOf('?');
		}
		if (str.indexOf('!') < space && str.indexOf('!') != -1) {
			space = str.indexOf('!');
		}
		if (str.indexOf('(') < space && str.indexOf('(') != -1) {
			space = str.indexOf('(');
		}
		if (str.indexOf(')') < space && str.indexOf(')') != -1) {
			space = str.indexOf(')');
		}

		String nword = "";
		if (calculateWidth(str.substring(0, space), f) > width) {
			// On a partly filled row, a word that is too wide returns "" so addText starts a new
			// row. On an empty row it is split into the longest prefix narrower than the width.
			if (width != this.w) {
				nword = "";
			} else {
				int i = 0;

				while ((i < str.substring(0, space).length())
						&& (calculateWidth(nword + str.substring(0, space).charAt(i), f) < width)) {
					nword = nword + str.substring(0, space).charAt(i);
					i++;
				}
			}
		} else {
			nword = str.substring(0, space + 1);
		}
		return nword;
	}

	/**
	 * A quick substring test for the emoticon forms listed here, which lets drawHistory and
	 * addText skip the per-character emoticon handling for rows without any of them.
	 */
	public boolean isThereSmileys(String hst) {
		if (hst.indexOf(":)") != -1 || hst.indexOf(":@") != -1 || hst.indexOf(":$") != -1 || hst.indexOf(":-)") != -1
				|| hst.indexOf(":(") != -1 || hst.indexOf(":'(") != -1 || hst.indexOf(":-(") != -1
				|| hst.indexOf(";)") != -1 || hst.indexOf(";-)") != -1 || hst.indexOf(":-D") != -1
				|| hst.indexOf(":D") != -1 || hst.indexOf(":P") != -1 || hst.indexOf(":-P") != -1
				|| hst.indexOf(":-o") != -1 || hst.indexOf(":-O") != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Sums glyph widths the way drawHistory draws them, counting each recognised emoticon as
	 * smileyWidth. For example, ":)a" gives smileyWidth plus the width of "a". Reading past the
	 * end stops the loop and returns the width summed so far.
	 */
	private int calculateWidth(String strmessage, Font font) {

		StringBuffer strmessages = new StringBuffer(strmessage);
		int width = 0;
		boolean checkSmiles = false;
		try {
			/* Condition for checking for the smileys */
			for (int i = 0; i < strmessages.length(); i++) {
				checkSmiles = false;
				if (strmessages.charAt(i) == ':' || strmessages.charAt(i) == ';') {

					// This single test also covers ";)", because its first part checks only the
					// next character.
					if (strmessages.charAt(i + 1) == ')' || (strmessages.charAt(i) == ':' && (strmessages.charAt(i + 1) == '('
							|| strmessages.charAt(i + 1) == '$' || strmessages.charAt(i + 1) == '@'
							|| strmessages.charAt(i + 1) == 'D' || strmessages.charAt(i + 1) == 'P'))) {
						width = width + smileyWidth;
						i++;
						checkSmiles = true;
					} else if (strmessages.charAt(i) == ':' && strmessages.charAt(i + 1) == '\'') {
						if (strmessages.charAt(i + 2) == '(') {
							width = width + smileyWidth;
							i += 2;
							checkSmiles = true;
						}
					} else if (strmessages.charAt(i) == ':' && strmessages.charAt(i + 1) == '-') {
						if ((strmessages.charAt(i + 2) == ')') || (strmessages.charAt(i + 2) == '(')
								|| (strmessages.charAt(i + 2) == 'P') || (strmessages.charAt(i + 2) == 'D')
								|| (strmessages.charAt(i + 2) == 'o') || (strmessages.charAt(i + 2) == 'O')) {
							width = width + smileyWidth;
							i += 2;
							checkSmiles = true;
						}
					} else if (strmessages.charAt(i) == ';') {
						if (strmessages.charAt(i + 1) == ')') {
							width = width + smileyWidth;
							i++;
							checkSmiles = true;
						} else if ((strmessages.charAt(i + 1) == '-') && (strmessages.charAt(i + 2) == ')')) {
							width = width + smileyWidth;
							i += 2;
							checkSmiles = true;
						}
					}

				} /* end of if condition */

				if (checkSmiles == false) {
					width = width + font.charWidth(strmessages.charAt(i));
				}

			}
		} catch (IndexOutOfBoundsException e) {
		}
		return width;
	}

	public void keyPressed(int keyCode) {
		// On platforms whose name starts with "SE", key code -11 acts as the back command.
		if (IMLoader.getInstance().platform != null && IMLoader.getInstance().platform.startsWith("SE")) {
			if (keyCode == -11) {
				commandAction(backCmd, this);
			}
		}
		// Down scrolls only while rows reach below the screen (end > h). Up scrolls back until
		// start reaches 2 * dfontheight. Each key also moves the focus off or onto the banner,
		// which updateCommands reflects.
		if (this.getGameAction(keyCode) == Canvas.DOWN || keyCode == -39) {
			if (this.end > this.h)
				start -= dfontheight;
			isFocusOnAdverts = false;
			updateCommands();
		} else if ((this.getGameAction(keyCode) == Canvas.UP) || keyCode == -38) {
			if (start < 2 * dfontheight)
				start += dfontheight;
			isFocusOnAdverts = true;
			updateCommands();
		} else if (this.getGameAction(keyCode) == Canvas.FIRE) {
			if (isFocusOnAdverts) {
				showAdvertisement();
			} else {
				composeMessage();
			}
		} else if (this.getGameAction(keyCode) == Canvas.LEFT) {
			MessageManager.getInstance().previousOpenedDialog();
		} else if (this.getGameAction(keyCode) == Canvas.RIGHT) {
			MessageManager.getInstance().nextOpenedDialog();
		}
	}

	/**
	 * Holding a key repeats its action, so the history keeps scrolling.
	 */
	public void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == readMore) {
			showAdvertisement();
		} else if (command == addCmd)
			composeMessage();
		else if (command == backCmd) {
			IMLoader.getVisualCL().updateCommands();
			IMLoader.setSafeCurrent(IMLoader.getVisualCL());
		} else if (command == activeChatsCmd) {
			ActiveChats.getInstance().show(this);
		} else if (command == historyCmd) {
			IMLoader.setSafeCurrent(new HistoryDialog(user));
		} else if (command == closeDialogCmd) {
			// The dialog switches away from this canvas before closeDialog removes the contact,
			// either to the next open dialog or to the contact list.
			if (MessageManager.getInstance().hasMoreDialogs()) {
				MessageManager.getInstance().nextOpenedDialog();
			} else {
				IMLoader.setSafeCurrent(IMLoader.getVisualCL());
			}
			MessageManager.getInstance().closeDialog(this.user);
		}
	}

	private void composeMessage() {
		// For this transport, when connected, the form opens unless our own status is 5 or the
		// contact's status is 6. In those two cases the matching text is appended to the warning,
		// which shows for 3000 ms and then returns to this canvas.
		if (user.getTransport() == TransportManager.TRANSPORT_MSN && IMLoader.getTransport().isConnected(
				TransportManager.TRANSPORT_MSN)) {
			String message = ResourceManager.instance.getString(ResourceManager.MESSAGING_NOT_ALLOWED);
			if (user.getTransport() == TransportManager.TRANSPORT_MSN
					&& IMLoader.getTransport().getCurrentStatus(TransportManager.TRANSPORT_MSN) == 5) {
				message += ResourceManager.instance.getString(ResourceManager.YOU_ARE_INVISIBLE);
			} else if (user.getStatus() != 6) {
				IMLoader.setSafeCurrent(new MessageForm(this));
				return;
			} else {
				message += ResourceManager.instance.getString(ResourceManager.CONTACT_IS_OFFLINE);
			}
			IMLoader.setSafeAlert(ResourceManager.instance.getString(ResourceManager.WARNING), message, null,
					AlertType.INFO, 3000, this);
		} else if (!IMLoader.getTransport().isConnected(user.getTransport())) {
			IMLoader.setSafeAlert(ResourceManager.instance.getString(ResourceManager.WARNING),
					ResourceManager.instance.getString(ResourceManager.MESSAGING_NOT_ALLOWED), null, AlertType.INFO, 3000, this);
		} else {
			IMLoader.setSafeCurrent(new MessageForm(this));
		}
	}

	private void showAdvertisement() {
		// Nothing happens when BannerManager gave no banner.
		if (null != currentBanner)
			Tools.gotoUrl(currentBanner.getUrl());
	}

	protected void pointerDragged(int x, int y) {
		wasDragged = 0;
		// Offsets are measured from the press point, not from the previous drag event.
		int dx = x - pointerX;
		int dy = y - pointerY;

		if (dx > 30) {
			wasDragged |= 0x08;
		} else if (dx < -30) {
			wasDragged |= 0x02;
		} else if ((Math.abs(dx) < 5) && (Math.abs(dy) < 5)) {
			wasDragged |= 0x10;
		}
	}

	protected void pointerPressed(int x, int y) {
		this.pointerX = x;
		this.pointerY = y;
		wasDragged = 0x01;
	}

	/**
	 * A tap in the top row near the right edge, measured by the contact list's width, picks the
	 * envelope; a tap elsewhere opens the composer. A press and release with no drag event between
	 * them is a tap too. Swipes switch between open dialogs like the left and right keys.
	 */
	protected void pointerReleased(int x, int y) {
		if ((wasDragged & 0x10) == 0x10 || wasDragged == 0x01) {
			if (y < dfontheight) {
				// The envelope target spans from 25 px to 2 px inside the right edge. For example,
				// a width of 240 accepts x values from 215 to 238.
				if (x >= IMLoader.getVisualCL().getWidth() - 25 && x <= IMLoader.getVisualCL().getWidth() - 2)
					GList.pickEnvelop();
			} else {
				commandAction(addCmd, this);
			}
		} else if ((wasDragged & 0x08) == 0x08 || (wasDragged & 0x02) == 0x02) {
			if ((wasDragged & 0x08) == 0x08) {
				keyPressed(getKeyCode(Canvas.RIGHT));
			} else if ((wasDragged & 0x02) == 0x02) {
				keyPressed(getKeyCode(Canvas.LEFT));
			}
		}
	}

	public void updateBanner() {
		// Here it is called only from the constructor, so each dialog keeps the banner it was
		// created with.
		this.currentBanner = BannerManager.getInstance().getNextBanner();
	}

	/**
	 * Runs on the Timer's thread. While there are unread messages, it repaints only the header
	 * strip from y = 1, tall enough for the envelope and the arrows, and flips udtFlag so the
	 * envelope blinks. With no unread messages, the flag stays as it was.
	 */
	private static class UpdateDialogTask extends TimerTask {
		private final GDialog dialog;

		private UpdateDialogTask(GDialog gDialog) {
			dialog = gDialog;
		}

		public void run() {
			if (MessageManager.getInstance().hasUnreadMessages()) {
				dialog.repaint(0, 1, dialog.w,
						dialog.dfontheight - 2 + MessageManager.getInstance().dLeftImage.getHeight());
				dialog.udtFlag = !dialog.udtFlag;
			}
		}
	}
}
