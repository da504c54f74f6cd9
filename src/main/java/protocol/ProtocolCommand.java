/*
 * Holds one parsed protocol command. The constructor runs CommandParser over the input, which
 * calls back setName and setParam(String, String) for each token. The name must be in a fixed list
 * of known commands. Each parameter value is converted to Byte, Integer, String, Character or
 * Boolean depending on which fixed list its name is in, and unknown names throw. Typed getters
 * read values back by name and throw IllegalArgumentException when a parameter is absent. Static
 * helpers escape values for the wire, hex-encode strings and apply a repeating-key xor.
 */
package protocol;

import java.util.Hashtable;

import util.ResourceManager;

public class ProtocolCommand {

	/**
	 * Command names accepted by setName; matching is exact and case-sensitive.
	 */
	private String[] names = new String[] { "Id", "Transp", "Auth", "Cle",
			"St", "Msg", "Err", "Fail", "Nop", "Rdr", "Rem", "UpdAvail",
			"AReq", "ARes", "SmsPrice", "SmsSt", "SrvInfo", "AvatarReady" };
	private String commandName = null;
	// param name (String) -> param value
	private Hashtable params = new Hashtable();
	/**
	 * Uppercase hex digits, indexed by nibble value, used by wordToHex.
	 */
	private static char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public ProtocolCommand(String inputString) throws RuntimeException {
		CommandParser parser = new CommandParser(inputString, this);

		parser.parse();
	}

	public void setName(String name) {
		if (!known(name)) {
			throw new IllegalArgumentException(ResourceManager.instance
					.getString(ResourceManager.PARSER_MESSAGE_1) + name);
		}
		commandName = name;
	}

	public String getName() {
		return commandName;
	}

	/**
	 * Encodes each char as exactly four uppercase hex digits, so the output is four times the
	 * input length; for example 'A' (65) becomes "0041".
	 */
	public static String stringToHex(String str) {
		StringBuffer s = new StringBuffer("");

		for (int i = 0; i < str.length(); i++) {
			s.append(wordToHex(str.charAt(i)));
		}

		return s.toString();
	}

	/**
	 * Takes a 16-bit char value from 0 to 65535 and takes off base-16 digits from the highest: 65
	 * gives 65/4096=0, 65/256=0, 65/16=4 with remainder 1, so "0041".
	 */
	private static String wordToHex(int i) {
		char c;
		String str = "";

		c = hexDigit[i / 4096];
		i = i % 4096;
		str += c;

		c = hexDigit[i / 256];
		i = i % 256;
		str += c;

		c = hexDigit[i / 16];
		i = i % 16;
		str += c;

		c = hexDigit[i];
		str += c;

		return str;
	}

	/**
	 * use the rule
	 * <ul>
	 * <li>x[i] -> x[i] xor y[i % |y|]
	 * </ul>
	 * 
	 * @param x
	 *        the string to transform
	 * @param y
	 *        the key
	 * @return the transformed string
	 */
	public static String xor(String x, String y) {
		// j walks the key alongside x and wraps to 0, so a 3-char x with a 2-char key uses key
		// indices 0, 1, 0. The key must be non-empty whenever x is, because charAt(0) is read on
		// the first step. Applying xor twice with the same key returns the original string.
		int j = 0;
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < x.length(); i++) {
			sb.append((char) (x.charAt(i) ^ y.charAt(j)));
			j = (j + 1) % y.length();
		}

		return sb.toString();
	}

	/**
	 * Prepares the string by replacing special characters by their escape
	 * sequence.
	 */
	public static String escape(String s) {
		// Each case is the inverse of one escape in CommandParser.parseParamValue, so an escaped
		// value parses back unchanged.
		StringBuffer result = new StringBuffer("");
		char c;

		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			switch (c) {
			case '(':
				result.append("\\(");
				break;
			case ')':
				result.append("\\)");
				break;
			case '|':
				result.append("\\l");
				break;
			case '\\':
				result.append("\\\\");
				break;
			case '\r':
				result.append("\\r");
				break;
			case '\n':
				result.append("\\n");
				break;
			default:
				result.append(c);
				break;
			}
		}

		return result.toString();
	}

	private boolean isIntParam(String paramName) {
		return "prt".equals(paramName) || "cnwdt".equals(paramName) || "cnhgt".equals(paramName) || "clrs".equals(paramName)
				|| "ulevel".equals(paramName) || "ecount".equals(paramName) || "status".equals(paramName)
				|| "smsid".equals(paramName) || "credits".equals(paramName);
	}

	private boolean isBooleanParam(String paramName) {
		return "emu".equals(paramName) || "plug".equals(paramName) || "end".equals(paramName) || "isbot".equals(paramName)
				|| "auth".equals(paramName) || "direction".equals(paramName);
	}

	private boolean isByteParam(String paramName) {
		return "code".equals(paramName);
	}

	private boolean isCharParam(String paramName) {
		return "tr".equals(paramName);
	}

	private boolean isStringParam(String paramName) {
		return "id".equals(paramName) || "nick".equals(paramName) || "lgn".equals(paramName) || "ver".equals(paramName)
				|| "text".equals(paramName) || "pwd".equals(paramName) || "prop".equals(paramName) || "trlst".equals(paramName)
				|| "hst".equals(paramName) || "desc".equals(paramName) || "msg".equals(paramName) || "plt".equals(paramName)
				|| "prf".equals(paramName) || "enc".equals(paramName) || "loc".equals(paramName) || "conf".equals(paramName)
				|| "cmd".equals(paramName) || "st".equals(paramName) || "rsn".equals(paramName) || "inst".equals(paramName)
				|| "sid".equals(paramName) || "ip".equals(paramName) || "port".equals(paramName) || "image".equals(paramName)
				|| "msgId".equals(paramName) || "grpid".equals(paramName) || "dlgid".equals(paramName) || "cversion".equals(paramName)
				|| "uurl".equals(paramName) || "unote".equals(paramName) || "uversion".equals(paramName) || "psm".equals(paramName)
				|| "phnnm".equals(paramName) || "phnnum".equals(paramName) || "time".equals(paramName) || "clehash".equals(paramName)
				|| "timeUTC".equals(paramName) || "size".equals(paramName);
	}

	/**
	 * Stores the value as given, with no type conversion. Java picks this overload only when the
	 * argument's static type is not String, so the parser's calls go to the converting overload
	 * below.
	 */
	public void setParam(String paramName, Object paramValue) {
		params.put(paramName, paramValue);
	}

	public void setParam(String paramName, String paramValue) throws RuntimeException {
		try {
			// The category checks run in this order and the first match wins; a name in no list
			// throws IllegalArgumentException. Example: code(200) fails Byte.parseByte because a
			// byte holds -128..127, and the NumberFormatException is rethrown as RuntimeException
			// with the value.
			if (isByteParam(paramName)) {
				params.put(paramName, new Byte(Byte.parseByte(paramValue)));
			} else if (isIntParam(paramName)) {
				params.put(paramName, Integer.valueOf(paramValue));
			} else if (isStringParam(paramName)) {
				params.put(paramName, paramValue);
			} else if (isCharParam(paramName)) {
				// Only the first character of the value is kept.
				params.put(paramName, new Character(paramValue.charAt(0)));
			} else if (isBooleanParam(paramName)) {
				// Only the exact lowercase text "true" becomes true; any other value, including
				// "TRUE", becomes false.
				params.put(paramName, paramValue.equals("true") ? new Boolean(true) : new Boolean(false));
			} else {
				throw new IllegalArgumentException(ResourceManager.instance
						.getString(ResourceManager.PARSER_MESSAGE_2) + paramName);
			}
		} catch (NumberFormatException e) {
			throw new RuntimeException(paramValue + "; n=0");
		}
	}

	public Object getParam(String paramName) {
		return params.get(paramName);
	}

	/**
	 * Linear exact-match search of names; null never matches, because equals on a non-null String
	 * returns false for it.
	 */
	private boolean known(String commandName) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(commandName)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasParam(String paramName) {
		return params.containsKey(paramName) && (params.get(paramName) != null);
	}

	// --------------------------------------------------------

	public String getId() throws IllegalArgumentException {
		return getStringParam("id");
	}

	public char getTr() throws IllegalArgumentException {
		// tr = "transport"
		return getCharParam("tr");
	}

	public String getStStr() throws IllegalArgumentException {
		return getStringParam("st");
	}

	public String getCLEHash() throws IllegalArgumentException {
		return getStringParam("clehash");
	}

	public String getNick() throws IllegalArgumentException {
		return getStringParam("nick");
	}

	public byte getCode() throws IllegalArgumentException {
		return getByteParam("code");
	}

	public String getText() throws IllegalArgumentException {
		return getStringParam("text");
	}

	public String getMsg() throws IllegalArgumentException {
		return getStringParam("msg");
	}

	public String getDesc() throws IllegalArgumentException {
		return getStringParam("desc");
	}

	public String getInstId() throws IllegalArgumentException {
		return getStringParam("inst");
	}

	public boolean getEnd() throws IllegalArgumentException {
		return getBooleanParam("end");
	}

	// --------------------------------------------------------
	// with checking of non-existing
	// --------------------------------------------------------
	public String getStringParam(String paramName)
			throws IllegalArgumentException {
		// The cast assumes setParam stored a String; a value of another type stored through the
		// Object overload makes it throw ClassCastException.
		if (hasParam(paramName)) {
			return (String) getParam(paramName);
		} else {
			throw new IllegalArgumentException(ResourceManager.instance
					.getString(ResourceManager.PARSER_MESSAGE_3)
					+ paramName);
		}
	}

	/**
	 * Same pattern as getStringParam: a missing parameter throws IllegalArgumentException, with
	 * its name appended to a localized message.
	 */
	private byte getByteParam(String paramName) throws IllegalArgumentException {
		if (hasParam(paramName)) {
			return ((Byte) getParam(paramName)).byteValue();
		} else {
			throw new IllegalArgumentException(ResourceManager.instance
					.getString(ResourceManager.PARSER_MESSAGE_3)
					+ paramName);
		}
	}

	public int getIntParam(String paramName) throws IllegalArgumentException {
		if (hasParam(paramName)) {
			return ((Integer) getParam(paramName)).intValue();
		} else {
			throw new IllegalArgumentException(ResourceManager.instance
					.getString(ResourceManager.PARSER_MESSAGE_3)
					+ paramName);
		}
	}

	private char getCharParam(String paramName) throws IllegalArgumentException {
		if (hasParam(paramName)) {
			return ((Character) getParam(paramName)).charValue();
		} else {
			throw new IllegalArgumentException(ResourceManager.instance
					.getString(ResourceManager.PARSER_MESSAGE_3)
					+ paramName);
		}
	}

	private boolean getBooleanParam(String paramName)
			throws IllegalArgumentException {
		if (hasParam(paramName)) {
			return ((Boolean) getParam(paramName)).booleanValue();
		} else {
			throw new IllegalArgumentException(ResourceManager.instance
					.getString(ResourceManager.PARSER_MESSAGE_3)
					+ paramName);
		}
	}
}
