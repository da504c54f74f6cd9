/*
 * Keeps one History per transport character and enforces a global cap on stored messages before
 * each new message is written. storeMessage counts records across every store. When the cap is
 * reached, it deletes whole contact histories, walking the contact list, until the total drops to
 * half the cap. If that is not enough, it wipes every store. The same pruning runs when the record
 * store reports it is full.
 */
package history;

import core.ContactListElement;
import core.IMLoader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import visual.SettingsDialog;

/**
 * Singleton class
 */
public class HistoryManager {
    private static HistoryManager instance = null;

    /**
     * Maps a transport Character to its History; entries are created on first request.
     */
    private Hashtable trStores = new Hashtable();
    
    public static HistoryManager getInstance() {
        if (instance == null)
            instance = new HistoryManager();
        return instance;
    }

    private HistoryManager() {

    }

    public synchronized History getTrHistory(Character transport) {
        if (!trStores.containsKey(transport))
            trStores.put(transport, new History(transport));

        return (History) trStores.get(transport);
    }

    public synchronized void storeMessage(ContactListElement user,
                                  byte msgType, String msg) {
        // A cap of zero turns history off entirely.
        if(SettingsDialog.HISTORY_MAX_MESSAGE == 0)
            return;
        int user_key = user.getKey().hashCode();

        History store = this.getTrHistory(new Character(user.getTransport()));

        if (store != null) {
            try {

                // With a cap of 100, for example, reaching 100 stored messages triggers pruning
                // down to 50 or fewer before the new message is added.
                if (IMLoader.getHistoryManager().getTotalMessageCount() >=
                    SettingsDialog.HISTORY_MAX_MESSAGE) {

                    deleteHalfOfMessages(user);

                    // Still above half after walking the contact list, so every store is cleared.
                    if (getTotalMessageCount() >
                        SettingsDialog.HISTORY_MAX_MESSAGE / 2) {

                        Enumeration e = trStores.elements();
                        while (e.hasMoreElements())
                            ((History) e.nextElement()).clear();
                    }

                    IMLoader.setImportantAlert("Please wait",
                                               "Cleaning history.",
                                               null, AlertType.INFO,
                                               5000, null);
                }

                // Written after any pruning, so the new message is not removed by it.
                store.addMessage(user_key, msgType, msg);
            } catch (RecordStoreFullException e) {
                IMLoader.setSafeAlert("Memory is full",
                                      "No memory to store message in history.",
                                      null, AlertType.ERROR,
                                      2000, IMLoader.getVisualCL());
                // The message that hit the full store is not written again after pruning.
                deleteHalfOfMessages(user);
            } catch (RecordStoreException e) {
            }
        }
    }

    public int getTotalMessageCount() {
        int count = 0;
        Enumeration e = trStores.elements();
        while (e.hasMoreElements()) {
            // Zero is ALL_USERS, so each store's full record count is added; a store that fails
            // counts as zero.
            count += ((History) e.nextElement()).getMessageCount(0);
        }
        return count;
    }

    private void deleteHalfOfMessages(ContactListElement user) {
        Enumeration e = IMLoader.getContactList().elements();
        // Recounts every store after each contact and stops once the total is at most half the
        // cap, or when the contact list runs out.
        while(e.hasMoreElements() && this.getTotalMessageCount()>SettingsDialog.HISTORY_MAX_MESSAGE/2)
        {
            ContactListElement user1 = (ContactListElement)e.nextElement();
            this.deleteUserHistory(user1.getTransport(), user1.getKey().hashCode(), true);
        }
    }

    public boolean deleteUserHistory(char transport, int userKey, boolean deleteAll)
    {
        try {
            History store = IMLoader.getHistoryManager().
                getTrHistory(new Character(transport));
            
            Vector fromUser = store.getMessages(userKey);

            if(deleteAll) {
                while (!fromUser.isEmpty()) 
                {
                    store.deleteMessage(((HistoryMessage)fromUser.elementAt(fromUser.size()-1)).getRecordID());
                    fromUser.removeElementAt(fromUser.size()-1);
                }
            }
            else {
                int user_history_size = fromUser.size();
                // Trims from the end of the newest-first list, so the oldest go; e.g. 7 messages
                // leave the 3 newest.
                while(fromUser.size()>user_history_size/2)
                {
                    store.deleteMessage(((HistoryMessage)fromUser.elementAt(fromUser.size()-1)).getRecordID());
                    fromUser.removeElementAt(fromUser.size()-1);
                }
            }
            return true;
        }
        catch(Exception e)
        {
            // Any failure returns false, possibly after some messages were already deleted.
            return false;
        }
    }
}
