/*
 * Fills a form for one service, with the status choice preselected from the transport's current
 * status and the message field prefilled from SettingsManager, and makes it current as soon as it
 * is built. On the change command it either disconnects the service or stores and sends the chosen
 * status and message.
 */
package visual;

import core.ContactListElement;
import core.IMLoader;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import util.ResourceManager;
import util.SettingsManager;

/**
 * Changes the own status and status message of one connected service; Offline disconnects it.
 * Shows itself when built and returns to the previous screen.
 */
public class ChangeStatusDialog extends Form implements CommandListener {
    /** Status bytes 1..6 sit at choice indexes 0..5, labelled by their status names. */
    private static final byte OFFLINE = 6;

    private Displayable prev;
    private char trType;
    private ChoiceGroup statusChoice;
    private TextField psmField;
    private Command changeCmd;
    private Command backCmd;

    public ChangeStatusDialog(Displayable prev, char tr) {
        super("[" + IMLoader.getTransport().getTransportName(tr) + "] - "
                + ResourceManager.instance.getString(ResourceManager.CS_TITLE));
        this.prev = prev;
        trType = tr;

        statusChoice = new ChoiceGroup(ResourceManager.instance.getString(ResourceManager.UD_STATUS), ChoiceGroup.EXCLUSIVE);
        for (byte status = 1; status <= OFFLINE; status++) {
            statusChoice.append(ContactListElement.status2str(status), null);
        }
        // A current status outside 1 to 6, such as 0, gives an index outside the choice (0 - 1 =
        // -1), so the first entry, online, is selected instead.
        int current = IMLoader.getTransport().getCurrentStatus(tr) - 1;
        if (current < 0 || current >= statusChoice.size()) {
            current = 0;
        }
        statusChoice.setSelectedIndex(current, true);

        // The field holds at most 128 characters.
        psmField = new TextField(ResourceManager.instance.getString(ResourceManager.STATUS_MESSAGE),
                SettingsManager.getInstance().getPSM(tr), 128, TextField.ANY);
        append(statusChoice);
        append(psmField);

        changeCmd = new Command(ResourceManager.instance.getString(ResourceManager.CS_CHANGE_CMD), IMLoader.softKey, 1);
        backCmd = new Command(ResourceManager.instance.getString(ResourceManager.DF_CLOSE_CMD), IMLoader.backKey, 2);
        addCommand(changeCmd);
        addCommand(backCmd);
        setCommandListener(this);
        IMLoader.setSafeCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        // Back, or any command other than change, returns without saving or sending anything.
        if (c != changeCmd) {
            IMLoader.setSafeCurrent(prev);
            return;
        }
        byte status = (byte) (statusChoice.getSelectedIndex() + 1);
        if (status == OFFLINE) {
            // The previous status is kept, so the next Connect logs on with it rather than
            // offline.
            IMLoader.getVisualTrList().disconnect(trType);
            // In this case the message field is neither saved nor sent.
            return;
        }
        String psm = psmField.getString();
        // Choosing away (index 1) gives status 2; it is stored as the previous status together
        // with the message, then sent to the transport and shown in the service list, and only
        // then does the dialog return to prev.
        SettingsManager.getInstance().savePrevStatus(trType, status);
        SettingsManager.getInstance().savePSM(trType, psm);
        IMLoader.getTransport().setCurrentStatus(trType, status, psm);
        IMLoader.getVisualTrList().setStatus(trType, status);
        IMLoader.setSafeCurrent(prev);
    }
}
