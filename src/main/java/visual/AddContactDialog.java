package visual;

import core.IMLoader;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import util.ResourceManager;

/**
 * Asks for the ID and nick of a contact to add on one service and sends the request to the gate;
 * both Add and Back return to the contact list.
 */
public class AddContactDialog extends Form implements CommandListener {
    /**
     * Service the new contact is added on; it is passed unchanged to the gate request.
     */
    private char trType;
    private TextField idField;
    private TextField nickField;
    private Command addCmd;
    private Command backCmd;

    public AddContactDialog(String title, char tr) {
        super(title);
        trType = tr;
        idField = new TextField(ResourceManager.instance.getString(ResourceManager.UD_ID), "", 128, TextField.ANY);
        nickField = new TextField(ResourceManager.instance.getString(ResourceManager.UD_NICK), "", 128, TextField.ANY);
        append(idField);
        append(nickField);
        addCmd = new Command(ResourceManager.instance.getString(ResourceManager.ADD_USER), IMLoader.softKey, 1);
        backCmd = new Command(ResourceManager.instance.getString(ResourceManager.DF_CLOSE_CMD), IMLoader.backKey, 2);
        addCommand(addCmd);
        addCommand(backCmd);
        setCommandListener(this);
    }

    /**
     * Fills the ID field, for example with the ID of a stranger who wrote.
     */
    public void setContactID(String id) {
        idField.setString(id);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == addCmd) {
            // The ID is trimmed, so an ID of only spaces counts as empty; the nick may stay empty.
            String id = idField.getString().trim();
            if ("".equals(id)) {
                // The warning returns to this form, so the typed nick is kept for a second try.
                IMLoader.setSafeAlert(ResourceManager.instance.getString(ResourceManager.ERROR),
                        ResourceManager.instance.getString(ResourceManager.ENTER_CORRECT_ID),
                        null, AlertType.WARNING, IMLoader.NULL_TIMEOUT, this);
                return;
            }
            IMLoader.getTransport().sendAddContact(trType, id, nickField.getString().trim());
        }
        // Reached after Back and after a sent request; the dialog does not wait for the gate's
        // answer.
        IMLoader.getVisualCL().show();
    }
}
