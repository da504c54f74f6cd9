package visual;

import core.IMLoader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import util.ResourceManager;

/**
 * Tells the user about a gate connection problem and shows itself when built: an unreachable
 * gate asks whether to try again; a refused network or an ended session (types 3 and 2) shows an
 * error that leads to the service list.
 */
public class GateConnectErrorAlert implements CommandListener {

    /**
     * The gate could not be reached: Yes logs on again, No goes to the service list.
     */
    public GateConnectErrorAlert(String message) {
        String text = ResourceManager.instance.getString(ResourceManager.GATE_CANT_CONNECT_MESSAGE);
        // The gate's own text goes on a new line under the fixed message, and only when it is
        // non-empty.
        if (message != null && !"".equals(message)) {
            text += "\n" + message;
        }
        ConfirmDialog dialog = new ConfirmDialog(ResourceManager.instance.getString(ResourceManager.ERROR), text);
        dialog.setCommandListener(this);
        IMLoader.setSafeCurrent(dialog);
    }

    /**
     * type 3: network use refused or login not registered; type 2: the gate ended the session.
     * Both show the message, or UNKNOWN_CRITICAL_ERROR when there is none.
     */
    public GateConnectErrorAlert(byte type, String message) {
        if (message == null || "".equals(message)) {
            message = ResourceManager.instance.getString(ResourceManager.UNKNOWN_CRITICAL_ERROR);
        }
        // FOREVER keeps the error until the user dismisses it; the service list follows.
        IMLoader.setSafeAlert(ResourceManager.instance.getString(ResourceManager.ERROR), message, null,
                AlertType.ERROR, Alert.FOREVER, IMLoader.getVisualTrList());
    }

    public void commandAction(Command c, Displayable d) {
        // Identity test against the shared Yes command; No, or any other command, goes to the
        // service list.
        if (c == ConfirmDialog.cmdYes) {
            IMLoader.getTransport().relogon();
        } else {
            IMLoader.getVisualTrList().show();
        }
    }
}
