/*
 * Presents a settings menu as an implicit List whose six entries each open one page of a single
 * shared Form, then persists the chosen values to a MIDP record store and publishes them through
 * public static fields that other code reads. getInstance builds one instance on first use, then
 * on every call records the screen to return to and reloads stored values into the widgets through
 * loadSettings. Selecting a menu entry calls showSettings, which refills the form with that
 * section's widgets. Save from any page reaches commandAction, which clamps the input, updates the
 * statics and calls saveSettings to write each value as its own record under a fixed record ID. A
 * few values go through SettingsManager flags instead, and a save may make the transport resend
 * its mode or the contact list refresh.
 */
package visual;

import core.IMLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import net.HttpPooler;
import net.TransportManager;

import util.ResourceManager;
import util.SettingsManager;

/**
 * Singleton: the constructor is private and the one instance is held in instance, which the form's
 * listener also uses to route commands back to this list.
 */
public class SettingsDialog extends List implements CommandListener
{
    /**
     * Name of the record store that holds one int per setting (volume is one byte), each under a
     * fixed record ID from the constants below.
     */
    public static final String RECORD_STORE_NAME = "ImMIDPSettings";

    /**
     * Record IDs in the settings store; each is passed directly to getRecord/setRecord or to
     * SettingsManager flag calls, so renumbering one would make stored data land in the wrong
     * setting.
     */
    public static final int PASSIVE_POLLING_RATE_ID=1;
    public static final int ONLINE_MODE_ONLY_ID=2;
    public static final int INSTALLATION_ID_RECORD_ID=3;
    public static final int LICENCED_RECORD_ID=4;
    public static final int LANGUAGE_ID = 5;
    public static final int LAUNCH_STATE_ID = 6;
    public static final int CONNECTION_TYPE_ID = 7;
    public static final int CAN_USE_SOCKETS_ID = 8;
    public static final int GRAPH_THEME_ID = 9;
    public static final int SETTINGS_VIEW_ID = 10;
    public static final int HISTORY_MAX_MESSAGE_ID = 11;
    public static final int SOUND_NUM_ID = 12;
    public static final int SHOW_ALERT_ID = 13;
    public static final int SORTING_TYPE_ID = 14;
    public static final int VIBRATION_MODE_ID = 15;
    public static final int ONLINE_NOTIFY_ID = 16;
    public static final int ENABLE_GROUPS_ID = 17;
    public static final int UPDATE_DISPLAY_TIME_ID = 18;
    public static final int WASUPDATED_ID = 19;
    public static final int VOLUME_ID = 20;
    public static final int RECEIVE_MSG_FROM_NOT_CL_USERS = 21;
    
    /**
     * Equals the highest record ID above, 21.
     */
    public static final int NUM_OF_RECORDS = 21;

    /**
     * Maximum history messages per user; a save clamps it to 0..300, and loadSettings reads it
     * from its record.
     */
    public static int HISTORY_MAX_MESSAGE = 0;

    /**
     * Values of sortType; loadSettings maps any stored value other than 0 to
     * SORTING_TYPE_ALPHABET.
     */
    public static final int SORTING_TYPE_STATUSES = 0;
    public static final int SORTING_TYPE_ALPHABET = 1;

    /**
     * init recreates these commands; yesCmd and noCmd are attached to the form only on the wipe
     * confirmation page.
     */
    private Command saveCmd = null;
    private Command backCmd = null;
    private Command yesCmd,  noCmd;
    private static SettingsDialog instance = null;
    /**
     * One form reused for every settings page; showSettings empties and refills it, so its items
     * always belong to the last page opened.
     */
    private Form sForm = new Form("");
    private Displayable prevScreen = null;

    /**
     * The widgets live as long as the instance, so edits made on one page stay put while another
     * page is open, and Save reads all of them at once.
     */
    private TextField passiveScrollValue;
    private ChoiceGroup onlineMode;
    private ChoiceGroup sortingType;
    private ChoiceGroup connectionType;
    private ChoiceGroup graphTheme;
    private ChoiceGroup soundType;
    private ChoiceGroup alertMode;
    private ChoiceGroup vibraMode;
    private ChoiceGroup onlineNotify;
    private ChoiceGroup showGroups;
    private ChoiceGroup allowReceiveNonCLmsgsCheckBox;
    private Gauge volumeTone; 
    private TextField his_max_msg_val = null;

    /**
     * Polling interval in milliseconds; the default 120000 is two minutes, matching the default
     * timing of 2 in loadSettings.
     */
    public static int
            passivePollingRate = 120000;
    public static boolean
            isOnlineMode = false,
            tcpip = true;
    /**
     * Whether socket connections may be used; enableSockets sets it, loadSettings reads it from
     * its record, and it decides whether the network page offers the connection type choice.
     */
    public static boolean
            cansockets = false;
    public static boolean firstShow = true;
    public static int
            theme = 0;
    public static int
            sound = 1;
    public static int
            language = 0;
    /**
     * True means a new-message alert is shown; it is stored inverted, with 0 meaning shown.
     */
    public static boolean
            showAlert = true;
    public static int
            sortType = SORTING_TYPE_STATUSES;
    public static boolean
            vibration = true;
    public static int
            onlineAlertType = 0;
    public static boolean
            enableGroups = true;
    
    public static boolean isAllowReceiveNonCLmsgs = false;
    
    /**
     * Stored volume, in units of MAX_GAUGE_VALUE: the gauge shows volume / 10, so the default 40
     * appears as step 4.
     */
    public static byte volume = 40;

    /**
     * Both the gauge's maximum and the factor between gauge steps and stored volume.
     */
    public static final int MAX_GAUGE_VALUE = 10;

    private SettingsDialog(Displayable prevScr)
    {
        super(ResourceManager.instance.getString(ResourceManager.SD_TITLE), Choice.IMPLICIT);

        prevScreen = prevScr;
        // The store is initialised before checkForInvalidSockets, which may write the sockets
        // record, and before init builds the widgets.
        SettingsManager.initRMS();
        checkForInvalidSockets();

        init();
        setCommandListener(this);
    }

    /**
     * Builds every widget and the six menu entries. showSettings picks a page by comparing the
     * selected entry's text with these same resource strings, so entry labels and page matching
     * must stay in step.
     */
    private void init()
    {
        passiveScrollValue = new TextField(ResourceManager.instance.getString(ResourceManager.SD_OPTION_1), "", 2, TextField.NUMERIC);
        onlineMode = new ChoiceGroup(ResourceManager.instance.getString(ResourceManager.SD_OPTION_2), ChoiceGroup.MULTIPLE);
        onlineMode.append(ResourceManager.instance.getString(ResourceManager.SD_ENABLED), null);
        connectionType = new ChoiceGroup(ResourceManager.instance.getString(ResourceManager.SD_CONNTYPE_STR), Choice.EXCLUSIVE);
        connectionType.append("TCP/IP", null);
        connectionType.append("HTTP", null);
        // The initial text is the current static value; loadSettings overwrites it on every
        // getInstance call.
        his_max_msg_val = new TextField(ResourceManager.instance.getString(ResourceManager.HIS_MAX_MSG_PER_USER_TEXT), HISTORY_MAX_MESSAGE + "", 3, TextField.NUMERIC);        
        showGroups = new ChoiceGroup(ResourceManager.instance.getString(ResourceManager.SHOW_GROUPS), ChoiceGroup.MULTIPLE);
        showGroups.append(ResourceManager.instance.getString(ResourceManager.SD_ENABLED), null);
        graphTheme = new ChoiceGroup(ResourceManager.instance.getString(ResourceManager.IM_THEME), Choice.EXCLUSIVE);
        graphTheme.append(ResourceManager.instance.getString(ResourceManager.THEME_DEFAULT), null);
        graphTheme.append(ResourceManager.instance.getString(ResourceManager.THEME_FOREST), null);
        graphTheme.append(ResourceManager.instance.getString(ResourceManager.THEME_SKY), null);
        graphTheme.append(ResourceManager.instance.getString(ResourceManager.THEME_MIDNIGHT), null);
        soundType = new ChoiceGroup(ResourceManager.instance.getString(ResourceManager.SOUND_TEXT), Choice.EXCLUSIVE);
        soundType.append(ResourceManager.instance.getString(ResourceManager.NONE), null);
        soundType.append("1", null);
        soundType.append("2", null);
        soundType.append("3", null);
        soundType.setSelectedIndex(0, true);
        // Integer division maps volume to gauge steps, e.g. 40 / 10 = 4 and 45 / 10 = 4.
        volumeTone = new Gauge("Volume:",true,MAX_GAUGE_VALUE,volume/MAX_GAUGE_VALUE);        
        onlineNotify = new ChoiceGroup(ResourceManager.instance.getString(ResourceManager.ACTION), Choice.EXCLUSIVE);
        onlineNotify.append(ResourceManager.instance.getString(ResourceManager.DO_NOTHING), null);
        onlineNotify.append(ResourceManager.instance.getString(ResourceManager.PLAY_SOUND), null);
        onlineNotify.append(ResourceManager.instance.getString(ResourceManager.VIBRATE), null);
        onlineNotify.setSelectedIndex(0, true);
        alertMode = new ChoiceGroup(ResourceManager.instance.getString(ResourceManager.SHOW_ALERT_TEXT), ChoiceGroup.MULTIPLE);
        alertMode.append(ResourceManager.instance.getString(ResourceManager.SD_ENABLED), null);
        alertMode.setSelectedIndex(0, false);
        vibraMode = new ChoiceGroup(ResourceManager.instance.getString(ResourceManager.VIBRATION_MODE), ChoiceGroup.MULTIPLE);
        vibraMode.append(ResourceManager.instance.getString(ResourceManager.SD_ENABLED), null);
        vibraMode.setSelectedIndex(0, true);
        sortingType = new ChoiceGroup(ResourceManager.instance.getString(ResourceManager.SORTING_TYPE), Choice.EXCLUSIVE);
        sortingType.append(ResourceManager.instance.getString(ResourceManager.SORTING_TYPE_BY_STATUS), null);
        sortingType.append(ResourceManager.instance.getString(ResourceManager.SORTING_TYPE_ALPHABETICALLY), null);
        sortingType.setSelectedIndex(0, true);
        
        allowReceiveNonCLmsgsCheckBox = new ChoiceGroup(ResourceManager.instance.getString(ResourceManager.ALLOW_MESSAGES_NOT_FROM_CL), ChoiceGroup.MULTIPLE);
        allowReceiveNonCLmsgsCheckBox.append(ResourceManager.instance.getString(ResourceManager.YES_CMD), null);
        
        append(ResourceManager.instance.getString(ResourceManager.NETWORK_TEXT), null);
        append(ResourceManager.instance.getString(ResourceManager.INTERFACE), null);
        append(ResourceManager.instance.getString(ResourceManager.NOTIFICATION_TEXT), null);
        append(ResourceManager.instance.getString(ResourceManager.HIS_HISTORY_TEXT), null);
        append(ResourceManager.instance.getString(ResourceManager.ADVANCED), null);
        append(ResourceManager.instance.getString(ResourceManager.WIPE_USER_INFO), null);
        setSelectedIndex(0, true);

        // On the first call both commands are null; removing them lets init run again without
        // leaving the old commands attached.
        if (null != saveCmd)
        {
            removeCommand(saveCmd);
            sForm.removeCommand(saveCmd);
        }
        if (null != backCmd)
        {
            removeCommand(backCmd);
            sForm.removeCommand(backCmd);
        }

        saveCmd = new Command(ResourceManager.instance.getString(ResourceManager.TC_SAVE_CMD), IMLoader.softKey, 1);
        backCmd = new Command(ResourceManager.instance.getString(ResourceManager.DF_CLOSE_CMD), IMLoader.backKey, 2);
        yesCmd = new Command(ResourceManager.instance.getString(ResourceManager.YES_CMD), IMLoader.softKey, 1);
        noCmd = new Command(ResourceManager.instance.getString(ResourceManager.NO), IMLoader.backKey, 2);
        
        addCommand(saveCmd);
        addCommand(backCmd);
    }

    /**
     * Fills the shared form for the menu entry whose text is item and shows it; an item that
     * matches no page still gets Save and Close over an empty form.
     */
    private void showSettings(final String item)
    {
        // Clears the previous page; an LCDUI item can sit in only one form at a time, so it must
        // be removed here before another page appends it.
        while (sForm.size() > 0)
            sForm.delete(0);
        
        boolean isConfirm = false;
        
        if (item.equals(ResourceManager.instance.getString(ResourceManager.NETWORK_TEXT)))
        {
            // The connection type choice appears only when sockets are allowed; otherwise a notice
            // takes its place. The polling field is shown in both cases.
            if (cansockets)
            {
                sForm.append(ResourceManager.instance.getString(ResourceManager.SD_NOTICE));
                sForm.append(connectionType);
            } else
                sForm.append(ResourceManager.instance.getString(ResourceManager.SD_DISABLED));
            
            sForm.append(passiveScrollValue);
        } else if (item.equals(ResourceManager.instance.getString(ResourceManager.INTERFACE)))
        {
            sForm.append(onlineMode);
            sForm.append(sortingType);
            sForm.append(showGroups);
            sForm.append(graphTheme);
        } else if (item.equals(ResourceManager.instance.getString(ResourceManager.NOTIFICATION_TEXT)))
        {
            sForm.append(ResourceManager.instance.getString(ResourceManager.NEW_MESSAGE_ARRIVES));
            sForm.append(alertMode);
            
            // The vibration choice appears only on MIDP 2, sound and volume only when the device
            // can play sound, and the online notification needs both conditions.
            if (IMLoader.getInstance().midpVersion == 2)
                sForm.append(vibraMode);
            
            if (IMLoader.canSound())
            {
                sForm.append(soundType);
                sForm.append(volumeTone);
                
            }
            
            if (IMLoader.canSound() && IMLoader.getInstance().midpVersion == 2)
            {
                sForm.append(ResourceManager.instance.getString(ResourceManager.WHEN_USER_GOES_ONLINE));
                sForm.append(onlineNotify);

            }

        } else if (item.equals(ResourceManager.instance.getString(ResourceManager.HIS_HISTORY_TEXT))) {
            sForm.append(his_max_msg_val);
        } else if (item.equals(ResourceManager.instance.getString(ResourceManager.WIPE_USER_INFO))) {
            sForm.append(ResourceManager.instance.getString(ResourceManager.WIPE_USER_INFO_CONFIRM_STR));
            
            sForm.addCommand(yesCmd);
            sForm.addCommand(noCmd);
            
            isConfirm = true;
        }
        else if (item.equals(ResourceManager.instance.getString(ResourceManager.ADVANCED))) {
            sForm.append(allowReceiveNonCLmsgsCheckBox);
        }
        
        // The wipe page offers only Yes/No plus Close, so Save is withheld there.
        if (!isConfirm)
            sForm.addCommand(saveCmd);
        
        sForm.addCommand(backCmd);

        // A new listener is installed on each call. Back and No return to the menu list, while
        // Save and Yes are forwarded to the list's own commandAction with the form as d. Yes and
        // No are detached after any command so that later pages do not show them.
        sForm.setCommandListener(new CommandListener()
        {
            public void commandAction(Command c, Displayable d)
            {
                if(c == backCmd || c == noCmd)
                    IMLoader.setSafeCurrent(instance);
                else if (c == saveCmd || c == yesCmd)
                    instance.commandAction(c, d);
                sForm.removeCommand(yesCmd);
                sForm.removeCommand(noCmd); 
             }
        });

        IMLoader.setSafeCurrent(sForm);

        // the connection-type notice is shown only the first time the network page is opened
        if (item.equals(ResourceManager.instance.getString(ResourceManager.NETWORK_TEXT)) && SettingsManager.getRMSFlag(SETTINGS_VIEW_ID) == 0)
        {
            // setRMSFlag takes the value first and the record ID second; the flag is set even when
            // the alert is skipped.
            SettingsManager.setRMSFlag(1, SETTINGS_VIEW_ID);
            if (!TransportManager.is6600Bug)
                IMLoader.setSafeAlert("", ResourceManager.instance.getString(ResourceManager.SD_NETWORK_ALERT), null, AlertType.INFO, Alert.FOREVER, sForm);
        }
    }

    /**
     * Enables sockets unless the microedition.platform property starts with one of a fixed set of
     * device prefixes. A missing property makes startsWith throw, and the catch treats that case
     * as allowing sockets. This method never clears the flag.
     */
    private void checkForInvalidSockets()
    {
        try
        {
            String platform = System.getProperty("microedition.platform");
            //if no socket appears
            if (platform.startsWith("Nokia3650") || platform.startsWith("Nokia7650") ||
                    platform.startsWith("Nokia7210") || platform.startsWith("Nokia7250") ||
                    platform.startsWith("NokiaN-Gage"))
            {
                // no socket, no operation
            } else
            {
                enableSockets();
            }
        } catch (Exception e) //System prop is not presented
        {
            enableSockets();
        }
    }

    /**
     * Handles the list's own commands and also the Save and Yes commands forwarded by the form's
     * listener.
     */
    public void commandAction(Command command, Displayable d)
    {
        if (command == saveCmd)
        {
            // Polling minutes default to 1; a blank or non-numeric field also yields 1.
            int intval = 1;
            String message = ResourceManager.instance.getString(ResourceManager.SD_MESSAGE);

            try
            {
                intval = Integer.parseInt(passiveScrollValue.getString());

                // Clamps to 1..10 minutes, e.g. 0 becomes 1 and 15 becomes 10 with a note added to
                // the message; the field holds at most two digits.
                if (intval < 1)
                {
                    intval = 1;
                } else if (intval > 10)
                {
                    intval = 10;
                    message += " Polling rate is set to 10 min.";
                }

            } catch (NumberFormatException nfe)
            {
                intval = 1;
            }

            // Writes the clamped value back so the field shows what was saved.
            passiveScrollValue.setString("" + intval);

            // Compared before saveSettings overwrites isOnlineMode, so it shows whether the
            // contact list needs a refresh.
            boolean updateView = isOnlineMode != onlineMode.isSelected(0);

            // Switching between TCP/IP and HTTP adds a restart notice. The static tcpip is not
            // changed here, because saveSettings receives the choice as a parameter that shadows
            // it.
            if (connectionType.getSelectedIndex() == 0 && !tcpip)
                message += ResourceManager.instance.getString(ResourceManager.SD_RESTART) + ResourceManager.instance.getString(ResourceManager.SD_MESSAGE_TCPIP);
            else if (connectionType.getSelectedIndex() == 1 && tcpip)
                message += ResourceManager.instance.getString(ResourceManager.SD_RESTART);

            // Blank or invalid input leaves 0; the result is then clamped to 0..300, e.g. 500
            // becomes 300.
            int his_max_message_num = 0;
            try
            {
                his_max_message_num = Integer.parseInt(his_max_msg_val.getString());
            } catch (Exception e)
            {
            }

            if (his_max_message_num < 0)
                his_max_message_num = 0;
            if (his_max_message_num > 300)
                his_max_message_num = 300;

            HISTORY_MAX_MESSAGE = his_max_message_num;

            // The alert is built only after the polling and restart notes above have been gathered
            // into message.
            IMLoader.setSafeAlert("", message, null, AlertType.INFO, IMLoader.NULL_TIMEOUT, prevScreen);
            theme = graphTheme.getSelectedIndex();
            sound = soundType.getSelectedIndex();
            // Converts gauge steps back to volume, e.g. step 7 gives 70; the largest possible
            // value, 10 * 10 = 100, fits in a byte.
            volume = (byte)(volumeTone.getValue() * MAX_GAUGE_VALUE);
            // Single-element buffer for the one-option checkboxes; getSelectedFlags returns the
            // number of selected elements, so a result above 0 means checked.
            boolean flag[] = new boolean[1];
            showAlert = alertMode.getSelectedFlags(flag) > 0;
            sortType = sortingType.getSelectedIndex();
            vibration = (vibraMode.getSelectedFlags(flag) > 0);
            onlineAlertType = onlineNotify.getSelectedIndex();
            enableGroups = (showGroups.getSelectedFlags(flag) > 0);
            
            // This setting goes through SettingsManager rather than saveSettings; the previous
            // value is kept so the transport can be told when it changes.
            boolean isAllowReceiveNonCLmsgsLocal = allowReceiveNonCLmsgsCheckBox.getSelectedFlags(flag) > 0;
            SettingsManager.setRMSFlag(isAllowReceiveNonCLmsgsLocal?1:0,RECEIVE_MSG_FROM_NOT_CL_USERS);
            boolean prevAllowReceiveNonCLmsgs = isAllowReceiveNonCLmsgs;
            isAllowReceiveNonCLmsgs = isAllowReceiveNonCLmsgsLocal;
            
            // Previous interval in minutes. With TCP/IP it is 1, because passivePollingRate is
            // then fixed at one minute; with HTTP at 120000 it is 2, so saving 2 sends nothing and
            // saving 3 calls sendMode.
            int prevTimingInMin = passivePollingRate / (60 * 1000);

            // showAlert is passed inverted: 0 when alerts are shown.
            saveSettings(intval, onlineMode.isSelected(0), connectionType.isSelected(0),
                    theme, HISTORY_MAX_MESSAGE, sound,
                    showAlert ? 0 : 1, sortType,
                    vibration, onlineAlertType, enableGroups,volume);
            
            // The transport is told only when the interval in minutes or the non-contact-list flag
            // has changed.
            if (prevTimingInMin != intval || prevAllowReceiveNonCLmsgs != isAllowReceiveNonCLmsgsLocal)
                IMLoader.getTransport().sendMode();

            if (updateView)
                IMLoader.getVisualCL().refresh();
        } else if (command == backCmd || command == noCmd)
        {
            // Close on the list returns to the screen passed to getInstance; the form handles its
            // own Close and No.
            IMLoader.setSafeCurrent(prevScreen);
        } else if (command == SELECT_COMMAND)
        {
            // Implicit list selection opens the page named by the selected entry's text.
            showSettings(getString(getSelectedIndex()));
        }else if (command == yesCmd)
        {
            // Wipes the stored user info, then shows a confirmation for 3000 ms with instance as
            // its last argument.
            SettingsManager.getInstance().wipeUserInfo();
            IMLoader.setSafeAlert("",ResourceManager.instance.getString(ResourceManager.WIPE_USER_INFO_DELETED),null,AlertType.INFO,3000,instance);
        }
    }

    /**
     * Creates the singleton on first call. Every call then replaces the return screen and reloads
     * stored settings into the widgets, which discards any edits that were not saved.
     */
    public static SettingsDialog getInstance(Displayable prevScr)
    {
        if (null == instance)
        {
            try
            {
                instance = new SettingsDialog(prevScr);
            } catch (Exception e)
            {
            }
        }

        try
        {
            instance.prevScreen = prevScr;
        } catch (Exception ioe)
        {
        }
        
        instance.loadSettings();
        
        return instance;
    }

    /**
     * Displays the list after getInstance has refreshed it and recorded prevScr as the return
     * screen.
     */
    public void show(Displayable prevScr)
    {
        IMLoader.setSafeCurrent(getInstance(prevScr));
    }

    /**
     * Resets every static to its default, then overwrites each one whose record can be read, and
     * finally pushes the values into the widgets.
     */
    private void loadSettings()
    {
        int timing = 2;
        // stored inverted: 0 means alerts are shown
        int showAlertInt;
        isOnlineMode = false;
        tcpip = true;
        // The default alert state depends on the MIDP version: off on MIDP 2, on otherwise.
        if (IMLoader.getInstance().midpVersion == 2)
        {
            showAlert = false;
            showAlertInt = 1;
        } else
        {
            showAlert = true;
            showAlertInt = 0;
        }

        sound = 0;

        volume = 40;
        
        sortType = SORTING_TYPE_STATUSES;
        vibration = true;
        onlineAlertType = 0;
        enableGroups = true;        

        // These two values come from SettingsManager flags rather than from the records read
        // below.
        isAllowReceiveNonCLmsgs = SettingsManager.getRMSFlag(RECEIVE_MSG_FROM_NOT_CL_USERS) != 0;
        
        tcpip = SettingsManager.getRMSFlag(CONNECTION_TYPE_ID) != 0;
        RecordStore recordStore = null;

        try
        {
            // Opened without creating, so a missing store throws and every default stays; closing
            // a null store in finally then throws and is ignored.
            recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, false);

            if (recordStore.getNumRecords() > 0)
            {
                // Each read catches only EOFException, which leaves that field at its default. Any
                // other failure jumps to the outer catch and skips every later record, but the
                // widget updates after the finally still run.
                try
                {
                    byte[] buffer = recordStore.getRecord(PASSIVE_POLLING_RATE_ID);
                    ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                    DataInputStream dis = new DataInputStream(bais);
                    timing = dis.readInt();

                } catch (EOFException ex)
                {
                }

                try
                {
                    byte[] buffer = recordStore.getRecord(ONLINE_MODE_ONLY_ID);
                    ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                    DataInputStream dis = new DataInputStream(bais);
                    isOnlineMode = (dis.readInt() != 0);


                } catch (EOFException ex)
                {

                }

                // Any kind of error while parsing this record sets cansockets to false.
                byte[] buffer = recordStore.getRecord(CAN_USE_SOCKETS_ID);
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bais);
                try
                {
                    cansockets = dis.readInt() != 0;

                } catch (Exception ioe)
                {
                    cansockets = false;

                }

                try
                {
                    byte[] buffer2 = recordStore.getRecord(GRAPH_THEME_ID);
                    ByteArrayInputStream bais2 = new ByteArrayInputStream(buffer2);
                    DataInputStream dis2 = new DataInputStream(bais2);
                    theme = dis2.readInt();
                } catch (EOFException ex)
                {

                }

                try
                {
                    byte[] buffer2 = recordStore.getRecord(HISTORY_MAX_MESSAGE_ID);
                    ByteArrayInputStream bais2 = new ByteArrayInputStream(buffer2);
                    DataInputStream dis2 = new DataInputStream(bais2);
                    HISTORY_MAX_MESSAGE = dis2.readInt();
                } catch (EOFException ex)
                {

                }

                try
                {
                    byte[] buffer2 = recordStore.getRecord(SOUND_NUM_ID);
                    ByteArrayInputStream bais2 = new ByteArrayInputStream(buffer2);
                    DataInputStream dis2 = new DataInputStream(bais2);
                    sound = dis2.readInt();
                } catch (EOFException ex)
                {

                }

                try
                {
                    byte[] buffer2 = recordStore.getRecord(SHOW_ALERT_ID);
                    ByteArrayInputStream bais2 = new ByteArrayInputStream(buffer2);
                    DataInputStream dis2 = new DataInputStream(bais2);
                    showAlertInt = dis2.readInt();
                    showAlert = (showAlertInt == 0);
                } catch (EOFException ex)
                {

                }

                try
                {
                    byte[] buffer2 = recordStore.getRecord(SORTING_TYPE_ID);
                    ByteArrayInputStream bais2 = new ByteArrayInputStream(buffer2);
                    DataInputStream dis2 = new DataInputStream(bais2);
                    sortType = dis2.readInt();
                    
                    // Any stored value other than 0 is treated as alphabetical, so sortType always
                    // indexes one of sortingType's two entries.
                    if (sortType == SORTING_TYPE_STATUSES) {
                        sortType = SORTING_TYPE_STATUSES; 
                    } else {
                        sortType = SORTING_TYPE_ALPHABET;                       
                    }
                } catch (EOFException ex)
                {

                }

                try
                {
                    byte[] buffer2 = recordStore.getRecord(VIBRATION_MODE_ID);
                    ByteArrayInputStream bais2 = new ByteArrayInputStream(buffer2);
                    DataInputStream dis2 = new DataInputStream(bais2);
                    vibration = (dis2.readInt() != 0);
                } catch (EOFException ex)
                {

                }

                try
                {
                    byte[] buffer2 = recordStore.getRecord(ONLINE_NOTIFY_ID);
                    ByteArrayInputStream bais2 = new ByteArrayInputStream(buffer2);
                    DataInputStream dis2 = new DataInputStream(bais2);
                    onlineAlertType = dis2.readInt();
                } catch (EOFException ex)
                {

                }

                try
                {
                    byte[] buffer2 = recordStore.getRecord(ENABLE_GROUPS_ID);
                    ByteArrayInputStream bais2 = new ByteArrayInputStream(buffer2);
                    DataInputStream dis2 = new DataInputStream(bais2);
                    enableGroups = (dis2.readInt() != 0);
                } catch (EOFException ex)
                {

                }
                
                try
                {
                    byte[] buffer2 = recordStore.getRecord(VOLUME_ID);
                    ByteArrayInputStream bais2 = new ByteArrayInputStream(buffer2);
                    DataInputStream dis2 = new DataInputStream(bais2);
                    // Volume is read as a single byte, matching writeByte in saveSettings.
                    volume = dis2.readByte();
                } catch (EOFException ex)
                {

                }


            }
        } catch (Exception e)
        {

        } finally
        {
            try
            {
                recordStore.closeRecordStore();
            } catch (Exception ex)
            {
            }
        }

        // Selects TCP/IP (index 0) or HTTP (index 1) from the tcpip flag.
        connectionType.setSelectedIndex(tcpip ? 0 : 1, true);

        passiveScrollValue.setString("" + timing);

        // TCP/IP always polls every minute; HTTP uses the stored minutes, e.g. timing 5 gives
        // 300000 ms.
        passivePollingRate = tcpip ? 1 * 60 * 1000 : timing * 60 * 1000;

        onlineMode.setSelectedIndex(0, isOnlineMode);
        graphTheme.setSelectedIndex(theme, true);
        his_max_msg_val.setString(HISTORY_MAX_MESSAGE + "");
        soundType.setSelectedIndex(sound, true);

        // Integer division again, e.g. a stored 70 shows as gauge step 7.
        volumeTone.setValue(volume/MAX_GAUGE_VALUE);
        
        // Checked when the stored value is 0, the inverted form that saveSettings writes.
        alertMode.setSelectedIndex(0, showAlertInt == 0);
        sortingType.setSelectedIndex(sortType, true);
        vibraMode.setSelectedIndex(0, vibration);

        onlineNotify.setSelectedIndex(onlineAlertType, true);
        showGroups.setSelectedIndex(0, enableGroups);
        allowReceiveNonCLmsgsCheckBox.setSelectedIndex(0, isAllowReceiveNonCLmsgs);
    }

    /**
     * Writes each setting with setRecord under its ID, as a four-byte int except volume, which is
     * one byte. The parameters tcpip, HISTORY_MAX_MESSAGE and volume shadow the statics of the
     * same names, so this method reads the arguments, not the fields.
     */
    private void saveSettings(int passiveintv, boolean onlinemode, boolean tcpip,
            int GTheme, int HISTORY_MAX_MESSAGE, int soundNum,
            int showAlertValue, int sortTypeValue, boolean vibrationOn,
            int onlineNotifyType, boolean groupsEnabled, byte volume)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        RecordStore recordStore = null;

        // Any exception skips the remaining writes and the two static updates at the end;
        // setRecord replaces an existing record and throws for an ID that has no record.
        try
        {
            recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            dos.writeInt(passiveintv);
            recordStore.setRecord(PASSIVE_POLLING_RATE_ID, baos.toByteArray(), 0, baos.toByteArray().length);

            // Fresh streams for each record, so each record holds only its own value.
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(onlinemode ? 1 : 0);
            recordStore.setRecord(ONLINE_MODE_ONLY_ID, baos.toByteArray(), 0, baos.toByteArray().length);

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(tcpip ? 1 : 0);
            recordStore.setRecord(CONNECTION_TYPE_ID, baos.toByteArray(), 0, baos.toByteArray().length);

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(HISTORY_MAX_MESSAGE);
            recordStore.setRecord(HISTORY_MAX_MESSAGE_ID, baos.toByteArray(), 0, baos.size());

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(GTheme);
            recordStore.setRecord(GRAPH_THEME_ID, baos.toByteArray(), 0, baos.toByteArray().length);

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(soundNum);
            recordStore.setRecord(SOUND_NUM_ID, baos.toByteArray(), 0, baos.toByteArray().length);

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(showAlertValue);
            recordStore.setRecord(SHOW_ALERT_ID, baos.toByteArray(), 0, baos.toByteArray().length);

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(sortTypeValue);
            recordStore.setRecord(SORTING_TYPE_ID, baos.toByteArray(), 0, baos.toByteArray().length);

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(vibrationOn ? 1 : 0);
            recordStore.setRecord(VIBRATION_MODE_ID, baos.toByteArray(), 0, baos.toByteArray().length);

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(onlineNotifyType);
            recordStore.setRecord(ONLINE_NOTIFY_ID, baos.toByteArray(), 0, baos.toByteArray().length);

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(groupsEnabled ? 1 : 0);
            recordStore.setRecord(ENABLE_GROUPS_ID, baos.toByteArray(), 0, baos.toByteArray().length);

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeByte(volume);
            recordStore.setRecord(VOLUME_ID, baos.toByteArray(), 0, baos.toByteArray().length);

            recordStore.closeRecordStore();

            // Same rule as in loadSettings: one minute for TCP/IP, otherwise the given minutes
            // times 60000.
            passivePollingRate = tcpip ? 1 * 60 * 1000 : passiveintv * 60 * 1000;
            isOnlineMode = onlinemode;

        } catch (Exception e)
        {
        }
        // Runs even when saving failed, because it sits outside the try.
        HttpPooler.getInstance().passiveIntervalChanged();
    }

    /**
     * Writes 1 to the sockets record and sets cansockets; on failure the flag stays unchanged.
     */
    public static void enableSockets()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        RecordStore recordStore = null;

        try
        {
            dos.writeInt(1);
            recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            recordStore.setRecord(CAN_USE_SOCKETS_ID, baos.toByteArray(), 0, baos.toByteArray().length);
            recordStore.closeRecordStore();
            cansockets = true;
        } catch (Exception e)
        {
        }
    }
}
