package util;

import core.ContactListElement;

import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * SKELETON - to be completed.
 */
public class MessageManager {
    private static MessageManager instance;
    public Image dLeftImage, dRightImage;
    public static MessageManager getInstance() { if (instance == null) instance = new MessageManager(); return instance; }
    public boolean hasUnreadMessages() { return false; }
    public boolean hasUnreadMessages(ContactListElement e) { return false; }
    public void setNoNewMessages(ContactListElement e) {}
    public Hashtable getNewMessages() { return new Hashtable(); }
    public boolean showDialogFor(ContactListElement e) { return false; }
    public Displayable getMessageDialog(ContactListElement e) { return null; }
    public void sendMessage(ContactListElement e, String text) {}
    public boolean hasMoreDialogs() { return false; }
    public void nextOpenedDialog() {}
    public void previousOpenedDialog() {}
    public void closeDialog(ContactListElement e) {}
    public void waitAfterEnd() {}
    public void registerNetListener() {}
}
