/*
 * Holds the application's English user-interface text in one static array and hands strings out by
 * integer key. Each public int constant is an index into that array, so a constant's value must
 * equal the position of its text in the list that setEnglishLanguage builds. Creating an instance
 * fills the array, and getString reads it afterwards. The two-argument getString also fills a
 * "{%1}" placeholder in the looked-up text. The array is static, so every instance shares the same
 * table, and loading it again replaces it for all callers.
 */
package util;

public class ResourceManager {

	public static ResourceManager instance = null;
	public static String supportWapUrl="http://www.vendor.example/en/support/immidp_support_form.php";
	
	/**
	 * Shared by all instances and null until setEnglishLanguage runs, so either getString called
	 * before that throws NullPointerException. A key selects the entry at that position, for
	 * example STATUS_ONLINE (3) selects "Online".
	 */
	private static String[] resources;

	/**
	 * Every constant below is a position in resources, not an independent id. Adding text in the
	 * middle of the list shifts each later string by one, so every later constant would then point
	 * at its neighbour's text. New entries therefore go at the end with the next free number.
	 */
	public final static int ERROR = 0;
	public final static int WARNING = 1;
	public final static int INFO = 2;
	/**
	 * Six status keys run in order from STATUS_ONLINE (3) to STATUS_OFFLINE (8), so a status code
	 * can be offset from STATUS_ONLINE to reach its label.
	 */
	public final static int STATUS_ONLINE = 3;
	public final static int STATUS_AWAY = 4;
	public final static int STATUS_DND = 5;
	public final static int STATUS_NA = 6;
	public final static int STATUS_INVISIBLE = 7;
	public final static int STATUS_OFFLINE = 8;

	//commands
	public final static int CANCEL_CMD = 9;
	public final static int YES_CMD = 10;
	public final static int EXIT_CMD = 11;

	//ContactlistScreen: 12-16
	public final static int CL_TITLE = 12;
	public final static int CL_SERVICES_CMD = 13;
	public final static int CL_OPEN_DIALOG_CMD = 14;
	public final static int CL_VIEW_MESS_CMD = 15;
	public final static int CL_DETAILS_CMD = 16;

	//DialogForm: 17-20
	public final static int DF_CLOSE_CMD = 17;
	public final static int DF_REPLY_CMD = 18;
	/**
	 * Although named with the VM prefix, this key sits in the DialogForm range and resolves to
	 * "Contacts".
	 */
	public final static int VM_ROSTER_CMD = 19;
	public final static int DF_CLEAR_CMD = 20;

	//ViewMessageForm
	public final static int VM_PREV_CMD = 21;
	public final static int VM_MESSAGE_1 = 22;
	public final static int VM_MESSAGE_2 = 23;
	public final static int VM_SYS_MESSAGE = 24;
	public final static int VM_FROM = 25;
	public final static int VM_MESSAGE_NUM = 26;


	//TransportListScreen: 27-45
	public final static int TL_TITLE = 27;
	public final static int TL_ROSTER_CMD = 28;
	public final static int TL_CONNECT_CMD = 29;
	public final static int TL_DISCONNECT_CMD = 30;
	public final static int TL_STATUS_CMD = 31;
	public final static int TL_CONFIG_CMD = 32;
	public final static int TL_CONNECT_ALL_CMD = 33;
	public final static int TL_DISCONNECT_ALL_CMD = 34;
	public final static int TL_SETTINGS_CMD = 35;
	public final static int TL_ABOUT_CMD = 36;
	public final static int TL_HELP_CMD = 37;

	public final static int TL_MESSAGE_1 = 38;
	public final static int TL_MESSAGE_2 = 39;
	public final static int TL_MESSAGE_3 = 40;
	public final static int TL_MESSAGE_4 = 41;
	public final static int TL_MESSAGE_5 = 42;
	public final static int TL_MESSAGE_6 = 43;
	public final static int TL_MESSAGE_7 = 44;
	public final static int TL_MESSAGE_8 = 45;

	//TransportConfigurationForm: 46-51
	public final static int TC_TITLE = 46;
	public final static int TC_SAVE_CMD = 47;
	public final static int TC_LOGIN = 48;
	public final static int TC_PASSWORD = 49;
	public final static int TC_ENCODING = 50;
	public final static int TC_MESSAGE = 51;

	//SettingsForm: 52-61
	public final static int SD_TITLE = 52;
	public final static int SD_OPTION_1 = 53;
	public final static int SD_OPTION_2 = 54;
	public final static int SD_ENABLED = 55;
	public final static int SD_MESSAGE = 56;
	public final static int SD_MESSAGE_TCPIP = 57;
	public final static int SD_RESTART = 58;
	public final static int SD_NOTICE = 59;
	public final static int SD_DISABLED = 60;
	public final static int SD_CONNTYPE_STR = 61;

	//SendMessageForm: 62-66
	public final static int SM_TITLE = 62;
	public final static int SM_SEND_CMD = 63;
	public final static int SM_BACK_CMD = 64;
	public final static int SM_EMPTY_MESSAGE = 65;
	public final static int SM_MSN_OFFLINE = 66;

	//RegistrationForm: 67-73
	public final static int RD_TITLE = 67;
	public final static int RD_REGISTER_CMD = 68;
	public final static int RD_MESSAGE_1 = 69;
	public final static int RD_MESSAGE_2 = 70;
	/**
	 * These three keys sit in the RegistrationForm range (67-73) but describe connection errors
	 * and the trial message.
	 */
	public final static int GATE_CANT_CONNECT_MESSAGE = 71;
	public final static int UNKNOWN_CRITICAL_ERROR = 72;
	public final static int TRIAL_TO_FULL_MESSAGE = 73;

	//UserDetailsForm: 74-78
	public final static int UD_TITLE = 74;
	public final static int UD_NICK = 75;
	public final static int UD_ID = 76;
	public final static int UD_SERVICE = 77;
	public final static int UD_STATUS = 78;

	//ChangeStatusForm: 79-80
	public final static int CS_TITLE = 79;
	public final static int CS_CHANGE_CMD = 80;

	//TemSystemMessage
	public final static int PARSER_MESSAGE_1 = 81;
	public final static int PARSER_MESSAGE_2 = 82;
	public final static int PARSER_MESSAGE_3 = 83;

	/**
	 * Keys 84-88 are progress and connection messages, for example "Connection to server lost,
	 * reconnecting... " at 87.
	 */
	public final static int GLOBAL_MESSAGE_1 = 84;
	public final static int GLOBAL_MESSAGE_2 = 85;
	public final static int GLOBAL_MESSAGE_3 = 86;
	public final static int GLOBAL_MESSAGE_4 = 87;
	public final static int GLOBAL_MESSAGE_5 = 88;

	//HelpForm 89-94
	public final static int HM_INTRO = 89;
	public final static int HM_HOW_USE = 90;
	public final static int HM_ABOUT = 91;
	
	/**
	 * Each *_TEXT key holds the body shown under the heading three positions earlier, so
	 * HM_INTRO_TEXT (92) pairs with HM_INTRO (89).
	 */
	public final static int HM_INTRO_TEXT = 92;
	public final static int HM_HOW_USE_TEXT = 93;
	public final static int HM_ABOUT_TEXT = 94;
	
	//License verifying data
	public final static int LIC_EXP_MESSAGE = 95;
	public final static int LIC_CANCEL_TO_TRIAL = 96;
	public final static int EULA = 97;
	
	public final static int BS_TITLE = 98;
	public final static int BS_MESSAGE1 = 99;
	public final static int BS_MESSAGE2 = 100;
	public final static int BS_MESSAGE3 = 101;
	
	/**
	 * Keys from here on extend the table at its end and so sit outside their screen's range, as
	 * this keypad command does beside the TL_ keys that stop at 45.
	 */
	public final static int TL_BLOCKKEYPAD_CMD = 102;
	
	/**
	 * These two keys continue the TL_MESSAGE series at 103 and 104 because 46 onward was already
	 * taken when they were added.
	 */
	public final static int TL_MESSAGE_9 = 103;
	public final static int TL_MESSAGE_10 = 104;
	
	public final static int SM_AOL_OFFLINE = 105;
	
	public final static int YOU = 106;
	
	public final static int CONFIRMATION = 107;
	public final static int DELETE_REQUEST = 108;
	public final static int NO = 109;
	
	public final static int DELETE_CONTACT = 110;
	
	public final static int ADD_CONTACT = 111;
	public final static int ADD_USER = 112;
	public final static int ADDING_CONTACT = 113;
	public final static int GETTING_CL_MSG = 114;
	public final static int CANT_ADD_MSG = 115;
	public final static int CONN_TO_SERV_MSG = 116;
	
	public final static int TRIAL = 117;
	
	public final static int IM_THEME = 118;
	public final static int HIS_HISTORY_TEXT = 119;
	public final static int HIS_MAX_MSG_PER_USER_TEXT = 120;
	public final static int HIS_CONFIRM_CLEAR_TEXT = 121; 
	public final static int HIS_CLEAR_TEXT = 122;
	public final static int SOUND_TEXT = 123;
	public final static int SHOW_ALERT_TEXT = 124;
	public final static int NETWORK_TEXT = 125;
	public final static int NOTIFICATION_TEXT = 126;
	public final static int CLEAR_HISTORY = 127; 
	public final static int HISTORY_EMPTY = 128;
	public final static int NEW_MESSAGE_ARRIVES = 129;
	
	public final static int INTERFACE = 130;
	
	public final static int NEW_MESSAGE = 131;
	/**
	 * Resolves to "Add user {%1} to contact list? ", so it is read through the two-argument
	 * getString with the user's id.
	 */
	public final static int ADD_REQUEST = 132;
	
	public final static int SORTING_TYPE = 133;
	public final static int SORTING_TYPE_BY_STATUS = 134;
	public final static int SORTING_TYPE_ALPHABETICALLY = 135;
	
	public final static int VIBRATION_MODE = 136;
	
	public final static int LANGUAGE = 137;
	/**
	 * These three keys resolve to "English", "Simplified Chinese" and "Traditional Chinese". They
	 * name languages, but only the English table is built here.
	 */
	public final static int LANGUAGE_NUM1 = 138;
	public final static int LANGUAGE_NUM2 = 139;
	public final static int LANGUAGE_NUM3 = 140;
	
	public final static int SD_NETWORK_ALERT = 141;
	public final static int NETWORKING_NOT_ALLOWED = 142;
	
	public final static int REGISTRATION_SUCCESSFULL = 143;
	public final static int AUTH_FAILED = 144;
	
	public final static int NO_GROUP = 145;
	public final static int GROUP = 146;
	
	public final static int ROLLUP = 147;
	public final static int UNROLL = 148;
	
	public final static int THEME_DEFAULT = 149;
	public final static int THEME_FOREST = 150;
	public final static int THEME_SKY = 151;
	public final static int THEME_MIDNIGHT = 152;
	
	public final static int NONE = 153;
	public final static int NEW_MESSAGES = 154;
	public final static int NO_NEW_MESSAGES = 155;
	public final static int COMPOSE = 156;
	public final static int DIALOG_WITH = 157;
	public final static int WHEN_USER_GOES_ONLINE = 158;
	public final static int ACTION = 159;
	public final static int DO_NOTHING = 160;
	public final static int PLAY_SOUND = 161;
	public final static int VIBRATE = 162;
	
	public final static int SHOW_GROUPS = 163;
	
	public final static int IMPLUS_SUPPORT = 164;
	public final static int NO_CONFIGURED_SERVICES = 165;
	/**
	 * Also a template: getString(LOGIN_FROM_ANOTHER_DEVICE, "MSN") gives "You are signed in to MSN
	 * on another device."
	 */
	public final static int LOGIN_FROM_ANOTHER_DEVICE = 166;
	public final static int MESSAGING_NOT_ALLOWED = 167;
	public final static int CONTACT_IS_OFFLINE = 168;
	
	public final static int YOU_ARE_INVISIBLE = 169;
	
	public final static int ENTER_CORRECT_ID= 170;
	
	public final static int STATUS_MESSAGE = 171;
	public final static int DEFAULT_PSM_TEXT = 172;
	
	public final static int INSERT_SMILEY = 173;
	
	/**
	 * Resolves to "Allow user {%1} to add you to his contact list? ", filled in the same way as
	 * ADD_REQUEST.
	 */
	public final static int AUTH_CONFIRMATION = 174;
	
	public final static int CLOSE_DIALOG_CMD = 175;
	
	public final static int SAVE_SETTINGS = 176;
	
	public final static int INCORRECT_LIC = 177;
	
	public final static int ACTIVE_CHATS = 178;
	
	public final static int INSERT_TEMPLATE = 179;
	
	public final static int JABBER_HOST = 180;
	public final static int JABBER_PORT = 181;
	
	// SMS+
	public final static int TL_SMS_FORM_CMD = 182;
	public final static int SMS_TITLE = 183;
	public final static int SMS_PHONE_NUMBER = 184;
	public final static int SMS_TEXT = 185;
	public final static int SMS_SEND_CMD = 186;
	public final static int SMS_CHECK_CREDITS_CMD = 187;
	public final static int SMS_ADD_CREDITS_CMD = 188;
	public final static int SMS_ADD_VOUCHER_CMD = 189;
	public final static int SMS_BUY_CREDITS_CMD = 190;
	public final static int SMS_CHECK_PRICE_CMD = 191;
	public final static int SMS_INFO_CMD = 192;
	public final static int SMS_VOUCHER_NUMBER = 193;
	public final static int SMS_ADD_VOUCHER_INFO1 = 194;
	public final static int SMS_ADD_VOUCHER_INFO2 = 195;
	public final static int SMS_CREDITS_AVAILABLE_TEXT = 196;
	public final static int SMS_PRICE_RECEIVED_TEXT = 197;
	
	public final static int SMS_MAIL_REPLY_TO_FIELD = 198;
	public final static int SMS_PHONE_REPLY_TO_FIELD = 199;
	
	public final static int WELCOME_STR = 200;
	
	public final static int LIC_1_STR = 201;
	public final static int LIC_2_STR = 202;
	public final static int BUY_ONLINE = 203;
	
	public final static int WIPE_USER_INFO = 204;//Wipe User Information
	public final static int WIPE_USER_INFO_CONFIRM_STR = 205;//You are about to wipe all personal information stored by this application. It may include usernames, passwords, e-mail addresses, phone numbers etc. It will not remove your license key. Proceed?
	public final static int WIPE_USER_INFO_DELETED = 206;//user information successfully deleted
	
	public final static int ADVANCED = 207;//advanced 
	public final static int ALLOW_MESSAGES_NOT_FROM_CL = 208;//allow messages not from contact list 
	
	/**
	 * Highest key in use. It resolves to "Read more", the last string in the table.
	 */
	public final static int SHOW_ADVERT_CMD = 209;//show advert
	
	
	
	/**
	 * Loading the table here means that any new ResourceManager also reloads the shared static
	 * array for every other user of the class.
	 */
	public ResourceManager() {
		setEnglishLanguage();
	}

	
	public static void clearResources() {
	}

	/**
	 * Assigns a freshly built array each time, so a caller holding the old contents never sees it
	 * changed in place. Calling this again simply restores the English text. Comments in the list
	 * mark some positions, and the string at each position must match the constant with that
	 * value.
	 */
	public static void setEnglishLanguage(){
		// Order is the whole contract: entry n is the text for the constant equal to n. For
		// example, TL_MESSAGE_2 (39) maps to "Connection to {%1} failed. ", and entries containing
		// "{%1}" are meant for getString(key, data).
		resources = new String[]{
			"Error",                                                   //0
			"Warning",
			"Information",
			"Online",
			"Away",
			"DND",
			"N/A",
			"Invisible",                                               //7
			"Offline",                                                 //8
			"Cancel",
			"Yes",
			"Quit",
			"Contact list",                                            //12
			"Services",
			"Open dialog",
			"",
			"Details",                                                 //16
			"Back",
			"Send",
			"Contacts",
			"Clear dialog",                                            //20
			"Prev",
			"New message. You've received a message from {%1}",        //22
			"No messages. There are no unread messages from this user",//23
			"System message",
			"From: ",
			"mes #{%1}",                                               //26
			"Service List",
			"Contacts",
			"Connect",
			"Disconnect",                                              //30
			"Status",
			"Configure",
			"Connect all",
			"Disconnect all",                                          //34
			"Settings",
			"About",
			"Help",
			"\n Reason: ",                                             //38
			"Connection to {%1} failed. ",                             //39
			"All services are already connected. ",                    //40
			"Connecting to all configured services... ",               //41
			"All services are now disconnected. ",                     //42
			"You are already connected to this service. ",             //43
			"",                                                        //44
			"Connecting to {%1}...",                                   //45
			"{%1} settings",                                           //46
			"Save",                                                    //47
			"Login: ",                                                 //48
			"Password: ",
			"Encoding: ",                                              //50
			"Reconnect to use new login.",                             //51
			"Settings",                                                //52
			"Server polling rate (min): ",                             //53
			"Online only mode: ",                                      //54
			"Enabled",  //55
			"Settings saved.",//56
			" NOTE: TCP/IP connection requires data plan with full Internet access.",//57
			" Restart IM+ now.",//58
			"\n NOTICE: Work with TCP/IP is more effective, but your phone and operator should support it.",//59
			"The \"Connection Type\" option was disabled because you phone has no socket support.",//60
			"Connection Type (needs restart!): ",
			"", //62
			"Send",//63
			"Back",//64
			"Can't send an empty message", //65
			"Can't send a message to offline MSN user",  //66
			"Registration",                                            //67
			"Register", //68
			"Register with the license. To purchase an unlimited license, please\n", //69
			"The license field cannot be empty, please enter the license.", //70
			"Can`t connect to server. Try one more time?", //71
			"Unknown critical error", //72
			"You can buy full-function, unlimited version at www.vendor.example\n", //73
			
			"User details", //74
			"Nick: ",
			"ID: ",  //76
			"Service: ",
			"Status: ",    //78
			
			"Change status",
			"Change",  //80
			"Invalid command name: ",
			"Unsupported param name: ",
			"Parametr not set: paramName=",
			"Registering,\n please wait... ",  //84
			"Logging in to server,\n please wait... ",
			"Invalid SessionID",
			"Connection to server lost, reconnecting... ",
			"Disconnecting from server",  //88
			"Aim of the application", //89
			"Short description",
			"Use of keys",
			"Easy communications through AOL, ICQ, MSN, Yahoo!, Google Talk, MySpace and Jabber systems",
			"IM+ supports AOL, ICQ, MSN, Yahoo!, Google Talk, MySpace and Jabber systems.\nApplication requires GPRS connection.\nTechnical support form: support.vendor.example/java", //93
			"All features of IM+ are available from the main menu and labeled soft keys. ", //94
			"",
			"or select \"Try\" for trial mode.",
			"Make sure you have read and agreed with EULA, located here: http://eula.vendor.example/",
			"Keypad is locked.", //98
			"Press and hold \"#\" key",
			"to unlock the keypad.",
			"",
			"Block keypad",
			"Connecting... ", //103
			"", //104
			"Can't send a message to offline AOL user", //105
			"You",
			"Confirmation",  //107
			"Delete from contact list?", //108
			"No",
			"Delete contact",   //110
			"Add contact",
			"Add user", //112
			"adding contact",
			"Getting contact list, please wait... ", //114
			"Can't add contacts. Please connect to service at first.",
			"Please connect to service.", //116
			"Try",
			"IM+ theme",
			"History",
			"Maximum history size (messages): ",
			"History for this user will be deleted. Continue? ",
			"Clear history", //122
			"Play sound: ",
			"Alert message: ",
			"Network",
			"Notification",
			"Clear history",
			"History is empty.",
			"When you have a new message: ", //129
			"Interface",
			"New message",
			"Add user {%1} to contact list? ",
			"Sort contacts ",
			"by status", //134
			"alphabetically",
			"Vibration: ",
			"Language",
			"English",
			"Simplified Chinese",//139
			"Traditional Chinese", //140
			"Set up the time interval between requests to the IM+ server (Polling Rate) to control your connection costs(for HTTP connection type) ",
			"IM+ is not allowed to use network connections now. Please allow connection for IM+. ",
			"Registration successful! ",
			"Authorization failed, please check your login and password. ", // 144
			"Undefined",
			"Group: ",
			"Collapse",
			"Expand",// 148
			"Default",
			"Forest",
			"Sky",
			"Midnight",
			"None",
			"New messages! ",
			"No new messages.",
			"Compose",// 156
			"Dialog with ",
			"When user goes online: ",
			"Action: ",
			"Do nothing",
			"Play sound",
			"Vibrate",
			"Show groups",
			"IM+ support",
			"Please select the service you want to connect to and select \"Configure\" from the program menu.", //165
			"You are signed in to {%1} on another device.",
			"Messaging is not allowed.",//167
			"Contact is offline.",
			"You are in invisible mode.",//169
			"Please, enter correct ID. ",
			"Status message: ",
			"From IM+ on mobile",
			"Emoticons",
			
			"Allow user {%1} to add you to his contact list? ",
			"Close dialog",  //175
			"Save settings?",
			"The license is typed incorrectly. The license consists of 15 symbols, letters and digits only, no spaces or special symbols. 0 is zero (not capital \"O\") 1 is one (not lowercase \"L\")." ,
			"Active chats", //178
			"Insert template",
			"Host",
			"Port",
			
			"Send SMS", //182
			"SMS+",
			"Phone number:",
			"Text:",
			"Send SMS",
			"Check credits",
			"Add credits",
			"Add",
			"Buy Online",
			"Check price", 
			"SMS+ info",//192
			"Voucher number:",
			"Please enter your voucher number. To buy a voucher please visit www.vendor.example.", 
			"Please enter your voucher number. To buy a voucher please visit www.vendor.example or select commnad 'Buy Online'.",
			"Credits: ",//196
			"Price for phone number ",
			"Mail to reply",
			"Phone to reply",
			"Welcome! Have a pleasant experience! You need to have a license to register. If you don't have a code yet, select \"Try\" or \"Buy Online\"",// 200
			"- go to www.vendor.example OR\n",
			"- select \"Buy Online\" from the menu on your mobile phone", // 202
			"Buy Online",
			"Wipe User Information",
			"You are about to wipe all personal information stored by this application. It may include usernames, passwords, e-mail addresses, phone numbers etc. It will NOT remove your license key. Proceed?", //205
			"User information successfully deleted",
			"Advanced",
			"Allow messages from users not on your contact list:",
			"Read more" //209
		};
	}
	
	/**
	 * Plain array lookup with no range check. A key below 0 or past the last entry throws
	 * ArrayIndexOutOfBoundsException, and a call made before the table is loaded throws
	 * NullPointerException.
	 */
	public String getString(int languageResKey) {
		return resources[languageResKey];
	}

	// Replaces the first "{%1}" placeholder with the given value
	public String getString(int languageResKey, Object data) {
		// Looks up the template through the one-argument overload, so the same range and loading
		// rules apply here.
		String languageMessage = getString(languageResKey);
		// indexOf finds only the leftmost "{%1}", so any second placeholder in a string would be
		// left as is.
		int placeHolderPosition = languageMessage.indexOf("{%1}");
		// Text without a placeholder comes back unchanged and data is ignored, so
		// getString(CL_TITLE, x) gives "Contact list".
		if (placeHolderPosition == -1) {
			return languageMessage;
		} else {
			// Example with TL_MESSAGE_8 and "ICQ": the template is "Connecting to {%1}...", and
			// the placeholder starts at position 14.
			StringBuffer sb = new StringBuffer(languageMessage);
			// The end index is exclusive, and the marker is 4 characters long. For the example,
			// this removes characters 14 to 17 and leaves "Connecting to ...".
			sb.delete(placeHolderPosition,placeHolderPosition + ("{%1}").length());
			// Inserting at the same position puts the value where the marker was, giving
			// "Connecting to ICQ...". String.valueOf turns a null Object into the text "null"
			// rather than throwing, and other objects are inserted through their toString.
			sb.insert(placeHolderPosition, String.valueOf(data));
			return sb.toString();
		}
	}

}
