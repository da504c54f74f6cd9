package core;

import java.util.Enumeration;

/**
 * A named group of the contact list.
 */
public class ContactListGroup {
    private String groupName;

    public ContactListGroup(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * @return true when any contact of this group has unread messages
     */
    public boolean hasUnreadMessages() {
        // Scans every contact of every service, so the cost grows with the whole list. groupName
        // must not be null.
        for (Enumeration e = IMLoader.getContactList().elements(); e.hasMoreElements();) {
            ContactListElement element = (ContactListElement) e.nextElement();
            if (groupName.equals(element.getGroupID())
                    && IMLoader.getInstance().getMessageManager().hasUnreadMessages(element)) {
                return true;
            }
        }
        return false;
    }
}
