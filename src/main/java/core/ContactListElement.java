package core;

import util.ResourceManager;

/**
 * One contact of one service: its id, nick, group, status and status message.
 * Statuses: 1 online, 2 away, 3 busy (DND), 4 not available, 5 invisible, 6 offline.
 */
public class ContactListElement {
    private char transport;
    private String id;
    private String name;
    private String groupID = "";
    /**
     * Every contact starts offline until a status arrives.
     */
    private byte status = 6;
    private String psm;

    public ContactListElement(char tr, String id) {
        this.transport = tr;
        this.id = id;
    }

    /**
     * @return the word the gate uses for the given status
     */
    public static String getProtocolStatus(byte status) {
        // Any value outside 1..5 maps to "offline", including 6.
        switch (status) {
        case 1:
            return "online";
        case 2:
            return "away";
        case 3:
            return "dnd";
        case 4:
            return "n/a";
        case 5:
            return "invisible";
        default:
            return "offline";
        }
    }

    /**
     * @return the status for a gate word; unknown words mean offline
     */
    public static byte getInternalStatus(String status) {
        if ("online".equals(status)) return 1;
        if ("away".equals(status)) return 2;
        if ("dnd".equals(status)) return 3;
        if ("n/a".equals(status)) return 4;
        if ("invisible".equals(status)) return 5;
        return 6;
    }

    /**
     * @return the status name shown to the user
     */
    public static String status2str(byte status) {
        // The user-facing names sit in the resources right after index 2, in status order: status
        // 1 reads index 3, status 6 reads index 8.
        return ResourceManager.instance.getString(2 + status);
    }

    public char getTransport() {
        return transport;
    }

    /**
     * @return a key unique per service and id
     */
    public String getKey() {
        // char plus String concatenates. Transport 'i' and id "123" give "i123". The key is never
        // null.
        return transport + id;
    }

    public String getID() {
        return id;
    }

    /**
     * @return the nick, or the id when there is none
     */
    public String getName() {
        // A null or empty nick falls back to the id.
        return (name == null || name.length() == 0) ? id : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte getStatus() {
        return status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public String getPsm() {
        return psm;
    }

    public void setPsm(String psm) {
        this.psm = psm;
    }

    public String getGroupID() {
        return groupID;
    }

    /**
     * Package-private, so only core classes change the group. ContactList.useGroup maps an empty
     * or null group to the default group.
     */
    void setGroupID(String groupID) {
        this.groupID = groupID;
    }
}
