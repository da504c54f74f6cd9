package visual;

import core.ContactListElement;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * SKELETON - to be completed.
 */
public class DetailsView extends Form {
    public DetailsView(Displayable prev, ContactListElement contact) { super(""); }
}
