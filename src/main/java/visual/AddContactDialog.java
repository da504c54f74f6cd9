package visual;

import javax.microedition.lcdui.Form;

/**
 * SKELETON - to be completed.
 */
public class AddContactDialog extends Form {
    public AddContactDialog(String title, char tr) { super(title); }
    public void setContactID(String id) {}
}
