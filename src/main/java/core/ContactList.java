package core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.NetListener;

import util.ContactListStore;
import util.ContactListStoreStruct;
import util.ResourceManager;
import util.SettingsManager;

import visual.SettingsDialog;

/**
 * The contacts of all services, keyed by ContactListElement.getKey(), and their groups.
 * Changes are passed on to the ContactListListener (the visual contact list).
 */
public class ContactList extends Hashtable {
    /**
     * Group name -> ContactListGroup. Contacts refer to their group by name only, through
     * getGroupID.
     */
    private Hashtable groups = new Hashtable();
    /**
     * Must be set before any contact is added or the list is cleared, since those methods call it
     * without a null check.
     */
    private ContactListListener listener;

    public ContactListElement getElement(String key) {
        return (ContactListElement) get(key);
    }

    public void setContactListListener(ContactListListener listener) {
        this.listener = listener;
    }

    /**
     * An element whose key is already listed replaces the old one in the table, and the listener
     * is still told of an addition.
     */
    public void addElement(ContactListElement element) {
        put(element.getKey(), element);
        listener.elementAdded(element);
    }

    /**
     * Puts the element into the group; an empty or null group means the default group.
     */
    public void useGroup(ContactListElement element, String group) {
        if (group == null || group.length() == 0) {
            group = ResourceManager.instance.getString(ResourceManager.NO_GROUP);
        }
        element.setGroupID(group);
    }

    public boolean hasGroup(String group) {
        return groups.containsKey(group);
    }

    public ContactListGroup getGroupByName(String group) {
        return (ContactListGroup) groups.get(group);
    }

    public void removeGroup(ContactListGroup group) {
        if (group != null) {
            groups.remove(group.getGroupName());
        }
    }

    /**
     * @return the number of contacts of the group that are not offline
     */
    public int getOnlineContactsNumber(String group) {
        int n = 0;
        for (Enumeration e = elements(); e.hasMoreElements();) {
            ContactListElement element = (ContactListElement) e.nextElement();
            // Status 6 is offline, so every other status counts here. The group must match the
            // stored name exactly.
            if (element.getGroupID().equals(group) && element.getStatus() != 6) n++;
        }
        return n;
    }

    public int getGroupSize(String group) {
        int n = 0;
        for (Enumeration e = elements(); e.hasMoreElements();) {
            if (((ContactListElement) e.nextElement()).getGroupID().equals(group)) n++;
        }
        return n;
    }

    /**
     * Removes every contact and forgets the groups.
     */
    public void clear() {
        super.clear();
        groups.clear();
        listener.allElementsRemoved();
    }

    /**
     * Removes the contacts of one service, one at a time, telling the listener of each.
     */
    public void clear(char tr) {
        // The service's contacts are collected first so the table is not changed while its
        // elements are being enumerated.
        Vector removed = elementsOf(tr);
        for (int i = 0; i < removed.size(); i++) {
            ContactListElement element = (ContactListElement) removed.elementAt(i);
            remove(element.getKey());
            listener.elementRemoved(element);
        }
    }

    /**
     * @return true when a contact list of the service was saved for this login
     */
    public boolean hasContacts(char tr, String login) {
        // A null store means nothing was saved. A null login never matches.
        ContactListStore store = SettingsManager.getInstance().loadCL(tr);
        return store != null && store.getLogin().equals(login);
    }

    /**
     * Saves the contacts of the service for the next connection. Nothing is saved when the
     * service has no contacts, so that a failed connection keeps the list saved before.
     */
    public void exportContacts(char tr) {
        Vector list = elementsOf(tr);
        if (list.size() == 0) return;
        String login = (String) SettingsManager.getInstance().loadTransportSettings(tr).get("login");
        // A service with no saved login is stored with an empty login rather than null.
        ContactListStore store = new ContactListStore(login == null ? "" : login);
        for (int i = 0; i < list.size(); i++) {
            ContactListElement element = (ContactListElement) list.elementAt(i);
            // Only id, nick and group are kept. Status and status message are not saved, so
            // imported contacts start offline.
            store.add(new ContactListStoreStruct(element.getID(), element.getName(),
                    element.getGroupID()));
        }
        SettingsManager.getInstance().saveCL(tr, store);
    }

    /**
     * Adds the saved contacts of the service (offline), as if the gate had sent them.
     */
    public void importContacts(char tr) {
        ContactListStore store = SettingsManager.getInstance().loadCL(tr);
        if (store == null) return;
        Vector data = store.getData();
        for (int i = 0; i < data.size(); i++) {
            ContactListStoreStruct struct = (ContactListStoreStruct) data.elementAt(i);
            // A new element starts with status 6 (offline) and no status message.
            ContactListElement element = new ContactListElement(tr, struct.getID());
            element.setName(struct.getNick());
            useGroup(element, struct.getGroup());
            if (SettingsDialog.enableGroups) {
                // The group is announced before its contact, so the listener already knows the
                // group when the contact arrives.
                groupReceived(new ContactListGroup(element.getGroupID()));
            }
            // A contact already listed keeps its status and takes only the saved nick and group.
            elementReceived(element);
        }
    }

    /**
     * Makes the gate's contact, status and group events change this list.
     */
    public void registerNetListener() {
        IMLoader.getTransport().addNetListener(new NetListener() {
            public void contactListElementReceived(ContactListElement e) {
                elementReceived(e);
            }

            public void contactListGroupReceived(ContactListGroup g) {
                groupReceived(g);
            }

            public void statusChanged(ContactListElement cle) {
                // The event carries its own object. Only the listed element is updated, and
                // contacts not listed are ignored.
                ContactListElement element = getElement(cle.getKey());
                if (element == null) return;
                element.setStatus(cle.getStatus());
                element.setPsm(cle.getPsm());
                // The visual list removes the listed row and inserts it at its new place.
                listener.elementChanged(element);
            }

            public void contactDeleted(ContactListElement e) {
                // remove returns the listed element, so the listener is told only when something
                // was actually removed.
                ContactListElement element = (ContactListElement) remove(e.getKey());
                if (element != null) listener.elementRemoved(element);
            }

            public void contactListGroupDeleted(ContactListGroup g) {
                // Unknown group names are ignored without telling the listener.
                if (groups.remove(g.getGroupName()) != null) listener.groupRemoved(g);
            }
        });
    }

    /**
     * Adds a new contact, or takes the nick and group of one already listed.
     */
    private void elementReceived(ContactListElement e) {
        ContactListElement element = getElement(e.getKey());
        if (element == null) {
            addElement(e);
        } else {
            element.setName(e.getName());
            // The group is taken as sent, without the default-group mapping that useGroup applies.
            element.setGroupID(e.getGroupID());
            listener.elementChanged(element);
        }
    }

    private void groupReceived(ContactListGroup g) {
        // Groups are unique by name. A second group with a known name is dropped, and the first
        // object is kept.
        if (!hasGroup(g.getGroupName())) {
            groups.put(g.getGroupName(), g);
            listener.groupAdded(g);
        }
    }

    private Vector elementsOf(char tr) {
        Vector list = new Vector();
        for (Enumeration e = elements(); e.hasMoreElements();) {
            ContactListElement element = (ContactListElement) e.nextElement();
            // The order follows the Hashtable enumeration, not the order in which contacts were
            // added.
            if (element.getTransport() == tr) list.addElement(element);
        }
        return list;
    }
}
