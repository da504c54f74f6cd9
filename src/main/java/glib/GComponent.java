package glib;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Graphical Library component
 */
public abstract class GComponent extends Canvas
{
	//color section
	public static final int WHITE = 0xFFFFFF;
	public static final int RED = 0xFF0000;
	public static final int PURPLE = 0xd89aef;
	public static final int GREEN = 0x00FF00;
	public static final int DARK_GREEN = 0x4a854a;
	public static final int BLUE = 0x3c67f5;
	public static final int DARK_BLUE = 0x2d3a74;
	public static final int BLACK = 0x000000;
	public static final int LIGHT_YELLOW = 0xfdfacd;
	public static final int GREY = 0xcbcacf;
	
	//align section
	public static final int R_ALIGN = 8;
	public static final int L_ALIGN = 4;
	public static final int C_ALIGN = 1;
	
	//font section
	public static final int FACE_SYSTEM = Font.FACE_SYSTEM;
	public static final int FACE_MONOSPACE = Font.FACE_MONOSPACE;
	public static final int FACE_PROPORTIONAL = Font.FACE_PROPORTIONAL;
	public static final int STYLE_ITALIC = Font.STYLE_ITALIC;
	public static final int STYLE_BOLD = Font.STYLE_BOLD;
	public static final int STYLE_UNDERLINED = Font.STYLE_UNDERLINED;
	public static final int SIZE_LARGE = Font.SIZE_LARGE;
	public static final int SIZE_MEDIUM = Font.SIZE_MEDIUM;
	public static final int SIZE_SMALL = Font.SIZE_SMALL;
	
	//variable section
	protected int fface = FACE_SYSTEM;
	protected int fstyle = Font.STYLE_PLAIN;
	protected int fsize = SIZE_MEDIUM;
	protected int textcolor = BLACK;
	protected int bgcolor = WHITE;
	/**
	 * Set by subclasses for their own layout, and never read in this class.
	 */
	protected int yofcomp = 0;
	protected int hofcomp = 0;
	
	/**
	 * For setting text color of this canvas
	 * @param color
	 */
	public void setTextColor(int color)
	{
		textcolor = color;
	}
	
	/**
	 * Returns color of text
	 */
	public int getTextColor()
	{
		return textcolor;
	}
	
	/**
	 * For setting background color of this canvas
	 * @param color
	 */
	public void setBackgroundColor(int color)
	{
		bgcolor = color;
	}
	
	/**
	 * Returns background color
	 */
	public int getBackgroundColor()
	{
		return bgcolor;
	}
	
	/**
	 * For setting font
	 * @param face
	 * @param style
	 * @param size
	 */
	public void setFont(int face, int style, int size)
	{
		this.fface = face;
		this.fstyle = style;
		this.fsize = size;
	}
	
	/**
	 * Paint this canvas
	 * @param g
	 */
	public abstract void paint(Graphics g);
	/**
	 * This method is similar to keyPressed from MIDP
	 * @param keyCode
	 */
	public abstract void keyPressed(int keyCode);
	
	/**
	 * Package-private, so only classes in glib can subclass it.
	 */
	GComponent()
	{
	}
}
