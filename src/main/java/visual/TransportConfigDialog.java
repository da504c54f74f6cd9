/*
 * Form for editing one transport's account settings, chosen by trType. Construction builds
 * commands and items, appends only the fields that fit that transport, and then loadSettings fills
 * them from SettingsManager; updateInterface repeats the same sequence. Saving normalises the
 * input into a Hashtable with "login" and "password", plus "enc" for ICQ and AOL or "host" and
 * "port" for Jabber. oldLogin, captured at load, decides whether saving a changed login on a
 * connected transport shows an info alert before returning to prevScreen.
 */
package visual;

import core.IMLoader;

import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.TransportManager;

import util.ResourceManager;
import util.SettingsManager;

public class TransportConfigDialog extends Form implements CommandListener {
    private Command saveCmd;
    private Command backCmd;
    private TextField login;
    private TextField password;
    private TextField jabberHost;
    private ChoiceGroup jabberPort;
    private ChoiceGroup encoding;
    private Displayable prevScreen = null;
    private char trType;
    private String oldLogin = "";

    public TransportConfigDialog(Displayable _prevScreen, char _trType) {
        // The title needs the transport name, so it is resolved from the parameter before any
        // field is set.
        super(ResourceManager.instance.getString(ResourceManager.TC_TITLE, IMLoader.getTransport().getTransportName(_trType)));
        trType = _trType;
        prevScreen = _prevScreen;
        // Items must exist before they are appended, and loadSettings writes into them, so this
        // order is required.
        initCommandsAndItems();
        setAndAppendItems();
        addCommand(saveCmd);
        addCommand(backCmd);
        setCommandListener(this);
        loadSettings();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCmd) {
            // The raw field text is read before saveSettings trims it, strips line feeds or adds a
            // Jabber domain, and it is this raw text that is compared with oldLogin.
            String logText = login.getString();
            // oldLogin is null when the stored settings had no "login" key.
            if (oldLogin == null) {
                oldLogin = "";
            }
            saveSettings();
            // The alert appears only if the login text differs from the loaded one and the
            // transport is connected; prevScreen is passed to it as the screen to follow.
            if (!oldLogin.equals(logText) && IMLoader.getTransport().isConnected(trType)) {
                IMLoader.setSafeAlert("",
                        ResourceManager.instance.getString(ResourceManager.TC_MESSAGE),
                        null,
                        AlertType.INFO,
                        IMLoader.NULL_TIMEOUT,
                        prevScreen);
            } else {
                IMLoader.setSafeCurrent(prevScreen);
            }
        } else {
            // backCmd is the only other command added, so edits are dropped without saving.
            IMLoader.setSafeCurrent(prevScreen);
        }
    }

    private void saveSettings() {
        Hashtable sett = new Hashtable();
        String login = this.login.getString().trim();
        String passw = password.getString().trim();
        // Each pass removes one line feed (char 10), so "ab\ncd" becomes "abcd"; trim has already
        // removed surrounding whitespace.
        while (login.indexOf((char) 10) != -1) {
            login = login.substring(0, login.indexOf((char) 10)) + login.substring(login.indexOf((char) 10) + 1);
        }
        while (passw.indexOf((char) 10) != -1) {
            passw = passw.substring(0, passw.indexOf((char) 10)) + passw.substring(passw.indexOf((char) 10) + 1);
        }
        sett.put("login", login);
        sett.put("password", passw);
        // The encoding is stored as the selected index in text form, so Cp1251 gives "1"; no
        // selection (-1) is stored as "0".
        if (trType == TransportManager.TRANSPORT_ICQ.charValue() || trType == TransportManager.TRANSPORT_AOL.charValue()) {
            String enc = "";
            int selectedIndex = encoding.getSelectedIndex();
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            enc += selectedIndex;
            sett.put("enc", enc);
        }
        if (trType == TransportManager.TRANSPORT_JBR.charValue()) {
            String host = jabberHost.getString().trim();
            String port = "5222";
            // Index 1 is "5223" in the order set by setAndAppendItems; any other selection saves
            // 5222.
            if (jabberPort.getSelectedIndex() == 1) {
                port = "5223";
            }
            if ("".equals(host)) {
                if (login.indexOf("@") == -1) {
                    host = "jabber.org";
                    if (!"".equals(login)) {
                        login += "@" + host;
                    }
                } else {
                    host = login.substring(login.indexOf("@") + 1);
                }
            } else {
                if (!"".equals(login) && login.indexOf("@") == -1) {
                    login += "@" + host;
                }
            }
            sett.put("host", host);
            sett.put("port", port);
            // This overwrites the "login" put earlier with the domain-qualified value.
            sett.put("login", login);
        }
        SettingsManager.getInstance().saveTransportSettings(trType, sett);
    }

    private void loadSettings() {
        Hashtable sett = SettingsManager.getInstance().loadTransportSettings(trType);
        String s = (String) sett.get("login");
        // The raw stored value is kept, even if null, for the change check in commandAction.
        oldLogin = s;
        login.setString(null == s ? "" : s);
        s = (String) sett.get("password");
        password.setString(null == s ? "" : s);
        if (trType == TransportManager.TRANSPORT_ICQ.charValue() || trType == TransportManager.TRANSPORT_AOL.charValue()) {
            String enc = (String) sett.get("enc");
            int selindex = 0;
            try {
                // A missing or non-numeric "enc" makes parseInt throw, leaving index 0; negative
                // values are clamped to 0.
                selindex = Integer.parseInt(enc);
                if (selindex < 0) {
                    selindex = 0;
                }
            } catch (Exception e) {
            }
            encoding.setSelectedIndex(selindex, true);
        }
        if (trType == TransportManager.TRANSPORT_JBR.charValue()) {
            String host = (String) sett.get("host");
            String port = (String) sett.get("port");
            // A missing or empty host is shown as jabber.org.
            if (null != host && !"".equals(host)) {
                jabberHost.setString(host);
            } else {
                jabberHost.setString("jabber.org");
            }
            // 5223 is selected first and replaced by 5222 when the port is missing, empty or
            // "5222", so only another stored value, such as "5223", keeps index 1.
            jabberPort.setSelectedIndex(1, true);
            if (null == port || "".equals(port) || "5222".equals(port)) {
                jabberPort.setSelectedIndex(0, true);
            }
        }
    }

    /**
     * Rebuilds commands and items from scratch, for example after a language change, so titles
     * come from fresh resource strings, then loads the stored settings into them again; unsaved
     * edits are not restored.
     */
    public void updateInterface() {
        if (null != saveCmd) {
            removeCommand(saveCmd);
        }
        if (null != backCmd) {
            removeCommand(backCmd);
        }
        // Items are deleted from the end so the remaining indexes stay valid while the form
        // shrinks.
        for (int z = size() - 1; z >= 0; z--) {
            delete(z);
        }
        initCommandsAndItems();
        setAndAppendItems();
        addCommand(saveCmd);
        addCommand(backCmd);
        // The title also comes from resource strings, so it is refreshed along with the items.
        setTitle(ResourceManager.instance.getString(ResourceManager.TC_TITLE, IMLoader.getTransport().getTransportName(trType)));
        loadSettings();
    }

    /**
     * Every call makes new objects and replaces the references, so updateInterface must remove the
     * old commands and items first.
     */
    private void initCommandsAndItems() {
        saveCmd = new Command(ResourceManager.instance.getString(ResourceManager.TC_SAVE_CMD), IMLoader.softKey, 1);
        backCmd = new Command(ResourceManager.instance.getString(ResourceManager.SM_BACK_CMD), IMLoader.backKey, 2);
        login = new TextField(ResourceManager.instance.getString(ResourceManager.TC_LOGIN), "", 128, TextField.EMAILADDR);
        password = new TextField(ResourceManager.instance.getString(ResourceManager.TC_PASSWORD), "", 128, TextField.PASSWORD);
        jabberHost = new TextField(ResourceManager.instance.getString(ResourceManager.JABBER_HOST), "", 128, TextField.URL);
        jabberPort = new ChoiceGroup(ResourceManager.instance.getString(ResourceManager.JABBER_PORT), ChoiceGroup.EXCLUSIVE);
        encoding = new ChoiceGroup(ResourceManager.instance.getString(ResourceManager.TC_ENCODING), ChoiceGroup.EXCLUSIVE);
    }

    private void setAndAppendItems() {
        if (trType == TransportManager.TRANSPORT_ICQ.charValue()) {
            // ICQ logins accept digits only and AOL logins use URL input; other transports keep
            // the EMAILADDR constraint set in initCommandsAndItems.
            login.setConstraints(TextField.NUMERIC);
        } else {
            if (trType == TransportManager.TRANSPORT_AOL.charValue()) {
                login.setConstraints(TextField.URL);
            }
        }
        append(login);
        append(password);
        if (trType == TransportManager.TRANSPORT_JBR.charValue()) {
            // The order fixes index 0 as 5222 and index 1 as 5223, which saveSettings and
            // loadSettings both rely on.
            jabberPort.append("5222", null);
            jabberPort.append("5223", null);
            append(jabberHost);
            append(jabberPort);
        }
        if (trType == TransportManager.TRANSPORT_ICQ.charValue() || trType == TransportManager.TRANSPORT_AOL.charValue()) {
            // The position of each entry is what gets stored as "enc", so reordering would change
            // the meaning of saved values.
            encoding.append("Cp1252", null);
            encoding.append("Cp1251", null);
            encoding.append("Cp1250", null);
            encoding.append("Latin-1", null);
            append(encoding);
        }
    }
}
