package core;

/**
 * SKELETON - to be completed.
 */
public class ContactListElement {
    public ContactListElement(char tr, String id) {}
    public static String getProtocolStatus(byte status) { return ""; }
    public static byte getInternalStatus(String status) { return 6; }
    public static String status2str(byte status) { return ""; }
    public char getTransport() { return '?'; }
    public String getKey() { return ""; }
    public String getID() { return ""; }
    public String getName() { return ""; }
    public void setName(String name) {}
    public byte getStatus() { return 6; }
    public void setStatus(byte status) {}
    public String getPsm() { return null; }
    public void setPsm(String psm) {}
    public String getGroupID() { return ""; }
}
