package visual;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * SKELETON - to be completed.
 */
public class ChangeStatusDialog extends Form {
    public ChangeStatusDialog(Displayable prev, char tr) { super(""); }
}
