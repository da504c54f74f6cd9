package visual;

import core.IMLoader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import util.ResourceManager;

/**
 * A yes/no question; the caller sets its CommandListener and compares the command with cmdYes.
 */
public class ConfirmDialog extends Form {
    /**
     * Shared static commands let every listener compare by identity; each dialog adds the same two
     * objects.
     */
    public static Command cmdYes = new Command(ResourceManager.instance.getString(ResourceManager.YES_CMD), IMLoader.softKey, 1);
    public static Command cmdNo = new Command(ResourceManager.instance.getString(ResourceManager.NO), IMLoader.backKey, 2);

    public ConfirmDialog(String title, String text) {
        super(title);
        append(text);
        addCommand(cmdYes);
        addCommand(cmdNo);
    }
}
