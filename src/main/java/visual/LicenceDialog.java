/*
 * Collects and checks a licence code, then asks the transport either to register the installation
 * or to update its registration, depending on whether an installation ID is already stored. A
 * single shared instance is created lazily by getInstance and made current by show. The commands
 * it offers depend on the licence state read from SettingsManager when that instance is built.
 * showError reports transport errors by showing an alert, and it adds contact details to the form
 * the first time it is called.
 */
package visual;

import core.IMLoader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import net.TransportManager;

import util.MIDP2Helper;
import util.ResourceManager;
import util.SettingsManager;

public class LicenceDialog extends Form implements CommandListener
{
    /**
     * The exact length a code must have. Input of any other length is rejected before the
     * character check runs.
     */
    private static final byte LICENCE_CODE_LENGTH = 15;

    private static LicenceDialog instance = null;

    private Command registerCmd;
    private Command cancelCmd;
    private Command buyOnlineCmd;
    private Command exitCmd;

    private TextField licenceCode;

    private boolean errWasShown;

    private LicenceDialog()
    {
        super(ResourceManager.instance.getString(67));

        errWasShown = false;
        
        // The field accepts up to 18 characters, more than the required 15, so a wrong-length
        // entry is possible and is caught when register is pressed.
        licenceCode = new TextField(null, "", 18, TextField.ANY);

        append(ResourceManager.instance.getString(69));
        append(ResourceManager.instance.getString(201));
        append(ResourceManager.instance.getString(202));
        append(licenceCode);

        registerCmd = new Command(ResourceManager.instance.getString(68),
                IMLoader.softKey, 20);
        cancelCmd = new Command(ResourceManager.instance.getString(117),
                IMLoader.softKey, 10);
        buyOnlineCmd = new Command(ResourceManager.instance.getString(203),
                IMLoader.softKey, 25);
        exitCmd = new Command(ResourceManager.instance.getString(11),
                IMLoader.softKey, 100);

        // Unlicensed installations get an extra message plus the cancel and buy commands. Licensed
        // ones see only exit and register.
        if(SettingsManager.getInstance().isInstLicenced() == false)
            append(ResourceManager.instance.getString(96));
        addCommand(exitCmd);
        addCommand(registerCmd);
        if(SettingsManager.getInstance().isInstLicenced() == false)
        {
            addCommand(cancelCmd);
            addCommand(buyOnlineCmd);
        }

        // check autofill
        String autofill = ((MIDlet) IMLoader.getInstance()).getAppProperty("KEY");
        if(autofill != null)
            licenceCode.setString(autofill);

        setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable d)
    {
        // A null installation ID means no registration exists yet, so register sends a new
        // registration instead of an update.
        String instID = SettingsManager.getInstance().getInstID();
        if(cmd == registerCmd)
        {
            String licence = licenceCode.getString();
            if(licence.length() == LICENCE_CODE_LENGTH)
            {
                // lower-case the first letter
                licence = "" + Character.toLowerCase(licence.charAt(0)) + licence.substring(1);
                if(licenceOk(licence) == true)
                {
                    if(instID == null)
                        IMLoader.getTransport().sendRegisterRequest(licence);
                    else
                        IMLoader.getTransport().sendUpdateRegisterRequest(licence);
                }
                else
                    IMLoader.setSafeAlert(ResourceManager.instance.getString(0),
                            ResourceManager.instance.getString(177),
                            null, AlertType.INFO, IMLoader.NULL_TIMEOUT, null);
            }
            else
                IMLoader.setSafeAlert(ResourceManager.instance.getString(0),
                        ResourceManager.instance.getString(70),
                        null, AlertType.INFO, IMLoader.NULL_TIMEOUT, null);
        }
        else if(cmd == cancelCmd)
        {
            // Without a licence, cancelling logs on with an empty registration string. With a
            // licence, it shuts the application down.
            if(SettingsManager.getInstance().isInstLicenced() == false)
                IMLoader.getTransport().logonToServerWithRegistration("");
            else
                IMLoader.getInstance().shutDown(true);
        }
        else if(cmd == buyOnlineCmd)
        {
            try
            {
                // Errors while opening the purchase page are ignored, and the dialog stays shown.
                MIDP2Helper midpHlp = new MIDP2Helper();
                midpHlp.gotoURL("http://wap.imvendor.example");
            }
            catch(Exception e)
            {
            }
        }
        else if(cmd == exitCmd)
        {
            IMLoader.getInstance().shutDown(true);
        }
    }

    /**
     * Accepts only digits and the letters a to z. The check runs on a lower-cased copy, so
     * upper-case letters pass. The first other character stops the loop and the method returns
     * false. An empty string would return true, but the caller only passes 15-character codes.
     */
    private boolean licenceOk(final String licence)
    {
        boolean res = true;
        final char[] licenceChars = licence.toLowerCase().toCharArray();
        for(int i = 0; i < licenceChars.length; i++)
        {
            if((licenceChars[i] < '0' || licenceChars[i] > '9')
                && (licenceChars[i] < 'a' || licenceChars[i] > 'z'))
            {
                res = false;
                break;
            }
        }

        return res;
    }

    public static final void show()
    {
        IMLoader.setSafeCurrent(LicenceDialog.getInstance());
    }

    public static final LicenceDialog getInstance()
    {
        // Built on the first call and reused afterwards, so typed text, commands and the
        // errWasShown flag persist between showings.
        if(null == instance)
            instance = new LicenceDialog();

        return instance;
    }

    public void showError(byte code, final String msg)
    {
        // When TransportManager.is6600Bug is set, the alert adds a restart notice and names no
        // next screen. Otherwise, dismissing the alert returns to this dialog.
        if(TransportManager.is6600Bug)
            IMLoader.setImportantAlert(ResourceManager.instance.getString(0) + " #" + code,
                msg + "\nProgramm should be restarted.", null, AlertType.ERROR, Alert.FOREVER, null);
        else
            IMLoader.setImportantAlert(ResourceManager.instance.getString(0) + " #" + code,
                msg, null, AlertType.ERROR, Alert.FOREVER, getInstance());

        // The flag stops repeated errors from appending the contact lines more than once.
        if(errWasShown == false)
        {
            append("\n\n");
            append("Website: \nwww.imvendor.example\n");
            append("Support: \nimsupport@imvendor.example");

            errWasShown = true;
        }
    }
}
