package visual;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * SKELETON - to be completed.
 */
public class ActiveChats extends List {
    private static ActiveChats instance;
    private ActiveChats() { super("", List.IMPLICIT); }
    public static ActiveChats getInstance() { if (instance == null) instance = new ActiveChats(); return instance; }
    public void show(Displayable prev) {}
}
