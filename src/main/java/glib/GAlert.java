/*
 * A full-screen alert canvas: the constructor wraps the message into lines that fit the screen
 * width, and paint draws them under a title bar, shifted by the scroll offset. Up and down keys
 * move that offset. The OK command, or a timer set from setTimeout and started in showNotify,
 * switches the display to the stored next screen. hideNotify cancels the timer and drops it, so
 * the next showNotify builds a new one.
 */
package glib;

import core.IMLoader;

import java.util.Enumeration;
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
import javax.microedition.lcdui.Image;

public class GAlert extends GComponent implements CommandListener
{
	private int w = 0, h = 0;
	private Vector alertTexts = new Vector();
	private Command okCmd = new Command("OK", Command.CANCEL, 10);
	private String atitle = null;
	/**
	 * start is the y of the first text line and moves as the text scrolls. end is the y just below
	 * the last line, recomputed on each paint.
	 */
	private int end = 0, start = 0, dfontheight = 0, timeout = IMLoader.NULL_TIMEOUT;
	Displayable next = null;
	private Timer timer = new Timer();
	
	public GAlert(String title, String message, Image icon, AlertType type, Displayable d)
	{
		super();
		w = this.getWidth();
		h = this.getHeight();
		dfontheight = Font.getDefaultFont().getHeight();
		if(title != null)
			this.atitle = title.equals("") ? IMLoader.getInstance().getProperty("MIDlet-Name"):title;
		else
			this.atitle = IMLoader.getInstance().getProperty("MIDlet-Name");
		// With no target given, the alert returns to whatever was on screen when it was built.
		next = (d != null) ? d:IMLoader.getDisplay().getCurrent();
		start = dfontheight+4;
		addText(message);
		this.addCommand(okCmd);
		this.setCommandListener(this);
	}
	
	/**
	 * A line is filled word by word, with each word's pixel width taken from the room left, until
	 * 17 pixels or less remain, a word ends in a newline, or no word fits. Newlines become spaces
	 * in the stored lines, and a blank message adds none.
	 */
	private void addText(String s)
	{
		String txt = s.trim().replace('\t', ' ');
		String tmp = "";
		if(txt.length() == 0)
			return;
		int cursor = 0, searchWidth = w;
		String word = "";
		while(cursor < txt.length())
		{
			searchWidth = w;
			// get words and form line
			while(searchWidth > 17 && cursor < txt.length())
			{
				word = getNextWord(txt.substring(cursor, txt.length()), searchWidth);
				cursor += word.length();
				tmp += word;
				searchWidth -= Font.getDefaultFont().stringWidth(word);
				if(word.endsWith("\n") || word.equals(""))
					break;
			}
			alertTexts.addElement(tmp.replace('\n', ' '));
			tmp = "";
		}
		repaint();
	}
	
	private String getNextWord(String s, int searchWidth)
	{
		// The word ends at the first of space, newline, comma, period, '?' or '!' and keeps that
		// mark. For "Hi, you", the comma at 2 beats the space at 3, giving "Hi,".
		int index = 0;
		String out = "";
		// The added space means a break is always found, even at the end of the text.
		String in = s+" ";
		
		if(in.indexOf(' ') > index && in.indexOf(' ') != -1)
			index = in.indexOf(' ');
		if(in.indexOf('\n') < index && in.indexOf('\n') != -1)
			index = in.indexOf('\n');
		if(in.indexOf(',') < index && in.indexOf(',') != -1)
			index = in.indexOf(',');
		if(in.indexOf('.') < index && in.indexOf('.') != -1)
			index = in.indexOf('.');
		if(in.indexOf('?') < index && in.indexOf('?') != -1)
			index = in.indexOf('?');
		if(in.indexOf('!') < index && in.indexOf('!') != -1)
			index = in.indexOf('!');
		
		if(Font.getDefaultFont().stringWidth(in.substring(0, index)) > searchWidth)
		{
			int count = 0;
			while(true)
			{
				// Only a word at the start of a line is cut to the longest prefix that fits.
				// Elsewhere an empty word is returned, so the caller ends the line.
				if(searchWidth != w)
					break;
				if(count == in.substring(0, index).length() || Font.getDefaultFont().stringWidth(out+in.substring(0, index).charAt(count)) >= searchWidth)
					break;
				out += in.substring(0, index).charAt(count);
				count++;
			}
			return out;
		}
		return in.substring(0, index+1);
	}
	
	public void paint(Graphics g)
	{
		g.setColor(GComponent.WHITE);
		g.fillRect(0, 0, w, h);
		g.drawString(atitle, 1, 1, Graphics.TOP | Graphics.LEFT);
		g.drawLine(0, dfontheight+2, w, dfontheight + 2);
		int x = 1, y = start+2;
		end = start+2;
		
		Enumeration enumeration = alertTexts.elements();
		g.setColor(GComponent.BLACK);
		while(enumeration.hasMoreElements())
		{
			g.drawString((String)enumeration.nextElement(), x, y, Graphics.TOP | Graphics.LEFT);
			y += dfontheight+1;
			end += dfontheight+1;
		}
		// The header is redrawn last so that lines scrolled above it don't cover the title.
		g.setColor(GComponent.WHITE);
		g.fillRect(0, 0, w, dfontheight+1);
		g.setColor(GComponent.BLACK);
		g.drawString(atitle, 1, 1, Graphics.TOP | Graphics.LEFT);
		g.drawLine(0, dfontheight+1, w, dfontheight + 1);
	}
	
	public void keyPressed(int key)
	{
		int act = this.getGameAction(key);
		if(act == Canvas.DOWN)
		{
			if(end > h)
			{
				start -= dfontheight;
				repaint();
			}
		}
		else if(act == Canvas.UP)
		{
			// Scrolling up is allowed only while the text sits above its start of dfontheight+4.
			// One press down gives 4, and one press up restores it.
			if(start < dfontheight + 1)
			{
				start += dfontheight;
				repaint();
			}
		}
	}

	public void commandAction(Command cmd, Displayable d)
	{
		if(cmd == okCmd)
		{
			this.hideNotify();
			IMLoader.getDisplay().setCurrent(next);
		}
	}
	
	/**
	 * Set timer for this alert.
	 * @param time in milliseconds.
	 */
	public void setTimeout(int time)
	{
		timeout = time;
	}
	
	protected void showNotify()
	{
		if(timer == null)
			timer = new Timer();
		if(timeout > 0)
		{
			timer.schedule(new TimerTask()
			{
				public void run()
				{
					IMLoader.getDisplay().setCurrent(next);
				}
			}, timeout);
		}
	}
	
	protected void hideNotify()
	{
		try
		{
			// A cancelled Timer can't schedule again, so it is set to null and showNotify makes a
			// new one.
			timer.cancel();
		}
		catch(Exception e)
		{
			return;
		}
		finally
		{
			timer = null;
		}
	}
}
