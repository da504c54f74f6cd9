/*
 * Shows the messaging transports as a GList screen and keeps its commands, status icons and title
 * in step with the transport manager. The NetListener added by registerNetListener fills the list
 * when the available transports arrive, swaps icons on connect and raises alerts on failure, and
 * three of its four callbacks end in updateCommands, which rebuilds the context commands from the
 * selected entry and the connection state. commandAction handles the global commands first, then
 * maps the selected entry's display name back to a transport ID for the per-transport ones. A
 * progress bar paints over the list until deleteConnectingMessageIfShown removes it, and a
 * BlockedScreen canvas locks the keypad until '#' is held.
 */
package visual;

import core.IMLoader;

import glib.GList;
import glib.GListListener;
import glib.GProgressBar;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import net.NetListener;
import net.TransportManager;

import util.ImageStore;
import util.ResourceManager;
import util.SettingsManager;
import util.banner.BannerTaskManager;

public class TransportList extends GList implements CommandListener{
	
	/**
	 * Resolved once when the class loads; setPollingState and the constructor build the top line
	 * from it.
	 */
	public static String TITLE = ResourceManager.instance.getString(ResourceManager.TL_TITLE);
	
	private Command addContactCmd;
	private Command blockKeyCmd;
	private Command contactListCmd;
	private Command connectCmd;
	private Command disconnectCmd;
	private Command changeStatusCmd;
	private Command configureCmd;
    private Command connectAllCmd;
	private Command disconnectAllCmd;
	private Command settingsCmd;
	private Command exitCmd;
	
	/**
	 * Rebuilt from scratch by defineSpecialCommands on each updateCommands call, then read by
	 * remSpecialCommands and addSpecialCommands, so both see the same decision.
	 */
	private boolean[] valuesCommands = new boolean[9];
	//[0] for ReadMore Advert
	//[1] for AddContact*
	//[2] for ContactList
	//[3] for Connect*
	//[4] for Disconnect*
	//[5] for ConnectAll
	//[6] for DisconnectAll
	//[7] for ChangeStatus*
	//[8] for Configure*
	
	//the * are only for the selected transport
	private Command aboutCmd;
	private Command helpCmd;
	/**
	 * Last value shown by setPollingState, kept so repeated calls with the same state leave both
	 * titles alone.
	 */
	private boolean pollingState = false;
	private BlockedScreen bs = new BlockedScreen(this);
	/**
	 * True from the start of a connect until addBlockFunction clears it; while set, the keypad
	 * lock shows a notice instead of the BlockedScreen.
	 */
	private boolean logging_in = false;
	/**
	 * Upper bound for the list's visible row count, derived in the constructor and used by
	 * appendVisual.
	 */
	private int optVisCount = 1;
	private TLListener listener;
	/**
	 * Installed as the paint listener in the constructor; a non-null paintListener means the list
	 * is still loading, which commandAction and showNotify both test.
	 */
	private GProgressBar progressBar;
	
	public TransportList() {
		super(TITLE, SERVICE_LIST);
		this.setTextAlign(Graphics.HCENTER);
		BannerTaskManager.getInstance().start();
		
        // Integer division of the screen height by one bold row plus 5 pixels of spacing, e.g. a
        // 320-pixel screen with a 15-pixel font gives 320 / 20 = 16 rows.
        optVisCount = (this.getHeight()) / (5 + (Font.getFont(fface, Font.STYLE_BOLD, fsize).getHeight()));
        
		listener = new TLListener();
		
		initCommands();
		addMainCommands();
		this.setCommandListener(this);
		
		// With the TCP/IP setting on, the top line carries a '*' prefix from the start.
		if(SettingsDialog.tcpip)
			this.setTop('*' + ResourceManager.instance.getString(ResourceManager.TL_TITLE));		
	
		progressBar = new GProgressBar(ResourceManager.instance.getString(ResourceManager.TL_MESSAGE_9));
		progressBar.setScreen(this);
		// The progress bar draws over the list until deleteConnectingMessageIfShown sets the paint
		// listener back to null.
		this.setPaintListener(progressBar);
	}
	
	private void initCommands(){
		readMore = new Command(ResourceManager.instance.getString(ResourceManager.SHOW_ADVERT_CMD), IMLoader.softKey, 1);
		contactListCmd = new Command(ResourceManager.instance.getString(ResourceManager.TL_ROSTER_CMD), IMLoader.softKey, 2);
        connectCmd = new Command(ResourceManager.instance.getString(ResourceManager.TL_CONNECT_CMD), IMLoader.softKey, 3);
        disconnectCmd = new Command(ResourceManager.instance.getString(ResourceManager.TL_DISCONNECT_CMD), IMLoader.softKey, 4);
        changeStatusCmd = new Command(ResourceManager.instance.getString(ResourceManager.TL_STATUS_CMD), IMLoader.softKey, 5);
        addContactCmd = new Command(ResourceManager.instance.getString(ResourceManager.ADD_CONTACT), IMLoader.softKey, 6);
        configureCmd = new Command(ResourceManager.instance.getString(ResourceManager.TL_CONFIG_CMD), IMLoader.softKey, 7);
        connectAllCmd = new Command(ResourceManager.instance.getString(ResourceManager.TL_CONNECT_ALL_CMD), IMLoader.softKey, 8);
        disconnectAllCmd = new Command(ResourceManager.instance.getString(ResourceManager.TL_DISCONNECT_ALL_CMD), IMLoader.softKey, 9);
        settingsCmd = new Command(ResourceManager.instance.getString(ResourceManager.TL_SETTINGS_CMD), IMLoader.softKey, 10);
        blockKeyCmd = new Command(ResourceManager.instance.getString(ResourceManager.TL_BLOCKKEYPAD_CMD),IMLoader.softKey,11);
        // The priority values set the menu order: the context commands (1 to 9) come first, then
        // settings and keypad lock, help, about and finally exit.
        aboutCmd = new Command(ResourceManager.instance.getString(ResourceManager.TL_ABOUT_CMD), IMLoader.softKey, 30);
        helpCmd = new Command(ResourceManager.instance.getString(ResourceManager.TL_HELP_CMD), IMLoader.softKey, 20);
        exitCmd = new Command(ResourceManager.instance.getString(ResourceManager.EXIT_CMD), Command.EXIT, 100);
	}

	/**
	 * These five commands stay on the screen for its whole life; only the nine flagged ones are
	 * added and removed later.
	 */
	private void addMainCommands() {
		this.addCommand(blockKeyCmd);
		this.addCommand(settingsCmd);
		this.addCommand(helpCmd);
		this.addCommand(aboutCmd);
		this.addCommand(exitCmd);
	}	
	
	/**
	 * Order matters: the flags must be computed before removal and addition read them, and
	 * unwanted commands are removed before the wanted ones are added.
	 */
	public void updateCommands(){
		defineSpecialCommands();
		remSpecialCommands();
		addSpecialCommands();
	}
	
	private void defineSpecialCommands(){
		initArrayCommands();
		int size = this.size();
		// While the advert has focus only the read-more flag and the two global flags below can be
		// set; no transport command is offered.
		if(isFocusOnAdverts)
			valuesCommands[0] = true;
		else
			if(size > 0){
				int selectedIndex = this.getSelectedIndex();
				// Guards against a selection left outside the list, e.g. right after clear()
				// emptied it.
				if(selectedIndex >= 0 && selectedIndex < size){
					String visualTransportName = this.getString(selectedIndex);
					char transportID = IMLoader.getTransport().getTransportID(visualTransportName);
					if(IMLoader.getTransport().isConnected(transportID)){
						valuesCommands[1] = true;
						valuesCommands[4] = true;
						valuesCommands[7] = true;
					}
					else{
						Hashtable tsLoaded = SettingsManager.getInstance().loadTransportSettings(transportID);
						// An empty settings table means the transport has never been configured,
						// so Connect is withheld.
						if(tsLoaded.size() == 0)
							valuesCommands[8] = true;
						else
							valuesCommands[3] = true;
					}
					// Set after either branch, so Configure is offered for any valid selection,
					// connected or not.
					valuesCommands[8] = true;
				}	
			}
		// Contact list and Disconnect All depend only on whether any transport is connected, not
		// on the selection.
		if(IMLoader.getTransport().hasConnectedTransports()){
			valuesCommands[2] = true;
			valuesCommands[6] = true;
		}				
		if(!IMLoader.getTransport().isAllTransportsConnected())
			valuesCommands[5] = true;
	}
	
	private void initArrayCommands(){
		for(int i=0; i<valuesCommands.length; i++)
			valuesCommands[i] = false;		
	}
	
	private void addSpecialCommands(){		
		if(valuesCommands[0] && null != readMore) this.addCommand(readMore);
		if(valuesCommands[1] && null != addContactCmd) this.addCommand(addContactCmd);
		if(valuesCommands[2] && null != contactListCmd) this.addCommand(contactListCmd);
		if(valuesCommands[3] && null != connectCmd) this.addCommand(connectCmd);
		if(valuesCommands[4] && null != disconnectCmd) this.addCommand(disconnectCmd);
		if(valuesCommands[5] && null != connectAllCmd) this.addCommand(connectAllCmd);
		if(valuesCommands[6] && null != disconnectAllCmd) this.addCommand(disconnectAllCmd);
		if(valuesCommands[7] && null != changeStatusCmd) this.addCommand(changeStatusCmd);
		if(valuesCommands[8] && null != configureCmd) this.addCommand(configureCmd);
	}
	
	private void remSpecialCommands(){
		if(!valuesCommands[0] && null != readMore) this.removeCommand(readMore);
		if(!valuesCommands[1] && null != addContactCmd) this.removeCommand(addContactCmd);
		if(!valuesCommands[2] && null != contactListCmd) this.removeCommand(contactListCmd);
		if(!valuesCommands[3] && null != connectCmd) this.removeCommand(connectCmd);
		if(!valuesCommands[4] && null != disconnectCmd) this.removeCommand(disconnectCmd);
		if(!valuesCommands[5] && null != connectAllCmd) this.removeCommand(connectAllCmd);
		if(!valuesCommands[6] && null != disconnectAllCmd) this.removeCommand(disconnectAllCmd);
		if(!valuesCommands[7] && null != changeStatusCmd) this.removeCommand(changeStatusCmd);
		if(!valuesCommands[8] && null != configureCmd) this.removeCommand(configureCmd);
	}
	
	/**
	 * Each call adds a new listener object to the transport manager, so it is meant to be called
	 * once.
	 */
	public void registerNetListener() {		
		IMLoader.getTransport().addNetListener(new NetListener(){
			
			public void availableTransportList(Hashtable list) {
				// The list is rebuilt from nothing on each delivery, so entries from an earlier
				// list never linger.
				TransportList.this.clear();
				Object key;
				for (Enumeration it = list.keys(); it.hasMoreElements() ; ) {
					key = it.nextElement();
					// The SMS transport is skipped, so it never appears on this screen and
					// setStatus finds no row for it.
					if (!key.equals(TransportManager.TRANSPORT_SMS))
					    TransportList.this.appendVisual(list.get(key)+"", ImageStore.getStatusImage((Character)key, (byte) 6));
				}
				// Only the first list of a session brings this screen to the front; the flag is
				// then cleared so later lists refresh quietly.
				if(IMLoader.getTransport().firstTranspGetDueSession){
					IMLoader.setSafeCurrent(TransportList.this);
					IMLoader.getTransport().firstTranspGetDueSession = false;
				}
				TransportList.this.updateCommands();
			}
			public void connectionSuccessful(char transportID, byte status, String cleHash){
				TransportList.this.setStatus( transportID, status);
				String cleHashLoaded = SettingsManager.getInstance().loadCleHash(transportID);
				// When the stored value for this transport equals the one just received, its
				// contacts are imported; otherwise the new value is saved for the next comparison.
				if(cleHashLoaded != null && cleHashLoaded.equals(cleHash))
					IMLoader.getContactList().importContacts(transportID);
				else
					SettingsManager.getInstance().saveCleHash(transportID, cleHash);
				TransportList.this.updateCommands();
			}
			
			public void connectionFailed(char transportID, String error){
				IMLoader.getTransport().disconnect( transportID, false );
				// A null error adds no detail text; otherwise the localized prefix is joined to
				// the error text.
				String errString = (null == error) ? "" : ResourceManager.instance.getString(ResourceManager.TL_MESSAGE_1) + error;
				IMLoader.setSafeAlert( ResourceManager.instance.getString(ResourceManager.ERROR), 
						ResourceManager.instance.getString(ResourceManager.TL_MESSAGE_2, IMLoader.getTransport().getTransportName(transportID)) + errString,
						null,
						AlertType.INFO,
						Alert.FOREVER, null);
				
				// Dropping the ID from both vectors lets the transport be connected again and
				// makes the rebuilt commands show Connect rather than Disconnect.
				IMLoader.getTransport().connectedTransports.removeElement(new Character(transportID));
				IMLoader.getTransport().connectingTransports.removeElement(new Character(transportID));
				TransportList.this.updateCommands();
			}
			
			public void errorOccured(String errString){
				// The two alerts differ only in the screen shown after dismissal: none on the 6600
				// path, this list otherwise.
				if(TransportManager.is6600Bug)
					IMLoader.setSafeAlert( ResourceManager.instance.getString(ResourceManager.ERROR),
							errString,
							null,
							AlertType.INFO,
							Alert.FOREVER, null);
				else
					IMLoader.setSafeAlert( ResourceManager.instance.getString(ResourceManager.ERROR),
						errString,
						null,
						AlertType.INFO,
						Alert.FOREVER, TransportList.this);
			}
		});
	}
	
	public void commandAction(Command c, Displayable target) {
		// Keypad lock and the contact list and help commands don't return here; they run on into
		// the selection code below but match none of its cases.
		if (c==blockKeyCmd){
			if(!logging_in){ 
				IMLoader.setSafeCurrent(bs);
				bs.repaint();
			}
			else IMLoader.setSafeCurrent(new Alert("", ResourceManager.instance.getString(ResourceManager.GETTING_CL_MSG), null, AlertType.INFO));		
		}
		else if(c == settingsCmd) {
			SettingsDialog.getInstance(this).show(this);
			return;
		}else if(c == contactListCmd) {
			if(IMLoader.getTransport().connectedTransports.isEmpty() && (IMLoader.getVisualCL().size() == 0)) {
				IMLoader.setSafeCurrent(new Alert("", ResourceManager.instance.getString(ResourceManager.CONN_TO_SERV_MSG), null, AlertType.INFO));
			}else{
				IMLoader.getVisualCL().show();
			}
		}else if(c == aboutCmd){
			showAbout();
			return;
		}else if(c == readMore){
			showAdvertisement();
			return;
		}else if(c == helpCmd) {
			showHelp();
		}else if(c == exitCmd) {
			IMLoader.getInstance().shutDown(true);
			return;
		}
		
		// From here every command needs a selected transport.
		int selectedIndex = this.getSelectedIndex();
		if(selectedIndex == -1)
			return;
		// While the progress bar is still painting, the list holds no usable transports, so
		// per-transport commands are ignored.
		if(paintListener != null)
			return;				
		// The transport is found by its display name, so each name in the list must map to exactly
		// one ID.
		char transportID = IMLoader.getTransport().getTransportID(this.getString(selectedIndex));
		
		if(c == addContactCmd) {
			if(IMLoader.getTransport().isConnected(transportID))
				IMLoader.setSafeCurrent(new AddContactDialog("["+IMLoader.getTransport().getTransportName(transportID)+"]"+" - "+ResourceManager.instance.getString(ResourceManager.ADDING_CONTACT), transportID));
			else
				IMLoader.setSafeAlert("", ResourceManager.instance.getString(ResourceManager.CANT_ADD_MSG), null, AlertType.INFO, IMLoader.NULL_TIMEOUT, null );			
		}
		else if (c == List.SELECT_COMMAND) {			
			// Selecting a connected transport opens the status dialog; selecting a disconnected
			// one starts the connect path.
			if(IMLoader.getTransport().isConnected(transportID)) {
				new ChangeStatusDialog(this,transportID);
			}
			else {
				connect(transportID);
			}
		}else if(c == connectCmd) {
			connect(transportID);
		}else if(c == disconnectCmd) {
			disconnect(transportID);
		}else{
		
		// Only Connect All and the Configure placeholder check below use the current size.
		int size = this.size();
		
		if(c == connectAllCmd) {
			boolean isAnyConfigured = false;
			// Scans every available transport, including ones hidden from this list, for at least
			// one configured entry.
			for (Enumeration it = IMLoader.getTransport().availableTransportList.keys(); it.hasMoreElements() ; ) {
				char key = ((Character)it.nextElement()).charValue();
				if( SettingsManager.getInstance().isTransportConfigured(key) ) {
					isAnyConfigured = true;
					break;
				}
			}
			if(!isAnyConfigured) {
				IMLoader.setSafeAlert("", ResourceManager.instance.getString(ResourceManager.NO_CONFIGURED_SERVICES), null, AlertType.INFO, 4000, null);
				return;
			}
				
			boolean allConnected = true;
			// Set before the all-connected check and cleared again when no connection is started;
			// otherwise addBlockFunction clears it.
			logging_in = true;
			// Only rows shown in this list are checked, so the hidden SMS transport never blocks
			// the all-connected case.
			for(int i=0; i<size; i++) {
				String visualTransportName = this.getString(i);
				char visualTransportID = IMLoader.getTransport().getTransportID(visualTransportName);
				if(!IMLoader.getTransport().isConnected(visualTransportID) ) {
					allConnected = false;
					break;
				}
			}
			if( allConnected ) {
				logging_in = false;
				IMLoader.setSafeAlert("", ResourceManager.instance.getString(ResourceManager.TL_MESSAGE_3), null, AlertType.INFO, IMLoader.NULL_TIMEOUT, null);
				return;
			}
			// After the alert the contact list is shown on the 6600 path; otherwise the display
			// returns to whatever screen was current.
			if(TransportManager.is6600Bug)
				IMLoader.setSafeAlert("", ResourceManager.instance.getString(ResourceManager.TL_MESSAGE_4), null, AlertType.INFO, 3000, IMLoader.getVisualCL());
			else
				IMLoader.setSafeAlert("", ResourceManager.instance.getString(ResourceManager.TL_MESSAGE_4), null, AlertType.INFO, 3000, null );
			IMLoader.getTransport().connectAll();
		}else if(c == disconnectAllCmd) {
				IMLoader.getTransport().disconnectAll();
				IMLoader.setSafeAlert("", ResourceManager.instance.getString(ResourceManager.TL_MESSAGE_5), null, AlertType.INFO, 3000, null);
		}else if(c == configureCmd) {
			boolean showOpt = true;
			// The first entry equal to TL_MESSAGE_9 is the loading placeholder that also labels the
			// progress bar, so no transport can be configured yet.
			if(size > 0 && this.getString(0).equals(ResourceManager.instance.getString(ResourceManager.TL_MESSAGE_9)))
				showOpt = false;
			if(showOpt)
				IMLoader.setSafeCurrent(new TransportConfigDialog(this, transportID));
		}else if (c == changeStatusCmd) {
			new ChangeStatusDialog(this,transportID);
		}
		
		}		
	}
	
	/**
	 * Stops the animation and drops the paint listener, which also re-enables the per-transport
	 * commands in commandAction.
	 */
	public void deleteConnectingMessageIfShown() {
		progressBar.stopAnimation();
        setPaintListener(null);
        this.repaint();
	}
	
	/**
	 * The banner is refreshed before the screen becomes current.
	 */
	public void show() {
		updateBanner();
		IMLoader.setSafeCurrent(this);
	}
	
	public void clear() {
		// Deleting from the last index down keeps the lower indices valid while rows are removed.
		for ( int index = this.size()-1; index >= 0; index-- ) {
			deleteVisual(index);
		}
	}
	
	public void connect(char transportID){		
		// Reconnects with the status the user had last time this transport was used.
		connect(transportID, SettingsManager.getInstance().getPrevStatus(transportID)) ;
	}
	
	public void connect(char transportID, byte status) {
		connect(transportID, status, true);
	}
		
	public void connect(char transportID, byte status, boolean ignoreForwardDestination) {
		// Three outcomes: already connected gives an alert, unconfigured opens the config dialog,
		// and otherwise the connection starts.
		if(IMLoader.getTransport().isConnected(transportID)) {
			IMLoader.setSafeAlert(IMLoader.getTransport().getTransportName(transportID), ResourceManager.instance.getString(ResourceManager.TL_MESSAGE_6), null, AlertType.INFO, 2000,null);
		}
		else{
			if(!SettingsManager.getInstance().isTransportConfigured(transportID)){
				IMLoader.setSafeCurrent(new TransportConfigDialog(this, transportID));
			}		
			else{
				// Set before connecting; addBlockFunction clears it again, and until then the
				// keypad lock is refused.
				logging_in = true;
				if(!TransportManager.is6600Bug)
					IMLoader.setSafeAlert("", ResourceManager.instance.getString( ResourceManager.TL_MESSAGE_8, 
							IMLoader.getTransport().getTransportName(transportID)), null, AlertType.INFO, 2000, IMLoader.getVisualCL());
				else
					IMLoader.setSafeAlert("", ResourceManager.instance.getString( ResourceManager.TL_MESSAGE_8, 
							IMLoader.getTransport().getTransportName(transportID)), null, AlertType.INFO, 2000, null);				
				IMLoader.getTransport().startConnecting(transportID, status);
			}
		}
	}	
	
	public void disconnect(char transportID){
		// The second argument is the transport's current connected state, evaluated before the
		// disconnect runs.
		IMLoader.getTransport().disconnect( transportID, IMLoader.getTransport().isConnected(transportID));
		// Stays on the contact list while another transport is still connected, otherwise returns
		// here.
		if(IMLoader.getTransport().hasConnectedTransports())
			IMLoader.getVisualCL().show();
		else show();
	}
	
	public void setStatus( char transportID, byte status) {
		int index;
		String transportName = IMLoader.getTransport().getTransportName(transportID);
        
		index = -1;
		// Linear search by display name; the first matching row wins.
		for (int i = 0; i < this.size(); i++) {
			if (this.getString(i).equals(transportName)) {
				index = i;
				break;
			}
		}
		
        // No matching row, e.g. the list is not loaded yet or the transport is hidden, makes this
        // a no-op.
        if(index == -1)
        	return;
        // Only the icon changes; the name is written back unchanged.
        setVisual( index, IMLoader.getTransport().getTransportName(transportID), ImageStore.getStatusImage( transportID, status));
	}
    
	/**
	 * Same row lookup as setStatus, but the icon becomes the connecting image instead of a status
	 * image.
	 */
	public void setConnectingStatus(char transportID) {
		int index;
		String transportName = IMLoader.getTransport().getTransportName(transportID);
        
		index = -1;
		for (int i = 0; i < this.size(); i++) {
			if (this.getString(i).equals(transportName)) {
				index = i;
				break;
			}
		}

        if(index == -1)
        	return;
        setVisual(index, IMLoader.getTransport().getTransportName(transportID), ImageStore.getConnectingImage(transportID));
	}

	public void setPollingState(boolean state){
		if(state == pollingState) return;
		pollingState = state;
		if(pollingState){
			// Polling marks both this list and the contact list with a " *" prefix; turning it off
			// restores the plain titles.
			this.setTop(" *"+TITLE);
			IMLoader.getVisualCL().setTop(" *" + VisualContactList.TITLE);
		}else{
			this.setTop(TransportList.TITLE);
			IMLoader.getVisualCL().setTop(VisualContactList.TITLE);
		}
	}
	
	public void showAbout() {		
		// Any exception while building the alert, e.g. a missing image or property, is swallowed,
		// so About then shows nothing.
		try {
			IMLoader.setSafeAlert("", IMLoader.getInstance().getProperty("MIDlet-Name")
					+ " for Java \nv."+IMLoader.getInstance().getProperty("MIDlet-Version") + ". "
					+ "\nwww.messenger.example"
					+ "\n" + "\n" + "\u00A9 " + IMLoader.getInstance().getProperty("MIDlet-Vendor") + " " + IMLoader.getInstance().getProperty("CP-Date")
					+ "", 
					ImageStore.createImage("/implus.png"), 
					AlertType.INFO, 
					Alert.FOREVER, 
					null);
		} catch(Exception e) {}
	}
	/**
	 * Clears logging_in so the keypad lock can be used again.
	 */
	public void addBlockFunction(){
		logging_in = false;
	}
	
	public void showHelp() {
		new HelpMenu();
	}	
	
	private void deleteVisual( int index )  {
		// Out-of-range or empty-list deletes are ignored rather than thrown.
		if(this.size() > 0 && index >= 0 && index < this.size())
			super.delete(index);
	}
	
	private void appendVisual( String visualTransportName, Image image ) {
		// Grows the visible row count one item at a time until it reaches optVisCount; after that
		// new rows are appended without enlarging it.
		if(this.getVisibleCount() < optVisCount) this.setVisibleCount(this.size()+1);
		super.append(visualTransportName, image);
	}

	private void setVisual( int index, String visualTransportName, Image image ) {
		super.set(index, visualTransportName, image);
	}
	
	/**
	 * Full-screen canvas shown while the keypad is locked; its only way out is holding '#'.
	 */
	private static class BlockedScreen extends Canvas {
		private final TransportList transportList;
		/**
		 * Drives the fourth text row; updated through setNewMessages, which also repaints.
		 */
		private boolean newMesg;
		
		public BlockedScreen(TransportList ts) {
			transportList = ts;
			newMesg = false;
		}
		
		public void setNewMessages(boolean newMessages){
			newMesg = newMessages;
			repaint();
		}
		
		/**
		 * Only a repeat event counts, so '#' must be held; a single press does nothing.
		 */
		public void keyRepeated(int keyCode) {
			if(keyCode == KEY_POUND){
				IMLoader.getVisualTrList().unlock();
			}
		}
		
		public void paint(Graphics g) {
			// Text rows start at y = 25 and step by the default font height, e.g. a 14-pixel font
			// puts them at 25, 39, 53 and 67.
			g.setColor(WHITE);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(RED);
			g.drawString(ResourceManager.instance.getString(ResourceManager.BS_TITLE), 2, 5, Graphics.LEFT | Graphics.TOP);
			g.setColor(BLACK);
			g.drawString(ResourceManager.instance.getString(ResourceManager.BS_MESSAGE1), 2, 25, Graphics.LEFT | Graphics.TOP );
			g.drawString(ResourceManager.instance.getString(ResourceManager.BS_MESSAGE2), 2, 25+Font.getDefaultFont().getHeight(), Graphics.LEFT | Graphics.TOP);
			g.drawString(ResourceManager.instance.getString(ResourceManager.BS_MESSAGE3), 2, 25+2*Font.getDefaultFont().getHeight(), Graphics.LEFT | Graphics.TOP);
			// The fourth text row shows NEW_MESSAGES with an icon when unread messages exist, or
			// NO_NEW_MESSAGES otherwise.
			if(newMesg){
				// The text is drawn at x = 15 to leave room for the icon drawn at x = 2.
				g.drawImage(ImageStore.createImage("/message.png"),2,25+3*Font.getDefaultFont().getHeight(), Graphics.LEFT | Graphics.TOP);
				g.setColor(RED);
				g.drawString(ResourceManager.instance.getString(ResourceManager.NEW_MESSAGES),15, 25+3*Font.getDefaultFont().getHeight(), Graphics.LEFT | Graphics.TOP);
			}else {
				g.setColor(BLACK);
				g.drawString(ResourceManager.instance.getString(ResourceManager.NO_NEW_MESSAGES),15, 25+3*Font.getDefaultFont().getHeight(), Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	
	/**
	 * Makes the list current again and re-attaches this object as its command listener.
	 */
	public void unlock(){
		IMLoader.setSafeCurrent(this);
		this.setCommandListener(this);
	}
	
	/**
	 * The animation runs only while the screen is visible and the progress bar is still installed;
	 * the tap listener is attached here and removed in hideNotify.
	 */
	protected void showNotify() {
		super.showNotify();
		if(paintListener != null && !progressBar.isPlaying())
			progressBar.startAnimation();
		this.addGListListener(listener);
	}

	protected void hideNotify() {
		if(paintListener != null && progressBar.isPlaying())
			progressBar.pauseAnimation();
		this.removeGListListener(listener);
	}

	private class TLListener implements GListListener{		
		/**
		 * The pressed index is not used; the press is routed as a select on the list's current
		 * selection.
		 */
		public void listElementPressed(int index) {
			int elemsCount = IMLoader.getVisualTrList().size();			
			if(elemsCount <= 0)
				return;
			TransportList.this.commandAction(List.SELECT_COMMAND, IMLoader.getVisualTrList());
		}	
	}
	
	public BlockedScreen getBlockScreen(){
		return bs;
	}

	
	/**
	 * Reads the unread state from the message manager and pushes it to the lock screen, which
	 * repaints.
	 */
	public void updateBS() {			
		bs.setNewMessages(IMLoader.getInstance().getMessageManager().hasUnreadMessages());			
	}
	
	/**
	 * Rebuilds the context commands from the current selection and connection state.
	 */
	public void doOnArrowReleased(){
		updateCommands();
	}
}
