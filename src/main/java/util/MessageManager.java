package util;

import core.ContactListElement;
import core.IMLoader;

import glib.GDialog;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import net.NetListener;

import visual.ActiveChats;
import visual.SettingsDialog;

/**
 * Keeps the message dialogs of the contacts, the ring of open dialogs and the unread marks, and
 * tells the user about received messages and contacts coming online.
 */
public class MessageManager {
    /** Milliseconds after the end of a contact list in which no online notices are given. */
    private static final long QUIET_TIME = 10000;

    private static MessageManager instance;

    public Image dLeftImage, dRightImage;

    /** Contact key -> GDialog. */
    private Hashtable dialogs = new Hashtable();
    /** Contacts of the open dialogs, in the order they were opened. */
    private Vector opened = new Vector();
    /** Contact key -> contact, for contacts with unread messages. */
    private Hashtable newMessages = new Hashtable();
    /** Contact key -> Byte, the last status seen for the contact. */
    private Hashtable lastStatus = new Hashtable();
    private long quietUntil = 0;

    private MessageManager() {
        dLeftImage = ImageStore.createImage("/arr_left.png");
        dRightImage = ImageStore.createImage("/arr_right.png");
    }

    /**
     * Created on first use. The constructor loads the dialog arrow images.
     */
    public static MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    /**
     * Registers the listener that puts received messages into the dialogs and gives the online
     * notices.
     */
    public void registerNetListener() {
        IMLoader.getTransport().addNetListener(new NetListener() {
            public void messageReceived(ContactListElement cle, String text, Image image) {
                MessageManager.this.messageReceived(cle, text);
            }

            public void statusChanged(ContactListElement cle) {
                MessageManager.this.statusChanged(cle);
            }

            public void contactListElementReceived(ContactListElement e) {
                // Records the status a contact arrives with, so the next statusChanged compares
                // against it.
                lastStatus.put(e.getKey(), new Byte(e.getStatus()));
            }

            public void connectionSuccessful(char transportID, byte status, String cleHash) {
                // A successful connection is followed by the contact list and its status flood, so
                // the quiet time starts here.
                waitAfterEnd();
            }
        });
    }

    private void messageReceived(ContactListElement cle, String text) {
        // Uses the listed element, so the dialog, the unread mark and the icon update all refer to
        // the object the contact list shows.
        ContactListElement contact = stored(cle);
        GDialog dialog = (GDialog) getMessageDialog(contact);
        dialog.addText(1, text);
        IMLoader.getHistoryManager().storeMessage(contact, (byte) 1, text);

        // A message counts as unread only when its dialog is not on screen.
        if (IMLoader.getDisplay().getCurrent() != dialog) {
            newMessages.put(contact.getKey(), contact);
            if (SettingsDialog.showAlert) {
                // A null next screen returns to the current screen after 3000 ms.
                IMLoader.setSafeAlert(ResourceManager.instance.getString(ResourceManager.NEW_MESSAGES),
                        ResourceManager.instance.getString(ResourceManager.VM_MESSAGE_1, contact.getName()), null,
                        AlertType.INFO, 3000, null);
            }
        }
        if (SettingsDialog.sound > 0) {
            // Setting 1 plays note 68 and setting 2 plays note 72.
            playTone(64 + 4 * SettingsDialog.sound);
        }
        if (SettingsDialog.vibration) {
            vibrate();
        }
        IMLoader.getVisualTrList().updateBS();
        IMLoader.getVisualCL().updateUserImage(contact);
        IMLoader.getVisualCL().repaint();
    }

    /**
     * Gives the "when user goes online" notice when the contact goes from offline to online
     * outside the quiet time.
     */
    private void statusChanged(ContactListElement cle) {
        String key = cle.getKey();
        byte prev;
        // The previous status comes from lastStatus, else from the listed element, else from the
        // new status itself. So the first status of an unknown contact never gives a notice.
        Byte last = (Byte) lastStatus.get(key);
        if (last != null) {
            prev = last.byteValue();
        } else {
            ContactListElement element = IMLoader.getContactList().getElement(key);
            prev = (element == null) ? cle.getStatus() : element.getStatus();
        }
        // Recorded before the checks, so every change is remembered even when no notice is given.
        lastStatus.put(key, new Byte(cle.getStatus()));

        // A notice is given only for a change from offline (6) to any other status, once the quiet
        // time is over.
        if (prev != 6 || cle.getStatus() == 6 || System.currentTimeMillis() < quietUntil) {
            return;
        }
        if (SettingsDialog.onlineAlertType == 1) {
            playTone(80);
        } else if (SettingsDialog.onlineAlertType == 2) {
            vibrate();
        }
    }

    private void playTone(int note) {
        // Checked before touching Manager, so the media classes are never loaded on devices
        // without them. Any failure to play is ignored.
        if (!IMLoader.canSound()) {
            return;
        }
        try {
            javax.microedition.media.Manager.playTone(note, 300, SettingsDialog.volume);
        } catch (Throwable e) {
        }
    }

    private void vibrate() {
        // Display.vibrate exists only on MIDP 2.
        if (IMLoader.getInstance().midpVersion == 2) {
            IMLoader.getDisplay().vibrate(500);
        }
    }

    /**
     * @return the contact list's own element for the contact when there is one, else the contact
     */
    private ContactListElement stored(ContactListElement contact) {
        ContactListElement element = IMLoader.getContactList().getElement(contact.getKey());
        return (element == null) ? contact : element;
    }

    public boolean hasUnreadMessages() {
        return !newMessages.isEmpty();
    }

    public boolean hasUnreadMessages(ContactListElement contact) {
        return contact != null && newMessages.containsKey(contact.getKey());
    }

    /**
     * Clears the contact's unread mark and refreshes the lock screen and the contact's icon.
     */
    public void setNoNewMessages(ContactListElement contact) {
        // Returns early when there was no mark, so nothing is repainted.
        if (contact == null || newMessages.remove(contact.getKey()) == null) {
            return;
        }
        IMLoader.getVisualTrList().updateBS();
        IMLoader.getVisualCL().updateUserImage(contact);
        IMLoader.getVisualCL().repaint();
    }

    /**
     * @return the unread marks, keyed by contact key
     */
    public Hashtable getNewMessages() {
        // The live table, shared with callers.
        return newMessages;
    }

    /**
     * Shows the contact's dialog and counts it among the open dialogs.
     *
     * @return false for a null contact
     */
    public boolean showDialogFor(ContactListElement contact) {
        if (contact == null) {
            return false;
        }
        // The stored element is used, and the key check keeps each contact in the ring only once.
        contact = stored(contact);
        Displayable dialog = getMessageDialog(contact);
        if (indexOf(contact.getKey()) == -1) {
            opened.addElement(contact);
            ActiveChats.getInstance().update();
        }
        setNoNewMessages(contact);
        IMLoader.setSafeCurrent(dialog);
        return true;
    }

    /**
     * @return the contact's dialog, created when it has none
     */
    public Displayable getMessageDialog(ContactListElement contact) {
        // One dialog per contact key. It is created with the listed element when there is one.
        GDialog dialog = (GDialog) dialogs.get(contact.getKey());
        if (dialog == null) {
            dialog = new GDialog(stored(contact));
            dialogs.put(contact.getKey(), dialog);
        }
        return dialog;
    }

    public void sendMessage(ContactListElement contact, String text) {
        IMLoader.getTransport().sendMessage(contact, text);
    }

    /**
     * @return the contacts of the open dialogs, in the order they were opened
     */
    public Vector getOpenedContacts() {
        // The live vector. ActiveChats indexes into it, so the order must match the list rows.
        return opened;
    }

    public boolean hasMoreDialogs() {
        // True only with at least two dialogs, when switching can reach another one.
        return opened.size() > 1;
    }

    public void nextOpenedDialog() {
        showOpened(1);
    }

    public void previousOpenedDialog() {
        showOpened(-1);
    }

    /**
     * Shows the open dialog step places away from the current screen in the ring.
     */
    private void showOpened(int step) {
        int n = opened.size();
        if (n == 0) {
            return;
        }
        Displayable current = IMLoader.getDisplay().getCurrent();
        int index = 0;
        for (int i = 0; i < n; i++) {
            if (dialogs.get(((ContactListElement) opened.elementAt(i)).getKey()) == current) {
                // Adding n keeps the index non-negative for step -1. With three dialogs, the last
                // one plus 1 gives (2+1+3)%3 = 0, and the first one minus 1 gives 2. When the
                // current screen is no open dialog, the first opened dialog is shown.
                index = (i + step + n) % n;
                break;
            }
        }
        showDialogFor((ContactListElement) opened.elementAt(index));
    }

    /**
     * Removes the contact's dialog from the open dialogs and forgets it.
     */
    public void closeDialog(ContactListElement contact) {
        int index = indexOf(contact.getKey());
        if (index != -1) {
            opened.removeElementAt(index);
        }
        // The dialog is forgotten, so a later message for the contact creates a new, empty dialog.
        dialogs.remove(contact.getKey());
        ActiveChats.getInstance().update();
        IMLoader.getVisualCL().updateCommands();
    }

    private int indexOf(String key) {
        for (int i = 0; i < opened.size(); i++) {
            if (((ContactListElement) opened.elementAt(i)).getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts the quiet time in which the status flood after a contact list raises no online
     * notices.
     */
    public void waitAfterEnd() {
        // No online notices are given until QUIET_TIME after this call.
        quietUntil = System.currentTimeMillis() + QUIET_TIME;
    }
}
