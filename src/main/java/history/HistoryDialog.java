/*
 * Shows one contact's stored messages as a form and lets the user leave or wipe them. The
 * constructor gets the History for the contact's transport from the history manager. It loads the
 * messages under the contact's key hash, the same id HistoryManager.storeMessage writes with, and
 * appends one text item per message, newest first as getMessages returns them. The clear command
 * opens a confirmation dialog. Its listener deletes each stored message by record id and then
 * empties the form, using the instance field to reach this form from the anonymous class.
 */
package history;

import core.ContactListElement;
import core.IMLoader;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStoreException;

import util.ResourceManager;

import visual.ConfirmDialog;

public class HistoryDialog extends Form implements CommandListener {
    Vector records = null;
    private HistoryDialog instance;
    private History store = null;
    private Command closeCmd = new Command(ResourceManager.instance.getString(ResourceManager.DF_CLOSE_CMD), 
        					   IMLoader.backKey, 90);
    private Command clearCmd = new Command(ResourceManager.
        					   instance.getString(ResourceManager.CLEAR_HISTORY), 
        					   IMLoader.softKey, 90);

    private ContactListElement user = null;



    public HistoryDialog(ContactListElement user) {
        // The contact name becomes the form title.
        super(user.getName());
        this.user = user;
        this.addCommand(closeCmd);
        this.addCommand(clearCmd);
        this.setCommandListener(this);

        try {
            store = IMLoader.getHistoryManager().
                    getTrHistory(new Character(user.getTransport()));

            records = store.getMessages(user.getKey().hashCode());
            StringBuffer s_date = new StringBuffer("");

            for (int i = 0; i < records.size(); i++) {
                // clear old text
                s_date = s_date.delete(0, s_date.length());

                HistoryMessage msg = (HistoryMessage) records.elementAt(i);
                // Each item reads like "2) 5.3.<year> 09:07:03 You:" followed by the message text
                // on its own line.
                s_date.append((i + 1) + ") ");
                s_date.append(msg.getDateStr());
                // Type 2 is labelled with the YOU string. Every other type is labelled with
                // the contact's name.
                s_date.append(msg.getType() == 2 ?
                	      ResourceManager.instance.
		                        getString(ResourceManager.YOU) : 
		                        user.getName()).append(":\n");

                s_date.append(msg.getMessage()).append("\n");
                this.append(s_date.toString());
            }

            // The buffer is only non-empty when at least one message was appended, so an empty
            // buffer means there is no history and the placeholder text is shown instead.
            if (s_date.toString().equals(""))
                this.append(ResourceManager.instance.
                                getString(ResourceManager.HISTORY_EMPTY));

        } catch (RecordStoreException e) {
            // A store failure leaves the form with whatever items were appended before it.
            e.printStackTrace();
        }
        instance = this;

    }

    public void commandAction(Command c, Displayable d) {

        // back to the message dialog of the current user

        if (c == this.closeCmd) {

            IMLoader.setSafeCurrent(IMLoader.getInstance().
                                        getMessageManager().
                                        getMessageDialog(user));

        } else if (c == clearCmd) {

            // An empty form raises an informational alert for three seconds, and the confirmation
            // dialog is still built and shown after it.
            if (this.size() == 0)
                IMLoader.setSafeAlert("", ResourceManager.instance.
                                                               getString(ResourceManager.HISTORY_EMPTY), 
                				                                null, 
                				                                AlertType.INFO, 
                					    				                3000, 
                					    				                null);
            ConfirmDialog cnfrmDial = new ConfirmDialog(ResourceManager.
                                                            instance.
                                                            getString(ResourceManager.HIS_CLEAR_TEXT),
                                                            ResourceManager.
                                                            instance.
                                                            getString(ResourceManager.HIS_CONFIRM_CLEAR_TEXT));

            cnfrmDial.setCommandListener(new CommandListener() {

                    public void commandAction(Command c, Displayable
                                                  display) {
                        // On yes, deletion only runs when showDialogFor(user) returns true; any
                        // other command returns to this form.
                        if (c == ConfirmDialog.cmdYes) {
                            if (IMLoader.getInstance().getMessageManager().
                                    showDialogFor(user)) {

                                try {
                                    int user_id = user.getKey().hashCode();
                                    // Messages are fetched again rather than taken from records,
                                    // so the ids deleted are the ones currently stored for this
                                    // contact.
                                    Vector v_messages =
                                        store.getMessages(user_id);

                                    if (v_messages == null || v_messages.size() == 0)
                                        return;

                                    while (v_messages.size() > 0) {
                                        HistoryMessage msg =
                                            (HistoryMessage) v_messages.
                                                elementAt(0);
                                        // Deletes from the front of the list one record at a time,
                                        // and each call opens and closes the store.
                                        store.deleteMessage(msg.getRecordID());
                                        v_messages.removeElementAt(0);
                                    }
                                    // Clears the form's items only after every record is gone; if
                                    // a delete throws, the listener returns and the form keeps its
                                    // items.
                                    instance.deleteAll();

                                } catch (RecordStoreException e) {
                                    return;
                                }
                            }

                        } else
                            IMLoader.setSafeCurrent(instance);

                    }
                });

            // Shows the confirmation dialog, and the listener above decides what is shown next.
            IMLoader.setSafeCurrent(cnfrmDial);

        }

    }

}
