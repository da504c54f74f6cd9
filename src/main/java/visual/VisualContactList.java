package visual;

import core.ContactListElement;
import core.ContactListGroup;
import core.ContactListListener;
import core.IMLoader;

import glib.GList;
import glib.GListListener;
import glib.GProgressBar;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import util.ImageStore;
import util.MessageManager;
import util.ResourceManager;

public class VisualContactList extends GList implements CommandListener {
    public static String TITLE = ResourceManager.instance.getString(ResourceManager.CL_TITLE);
    private Command openDialogCmd, detailsCmd, deleteUserCmd, transportsCmd, activeChatsCmd, rollupCmd, unrollCmd;
    private boolean[] valuesCommands = new boolean[7];
    private Vector contactListIDs = new Vector();
    private int optVisCount = 1;// Optimum visible count

    private CLListener listener;
    public Image messageImg = ImageStore.createImage("/message.png");
    private Vector rolledGroups = new Vector();
    private Vector rolledContacts = new Vector();
    private boolean ucltFlag = false;
    private Timer uclTimer;

    private GProgressBar progressBar = new GProgressBar(ResourceManager.instance.getString(ResourceManager.TL_MESSAGE_9));

    public VisualContactList() {
        super(TITLE, CONTACT_LIST | DOUBLE_ELEMENT);

        optVisCount = getHeight() / (5 +
                Font.getFont(fface,Font.STYLE_BOLD,
                        fsize).getHeight());
        this.listener = new CLListener();

        initCommands();
        updateCommands();

        setCommandListener(this);

        if (SettingsDialog.tcpip) setTop('*' + ResourceManager.instance.getString(ResourceManager.CL_TITLE));

        IMLoader.getContactList().setContactListListener(new ContactListListener() {
            public void elementAdded(ContactListElement element) {
                update(element);
            }

            public void elementChanged(ContactListElement element) {
                update(element);
            }

            public void elementRemoved(ContactListElement element) {
                remove(element);
            }

            public void allElementsRemoved() {
                clearCL();
            }

            public void groupAdded(final ContactListGroup group) {
                addGroup(group.getGroupName());
            }

            public void groupRemoved(final ContactListGroup group) {
                removeGroup(group.getGroupName());
            }
        });
    }

    public void paint(Graphics g) {
        super.paint(g);
        try {
            if ((ucltFlag) && (IMLoader.getInstance().getMessageManager().hasUnreadMessages())) {
                g.drawImage(messageImg, getWidth() - 2, 1, Graphics.TOP | Graphics.RIGHT);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    public void commandAction(Command c, Displayable d) {

        if (c == readMore) showAdvertisement();
        else if (c == transportsCmd) {
            IMLoader.getVisualTrList().show();
        }
        else if (c == activeChatsCmd) {
            ActiveChats.getInstance().show(this);
            return;
        }

        final int selectedIndex = getSelectedIndex();
        if (selectedIndex == -1) return;
        final String id = (String) contactListIDs.elementAt(selectedIndex);
        final boolean isFeedback = (super.paintListener == null);

        if (((c == List.SELECT_COMMAND) || (c == rollupCmd) || (c == unrollCmd)) && isFeedback) {
            if (IMLoader.getContactList().getElement(id) == null) {
                if (rolledGroups.contains(id)) unrollGroup(id, selectedIndex);
                else rollupGroup(id, selectedIndex);
            }
            else openDialog(selectedIndex);
        }

        else if ((c == deleteUserCmd) && isFeedback) {
            if (IMLoader.getContactList().getElement(id) != null) delContact();
        }

        else if ((c == openDialogCmd) && isFeedback) openDialog(selectedIndex);

        else if ((c == detailsCmd) && (isFeedback)) {
            if (IMLoader.getContactList().getElement(id) != null) viewDetails(selectedIndex);
        }
    }

    /**
     * Opens user dialog
     *
     * @param selectedIndex
     *            index of user in contact list
     */
    private void openDialog(int selectedIndex) {
        if (selectedIndex == -1) return;
        final String key = (String) contactListIDs.elementAt(selectedIndex);
        if (IMLoader.getInstance().getMessageManager().showDialogFor(
                IMLoader.getContactList().getElement(key))) {
            if (ActiveChats.getInstance().size() <= 0)
                addActiveChatsCmd();
        }
    }

    private void rollupGroup(String id, int selectedIndex) {
        rolledGroups.addElement(id);
        String contacts = "contact";
        if (IMLoader.getContactList().getOnlineContactsNumber(id) != 1)
            contacts += "s";
        Image groupIm = ImageStore.getImage("arrow_right");
        String infoPSM = (IMLoader.getContactList().getOnlineContactsNumber(id) + " / " +
                IMLoader.getContactList().getGroupSize(id) + " " + contacts);
        setVisual(selectedIndex, id, infoPSM, groupIm);
        for (int i = 0; i < contactListIDs.size(); i++) {
            final String str = (String) contactListIDs.elementAt(i);
            if ((str != null) && (IMLoader.getContactList().getElement(str) != null) && (
                    IMLoader.getContactList().getElement(str).getGroupID()).equals(id)) {
                rolledContacts.addElement(str);
                deleteVisual(i);
                i--;
            }
        }
        updateCommands();
    }

    private void unrollGroup(String id, int selectedIndex) {
        rolledGroups.removeElement(id);
        String contacts = "contact";
        if (IMLoader.getContactList().getOnlineContactsNumber(id) != 1)
            contacts += "s";
        Image groupIm = ImageStore.getImage("arrow_down");
        String infoPSM = (IMLoader.getContactList().getOnlineContactsNumber(id) + " / "
                + IMLoader.getContactList().getGroupSize(id) + " " + contacts);
        setVisual(selectedIndex, id, infoPSM, groupIm);
        for (int i = 0; i < rolledContacts.size(); i++) {
            final String str = (String) rolledContacts.elementAt(i);
            if (IMLoader.getContactList().getElement(str) == null) continue;
            if ((IMLoader.getContactList().getElement(str).getGroupID()).equals(id)) {
                update(IMLoader.getContactList().getElement(str));
                rolledContacts.removeElement(rolledContacts.elementAt(i));
                i--;
            }
        }
        updateCommands();
    }

    public void setConnectingState() {
        progressBar.setScreen(this);
        setPaintListener(progressBar);
    }

    public void deleteConnectingMessageIfShown() {
        progressBar.stopAnimation();
        setPaintListener(null);
        repaint();
    }

    /**
     * Add element to contactList
     *
     * @param element
     *            - ContactListElement
     */
    public synchronized void update(ContactListElement element) {
        if (null == element) return;
        final int ind = contactListIDs.indexOf(element.getKey());

        if (SettingsDialog.isOnlineMode
                && (element.getStatus() == 6)
                && (!IMLoader.getInstance().getMessageManager().hasUnreadMessages(
                        IMLoader.getContactList().getElement(element.getKey())))
                )
            deleteVisual(ind);
        else {
            // skip when the listed element's status differs from the given one
            if ((ind != -1)
                    && (IMLoader.getContactList().getElement((String) contactListIDs.elementAt(ind))
                    .getStatus() != element.getStatus()))
                return;
            deleteVisual(ind);

            if (SettingsDialog.sortType == SettingsDialog.SORTING_TYPE_STATUSES)
                update_st(element);
            else if (SettingsDialog.sortType == SettingsDialog.SORTING_TYPE_ALPHABET)
                update_alph(element);
        }
    }

    public synchronized void update_st(ContactListElement element) {
        final String GroupIndicator = element.getGroupID();
        int i = 0;

        if (rolledGroups.contains(GroupIndicator)) {
            rolledContacts.addElement(element.getKey());
            return;
        }

        if (SettingsDialog.enableGroups && contactListIDs.contains(element.getGroupID()))
            i = contactListIDs.indexOf(element.getGroupID()) + 1;

        if ((element.getStatus() == 2)
                || (element.getStatus() == 4)) {
            int j = i - 1;
            for (int k = i; k < contactListIDs.size(); k++) {
                final String key = (String) contactListIDs.elementAt(k);
                if ((key != null) && (IMLoader.getContactList().getElement(key) != null))
                    if ((IMLoader.getContactList().getElement(key).getStatus() == 1)
                            || (IMLoader.getContactList().getElement(key).getStatus() == 5))
                        if (SettingsDialog.enableGroups) {
                            if ((IMLoader.getContactList().getElement(key)
                                    .getGroupID()).equals(element.getGroupID())) j = k;
                        } else j = k;
            }
            i = j + 1;
        }

        else if (element.getStatus() == 3) {
            int j = i - 1;
            for (int k = i; k < contactListIDs.size(); k++) {
                final String key = (String) contactListIDs.elementAt(k);
                if ((key != null) && (IMLoader.getContactList().getElement(key) != null)) {
                    if ((IMLoader.getContactList().getElement(key).getStatus()
                            == 1)
                            || (IMLoader.getContactList().getElement(key).getStatus()
                            == 5)
                            || (IMLoader.getContactList().getElement(key).getStatus()
                            == 2)
                            || (IMLoader.getContactList().getElement(key).getStatus()
                            == 4))
                        if (SettingsDialog.enableGroups) {
                            if ((IMLoader.getContactList().getElement(key).getGroupID())
                                    .equals(element.getGroupID()))
                                j = k;
                        } else j = k;
                }
            }
            i = j + 1;
        }

        else if (element.getStatus() == 6) {
            int j = i - 1;
            for (int k = i; k < contactListIDs.size(); k++) {
                final String key = (String) contactListIDs.elementAt(k);
                if ((key != null) && (IMLoader.getContactList().getElement(key) != null)
                        && (IMLoader.getContactList().getElement(key).getStatus() != 6))
                    if (SettingsDialog.enableGroups) {
                        if ((IMLoader.getContactList().getElement(key).getGroupID())
                                .equals(element.getGroupID())) j = k;
                    } else j = k;
            }

            i = j + 1;
        }

        contactListIDs.insertElementAt((element.getKey()), i);
        if (rolledGroups.contains(element.getGroupID())) {
            rolledContacts.addElement(element.getKey());
            return;
        }
        String infoPSM = element.getPsm();
        if ((infoPSM == null) || (infoPSM.equals("")))
            infoPSM = ContactListElement.status2str(element.getStatus());
        insertVisual(i, (element.getName()), infoPSM, ImageStore.getImageByStatus(element));
        updateNumberOfElementsInGroup(i);
    }

    public boolean isElementAGroup(int index) {
        boolean isGroup = true;
        final String id = (String) contactListIDs.elementAt(index);
        if (IMLoader.getContactList().getElement(id) != null) isGroup = false;
        return isGroup;
    }

    public void updateNumberOfElementsInAllGroups() {
        if (SettingsDialog.enableGroups)
            for (int i = contactListIDs.size() - 1; i >= 0;)
                if (isElementAGroup(i)) i--;
                else i = updateNumberOfElementsInGroup(i) - 1;

    }

    public int updateNumberOfElementsInGroup(int i) {
        int k = -1;
        if (SettingsDialog.enableGroups) {
            boolean isGroupFound = false;
            String key = (String) contactListIDs.elementAt(i);
            String groupID = "";
            if (IMLoader.getContactList().getElement(key) != null) groupID = IMLoader.getContactList().getElement(key).getGroupID();

            while (!isGroupFound)
                if (--i >= 0) {
                    key = (String) contactListIDs.elementAt(i);
                    if (key.equals(groupID)) isGroupFound = true;
                }
                else break;
            String contacts = "contact";
            if (IMLoader.getContactList().getOnlineContactsNumber(groupID) != 1)
                contacts += "s";
            String infoPSM;
            if (rolledContacts.indexOf(key) == -1) {
                Image groupIm = ImageStore.getImage("arrow_down");
                infoPSM = (IMLoader.getContactList().getOnlineContactsNumber(
                        groupID) + " / " + IMLoader.getContactList().getGroupSize(groupID) + " " + contacts);
                setVisual(i, groupID, infoPSM, groupIm);
            }
            else {
                Image groupIm = ImageStore.getImage("arrow_right");
                infoPSM = (IMLoader.getContactList().getOnlineContactsNumber(
                        groupID) + " / " + IMLoader.getContactList().getGroupSize(groupID) + " " + contacts);
                setVisual(i, groupID, infoPSM, groupIm);
            }
            k = i;
        }
        return k;
    }

    public synchronized void update_alph(ContactListElement element) {
        int i = 0;
        final String GroupIndicator = element.getGroupID();
        if (rolledGroups.contains(GroupIndicator)) {
            rolledContacts.addElement(element.getKey());
            return;
        }

        if (SettingsDialog.enableGroups && contactListIDs.contains(GroupIndicator))
            i = contactListIDs.indexOf(GroupIndicator) + 1;

        for (int k = i; k < contactListIDs.size(); k++) {
            ContactListElement temp;
            final String key = (String) contactListIDs.elementAt(k);
            temp = IMLoader.getContactList().getElement(key);

            if (temp == null) break;
            if (SettingsDialog.enableGroups)
                if (!(temp.getGroupID()).equals(GroupIndicator))
                    break;

            if (element.getStatus() == 6) {
                i = k + 1;
                continue;
            }

            if (temp.getStatus() == 6) {
                i = k;
                break;
            }

            if (temp.getName().toLowerCase().compareTo(element.getName().toLowerCase()) > 0) {
                i = k;
                break;
            }

            i = k + 1;
        }
        contactListIDs.insertElementAt(element.getKey(), i);
        String infoPSM = element.getPsm();
        if ((infoPSM == null) || (infoPSM.equals("")))
            infoPSM = ContactListElement.status2str(element.getStatus());

        insertVisual(i, (element.getName()), infoPSM, ImageStore.getImageByStatus(element));
        updateNumberOfElementsInGroup(i);
    }

    private synchronized void remove(final ContactListElement element) {
        if (null == element) return;
        deleteVisual(contactListIDs.indexOf(element.getKey()));
        if (rolledContacts.contains(element.getKey()))
            rolledContacts.removeElement(element.getKey());
        final int i = contactListIDs.indexOf(element.getGroupID());
        if (i == -1) return;

        if (IMLoader.getContactList().getGroupSize(element.getGroupID()) == 0) {
            removeGroup(element.getGroupID());
            IMLoader.getContactList().removeGroup(IMLoader.getContactList().getGroupByName(element.getGroupID()));
        }
    }

    /**
     * Show contact list screen
     */
    public void show() {
        updateBanner();
        IMLoader.getDisplay().setCurrent(this);
    }

    public void clearCL() {
        if (size() <= 0) return;
        for (int i = size() - 1; i >= 0; i--)
            deleteVisual(i);
    }

    public void updateUserImage(final ContactListElement element) {
        final int index = contactListIDs.indexOf(element.getKey());
        if (index == -1) return;

        final Image userImage = ImageStore.getImageByStatus(IMLoader.getContactList()
                .getElement(element.getKey()));
        String psm = element.getPsm();
        if ((psm == null) || (psm.equals(""))) psm = ContactListElement.status2str(element.getStatus());
        setVisual(index, getString(index), psm, userImage);
    }

    /**
     * Show details screen
     */
    public void viewDetails(int i) {
        final String key = (String) contactListIDs.elementAt(i);
        // Show details screen
        new DetailsView(this, IMLoader.getContactList().getElement(key));
        return;
    }

    /**
     * Refresh ContactList
     */
    public void refresh() {
        for (Enumeration e = IMLoader.getContactList().keys(); e
                .hasMoreElements();)
            update((ContactListElement) IMLoader.getContactList().get(
                    e.nextElement()));
    }

    /**
     * Recreates the commands and refreshes the title
     */
    public void updateInterface() {
        if (null != transportsCmd) removeCommand(transportsCmd);
        if (null != openDialogCmd) removeCommand(openDialogCmd);
        if (null != detailsCmd) removeCommand(detailsCmd);
        if (null != deleteUserCmd) removeCommand(deleteUserCmd);
        if (null != rollupCmd) removeCommand(rollupCmd);
        if (null != detailsCmd) removeCommand(detailsCmd);
        if (null != unrollCmd) removeCommand(unrollCmd);
        if (null != activeChatsCmd) removeCommand(activeChatsCmd);
        if (null != readMore) removeCommand(readMore);
        initCommands();
        updateCommands();
        TITLE = ResourceManager.instance.getString(ResourceManager.CL_TITLE);
        setTop(TITLE);
    }

    private void initCommands() {
        readMore = new Command(ResourceManager.instance.getString(ResourceManager.SHOW_ADVERT_CMD), IMLoader.softKey, 1);
        transportsCmd = new Command(ResourceManager.instance.getString(ResourceManager.CL_SERVICES_CMD), IMLoader.softKey, 2);
        openDialogCmd = new Command(ResourceManager.instance.getString(ResourceManager.CL_OPEN_DIALOG_CMD), IMLoader.softKey, 3);
        detailsCmd = new Command(ResourceManager.instance.getString(ResourceManager.CL_DETAILS_CMD), IMLoader.softKey, 4);
        deleteUserCmd = new Command(ResourceManager.instance.getString(ResourceManager.DELETE_CONTACT), IMLoader.softKey, 7);
        rollupCmd = new Command(ResourceManager.instance.getString(ResourceManager.ROLLUP), IMLoader.softKey, 8);
        unrollCmd = new Command(ResourceManager.instance.getString(ResourceManager.UNROLL), IMLoader.softKey, 9);
        activeChatsCmd = new Command(ResourceManager.instance.getString(ResourceManager.ACTIVE_CHATS), IMLoader.softKey, 10);

        addCommand(transportsCmd);
    }

    public void updateCommands() {
        defineSpecialCommands();
        remSpecialCommands();
        addSpecialCommands();
    }

    private void defineSpecialCommands() {
        initArrayCommands();

        if (isFocusOnAdverts) valuesCommands[0] = true;
        else {
            final int selIndex = getSelectedIndex();

            if ((size() > 0) && (selIndex < contactListIDs.size())) {
                final String key = (String) contactListIDs.elementAt(selIndex);
                if (IMLoader.getContactList().getElement(key) == null) {
                    if (rolledGroups.contains(key))
                        valuesCommands[2] = true; // unroll
                    else valuesCommands[1] = true; // rollup
                }
                else {
                    valuesCommands[3] = true; // openDialog
                    valuesCommands[4] = true; // details
                    valuesCommands[5] = true; // delete
                }
            }
        }
        if (ActiveChats.getInstance().size() > 0) valuesCommands[6] = true; // activeChats
    }

    private void initArrayCommands() {
        for (int i = 0; i < valuesCommands.length; i++)
            valuesCommands[i] = false;
    }

    private void addSpecialCommands() {
        if (valuesCommands[0] && (null != readMore)) addCommand(readMore);

        if (valuesCommands[1] && (null != rollupCmd)) addCommand(rollupCmd);
        if (valuesCommands[2] && (null != unrollCmd)) addCommand(unrollCmd);

        if (valuesCommands[3] && (null != openDialogCmd)) addCommand(openDialogCmd);
        if (valuesCommands[4] && (null != detailsCmd)) addCommand(detailsCmd);
        if (valuesCommands[5] && (null != deleteUserCmd)) addCommand(deleteUserCmd);
        if (valuesCommands[6] && (null != activeChatsCmd)) addCommand(activeChatsCmd);
    }

    private void remSpecialCommands() {
        if ((!valuesCommands[0]) && (null != readMore)) removeCommand(readMore);
        if ((!valuesCommands[1]) && (null != rollupCmd)) removeCommand(rollupCmd);
        if ((!valuesCommands[2]) && (null != unrollCmd)) removeCommand(unrollCmd);
        if ((!valuesCommands[3]) && (null != openDialogCmd)) removeCommand(openDialogCmd);
        if ((!valuesCommands[4]) && (null != detailsCmd)) removeCommand(detailsCmd);
        if ((!valuesCommands[5]) && (null != deleteUserCmd)) removeCommand(deleteUserCmd);
        if ((!valuesCommands[6]) && (null != activeChatsCmd)) removeCommand(activeChatsCmd);
    }

    protected void showNotify() {
        super.showNotify();
        addGListListener(listener);

        ucltFlag = true;

        uclTimer = new Timer();
        uclTimer.schedule(new UpdateCLTask(VisualContactList.this), 500, 1000);

        if (paintListener != null)
            if (!progressBar.isPlaying()) progressBar.startAnimation();
    }

    protected void hideNotify() {
        removeGListListener(listener);

        ucltFlag = false;

        try {
            uclTimer.cancel();
            uclTimer = null;
        } catch (Exception e) {
            // ignored
        }

        if (paintListener != null)
            if (progressBar.isPlaying()) progressBar.pauseAnimation();
    }

    private static class UpdateCLTask extends TimerTask {
        private final VisualContactList owner;

        private UpdateCLTask(final VisualContactList owner) {
            this.owner = owner;
        }

        public void run() {
            if (MessageManager.getInstance().hasUnreadMessages()) {
                owner.repaint(owner.getWidth() - 25, 1, 25, 20);
                owner.ucltFlag = !owner.ucltFlag;
            }
        }
    }

    private void deleteVisual(int index) {
        if (index != -1) {
            super.delete(index);
            contactListIDs.removeElementAt(index);
        }
    }

    public void appendVisual(String s1, String s2, Image i) {
        if (getVisibleCount() < optVisCount)
            setVisibleCount(size() + 1);
        super.append(s1, s2, i);
    }

    public void insertVisual(int v, String s1, String s2, Image i) {
        if (getVisibleCount() < optVisCount)
            setVisibleCount(size() + 1);
        super.insert(v, s1, s2, i);
    }

    public void setVisual(int v, String s1, String s2, Image i) {
        super.set(v, s1, s2, i);
    }

    private void addGroup(String group) {
        contactListIDs.addElement(group);
        String contacts = "contact";
        if (IMLoader.getContactList().getOnlineContactsNumber(group) != 1)
            contacts += "s";
        Image groupIm = ImageStore.getImage("arrow_down");
        String PSM = (IMLoader.getContactList().getOnlineContactsNumber(group) + " / " +
                IMLoader.getContactList().getGroupSize(group) + " " + contacts);
        appendVisual(group, PSM, groupIm);
        updateCommands();
    }

    private void removeGroup(String group) {
        int i = contactListIDs.indexOf(group);
        if (i >= 0) deleteVisual(i);
        updateCommands();
    }

    private void delContact() {
        if (getSelectedIndex() == -1) return;

        Displayable confirmDialog = new ConfirmDialog(ResourceManager.instance.getString(ResourceManager.CONFIRMATION),
                ResourceManager.instance.getString(ResourceManager.DELETE_REQUEST));
        confirmDialog.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == ConfirmDialog.cmdYes) {
                    String contactID = (String) contactListIDs.elementAt(getSelectedIndex());
                    ContactListElement element = IMLoader.getContactList().getElement(contactID);
                    IMLoader.getTransport().sendDelContact(element);
                    IMLoader.getHistoryManager().deleteUserHistory(
                            element.getTransport(), element.getKey().hashCode(), true);
                }
                IMLoader.setSafeCurrent(IMLoader.getVisualCL());
            }
        });

        IMLoader.setSafeCurrent(confirmDialog);
    }

    public void doOnArrowReleased() {
        updateCommands();
    }

    public void doOnBack() {
        doOnRight();
    }

    public void addActiveChatsCmd() {
        addCommand(activeChatsCmd);
    }

    public void removeActiveChatsCmd() {
        removeCommand(activeChatsCmd);
    }

    /**
     * The listener for the contact list form
     */
    private class CLListener implements GListListener {
        /**
         * Call when listElement was pressed
         *
         * @param index
         *            - index of pressed element
         */
        public void listElementPressed(int index) {
            if (IMLoader.getVisualCL().size() > 0)
                commandAction(List.SELECT_COMMAND, IMLoader.getVisualCL());
        }
    }
}
