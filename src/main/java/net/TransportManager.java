/*
 * Drives the client's exchange with a remote gate. It builds line-based text commands for
 * registration, logon, per-transport Login, status changes, messages, contacts and SMS, and hands
 * them to a poster that sends them over HTTP or a socket. Each reply line is parsed in the inner
 * GateListener, which updates shared state and notifies every registered NetListener. That state
 * is the transports the gate offers, those connected or still connecting, and each one's last
 * status. The usual order is logon or registration, an Id reply with a session ID, a Transp list
 * ending in end(true), then Login per transport answered by Auth, Cle and St lines.
 */
package net;

import core.ContactListElement;
import core.ContactListGroup;
import core.IMLoader;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import protocol.ProtocolCommand;

import util.MessageManager;
import util.ResourceManager;
import util.SettingsManager;
import util.Tools;

import visual.AddContactDialog;
import visual.ConfirmDialog;
import visual.GateConnectErrorAlert;
import visual.LicenceDialog;
import visual.SettingsDialog;

/**
 * This class manipulates with Network layer, like starting and stopping processes, 
 * sending and receiving requests and respones, protocol's command creating etc.
 * It layer defines behavior of GUI element when they get changes status of Transports or Contacts.   
 */
public class TransportManager {
    /**
     * Code of an Err reply telling that the gate lost the login session; GateListener saves the
     * connected transports, logs on again and re-sends their Login commands once a new session ID
     * arrives.
     */
    public static final byte SID_LOST_ERROR = 0x1;
    
    /**
     * LOGIN_UNREGISTERED_ERROR disconnects every transport locally and shows a gate error alert,
     * while LOGIN_SERVER_ERROR has no case of its own in the Err switch and so reaches the default
     * branch that passes the description to listeners.
     */
    public static final byte LOGIN_UNREGISTERED_ERROR = 10;
    public static final byte LOGIN_SERVER_ERROR = 11;
    
    /**
     * Of this group only codes 22, 25, 26, 27 and 29 (REGISTRATION_3, 6, 7, 8 and 10) are routed
     * to LicenceDialog; REGISTRATION_1, 2, 4, 5 and 9 fall to the default listener branch of the
     * Err switch.
     */
    public static final byte REGISTRATION_1_ERROR  = 20;
    public static final byte REGISTRATION_2_ERROR  = 21;
    public static final byte REGISTRATION_3_ERROR  = 22;
    public static final byte REGISTRATION_4_ERROR  = 23;
    public static final byte REGISTRATION_5_ERROR  = 24;
    public static final byte REGISTRATION_6_ERROR  = 25;
    public static final byte REGISTRATION_7_ERROR  = 26;
    public static final byte REGISTRATION_8_ERROR  = 27;
    public static final byte REGISTRATION_9_ERROR  = 28;
    public static final byte REGISTRATION_10_ERROR = 29;
    /**
     * LOGIN_NOT_ALLOWED_ERROR wipes the stored installation ID and starts a new registration; the
     * three codes after it go to LicenceDialog like the registration codes above.
     */
    public static final byte LOGIN_NOT_ALLOWED_ERROR = 30;
    public static final byte CANCELLED_LICENSE_ERROR = 31;
    public static final byte EXPIRED_PERIOD_ERROR = 32;
    public static final byte EXPIRED_LICENCE_ERROR = 33;

    
    /**
     * An Err reply with this code is dropped: processNextCommand returns without an alert or any
     * listener call.
     */
    public static final byte WRONG_DIGEST_ERROR = 35;
    
    /**
     * Single-character transport identifiers, sent as tr(...) and used as Hashtable keys in
     * availableTransportList and currentStatuses. TRANSPORT_UNKNOWN is what getTransportID returns
     * when nothing matches, and Transp entries for TRANSPORT_TRL are never stored.
     */
    public static final Character TRANSPORT_UNKNOWN = new Character('?');
    public static final Character TRANSPORT_MSN = new Character('M');
    public static final Character TRANSPORT_ICQ = new Character('I');
    public static final Character TRANSPORT_AOL = new Character('A');
    public static final Character TRANSPORT_JBR = new Character('J');
    public static final Character TRANSPORT_YAH = new Character('Y');
    public static final Character TRANSPORT_GGL = new Character('G');
    public static final Character TRANSPORT_TRL = new Character('T');
    public static final Character TRANSPORT_MYS = new Character('P');
    public static final Character TRANSPORT_SMS = new Character('Z');
    
    public final String JABBER_SERVER = "jabber.org";
    /**
     * Sent as prtcl(...) in the Id logon request built by logonToServer.
     */
    public static final String PROTOCOL_VERSION = "200";
    
    /**
     * Values of the ulevel parameter of an UpdAvail command; processUpdateCmd uses them to pick
     * the minimum time between two update notifications, and any other level never shows one.
     */
    private static final int UPDLEVEL_LOW = 0;
    private static final int UPDLEVEL_MEDIUM = 1;
    private static final int UPDLEVEL_HI = 2;
    
    /**
     * Evaluated once at class load: true only when the platform property exists and starts with
     * one particular device prefix.
     */
    public static final boolean is6600Bug = System.getProperty("microedition.platform")!=null 
    	&& System.getProperty("microedition.platform").startsWith("Nokia6600");

    /**
     * NetListener instances notified of every gate event in the order they were added;
     * Vector.addElement does not check for duplicates, so a listener added twice is called twice.
     */
    private Vector listeners = new Vector();
    
    /**
     * Maps a transport Character to the description from its Transp line. getTransportID searches
     * it by value, and isAllTransportsConnected compares its size with connectedTransports.
     */
    public Hashtable availableTransportList = new Hashtable();
    /**
     * A transport enters connectingTransports in startConnecting or connectAll and moves to
     * connectedTransports when its Auth reply arrives. Cle and St lines are ignored for a
     * transport in neither list. disconnect removes it from both, while disconnectAll clears only
     * the connected list.
     */
    public volatile Vector connectedTransports = new Vector();
    public volatile Vector connectingTransports = new Vector();
    /**
     * Character to Byte: the last status sent or confirmed per transport; getCurrentStatus reports
     * 6 for a transport with no entry.
     */
    private Hashtable currentStatuses = new Hashtable();
    
    /**
     * Replaced by updateConnection and, for socket gates, by a redirect; the constructor fills it,
     * so it is set before any request method runs.
     */
    private HttpPoster httpPoster = null;

    /**
     * needReConnectTransports and connectedTransportsCopy are set together when SID_LOST_ERROR
     * arrives and cleared after the Id reply with a new sid re-sends Login for every saved
     * transport. The flag also picks the alert texts in logonToServer.
     */
    private boolean needReConnectTransports = false;
    public boolean connectedToGate = false;
    private Object[] connectedTransportsCopy = null;
    /**
     * Passed to saveInstId when an Id reply carries an installation ID; true after an UpdRg
     * request or an AskGateOpt request with a non-empty licence code.
     */
    private boolean requestedRegistrationWithLicence = false;
    /**
     * Sent as rdr(...) in registration and logon requests; urlRedirect sets it to true for a gate
     * redirect and false for the fallback to the secondary URL.
     */
    private boolean redirectedRequest = false;
    /**
     * Last registration or logon command sent ("AskGateOpt", "UpdRg" or "Id") and its licence
     * code, so urlRedirect can repeat it against the new gate address.
     */
    private String lastCommand = null;
    private String lastLicenceCode = null;
    /**
     * Copy of the socket setting taken at the last updateConnection; gateParamStr is the property
     * key handleHttpError passes to getGateUrl, with "2" appended for the secondary address, and
     * gate_URL/gate_URL2 are the defaults used there.
     */
    public boolean tcpip = false;
    private String gateParamStr;
    private String gate_URL, gate_URL2;
    /**
     * Milliseconds since the epoch at which the last response batch was received.
     */
    public long lastActionTime;

    /**
     * Set once a registration request has been handed to the poster without an exception.
     */
    private boolean isRegistering = false;
    public boolean firstTranspGetDueSession = true;
    

    public TransportManager() {
        super();
        // Called here so httpPoster exists before any request method is used.
        updateConnection();
    }
    
    public void updateConnection() {
        // The previous poster is aborted and dropped before a new one is built, so a settings
        // change does not leave the old one in place.
        if (httpPoster!=null) {
            httpPoster.abort();
            httpPoster = null;
        }
        
        tcpip = SettingsDialog.tcpip;
        if (tcpip) {
            gateParamStr="GATE-SOCK-URL";
            gate_URL="socket://gate1.gateway.example:30000";
            gate_URL2="socket://gate2.gateway.example:30000";
            httpPoster = new Poster(new GateListener());
        } else {
            gateParamStr="GATE-URL";
            gate_URL="http://gate1.gateway.example/gate";
            gate_URL2="http://gate2.gateway.example/gate";
            httpPoster = new HttpPoster(new GateListener());
        }
    }

    public void addNetListener( NetListener listener ) {
        // Listeners are called from GateListener and processCle for each event they handle.
        listeners.addElement( listener );
    }
    
    public void removeNetListener( NetListener listener ) {
        listeners.removeElement( listener );
    }
    
    /**
     * Returns resource name of Character mapping to proper transport
     * @param transportID
     * @return
     */
    public static String getResourceName(Character transportID) {
        // Returns "" for any identifier not listed, which includes TRANSPORT_TRL,
        // TRANSPORT_UNKNOWN and null.
        if (TRANSPORT_MSN.equals(transportID)) { return "msn"; }
        if (TRANSPORT_ICQ.equals(transportID)) { return "icq"; }
        if (TRANSPORT_AOL.equals(transportID)) { return "aol"; }
        if (TRANSPORT_YAH.equals(transportID)) { return "yah"; }
        if (TRANSPORT_MYS.equals(transportID)) { return "mys"; }
        if (TRANSPORT_GGL.equals(transportID)) { return "ggl"; }
        if (TRANSPORT_JBR.equals(transportID)) { return "jbr"; }
        if (TRANSPORT_SMS.equals(transportID)) { return "sms"; }
        return "";
    }
    /**
     * Returns name of the transport specified by argument
     * @param transportID Character that identifies concrete transport
     * @return Name of the transport
     */
    public String getTransportName(char transportID) {
        // The char is boxed so it can be compared with the Character constants; an identifier with
        // no branch keeps the "?" default.
        Character trans = new Character(transportID);
        
        String transport = "?";
        if (TRANSPORT_MSN.equals(trans)) {transport = "MSN";}
        else if (TRANSPORT_ICQ.equals(trans)) {transport = "ICQ";}
        else if (TRANSPORT_AOL.equals(trans)) {transport = "AOL";}
        else if (TRANSPORT_YAH.equals(trans)) {transport = "Yahoo";}
        else if (TRANSPORT_GGL.equals(trans)) {transport = "Google Talk";}
        else if (TRANSPORT_JBR.equals(trans)) {transport = "Jabber";}
        else if (TRANSPORT_MYS.equals(trans)) {transport = "MySpace";}
        else if (TRANSPORT_SMS.equals(trans)) {transport = "SMS+";}
        return transport;
    }
    
    public char getTransportID(String transportName) {
        // Reverse lookup by description: walks availableTransportList and returns the first key
        // whose value equals the name. For example, if 'I' maps to "desc", getTransportID("desc")
        // returns 'I'. When two keys share a description, the one found first depends on Hashtable
        // order.
        if (null == transportName) {
            return TRANSPORT_UNKNOWN.charValue();
        }
        
        Enumeration keys = availableTransportList.keys();
        Object obj;
        while (keys.hasMoreElements()) {
            obj = keys.nextElement();
            if (transportName.equals(availableTransportList.get(obj))) {
                return ((Character) obj).charValue();
            }
        }
        return TRANSPORT_UNKNOWN.charValue();
    }
    
    /**
     * Check availability of the given transport   
     * @param trChar
     * @return 
     */
    public boolean isTransportAvailable(char trChar) {
        // Boxing gives a key whose Character.equals matches the keys stored from Transp lines.
        return (availableTransportList.get(new Character(trChar))!=null);
    }    
    
    /**
     * Sends Mode-Command to Gate
     */
    public void sendMode() {
    	try {
    		// The polling rate is in milliseconds and is sent in whole seconds: with
    		// non-contact-list messages allowed and a rate of 45500 the request reads "Mode
    		// ignoreNonCLMsg(false) pltime(45) msgAck(true)". Send failures are dropped without
    		// notice.
    		httpPoster.sendRequest("Mode " +
    				"ignoreNonCLMsg("+(!SettingsDialog.isAllowReceiveNonCLmsgs)+") " +
    				"pltime("+(SettingsDialog.passivePollingRate/1000)+") " +
    				"msgAck(true)");
    	} catch (Exception e) {
    		
    	}

    }
    
    
    /**
     * Creates registrate command and then calls to send it.
     * @param licenceCode
     */
    public void sendRegisterRequest(String licenceCode) {
        // The command and licence code are saved before sending so urlRedirect can repeat the same
        // request after a redirect; the licence flag is true only for a non-null, non-empty code.
        lastCommand = "AskGateOpt";
        lastLicenceCode = licenceCode;
        requestedRegistrationWithLicence = (licenceCode!=null && licenceCode.length()!=0);

        // The property can be absent, so a fixed name is used instead; getPlatform may still
        // replace it after class probing.
        String platform = System.getProperty( "microedition.platform" );
        
        if (platform == null) {
            platform = "Unknown";
        }
        
        // Only the licence code and platform are escaped. Other properties are appended as
        // returned, and StringBuffer.append writes "null" for a missing one. rdr(...) tells the
        // gate whether this request follows a redirect.
        String regClientReq = new StringBuffer()
                   .append("AskGateOpt lckey(")
                   .append(ProtocolCommand.escape(licenceCode))
                   .append(") ")
                   .append("br(IM_MIDP_LITE_ADS) ")
                   .append("ver(1.6) ")
                   .append("clrs(")
                   .append( IMLoader.getDisplay().numColors() )
                   .append(") ")
                   .append("conf(")
                   .append(System.getProperty( "microedition.configuration" ))
                   .append(") ")
                   .append("prf(")
                   .append(System.getProperty( "microedition.profiles" ))
                   .append(") ")
                   .append("plt(")
                   .append(getPlatform( platform ))
                   .append(") ")
                   .append("loc(")
                   .append(System.getProperty( "microedition.locale" ))
                   .append(") ")
                   .append("enc(")
                   .append(System.getProperty( "microedition.encoding" ))
                   .append(") ")
                   .append("pltime(")
                   .append( SettingsDialog.passivePollingRate/1000 )
                   .append(") ")
                   .append("rdr(").append(redirectedRequest).append(")")
                   .toString();
        
        // The info alert is shown before sending; if sending throws, the error alert replaces it.
        showRegisterScreens();

        try {
            // Registration goes to the /register servlet; logonToServer later switches to
            // LOGIN_SERVLET, and the Id reply with a sid switches to IM_SERVLET.
            httpPoster.setServlet("/register");
            httpPoster.sendRequest(regClientReq);
            // Set only when sendRequest returned normally.
            isRegistering = true;
        } catch (Exception e) {
            showRegisterErrorScreen(e);
        }
    }
    
    private String getPlatform(String platform) {
        // Detects the device vendor by loading vendor-specific classes: the first probe tries two
        // class names in turn, the second probe runs independently and overrides the first when
        // its class loads. If no class loads, the given name is kept. The result is escaped for
        // the protocol.
        try {
            Class.forName("com.motorola.multimedia.Vibrator");
            platform = "Motorola_vib";
        } catch (Exception e) { 
            try {
                Class.forName("com.motorola.lwt.ComponentScreen");
                platform = "Motorola_lwt";
            } catch (Exception e1) { /*do nothing */ }
        }

        try {
            Class.forName("com.samsung.util.Vibration");
            platform = "Samsung";
        } catch (Exception e) { /*do nothing */ }
        return ProtocolCommand.escape(platform);
    }

    public void sendUpdateRegisterRequest(String licenceCode) {
        // Unlike AskGateOpt, the licence flag is set to true without checking the code, and the
        // request carries the stored installation ID.
        lastCommand = "UpdRg";
        lastLicenceCode = licenceCode;
        requestedRegistrationWithLicence = true;
        
        String regClientReq = new StringBuffer()
        .append("UpdRg lckey(")
        .append(ProtocolCommand.escape(licenceCode))
        .append(") ")
        .append("inst(")
        .append(SettingsManager.getInstance().getInstID())
        .append(") ")
        .append("br(IM_MIDP_LITE_ADS) ")
        .append("ver(1.6) ")
        .append("rdr(").append(redirectedRequest).append(")")
        .toString();

        showRegisterScreens();
        
        try {
            httpPoster.setServlet("/register");
            httpPoster.sendRequest(regClientReq);
            isRegistering = true;
        } catch (Exception e) {
            showRegisterErrorScreen(e);
        }
    }
   
    private void showRegisterScreens() {
        // Info alert that closes after 3000 ms and then shows the transport list.
        IMLoader.setSafeAlert(
                IMLoader.getInstance().getProperty("MIDlet-Name"),
                ResourceManager.instance.getString(ResourceManager.GLOBAL_MESSAGE_2),
                null,
                AlertType.INFO,
                3000,
                IMLoader.getVisualTrList());
    }

    private void showRegisterErrorScreen(Throwable e) {
        // Error alert with the exception's message that stays until dismissed.
        IMLoader.setSafeAlert(
                "Registration error",
                e.getMessage(),
                null,
                AlertType.ERROR,
                Alert.FOREVER, null);
    }
    
    public String getLoginRequest(char trChar, byte state) {
        // Status -1 leaves st(...) out of the Login request, and crtLgn is sent as false.
        return getLoginRequest(trChar,state, false);
    }

    /**
     * Builds the Login command for the given transport.
     * @param trChar
     * @param state
     * @param create value sent as crtLgn
     * @return
     */
    private String getLoginRequest(char trChar, byte state, boolean create) {
        SettingsManager sm = SettingsManager.getInstance();
        Hashtable tSetting = sm.loadTransportSettings(trChar);
    
        String login = (String)tSetting.get("login");
        String pwd   = (String)tSetting.get("password");
        String encId = (String)tSetting.get("enc");
        
        String charset;
        // Maps the stored encoding setting to a charset name: "1" gives Cp1251, "2" Cp1250, "3"
        // ISO8859_1, and anything else, null included, Cp1252.
        if ("1".equals(encId)) {
            charset = "Cp1251";
        } else if ("2".equals(encId)){
            charset = "Cp1250";
        } else if ("3".equals(encId)){
            charset = "ISO8859_1";
        } else {
            charset = "Cp1252";
        }
        
        // Only transports other than TRANSPORT_AOL and TRANSPORT_ICQ send psm(...), and only when
        // getPSM returns non-null.
        String psm = null;
        if (trChar != TRANSPORT_AOL.charValue() && trChar != TRANSPORT_ICQ.charValue()) {
            psm = SettingsManager.getInstance().getPSM(trChar);	
        }
        
        String host = "";
        
        // Only TRANSPORT_JBR sends the stored host and port; the fragment ends with a space so the
        // lgn field follows cleanly.
        if (trChar == TRANSPORT_JBR.charValue()) {
            host = "hst(" + tSetting.get("host")+") prt(" + tSetting.get("port") + ") ";
        }
	
        // The password is XOR-ed with the current session ID and hex-encoded, so a Login built
        // before the session ID is set would carry a different value; this is why re-logins are
        // built after setSessionID in the Id handler. Example: "Login tr(M) enc(Cp1252) lgn(user1)
        // pwd(<hex>) crtLgn(false)", with no st(...) when state is -1.
        String loginMsg = new StringBuffer()
                .append( "Login tr(" ).append( trChar ).append( ") " )
                .append( "enc(" ).append( charset ).append( ") " )
                .append( host )
                .append( "lgn(" ).append( login ).append( ") " )
                .append( "pwd(" ).append( ProtocolCommand.stringToHex(ProtocolCommand.xor(pwd,httpPoster.getSessionID())) ).append( ") " )
                .append( ( ( state == -1 ) ? "" : "st(" + 
                            ContactListElement.getProtocolStatus(state) + 
                        ") " ) )
                .append( "crtLgn(" ).append(String.valueOf( create )).append( ")" )
                .append( psm!=null ? " psm("+ProtocolCommand.escape( psm ) +")" : "" )
                .toString();
        
        // A stored contact-list hash is appended only when it is non-empty and the contact list
        // already holds contacts for this transport and login. A non-empty hash with no matching
        // contacts is cleared, so later logins send none.
        String cleHash = SettingsManager.getInstance().loadCleHash(trChar);
        
        boolean hasContacts = IMLoader.getContactList().hasContacts(trChar, login);

        if ((cleHash != null) && (!cleHash.equals("")) && hasContacts) {
            loginMsg = new StringBuffer()
                .append(loginMsg)
                .append(" clehash(" )
                .append(cleHash)
                .append(")")
                .toString();
        } else if ((cleHash != null) && (!cleHash.equals(""))) {
            SettingsManager.getInstance().saveCleHash(trChar, "");
        }
        return loginMsg;
    }
    
    public void startConnecting(char t) {
        // -1 means no status is requested in the Login command.
        startConnecting(t, (byte) -1);
    }
    
    /**
     * Sends Login command to gate for the given transport.
     * @param t
     * @param contactState
     */
    public void startConnecting(char t, byte contactState) {
        // Only an already connected transport is skipped here.
        if( connectedTransports.contains(new Character(t)) ) {
            return;
        }

        // Added before the request is sent so Cle and St lines for this transport are accepted
        // while its Auth reply is pending.
        connectingTransports.addElement(new Character(t));
        
        try {
            // An empty visual contact list is switched to its connecting state before the first
            // Login goes out.
            if (IMLoader.getVisualCL().size() == 0) {
                IMLoader.getVisualCL().setConnectingState();
            }
            IMLoader.getVisualTrList().setConnectingStatus( t );

            httpPoster.sendRequest(getLoginRequest(t, contactState));
            // Polling for the transport is set to fast only after the request was handed to the
            // poster.
            HttpPooler.getInstance().setTransportState(t, HttpPooler.TRANSPORT_FAST_STATE);
        } catch (Exception e) {
            IMLoader.setSafeAlert(
                    "Connecting error",
                    e.getMessage(),
                    null,
                    AlertType.ERROR,
                    Alert.FOREVER, null);
        }
    }
    
    public void disconnect(char t) {
        // absolute true also sends a ChS command to the gate.
        disconnect(t, true);
    }

    /**
     * Disconnects the given transport.
     * @param absolute if true then the status change is sent to the gate
     */
    
    public void disconnect(char t, boolean absolute) {
    	// The visual and stored status become 6, the same value getCurrentStatus reports for a
    	// transport with no entry.
    	IMLoader.getVisualTrList().setStatus(t, (byte) 6);
    	currentStatuses.put(new Character(t), new Byte((byte) 6));
    	
    	// Auth adds a transport without checking for an existing entry and removeElement removes
    	// only the first match, so the loop repeats until every copy is gone.
    	while( connectedTransports.removeElement(new Character(t)) ) {}
    	connectingTransports.removeElement(new Character(t));
    	
        try {
          // Polling slows down in all cases; the ChS request with status 6 and the login is sent
          // only when absolute is true.
          HttpPooler.getInstance().setTransportState(t, HttpPooler.TRANSPORT_SLOW_STATE);
          if (absolute) {
                String login = (String)SettingsManager.getInstance().loadTransportSettings(t).get("login");
                
                String changStatusReq = new StringBuffer()
                .append("ChS tr(" ).append( t ).append( ") " )
                .append("st(" ).append(ContactListElement.getProtocolStatus((byte) 6)).append(") " )
                .append("lgn(" ).append( login ).append(")")
                .toString();

                httpPoster.sendRequest(changStatusReq);
            }
        } catch (Exception e) {
            IMLoader.setSafeAlert(
                    "Disconnect error",
                    e.getMessage(),
                    null,
                    AlertType.ERROR, Alert.FOREVER, null);
        }
        
        // Contacts of the transport are exported before being cleared from the contact list.
        IMLoader.getContactList().exportContacts(t);
        IMLoader.getContactList().clear(t);
    }
    
    /**
     * Sends Login commands for all configured transports that are not connected.
     */
    public void connectAll() {
        // Builds one batch of Login lines for every transport that is configured and not
        // connected, e.g. two such transports give "Login tr(M) ...\nLogin tr(I) ...\n" sent as a
        // single request. Nothing is sent when no transport qualifies.
        Enumeration keys = availableTransportList.keys();
        char t;
        
        String connectingRequests = "";
        
        while (keys.hasMoreElements()) {
            if (IMLoader.getVisualCL().size() == 0) {
                IMLoader.getVisualCL().setConnectingState();
            }
        	
            t = ((Character)keys.nextElement()).charValue();
            if (SettingsManager.getInstance().isTransportConfigured(t) && !isConnected(t)) {
                connectingRequests = connectingRequests + getLoginRequest(t,(byte) -1) + "\n";
                IMLoader.getVisualTrList().setConnectingStatus(t);
                IMLoader.getTransport().connectingTransports.addElement(new Character(t));
                HttpPooler.getInstance().setTransportState(t, HttpPooler.TRANSPORT_FAST_STATE);
            }
        }
        
        try {
            if (!"".equals(connectingRequests)) {
                httpPoster.sendRequest(connectingRequests);
            }
        } catch (Exception e) {
            IMLoader.setSafeAlert(
                    "ConnectAll error",
                    e.getMessage(),
                    null,
                    AlertType.ERROR,
                    Alert.FOREVER, null);
        }
    }
    
    public void disconnectAll() {
        disconnectAll(true);
    }
    
    public void disconnectAll(boolean absolute) {
        // For each connected transport a ChS line with status 6 and no lgn(...) is built, and its
        // stored and visual status and polling are updated. In the gate handlers this is called
        // with absolute false, which updates local state without sending anything.
        Enumeration keys = connectedTransports.elements();
        Character t;
        String disconnectRequests = "";
        
        while (keys.hasMoreElements()) {
            t = (Character)keys.nextElement();
           
            disconnectRequests = disconnectRequests + "ChS tr(" + t.charValue() + ") st(" + 
                        ContactListElement.getProtocolStatus((byte) 6) + ")" + "\n";
            currentStatuses.put(t, new Byte((byte) 6));
            HttpPooler.getInstance().setTransportState(t.charValue(), HttpPooler.TRANSPORT_SLOW_STATE);
            IMLoader.getVisualTrList().setStatus( t.charValue(), (byte) 6 );
        }
        
        try {
           if (!"".equals(disconnectRequests) && absolute) {
                httpPoster.sendRequest(disconnectRequests);
           }
           // connectedTransports and the whole contact list are cleared after the send step,
           // inside the same try; connectingTransports is left as it is.
           connectedTransports.removeAllElements();
           if (IMLoader.getContactList().size() > 0) {
               IMLoader.getContactList().clear();
           }
        } catch (Exception e) {
            IMLoader.setSafeAlert(
                    "DisconnectAll error",
                    e.getMessage(),
                    null,
                    AlertType.ERROR,
                    Alert.FOREVER, null);
        }
    }

    /**
     * Shows if transport is connected
     * @param trChar
     * @return
     */

    public boolean isConnected(char trChar) {
       // Boxing is needed because the Vector holds Character objects compared with equals.
       return connectedTransports.contains(new Character(trChar));
    }
    
    public boolean hasConnectedTransports() {
    	return !connectedTransports.isEmpty();
    }
    
    public byte getCurrentStatus(char trChar) {
         // A transport never given a status reports 6.
         Byte state = (Byte)currentStatuses.get(new Character(trChar));
         
         return (null == state) ? (byte) 6
                 : state.byteValue();
    }
    
    public void setCurrentStatus( char trChar, byte state ) {
    	setCurrentStatus(trChar, state, null);
    }
    
    /**
     * Sends change status command to gate
     * @param trChar
     * @param state new status
     * @param psm new psm
     */
    public void setCurrentStatus(char trChar, byte state, String psm ) {
    	
    	// Example: trChar 'M', psm null, login "user1" gives "ChS tr(M) st(<protocol status>)
    	// lgn(user1) "; a non-null psm is escaped and inserted before lgn.
    	String login = (String)SettingsManager.getInstance().loadTransportSettings(trChar).get("login");
        
    	String statusChangeCommand = "ChS tr("+trChar+") " +
                "st("+ContactListElement.getProtocolStatus(state)+")" +
                (psm!=null ? " psm(" + ProtocolCommand.escape( psm ) + ") " : " ") +
                "lgn("+login+") ";

        try {
            httpPoster.sendRequest(statusChangeCommand);
            // The status is recorded only when the request was handed over without an exception.
            currentStatuses.put(new Character(trChar), new Byte(state));
        } catch (Exception e) {
            IMLoader.setSafeAlert(
                    "SetStatus error",
                    e.getMessage(),
                    null,
                    AlertType.ERROR,
                    Alert.FOREVER, null);
        }
    }
    
    public void sendMsgAck( String msgId ) {
        // The message ID is sent as received from the gate.
        String msgAckReq = "MsgAck msgId("+msgId+")";
        try {
            httpPoster.sendRequest(msgAckReq);
        } catch (Exception e) {
            IMLoader.setSafeAlert(
                    "SendMessageAck error",
                    e.getMessage(),
                    null,
                    AlertType.ERROR,
                    Alert.FOREVER, null);
        }
    }
    
    public void smsPlusCheckCredit() {
    	try {
    		// Each SMS request sets polling for TRANSPORT_SMS to fast after sending.
    		httpPoster.sendRequest("SmsCheckCredits");
    		HttpPooler.getInstance().setTransportState(TRANSPORT_SMS.charValue(), HttpPooler.TRANSPORT_FAST_STATE);
    		
    	} catch (Exception e) {
           IMLoader.setSafeAlert(
                        "SmsPlusCheckCredits error",
                        e.getMessage(),
                        null,
                        AlertType.ERROR,
                        Alert.FOREVER, null);
    	}
    }
    
	public void smsPlusCheckPrice(String number) {
		// Parentheses are stripped before escaping: "(555) 1234" becomes "555 1234".
		String phnnm = Tools.removeSymbols(number, new char[]{'(', ')'});
		String smsCheckPriceReq = "SmsPrice " +
				"phnnm("+ProtocolCommand.escape(phnnm)+")";
	    try {
	    	httpPoster.sendRequest(smsCheckPriceReq);
	    	HttpPooler.getInstance().setTransportState(TRANSPORT_SMS.charValue(), HttpPooler.TRANSPORT_FAST_STATE);
	    } catch (Exception e) {
	    	IMLoader.setSafeAlert(
	                  "SmsPlusCheckPrice error",
	                  e.getMessage(),
	                  null,
	                  AlertType.ERROR,
	                  Alert.FOREVER, null);
	    }
	}
	
	public void smsPlusSendMessage(String number, String msg) {
		SettingsManager sm = SettingsManager.getInstance();
        Hashtable tSetting = sm.loadTransportSettings(TRANSPORT_SMS.charValue());
        // The reply-to field is the stored mail setting, followed by a newline and the phone
        // setting when the phone is non-empty.
        String mail = (String)tSetting.get("mailReplyTo");
        String phone = (String)tSetting.get("phoneReplyTo");
        if (phone != null && !phone.equals("")) {
        	mail += "\n"+phone;
        }
        number = Tools.removeSymbols(number, new char[]{'(', ')'});
		String smsSendMessageReq = "Sms to("+ProtocolCommand.escape(number)+") " +
				"replyto("+ProtocolCommand.escape(mail)+") " +
				"text("+ProtocolCommand.escape(msg)+")";
		try {
	    	httpPoster.sendRequest(smsSendMessageReq);
	    	HttpPooler.getInstance().setTransportState(TRANSPORT_SMS.charValue(), HttpPooler.TRANSPORT_FAST_STATE);
	    } catch (Exception e) {
	       IMLoader.setSafeAlert(
	                    "SmsPlusSendMessage error",
	                    e.getMessage(),
	                    null,
	                    AlertType.ERROR,
	                    Alert.FOREVER, null);
	    }
	}

	public void smsPlusAddCredit(String voucher) {
		String smsAddCreditReq = "SmsAddCredits " +
				"voucher("+ProtocolCommand.escape(voucher)+")";
		try {
	    	httpPoster.sendRequest(smsAddCreditReq);
	    	HttpPooler.getInstance().setTransportState(TRANSPORT_SMS.charValue(), HttpPooler.TRANSPORT_FAST_STATE);
	    } catch (Exception e) {
	       IMLoader.setSafeAlert(
	                    "SmsPlusAddCredit error",
	                    e.getMessage(),
	                    null,
	                    AlertType.ERROR,
	                    Alert.FOREVER, null);
	    }
	}
	
    /**
     * Sends message to contact.
     * @param toContact
     * @param msg
     */
    public void sendMessage( ContactListElement toContact, String msg ) {
    		// A null contact sends nothing.
    		if (null == toContact) {
				return;
			}
    	
            char tr = toContact.getTransport();
            String id = toContact.getID();
            String login = (String)SettingsManager.getInstance().loadTransportSettings( tr ).get("login");
            
            // Only the message text is escaped; the transport, contact ID and login are sent as
            // stored.
            String sendMessageReq = "Msg tr("+tr+") "+
            	"id("+id+") "+
                "text("+ProtocolCommand.escape( msg )+") "+
                "lgn("+login+")";

            try {
                httpPoster.sendRequest( sendMessageReq );
                // Polling for the contact's transport goes fast after sending.
                HttpPooler.getInstance().setTransportState(tr, HttpPooler.TRANSPORT_FAST_STATE);
            } catch (Exception e) {
                IMLoader.setSafeAlert(
                        "SendMessage error",
                        e.getMessage(),
                        null,
                        AlertType.ERROR,
                        Alert.FOREVER, null);
            }
    }
    
    public void sendKeepAlive() {
    	// An empty request body keeps the session active through the poster.
    	sendHttpPosterRequest("");
    }
    
    /**
     * Set state to TURN OFF the pool for the NON-connected transports to be sure that no poolers are left (and no HTTP errors too)
     */
    private void reCheckTransportsPoolingState() {
    	// Polling is turned off for each of the seven transports checked below that is not
    	// connected; TRANSPORT_SMS and TRANSPORT_TRL are not touched.
    	if( !isConnected(TRANSPORT_ICQ.charValue()) ) {
    		HttpPooler.getInstance().setTransportState(TRANSPORT_ICQ.charValue(), HttpPooler.TRANSPORT_NONE_STATE);
    	}	
    	if( !isConnected(TRANSPORT_YAH.charValue()) ) {
    		HttpPooler.getInstance().setTransportState(TRANSPORT_YAH.charValue(), HttpPooler.TRANSPORT_NONE_STATE);
    	}	
    	if( !isConnected(TRANSPORT_GGL.charValue()) ) {
    		HttpPooler.getInstance().setTransportState(TRANSPORT_GGL.charValue(), HttpPooler.TRANSPORT_NONE_STATE);
    	}	
    	if( !isConnected(TRANSPORT_MYS.charValue()) ) {
    		HttpPooler.getInstance().setTransportState(TRANSPORT_MYS.charValue(), HttpPooler.TRANSPORT_NONE_STATE);
    	}	
    	if( !isConnected(TRANSPORT_AOL.charValue()) ) {
    		HttpPooler.getInstance().setTransportState(TRANSPORT_AOL.charValue(), HttpPooler.TRANSPORT_NONE_STATE);
    	}	
    	if( !isConnected(TRANSPORT_MSN.charValue()) ) {
    		HttpPooler.getInstance().setTransportState(TRANSPORT_MSN.charValue(), HttpPooler.TRANSPORT_NONE_STATE);
    	}	
    	if( !isConnected(TRANSPORT_JBR.charValue()) ) {
    		HttpPooler.getInstance().setTransportState(TRANSPORT_JBR.charValue(), HttpPooler.TRANSPORT_NONE_STATE);
    	}	
    }
    
    /**
     * Sends given request with httpPoster. 
     * @param req
     */
    public final void sendHttpPosterRequest(String req) {
        // Every failure becomes a "Program error" alert, so callers never see the exception.
        try {
			httpPoster.sendRequest(req);
		} catch (Exception e) {
	        IMLoader.setSafeAlert("Program error",
	    			e.getMessage(),
	    			null, AlertType.ERROR, Alert.FOREVER, null);			
		}
    }

    
    public void relogon() {
    	// Delegates to the poster's own retry.
    	httpPoster.tryAgain();
    }
    
    /**
     * Send "ID" command to gate, to get installation ID. Show alert form ot same to let user understand, that app is busy
     */
    public void logonToServer() {
    	
    	// While a lost session is being recovered, the alert uses the recovery title and message
    	// resources; otherwise the MIDlet name and the normal connecting message. It closes after
    	// 2000 ms and then shows the transport list.
    	IMLoader.setSafeAlert( 
    			!needReConnectTransports ?
    				IMLoader.getInstance().getProperty("MIDlet-Name")
    				: ResourceManager.instance.getString(ResourceManager.GLOBAL_MESSAGE_3),
    			"" + (!needReConnectTransports ?
    				ResourceManager.instance.getString(ResourceManager.GLOBAL_MESSAGE_2)
    				: ResourceManager.instance.getString(ResourceManager.GLOBAL_MESSAGE_4)),
    			null,
    			AlertType.INFO,
    			2000,
    			IMLoader.getVisualTrList());

        	 String command = "Id";

        	// Saved before sending so urlRedirect repeats the logon after a redirect.
        	lastCommand = command;

        	String id = SettingsManager.getInstance().getInstID();
        	
            // Check installation ID
            if (id == null) {
               LicenceDialog.show();
               IMLoader.setSafeAlert("Error", "Your installation ID is incorrect. Re-registering...",
             		  null, AlertType.INFO, IMLoader.NULL_TIMEOUT, null);
            	logonToServerWithRegistration("");
            	return;
            }
            // Logon requests go to the login servlet; the Id reply with a sid later switches to
            // the IM servlet.
            httpPoster.setServlet(HttpPoster.LOGIN_SERVLET);
            
        	// The digest is computed from the installation ID and the device IMEI.
        	String imei = Tools.getImei(); 
        	
        	String digest = "";
        	if (command.equals("Id")) {
        		digest = " digest("+Tools.getDigest(id, imei)+") ";
        	}
        	
            // Example: "Id inst(<id>) rdr(false) digest(<d>)  cversion(<MIDlet-Version>)
            // prtcl(200)"; only the client version is escaped.
            String logonReq = command + " inst("+id+")" +
                " rdr("+redirectedRequest+")"+
                digest+
                " cversion("+ProtocolCommand.escape(IMLoader.getInstance().getProperty("MIDlet-Version")) +")"+
                " prtcl("+PROTOCOL_VERSION+")";
            
            // Send request to authorize
            sendHttpPosterRequest(logonReq);
    }

    public HttpPoster getPoster() {
    	return httpPoster;
    }
    
    /**
     * Registers first if there is no installation ID, otherwise logs on.
     * @param licenceCode
     */
    public void logonToServerWithRegistration(String licenceCode) {
        // Without a stored installation ID the client must register first; the Id reply carrying
        // inst(...) then triggers logonToServer.
        if( SettingsManager.getInstance().getInstID() == null)
            sendRegisterRequest(licenceCode); /* send instId request */
        else
            logonToServer(); /* send typical logon request */
    }
    
    public void sendAddContact(char trChar, String contactId, String nick) {
        try {
            // Contact ID and nick are escaped and polling for the transport goes fast after
            // sending.
            String login = (String)SettingsManager.getInstance().loadTransportSettings(trChar).get("login");
            sendHttpPosterRequest("Add tr(" + trChar + ") " +
                    "id(" + ProtocolCommand.escape(contactId) + ") " +
                    "nick(" + ProtocolCommand.escape(nick) + ") " +
                    "lgn(" + login + ")");
            HttpPooler.getInstance().setTransportState(trChar, HttpPooler.TRANSPORT_FAST_STATE);
        } catch (Exception e) {
            IMLoader.setSafeAlert(
                    "Connecting error",
                    e.getMessage(),
                    null,
                    AlertType.ERROR,
                    Alert.FOREVER, null);
        }
    }
    
    public void sendDelContact(ContactListElement contact) {
        try {
            char tr = contact.getTransport();
            String login = (String)SettingsManager.getInstance().loadTransportSettings(tr).get("login");
            // Builds the removal request from the contact's transport and ID, then sets that
            // transport's polling to fast.
            sendHttpPosterRequest("Rem tr(" + contact.getTransport() + ") " +
                    "id(" + contact.getID() + ") " +
                    "lgn(" + login + ")");
            HttpPooler.getInstance().setTransportState(contact.getTransport(), HttpPooler.TRANSPORT_FAST_STATE);
        } catch (Exception e) {
            IMLoader.setSafeAlert(
                    "Connecting error",
                    e.getMessage(),
                    null,
                    AlertType.ERROR,
                    Alert.FOREVER, null);
        }
    }
    
    public void sendAuthResponse(String contactId, char trChar, boolean allow) {
        try {
            // Sends auth(true) or auth(false) with the login of the contact's transport.
            String login = (String)SettingsManager.getInstance().loadTransportSettings(trChar).get("login");
            sendHttpPosterRequest("ARes tr(" + trChar + ") " +
                    "id(" + contactId + ") " +
                    "auth(" + allow + ") " +
                    "lgn(" + login + ")");
        } catch (Exception e) {
        }
    }
    
    /**
     * Handles httpPooler Data
     * 
     */
    public class GateListener implements HttpPosterListener {
        /**
         * Splits a response body into lines and processes each trimmed line as one command, in
         * order. Example: "Auth tr(M) st(x)\nSt tr(M) id(a) st(y)\n" gives two commands, and the
         * trailing newline adds no third because the loop stops once index reaches the length.
         */
        public void receiveHttpResponse(String rawResponse) {
        	lastActionTime = (new Date()).getTime();
            String response;
            int index = 0, index2 = 0;
            while (index < rawResponse.length()) {
            	index2 = rawResponse.indexOf('\n', index);
            	if (index2 < 0) {
            		response = rawResponse.substring(index);
            		index = rawResponse.length();
            	} else {
            		response = rawResponse.substring(index, index2);
            		index = index2 + 1;
            	}
            	if (null != response) {
            		processNextCommand(response.trim());
            	}
            }
        }
        
        /**
         * Asks whether the sender of a message from an unknown contact should be added; holds that
         * contact for the dialog.
         */
        private class AddConfirmationListener implements CommandListener {
    		ContactListElement cle = null;
    		
			public AddConfirmationListener(ContactListElement cle) {
				this.cle = cle;
			}
			
			public void commandAction(Command cmd, Displayable displayable) {
				// Yes opens AddContactDialog titled "[transport name] - <adding contact text>" and
				// prefilled with the contact ID; any other command returns to the contact list.
				if (cmd == ConfirmDialog.cmdYes) {
    	    		AddContactDialog acd = new AddContactDialog(
                        "["	+
                        IMLoader.getTransport().getTransportName(cle.getTransport())
                        +"]" + " - " + ResourceManager.instance.getString( ResourceManager.ADDING_CONTACT ),
                        cle.getTransport());
    	    		acd.setContactID(cle.getID());
    	    		IMLoader.setSafeCurrent(acd);
				} else {
					IMLoader.setSafeCurrent(IMLoader.getVisualCL());
				}
			}
    	}

        /**
         * Transfers each command from gate to suitable
         * @param response Response from gate
         */
        public void processNextCommand(String response) {
            try {
                // Dispatches on the command name; a name with no branch below is ignored.
                ProtocolCommand nextCommand = new ProtocolCommand(response);
                String command = nextCommand.getName();
                
                if( "Id".equals(command) ) {
                    // ID command processing
                    if( nextCommand.hasParam("inst")) {
                        // An Id reply with an installation ID stores it, drops any pending
                        // reconnection, marks the client registered and logs on again. That second
                        // Id request carries the new ID, and its reply brings the sid handled
                        // next. When one reply carries both, the reconnect below does not run
                        // because the flag was just cleared.
                        SettingsManager.getInstance().saveInstId(nextCommand.getInstId(), requestedRegistrationWithLicence);
                    	needReConnectTransports = false;
                    	if (!SettingsManager.getInstance().isRegister()) {
                    		SettingsManager.getInstance().setRegisterStatus(true);
                    	}
                        logonToServer();
                    }
                    
                    if( nextCommand.hasParam("sid") ) {
                        // The session ID is set before any Login is rebuilt, because
                        // getLoginRequest XORs the password with it; later requests go to the IM
                        // servlet.
                        connectedToGate = true;
                        httpPoster.setSessionID(nextCommand.getStringParam("sid"));
                        
                        httpPoster.setServlet(HttpPoster.IM_SERVLET);
                        
                        if (needReConnectTransports) {
                        	String connectAllReq = "";
                        	
							// After a lost session, one batch of Login lines is sent for the saved
							// transports, each marked connecting with fast polling. The flag and
							// copy are cleared even when sending fails.
							for (int i = 0; i < connectedTransportsCopy.length; i++) {
								char trChar = ((Character)connectedTransportsCopy[i]).charValue();
								connectAllReq = connectAllReq + getLoginRequest(trChar,(byte) -1)+'\n';
                                IMLoader.getVisualTrList().setConnectingStatus(trChar);
                                HttpPooler.getInstance().setTransportState(trChar, HttpPooler.TRANSPORT_FAST_STATE);
							}
							
							try {
								if (!"".equals(connectAllReq)) {
									httpPoster.sendRequest(connectAllReq);
								}
							} catch (Exception e) {
								IMLoader.setSafeAlert(
										"ReConnecting error",
										e.getMessage(),
										null,
										AlertType.ERROR,
										Alert.FOREVER, null);
							}
							
							needReConnectTransports = false;
							connectedTransportsCopy = null;
                        }
                    }
                    
                } else if ("Transp".equals(command)) {
                    // TR command processing
                	IMLoader.getVisualTrList().deleteConnectingMessageIfShown();
                   
                	// One Transp line per transport; TRANSPORT_TRL entries are not stored, so they
                	// never count toward isAllTransportsConnected.
                	if (nextCommand.getTr() != TRANSPORT_TRL.charValue()) {
                		availableTransportList.put( new Character(nextCommand.getTr()), nextCommand.getDesc() );
                    }
                    
                	// On the last Transp line, AOL polling is set slow, a Login is built for each
                	// transport still in connectedTransports, Mode is sent before those logins,
                	// and then listeners receive the full table.
                	if (nextCommand.hasParam("end") && nextCommand.getEnd() ) {
                		HttpPooler.getInstance().setTransportState(TRANSPORT_AOL.charValue(), HttpPooler.TRANSPORT_SLOW_STATE);

                		String connectingRequests = "";
                		TransportManager tm = IMLoader.getTransport();
                		for (int i = 0; i < connectedTransports.size(); i++) {
                    	    connectingRequests = connectingRequests 
                    					+ tm.getLoginRequest(((Character)connectedTransports
                    							.elementAt(i)).charValue(),(byte) -1) + "\n";
                            IMLoader.getVisualTrList().setConnectingStatus((Character)connectedTransports.elementAt(i));
                    	}
                		sendMode();
                		
                		sendHttpPosterRequest(connectingRequests);
                		
                		for (int i=0; i<listeners.size(); i++) {
                            ((NetListener)listeners.elementAt(i)).availableTransportList(availableTransportList);
                        }
                	}
                } else if ("Rem".equals(command)) {			//Remove contact (Rem tr(Transport) id(Contact ID))
                	// Listeners get a new element built only from transport and ID, not the
                	// instance held in the contact list.
                	ContactListElement contact = new ContactListElement(nextCommand.getTr(), nextCommand.getId());
                	for (int i=0; i<listeners.size(); i++) {
                        ((NetListener)listeners.elementAt(i)).contactDeleted(contact);
                    }
                } else if( "Auth".equals(command) ) {
                    // Transport connected                    
                    byte state = ContactListElement.getInternalStatus(nextCommand.getStStr());
                    connectedTransports.addElement(new Character(nextCommand.getTr()));
                    
                    try {
                        connectingTransports.removeElement(new Character(nextCommand.getTr()));
                    } catch (Exception e) {
                    }
                    
                    currentStatuses.put(new Character(nextCommand.getTr()), new Byte(state));
                    IMLoader.getVisualCL().deleteConnectingMessageIfShown();
		            for (int i=0; i<listeners.size(); i++) {
	                    ((NetListener)listeners.elementAt(i))
	                    .connectionSuccessful(nextCommand.getTr(), state, nextCommand.getCLEHash());
	                }
                } else if( "Cle".equals(command) ) {
                	// CLE processing
                	if( !connectedTransports.contains(new Character(nextCommand.getTr())) 
                    		&& !connectingTransports.contains(new Character(nextCommand.getTr())) ) {
                        return ;
                    }
                	
                	if (nextCommand.hasParam("end") && nextCommand.getEnd()) {
                		// A line with end(true) also shows the contact list and calls
                		// MessageManager.waitAfterEnd, before this last entry itself is processed.
                		IMLoader.getVisualTrList().addBlockFunction();
                		IMLoader.getVisualCL().show();
                    
                		MessageManager.getInstance().waitAfterEnd();
                    }
                	
                	// A missing grpid puts the contact in the NO_GROUP resource group.
                	String groupname = nextCommand.hasParam("grpid") ? nextCommand.getStringParam("grpid")
                			: ResourceManager.instance.getString(ResourceManager.NO_GROUP);
                	processCle(nextCommand.getTr(), nextCommand.getId(),
                			nextCommand.getNick(), groupname);
                } else if( "St".equals(command) ) {
                	// Status lines for a transport that is neither connected nor connecting are
                	// dropped.
                	if( !connectedTransports.contains(new Character(nextCommand.getTr())) 
                	    		&& !connectingTransports.contains(new Character(nextCommand.getTr())) ) {
                        return ;
                    }
                	
                	ContactListElement element;
                	element = new ContactListElement(nextCommand.getTr(), nextCommand.getId());
                	// Listeners receive a new element carrying the converted status and, when
                	// present, the psm text.
                	element.setStatus(ContactListElement.getInternalStatus(nextCommand.getStStr()));
                	
                	if( nextCommand.hasParam("psm") ) {
                        element.setPsm(nextCommand.getStringParam("psm"));
                    }
                  
                	for (int i=0; i<listeners.size(); i++) {
                        ((NetListener)listeners.elementAt(i)).statusChanged(element);
                    }
                } else if( "Msg".equals(command) ) {
                	processMsgCommand(nextCommand);
                } else if( "Err".equals(command) ) {
                	// Err replies are routed by their code; see the constants at the top of the
                	// class.
                	byte status = nextCommand.getCode();
                	switch (status) {
                	//login on server was not made. 
					case SID_LOST_ERROR:
						// RE-connect transports
						connectedTransportsCopy = new Object[connectedTransports.size()];
						connectedTransports.copyInto(connectedTransportsCopy);
						needReConnectTransports = true;
						connectedToGate = false;
						logonToServer();

						disconnectAll(false);						
						break;
						
					case LOGIN_UNREGISTERED_ERROR:
						disconnectAll(false);	
						// desc is optional; without it the alert gets an empty description.
						String descr = "";
						if (nextCommand.hasParam("desc")) {
							descr = nextCommand.getDesc();
						}
						// Show Gate Error message
						new GateConnectErrorAlert((byte)3, descr);				
						break;
						
					case REGISTRATION_3_ERROR:
					case REGISTRATION_6_ERROR:
					case REGISTRATION_7_ERROR:
					case REGISTRATION_8_ERROR:
					case REGISTRATION_10_ERROR:
					case CANCELLED_LICENSE_ERROR:
					case EXPIRED_PERIOD_ERROR:
					case EXPIRED_LICENCE_ERROR:
						LicenceDialog.getInstance().showError(status, nextCommand.getDesc());
						break;
					case LOGIN_NOT_ALLOWED_ERROR:
            	        // The installation ID is overwritten with an empty string and a
            	        // registration with no licence code is sent.
            	        SettingsManager.getInstance().saveInstId("",false);
                        sendRegisterRequest("");
			            break;
					case WRONG_DIGEST_ERROR:
						return;						
					//Show alert message.
					default: {
	                    // Any code without its own case is passed to every listener as an error
	                    // description.
	                    for (int i=0; i<listeners.size(); i++) {
	                        ((NetListener)listeners.elementAt(i)).errorOccured(nextCommand.getDesc());
	                    }
					}
                	}
                } else if ("Fail".equals(command)) {
                	// rsn is optional; without it the reason stays null unless the code branches
                	// below replace it.
                	String reason = null;

                	if (nextCommand.hasParam("rsn")) {
                		reason = nextCommand.getStringParam("rsn");
                	}

                	// Codes 5, 6 and 7 end the session: all transports are dropped locally, the
                	// pooler and poster are stopped, and a gate error alert shows the reason.
                	if (nextCommand.hasParam("code") && 
                			(nextCommand.getCode() == 5 || 
                			 nextCommand.getCode() == 6 ||
                			 nextCommand.getCode() == 7 )
                    ) {
                        
						disconnectAll(false);
                        HttpPooler.getInstance().stop();
                        IMLoader.getTransport().getPoster().stopPoster();

						new GateConnectErrorAlert( (byte)2,
                                reason);
                	} else {
	                	// Any other code returns to the transport list and reports
	                	// connectionFailed. Code 2 with a tr(...) replaces the reason with the
	                	// login-from-another-device text naming the transport, code 4 clears it,
	                	// and code 3 also removes the connecting message from the contact list.
	                	IMLoader.setSafeCurrent(IMLoader.getVisualTrList());
	                	if (nextCommand.hasParam("code") && nextCommand.getCode() == 2 &&
	                			nextCommand.hasParam("tr")) {
	                		reason = ResourceManager.instance.getString(ResourceManager.LOGIN_FROM_ANOTHER_DEVICE, IMLoader.getTransport().getTransportName(nextCommand.getTr()));
	                	} else if (nextCommand.hasParam("code") && nextCommand.getCode() == 4) {
                            reason = null;
	                	}
                        if (nextCommand.hasParam("code")&&nextCommand.getCode()==3) {
                        	IMLoader.getVisualCL().deleteConnectingMessageIfShown();			
						}
	                    for (int i=0; i<listeners.size(); i++) {
	                        ((NetListener)listeners.elementAt(i)).connectionFailed(nextCommand.getTr(), reason);
	                    }
                	}
                } else if( "Rdr".equals(command) ) {
                    // REDIRECT
                	redirect(nextCommand.getStringParam("ip"),nextCommand.getStringParam("port"), true, true);
                } else if( "AReq".equals(command) ) {
                	// Values are copied into finals for the anonymous listener; the screen shown
                	// before the dialog is restored after either answer.
                	final String cid = nextCommand.getId();
                	final char transport = nextCommand.getTr();
                	final Displayable prevScreen = IMLoader.getDisplay().getCurrent();
                	Displayable nextScreen = new ConfirmDialog(ResourceManager.instance.getString(ResourceManager.CONFIRMATION), 
                            ResourceManager.instance.getString( ResourceManager.AUTH_CONFIRMATION, cid));
                    nextScreen.setCommandListener(new CommandListener(){
		                public void commandAction(Command cmd, Displayable displayable) {
		                	IMLoader.getTransport().sendAuthResponse(cid, transport, (cmd==ConfirmDialog.cmdYes)?true:false); 
		                    IMLoader.setSafeCurrent(prevScreen);
		                }
                    });
                    IMLoader.setSafeCurrent(nextScreen);
                } else if ("UpdAvail".equals(command)) {
                	// The update offer is processed only on MIDP 2 and only when level, version
                	// and URL are all present.
                	if (IMLoader.getInstance().midpVersion == 2 
                			&& nextCommand.hasParam("ulevel") && nextCommand.hasParam("uversion")
                			&& nextCommand.hasParam("uurl")) {
                		processUpdateCmd(nextCommand);
                    }
                	
                }  else if ("SmsSt".equals(command)) {
                    try {
                    // With an smsid, listeners get smsPlusStatusChecked; without one but with
                    // credits, smsPlusCreditChecked; otherwise smsPlusStatusChecked with whatever
                    // is present. Failures are rethrown and end in the general error alert below.
                    String smsId = nextCommand.hasParam("smsid") 
							? String.valueOf(nextCommand.getIntParam("smsid")) : null;
					String credit = nextCommand.hasParam("credits") 
							? String.valueOf(nextCommand.getIntParam("credits")) : null;
					String status = nextCommand.hasParam("status") 
							? String.valueOf(nextCommand.getIntParam("status")) : null;
					
					
					if (smsId != null && !smsId.equals("")) {
						for (int i=0; i < listeners.size(); i++) {
	                        ((NetListener)listeners.elementAt(i)).smsPlusStatusChecked(status, credit);
						}
					} else if (credit != null && !credit.equals("")){
						for (int i=0; i < listeners.size(); i++) {
	                        ((NetListener)listeners.elementAt(i)).smsPlusCreditChecked(status, credit, true);
						}
					} else {
					    for (int i=0; i < listeners.size(); i++) {
	                        ((NetListener)listeners.elementAt(i)).smsPlusStatusChecked(status, credit);
						}
					}
					
                        
                    
                    }catch(Exception e) {
                       throw new Exception("Process SmsSt error: " +e);
                    }
                } else if ("SmsPrice".equals(command)) {
                	try {
                		// The price is the raw credits parameter; listeners are told only when it
                		// is present.
                		String price = nextCommand.hasParam("credits") 
						? String.valueOf(nextCommand.getParam("credits")) : null;
                		String phnnum = nextCommand.hasParam("phnnum")
                		? String.valueOf(nextCommand.getIntParam("phnnum")) : null;
						
						
						if (price != null) {
							for (int i=0; i < listeners.size(); i++) {
								((NetListener)listeners.elementAt(i)).smsPlusPriceReceived(phnnum, price);
							}
						}
                	


					}catch(Exception e) {
                        throw new Exception("Process SmsPrice error: " +e);
					}
                } else if ("AvatarReady".equals(command)) {
                    
                }
            } catch (IllegalArgumentException e) {
            	// Parse errors are printed and skipped; any other failure, including the rethrown
            	// SMS errors, becomes an error alert.
            	e.printStackTrace();
                // Parsing error
            } catch (Exception e) {
            	IMLoader.setSafeAlert( "Error", e.getMessage(),
	    			null, AlertType.ERROR, Alert.FOREVER, null);
            }
        }
        
        private void processMsgCommand(ProtocolCommand nextCommand) {
        	// The message is acknowledged first when it carries a msgId, so the ack is sent even
        	// if later steps fail.
        	ContactListElement contact = new ContactListElement(nextCommand.getTr(), nextCommand.getId());
        	Image smile = null;
        	
        	if (nextCommand.hasParam("msgId")) {
        		sendMsgAck(nextCommand.getStringParam("msgId"));
            }
        	
        	// A sender not in the contact list is added with status 1 when its transport is
        	// connected, otherwise 6, in the NO_GROUP group. Listeners hear of that group if
        	// groups are enabled and it did not exist yet.
        	if (!IMLoader.getContactList().containsKey(contact.getKey())) {
				if (IMLoader.getTransport().isConnected(contact.getTransport())) {
					contact.setStatus((byte) 1);
				} else {
					contact.setStatus((byte) 6);
				}
        		String groupname = ResourceManager.instance.getString(ResourceManager.NO_GROUP);
        		
				IMLoader.getContactList().useGroup(contact, groupname);
				if (SettingsDialog.enableGroups &&
    				    !IMLoader.getContactList().hasGroup(groupname)) {
    				for (int i=0; i<listeners.size(); i++) {
                        ((NetListener)listeners.elementAt(i)).contactListGroupReceived(new ContactListGroup(groupname));
                    }
                }
				
        		IMLoader.getContactList().addElement(contact);
        		// Only for a connected transport the user is also asked whether to add the sender
        		// permanently.
        		if (IMLoader.getTransport().isConnected(contact.getTransport())) {
            		Displayable nextScreen = new ConfirmDialog(ResourceManager.instance.getString(ResourceManager.CONFIRMATION), ResourceManager.instance.getString(ResourceManager.ADD_REQUEST, contact.getID()));
                    nextScreen.setCommandListener(new AddConfirmationListener(contact));
            		IMLoader.setSafeCurrent(nextScreen);
        		}
			}
        	
            // The image argument passed to listeners is always null here.
            for (int i=0; i<listeners.size(); i++) {
                ((NetListener)listeners.elementAt(i)).messageReceived(contact, 
                		nextCommand.getText(), smile);
            }
        }
        
        private void processUpdateCmd(ProtocolCommand nextCommand) {
			boolean show = false;
			// The last notification time in milliseconds is compared with level-specific gaps.
			// Level 0 needs more than 432000000 ms (5 × 86400000, five days), level 1 more than
			// 172800000 (two days), level 2 more than 86400000 (one day).
			long lastUpdNotifyTime = SettingsManager.getLongRMSFlag(SettingsDialog.UPDATE_DISPLAY_TIME_ID); 
			int ulevel = nextCommand.getIntParam("ulevel");
			
			// minimal time since the last notification depends on the update level
			switch (ulevel) {
			case UPDLEVEL_LOW:
				if (System.currentTimeMillis() - lastUpdNotifyTime > 432000000L) {
					show = true;
				}
				break;
			case UPDLEVEL_MEDIUM:
				if (System.currentTimeMillis() - lastUpdNotifyTime > 172800000L) {
					show = true;
				}
				break;
			case UPDLEVEL_HI:
				if (System.currentTimeMillis() - lastUpdNotifyTime > 86400000L) {
					show = true;
				}
				break;
			}
			
			if (show) {
				// The time is stored before the form is shown, so a cancelled offer also delays
				// the next one.
				SettingsManager.setLongRMSFlag(System.currentTimeMillis(), SettingsDialog.UPDATE_DISPLAY_TIME_ID);
				Form updForm = new Form("New version of IM+ available!");
				final Command cmdUpd = new Command("Update", 
						IMLoader.softKey, 1);
				Command cmdClose = new Command("Cancel", 
						IMLoader.backKey, 2);
				final String  uurl = nextCommand.getStringParam("uurl");
				updForm.append("Do you wish to update IM+ now?\n");
				updForm.append(new StringItem(
						"Version: ", nextCommand.getStringParam("uversion")+"\n"));
				if (nextCommand.hasParam("unote")) {
					updForm.append(new StringItem(
							("Update notes: "), nextCommand.getStringParam("unote")+"\n"));
				}
                updForm.addCommand(cmdUpd);
                updForm.addCommand(cmdClose);
                updForm.setCommandListener(new CommandListener(){
				public void commandAction( Command cmd, Displayable displayable ) {
					// Update opens the URL through platformRequest and then shuts down the MIDlet
					// even if the request throws; Cancel returns to the transport list.
					if( cmd == cmdUpd ) {
						try {
							IMLoader.getInstance().platformRequest(uurl);
						} catch( Exception e ) {}
						IMLoader.getInstance().shutDown(false);
					} else {
						IMLoader.setSafeCurrent(IMLoader.getVisualTrList());
					}
				}
                });
                IMLoader.setSafeCurrent(updForm);
			}
        }
        
    	private void redirect(String ip, String port, boolean redirected, boolean absolute) {
    		String url;
    		
    		// For HTTP only the URL changes. For a socket gate the current poster is stopped and a
    		// new Poster with a new GateListener is started at the target before the URL is set.
    		if (httpPoster.getType().equals("http")) {
    			url = "http://" + ip + ":" + port + "/gate";
    		} else {
    			url = "socket://" + ip + ":" + port;
    		
    			httpPoster.stopPoster();
	    		httpPoster = new Poster(new GateListener(),url);
	    		httpPoster.posterStart();
    		}
    		
    		urlRedirect(url, redirected, absolute);
    	}
    
    	private void urlRedirect(String url, boolean redirected, boolean absolute) {
    		
    		// Records whether this was a gate redirect, points the poster at the URL, then repeats
    		// the last registration or logon command. For "Id", transports are dropped first with
    		// the given absolute flag.
    		redirectedRequest = redirected;
    		
    		httpPoster.setBaseUrl(url);
    		
    		if ("AskGateOpt".equals(lastCommand)) {
    			sendRegisterRequest(lastLicenceCode);
            } else if ("UpdRg".equals(lastCommand)) {
            	sendUpdateRegisterRequest(lastLicenceCode);
            } else if ("Id".equals(lastCommand) ||
            		"Session".equals(lastCommand)) {
                disconnectAll(absolute);
                logonToServer();
            }
    	}
    	
        public boolean handleHttpError(String message) {
        	
        	boolean res = false;
    		
    		// Before a session exists, one fallback to the secondary gate URL is tried. If both
    		// URLs are equal or the poster already uses the secondary, the error is shown and
    		// false is returned; otherwise the last command is repeated there and true is
    		// returned. With a session, the error is shown and polling stops for transports that
    		// are not connected.
    		if (!connectedToGate) {
    			String gateURL = httpPoster.getGateUrl(gateParamStr, gate_URL);
    			String gateURL2 = httpPoster.getGateUrl(gateParamStr+"2", gate_URL2);

    			if (gateURL.equals(gateURL2) || httpPoster.getBaseUrl().equals(gateURL2)) {
                    new GateConnectErrorAlert(message);
    			} else {
    				urlRedirect(gateURL2, false, false);
        			res = true;
    			}
    			
    		} else {
    			new GateConnectErrorAlert(message);
                // Set state to TURN OFF the pool for the NON-connected transports
                // to be sure that no poolers
                // are left (and no HTTP errors too)
    			reCheckTransportsPoolingState();
    		}
    		
    		return res;
        }
    }
    
    /**
     * 
     * @param transport
     * @param contact
     * @param alias Contact nick
     * @param groupname
     */
    public void processCle(char transport, String contact, String alias, String groupname) {
    	// An empty group name is replaced by the NO_GROUP resource. Listeners get a group event
    	// first, only when groups are enabled and the contact list does not have that group yet,
    	// then the contact element with its nick as name.
    	ContactListElement newContact = new ContactListElement(transport, contact);
    	
    	newContact.setName(alias);

		if (groupname.equals("")) {
			groupname = ResourceManager.instance.getString(ResourceManager.NO_GROUP);
		}
    	
    	IMLoader.getContactList().useGroup(newContact, groupname);
    	if (SettingsDialog.enableGroups &&
			    !IMLoader.getContactList().hasGroup(groupname)) {
			for (int i=0; i<listeners.size(); i++) {
                ((NetListener)listeners.elementAt(i)).contactListGroupReceived(new ContactListGroup(groupname));
            }
		}
    	for (int i=0; i<listeners.size(); i++) {
            ((NetListener)listeners.elementAt(i)).contactListElementReceived(newContact);
        }
    }
    
    public boolean isAllTransportsConnected() {
    	// Compares counts only: true when the connected list has as many entries as the table of
    	// offered transports.
    	return availableTransportList.size() == connectedTransports.size();
    }
    
}
