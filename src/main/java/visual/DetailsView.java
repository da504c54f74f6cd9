/*
 * Fills a form with labelled read-only rows taken from one contact, naming the service through the
 * transport and the status through status2str, and makes itself current as soon as it is built.
 */
package visual;

import core.ContactListElement;
import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import util.ResourceManager;

/**
 * Read-only details of one contact: nick, ID, service, status and status message. Shows itself
 * when built; Back returns to the previous screen.
 */
public class DetailsView extends Form implements CommandListener {
    private Displayable prev;

    public DetailsView(Displayable prev, ContactListElement contact) {
        super(ResourceManager.instance.getString(ResourceManager.UD_TITLE));
        this.prev = prev;
        // getName falls back to the ID, so a contact without a nick shows its ID in both this row
        // and the next.
        append(new StringItem(ResourceManager.instance.getString(ResourceManager.UD_NICK), contact.getName()));
        append(new StringItem(ResourceManager.instance.getString(ResourceManager.UD_ID), contact.getID()));
        append(new StringItem(ResourceManager.instance.getString(ResourceManager.UD_SERVICE),
                IMLoader.getTransport().getTransportName(contact.getTransport())));
        append(new StringItem(ResourceManager.instance.getString(ResourceManager.UD_STATUS),
                ContactListElement.status2str(contact.getStatus())));
        // The status message row is added only when there is a message; null and empty both leave
        // it out.
        String psm = contact.getPsm();
        if (psm != null && !"".equals(psm)) {
            append(new StringItem(ResourceManager.instance.getString(ResourceManager.STATUS_MESSAGE), psm));
        }
        // This is the only command, so commandAction does not need to check which one fired.
        addCommand(new Command(ResourceManager.instance.getString(ResourceManager.DF_CLOSE_CMD), IMLoader.backKey, 1));
        setCommandListener(this);
        IMLoader.setSafeCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        // Any command returns to the screen passed in at construction.
        IMLoader.setSafeCurrent(prev);
    }
}
