package visual;

import core.ContactListElement;
import core.IMLoader;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import util.ImageStore;
import util.MessageManager;
import util.ResourceManager;

/**
 * The list of open dialogs; choosing one shows that dialog. MessageManager keeps it in step with
 * the open dialogs, so size() counts them.
 */
public class ActiveChats extends List implements CommandListener {
    private static ActiveChats instance;

    private Command backCmd;
    private Displayable prev;

    private ActiveChats() {
        super(ResourceManager.instance.getString(ResourceManager.ACTIVE_CHATS), List.IMPLICIT);
        backCmd = new Command(ResourceManager.instance.getString(ResourceManager.DF_CLOSE_CMD), IMLoader.backKey, 1);
        addCommand(backCmd);
        setCommandListener(this);
    }

    public static ActiveChats getInstance() {
        if (instance == null) {
            instance = new ActiveChats();
        }
        return instance;
    }

    /**
     * Refills the list with the open dialogs' contacts and their status icons.
     */
    public void update() {
        // Rebuilt in the order of the opened dialogs, so row i belongs to opened contact i, which
        // commandAction relies on.
        deleteAll();
        Vector contacts = MessageManager.getInstance().getOpenedContacts();
        for (int i = 0; i < contacts.size(); i++) {
            ContactListElement contact = (ContactListElement) contacts.elementAt(i);
            append(contact.getName(), ImageStore.getImageByStatus(contact));
        }
    }

    /**
     * Shows the list; back returns to prev.
     */
    public void show(Displayable prev) {
        // With a null prev, back leaves the list on screen, since setSafeCurrent ignores null.
        this.prev = prev;
        update();
        IMLoader.setSafeCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            int index = getSelectedIndex();
            Vector contacts = MessageManager.getInstance().getOpenedContacts();
            // getSelectedIndex is -1 on an empty list. The bounds check also covers a list that no
            // longer matches the open dialogs.
            if (index >= 0 && index < contacts.size()) {
                MessageManager.getInstance().showDialogFor((ContactListElement) contacts.elementAt(index));
            }
        } else if (c == backCmd) {
            IMLoader.setSafeCurrent(prev);
        }
    }
}
