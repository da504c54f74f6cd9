/*
 * Stores chat history for one transport in a MIDP record store, one record per message. Each
 * record holds a 4-byte user id, a 1-byte type, an 8-byte millisecond timestamp and a UTF message
 * string. Every public operation opens the store, works on it and closes it again, so the shared
 * transport_store field only holds a usable handle between an open() and its matching close().
 * Reads go through a RecordEnumeration, optionally narrowed by UserFilter on the leading user id.
 * The results become HistoryMessage objects and are sorted newest first before being returned.
 */
package history;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class History {

    /**
     * Passing this as the user id turns filtering off, so reads and counts cover every user in the
     * store.
     */
    public static final int ALL_USERS = 0;

    /**
     * Replaced by each open(); MIDP hands back the same store for repeated opens and only closes
     * it once every open has been matched by a closeRecordStore call.
     */
    private RecordStore transport_store = null;

    /**
     * Per-instance name; the constructor appends the transport character, so each transport gets
     * its own store.
     */
    public String storeName = "IM_HISTORY_";

    private class UserFilter implements RecordFilter {

        private int UserID;

        public UserFilter(int userID) {
            this.UserID = userID;
        }

        public boolean matches(byte[] candidate) {

            // zero means no filter
            if (UserID == ALL_USERS) {
                return true;

            } else {
                // Rebuilds the big-endian int that writeInt stored in the first four bytes;
                // masking the lower three bytes keeps sign extension out, e.g. bytes 00 00 01 02
                // give 258.
                int user = (candidate[0] << 24) + ((candidate[1] & 0xff) << 16) + ((candidate[2] & 0xff) << 8) + (candidate[3] & 0xff);
                return user == this.UserID;
            }
        }
    }

    /**
     * Orders records by the timestamp at byte offset 5, which comes after the 4-byte user and the
     * 1-byte type.
     */
    private class UserComparator implements RecordComparator {
        public int compare(byte[] rec1, byte[] rec2) {

            int res = FOLLOWS;
            ByteArrayInputStream bais = new ByteArrayInputStream(rec1);
            DataInputStream dis = new DataInputStream(bais);

            ByteArrayInputStream bais2 = new ByteArrayInputStream(rec2);
            DataInputStream dis2 = new DataInputStream(bais2);

            try {
                // skip user and type
                dis.readInt();
                dis.readByte();
                // skip user and type
                dis2.readInt();
                dis2.readByte();

                long date1 = dis.readLong();
                long date2 = dis2.readLong();
                // An older rec1 is reported as following rec2, so this ordering puts newest
                // records first; records too short to read stay FOLLOWS.
                if (date1 == date2)
                    res = EQUIVALENT;
                else if (date1 < date2)
                    res = FOLLOWS;
                else
                    res = PRECEDES;
            } catch (Exception e) {
            }

            return res;
        }
    }

    /**
     * Opens the store, appends one record and closes it again, also when adding fails. Returns the
     * new record id, or -1 if serializing the record fails.
     */
    public synchronized int addMessage(int user, byte type, String message) throws RecordStoreException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            open();
            // Field order here must match what UserFilter, UserComparator and HistoryMessage read
            // back: int user, byte type, long time, UTF text.
            dos.writeInt(user);
            dos.writeByte(type);
            // record date
            dos.writeLong(System.currentTimeMillis());
            dos.writeUTF(message);
            byte[] rec = baos.toByteArray();
            int record_id = transport_store.addRecord(rec, 0, rec.length);
            close();
            return record_id;
        } catch (IOException e) {
            // Serializing failed after open(), so the store is closed here before -1 is reported.
            transport_store.closeRecordStore();
            return -1;
        } catch (RecordStoreException e) {
            transport_store.closeRecordStore();
            throw e;
        }

    }

    /**
     * Deletes every record, for all users, then destroys the enumeration and closes the store.
     */
    public void clear() throws RecordStoreException {

        this.open();
        // No filter and keepUpdated false, so the set of ids is fixed when the enumeration is
        // built and each id is visited once even as records are deleted.
        RecordEnumeration re = transport_store.enumerateRecords(null, null, false);

        while (re.hasNextElement()) {
            int mid = 0;

            try {

                mid = re.nextRecordId();
            } catch (Exception e) {
            }


            transport_store.deleteRecord(mid);
        }
        re.destroy();
        close();
    }

    /**
     * Same user test as UserFilter, applied to a raw record with an explicit user id.
     */
    private boolean matches(byte[] candidate, int user) {
        // zero means no filter
        if (user == ALL_USERS) {
            return true;

        } else {
            int user2 = (candidate[0] << 24) + ((candidate[1] & 0xff) << 16) + ((candidate[2] & 0xff) << 8) + (candidate[3] & 0xff);
            return user2 == user;
        }

    }

    // sorts messages by date, newest first
    private void sortVector(Vector v) {
        // Exchange sort by time, descending: position i ends up with the newest of the remaining
        // items. E.g. times [1,3,2] become [3,1,2] after the first pass and [3,2,1] after the
        // second.
        for (int i = 0; i < v.size() - 1; i++) {

            for (int j = i; j < v.size() - 1; j++) {
                HistoryMessage elem1 = (HistoryMessage) v.elementAt(i);
                HistoryMessage elem2 = (HistoryMessage) v.elementAt(j + 1);
                if (elem1.getDate().getTime() < elem2.getDate().getTime()) {
                    v.setElementAt(elem2, i);
                    v.setElementAt(elem1, j + 1);
                }
            }
        }
    }

    public synchronized Vector getMessages(int user) throws RecordStoreException {
        open();
        Vector v = new Vector();
        // No filter object is built for ALL_USERS, and no comparator is passed, so records arrive
        // in an order the platform picks; sortVector then puts them newest first.
        RecordEnumeration re = transport_store.enumerateRecords((user == ALL_USERS ? null : new UserFilter(user)), null, false);
        while (re.hasNextElement()) {
            int mid = 0;
            byte[] rec = null;

            try {
                mid = re.nextRecordId();
            } catch (Exception e) {
            }
            try {
                rec = transport_store.getRecord(mid);
            } catch (Exception e) {
                // a record that can't be read, e.g. deleted meanwhile, is left out
                continue;
            }
            // The record id is kept with the message so callers can later remove it through
            // deleteMessage.
            v.addElement(new HistoryMessage(mid, rec));
        }

        sortVector(v);

        re.destroy();
        close();
        return v;
    }

    public int getMessageCount(int user) {
        int count = 0;
        try {
            open();
            // With ALL_USERS this counts the whole store; a store failure below is reported as
            // zero rather than thrown.
            RecordEnumeration re = transport_store.enumerateRecords(new UserFilter(user), null, true);
            count = re.numRecords();
            re.destroy();
            close();
        } catch (RecordStoreException e) {
            count = 0;
        }
        return count;
    }

    public synchronized void deleteMessage(int record_id) throws RecordStoreException {
        open();
        transport_store.deleteRecord(record_id);
        close();
    }

    public void close() throws RecordStoreException {
        transport_store.closeRecordStore();
    }

    /**
     * Creates the store if it is missing; callers must pair each call with close().
     */
    public void open() throws RecordStoreException {
        transport_store = RecordStore.openRecordStore(storeName, true);
    }

    private static History instance = null;

    /**
     * Opening with create set and closing at once makes sure the store exists, e.g. transport 'j'
     * gives the store IM_HISTORY_j; failures are only printed.
     */
    public History(Character transport) {
        try {
            storeName += transport;
            transport_store = RecordStore.openRecordStore(storeName, true);
            transport_store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
