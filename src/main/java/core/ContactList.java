package core;

import java.util.Hashtable;

/**
 * SKELETON - to be completed.
 */
public class ContactList extends Hashtable {
    public ContactListElement getElement(String key) { return null; }
    public int getOnlineContactsNumber(String group) { return 0; }
    public int getGroupSize(String group) { return 0; }
    public boolean hasGroup(String group) { return false; }
    public ContactListGroup getGroupByName(String group) { return null; }
    public void removeGroup(ContactListGroup group) {}
    public boolean hasContacts(char tr, String login) { return false; }
    public void exportContacts(char tr) {}
    public void importContacts(char tr) {}
    public void clear(char tr) {}
    public void useGroup(ContactListElement element, String group) {}
    public void addElement(ContactListElement element) {}
    public void setContactListListener(ContactListListener listener) {}
    public void registerNetListener() {}
}
