package util;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class Tools {

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6',
    '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    public static Hashtable tableTimes = new Hashtable();
    public static String ADVERTS_NAME = "www.adverts.example";
    // "&amp;" comes last, so the '&' it gives is not decoded once more
    public static String[][] XML_TAGS = new String[][]{
        {"<", "&lt;"},
        {">", "&gt;"},
        {"\"", "&quot;"},
        {"'", "&apos;"},
        {" ", "&nbsp;"},
        {"&", "&amp;"}
    };


    /**
     * Provides the String of authentication digest
     * @param realm authentication realm
     * @param passwd user's password
     * @return string of authentication digest
     */
    public static String getDigest(String realm, String passwd) {
        StringBuffer buf = new StringBuffer();

        // Input layout is "$1" + first five characters of realm + "$2" + passwd + "$3#". A realm
        // that is null or five characters or fewer adds nothing. Realm "example.org" with password
        // "pw" gives "$1examp$2pw$3#". A null passwd is appended as "null".
        buf.append("$1");
        final int realmLength = 5;
        if (realm != null && realm.length() > realmLength) {

            buf.append(realm.substring(0, realmLength));
        }

        buf.append("$2");
        buf.append(passwd);
        buf.append("$3");
        buf.append("#");
        return Tools.calcDigestMD5(buf.toString());
    }

    /**
     * Converts byte to string in hexadecimal format
     * @param b byte to be translated
     * @return string, representing byte in hexadecimal format
     */
    public static String byteToHexString(byte b) {
        // The shift keeps the sign of a negative byte, and the mask brings the index back to
        // 0..15: (byte)0xAB gives -6 & 0xf = 10, then 11, so "AB".
        char high = HEX_DIGITS[(b >> 4) & 0xf];
        char low = HEX_DIGITS[b & 0xf];
        return "" + high + low;
    }

    /**
     * Converts array of bytes to the string in hexadecimal format
     * @param bs array of bytes
     * @return string with array of bytes in hexadecimal format
     */
    public static String toHexString(byte[] bs) {
        // The result is two hex characters per byte, so a 16-byte digest gives 32 characters.
        StringBuffer sb = new StringBuffer(bs.length);
        for (int i = 0; i < bs.length; i++) {
            sb.append(byteToHexString(bs[i]));
        }
        return sb.toString();
    }
    /**
     * @return fixed IMEI string
     */
    public static String getImei() {

        return "123456789012345";
    }
    /**
     * Remove all symbols which are contained as array of characters in <code>
     * symbols</code> from given string <code>str</code>
     * @param str given string
     * @param symbols array of removed symbols
     * @return changed string
     */
    public static String removeSymbols(String str, char[] symbols) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            boolean push = true;
            for (int j = 0; j < symbols.length; ++j) {
                if (symbols[j] == c) {
                    push = false;
                    break;
                }
            }
            if (push) {
                buf.append(c);
            }
        }
        return buf.toString();
    }
    /**
     * Generate unique identification string;
     * @return string of unique identification string
     */
    public static synchronized String getUID() {
        Date now = new Date(System.currentTimeMillis());
        // Strictly increasing within this class: if the clock has not moved past the last value,
        // the previous value plus one is used. Two calls in millisecond 1000 give "1000" and
        // "1001", and a call at 1001 then gives "1002".
        lastUID = now.getTime() > lastUID ? now.getTime() : lastUID + 1;
        return Long.toString(lastUID);
    }
    private static long lastUID;
    /**
     * Provides md5 digest of given string <code>msg</code>
     * @param msg given string
     * @return md5 digest of given string in hexadecimal format
     */
    public static String calcDigestMD5(String msg) {
        // String.getBytes() uses the platform default encoding, so non-ASCII text can give
        // different digests on different platforms. A null msg throws here.
        return toHexString(calcDigestMD5(msg.getBytes()));
    }
    /**
     * Provides md5 digest of given array of byte <code>bs</code>
     * @param bs given array of bytes
     * @return md5 digest
     */
    public static byte [] calcDigestMD5(byte [] bs) {
        // On any exception the preallocated 16-byte array is returned, so a failure is not
        // reported to the caller.
        byte [] digest = new byte[16];
        MD5 md5;

        try {
            md5 = new MD5();
            md5.addInput(bs, bs.length);
            digest = md5.getMD();
        } catch (Exception e) {
        }
        return digest;
    }
    /**
     * Verifies validity of GATE license key
     * @param key license key
     * @return null if not valid license key
     */
    public static String checkGATELicense(String key) {
        // The length limit applies after trimming, and the trimmed key is what is returned on
        // success. A null key throws before the try block; any failure inside it, such as a
        // non-numeric check code, returns null.
        final int minSize = 15;
        final int module = 1000;
        key = key.trim();
        if (key.length() < minSize) {
            return null;
        }
        try {
            int check = 0;
        int pos3xx =
		    Integer.parseInt(key.substring(1, 4)); //check code at positions 1..3
            byte [] buf = new byte[key.length()];
            // Only the first key.length() bytes of the platform-default encoding are copied, so
            // the sum matches the characters only when each character encodes to one byte.
            System.arraycopy(key.getBytes(), 0, buf, 0, key.length());
            // Shift bytes 4 onward down to index 1, dropping the three check digits so they are
            // not summed; character 0 and characters 4 onward are what the checksum covers.
            System.arraycopy(buf, 4, buf, 1, buf.length - 4);
            // After the shift the last three bytes are leftover copies, so the loop stops three
            // short. Each byte is weighted by adding its new index: a 15-character key sums 12
            // bytes, with j running 0 to 11.
            for (int j = 0; j < buf.length - 3; j++) {
                check += buf[j] + j;
            }
            // Only the last three decimal digits of the sum are compared: a sum of 2345 needs code
            // "345" at positions 1 to 3.
            if (check % module != pos3xx) {
                key = null;
            }
        } catch (Exception e) {
            key = null;
        }
        return key;
    }
    /**
     * Verifies validity of vaucher key
     * @param key vaucher key
     * @return null if not valid key
     */
    public static String checkVaucher(String key) {
        final int minSize = 15;
        final int module = 1000;
        key = key.trim();
        if (key.length() < minSize) {
            return null;
        }
         try {
            int check = 0;
        int pos3xx =
		    Integer.parseInt(key.substring(1, 4)); //check code at positions 1..3
            byte [] buf = new byte[key.length()];
            System.arraycopy(key.getBytes(), 0, buf, 0, key.length());
            System.arraycopy(buf, 4, buf, 1, buf.length - 4);
            for (int j = 0; j < buf.length - 3; j++) {
                check += buf[j] + j;
            }
            if (check % module != pos3xx) {
                key = null;
            }
        } catch (Exception e) {
            key = null;
        }
        return key;
    }
    /**
     * Provides string of current time with format h:mm am(pm)
     * i.e. now is 2:14, it will be 2:14am
     * @return current time of default TimeZone as string
     */
    public static String getCurrentTimeString() {

        Calendar c = Calendar.getInstance();
        c.setTime(new Date(System.currentTimeMillis()));
        String hours = new StringBuffer().append(c.get(Calendar.HOUR)).append(
				"").toString();
        String min = new StringBuffer().append(c.get(Calendar.MINUTE))
            .append("").toString();
        // Calendar.HOUR runs 0 to 11, so hour 0 is shown as 12: five past midnight is "12:05am"
        // and five past noon is "12:05pm".
        if (hours.equals("0")) {
            hours = "12";
        }
        if (min.length() == 1) {
            min = new StringBuffer().append("0").append(min).toString();
        }

        String time = new StringBuffer().append(hours).append(":").append(min)
            .toString();
        if (c.get(Calendar.AM_PM) == Calendar.PM) {
            time = new StringBuffer().append(time).append("pm").toString();
        } else {
            if (c.get(Calendar.AM_PM) == Calendar.AM) {
                time = new StringBuffer().append(time).append("am").toString();
            }
        }

        return time;

    }
    /**
     * Replaces ALL occurrences of string <code>from</code> with string <code>to</code>
     * in string <code>s</code>
     * @param s string
     * @param from 'from' string
     * @param to 'to' string
     * @return changed string
     */
    public static String replaceAll(String s, String from, String to) {
        int i = 0;
        StringBuffer sb = new StringBuffer();
        while (true) {
            // Matching resumes after the inserted text, so replacements are not rescanned:
            // replacing "a" with "aa" in "aa" gives "aaaa".
            int x = s.indexOf(from, i);
            if (x >= 0) {
                sb.append(s.substring(i, x));
                sb.append(to);
                i = x + from.length();
            } else {
                sb.append(s.substring(i));
                break;
            }
        }
        return sb.toString();
    }
    /**
     * Verify that string <code>str</code> contains only ' ' and '\n'
     * @param str string
     * @return true if string <code>str</code> contains only ' ' and '\n'
     */
    public static boolean containsOnlySpacesOrEnters(String str) {
        for (int i = 0, len = str.length(); i < len;) {
            if (!(str.charAt(i) == ' ' ||
                    str.charAt(i) == '\n')) {
                return false;
            }
            ++i;
        }
        return true;
    }
    /**
     * Format a representation of time of form M/dd H:mm
     * @param t time for presentation
     * @return format string
     */
    public static String formatTime(long t) {
        Date date = new Date(t);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        StringBuffer res = new StringBuffer();
        // The month and hour have no padding, while the day and minute get a leading zero below
        // 10. Values use the default time zone.
        res.append(calendar.get(Calendar.MONTH) + 1); // Month is zero based
        res.append('/');
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (day < 10) {
            res.append(0);
        }
        res.append(day);
        res.append(' ');
        res.append(calendar.get(Calendar.HOUR_OF_DAY));
        res.append(':');
        int minute = calendar.get(Calendar.MINUTE);
        if (minute < 10) {
            res.append(0);
        }
        res.append(minute);
        return res.toString();
    }
    
    /**
     * Format a representation of time of form M/dd/yyyy
     * @param t time for presentation
     * @return format string
     */
    public static String formatTimeOnlyDate(long t) {
        Date date = new Date(t);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        StringBuffer res = new StringBuffer();
        res.append(calendar.get(Calendar.MONTH) + 1); // Month is zero based
        res.append('/');
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (day < 10) {
            res.append(0);
        }
        res.append(day);
        res.append('/');
        res.append(calendar.get(Calendar.YEAR));
        return res.toString();
    }
    
    /**
     * Format a representation of time of form H:mm
     * @param t time for presentation
     * @return format string
     */
    public static String formatTimeShortStyle(long t) {
        Date date = new Date(t);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        StringBuffer res = new StringBuffer();
        
        res.append(calendar.get(Calendar.HOUR_OF_DAY));
        res.append(':');
        int minute = calendar.get(Calendar.MINUTE);
        if (minute < 10) {
            res.append(0);
        }
        res.append(minute);
        return res.toString();
    }
    
    /**
     * Format a representation of time of form M_dd H_mm
     * @param t time for presentation
     * @return format string
     */
    public static String formatTimeFileSafe(long t) {
        // Only '/' and ':' are replaced; the space between date and time stays.
        return formatTime(t).replace('/', '_').replace(':', '_');
    }

    /**
     * Verifies the validity of e-mail representation
     * @param s string representation
     * @return true if e-mail string consist of correct e-mail address
     */
    public static boolean isEmail(String s) {
        final int minEmailLength = 5;
        final int a = 64; // '@'
        final int dot = 46; // '.'
        s = s.toLowerCase();
        int x = s.indexOf(a);
        if (x != -1) {
            boolean dotDetected = false;
            int len = s.length();
            if (len >= minEmailLength) {
                for (int i = 0; i < len; ++i) {
                    char ch = s.charAt(i);
                    if (!isPermissibleEmailSymbol(ch, true)) {
                        return false;
                    }
                    // Only the first '@' is allowed, and never at either end, so the address holds
                    // exactly one '@'.
                    if (ch == a && (
                            i != x ||
                            i == 0 ||
                            i == len - 1)) {
                        return false;
                    }
                    // A '.' may not sit at either end or next to the '@'. It may appear before the
                    // '@', so "a.b@cd" passes.
                    if (ch == dot) {
                        dotDetected = true;
                        if (i == 0 ||
                                i == len - 1 ||
                                i == x - 1 ||
                                i == x + 1) {
                            return false;
                        }
                    }
                }
                if (!dotDetected) {
                    return false;
                }

            }
            return len >= minEmailLength;
        } else {
            return false;
        }
    }
    /**
     * Verifies whether the symbol ch is permissible as part of email
     * @param ch tested symbol
     * @param emailPart  if true the symbol can be '@'
     * @return true if the symbol ch is permissible as part of email
     */
    public static boolean isPermissibleEmailSymbol(char ch, boolean emailPart) {
        // Uppercase letters are not accepted, so callers lowercase first. With emailPart true only
        // '@' is added; '/', ':' and '~' are accepted only when it is false.
        if (ch >= 'a' && ch <= 'z') {
            return true;
        } else if (ch >= '0' && ch <= '9') {
            return true;
        } else if (ch == '.' || ch == '-' || ch == '_') {
            return true;
        } else if (emailPart) {
            if (ch == '@') {
                return true;
            }
        } else if (ch == '/' || ch == ':' || ch == '~') {
            return true;
        }
        return false;
    }
    /**
     * Verifies whether the string <code>email</code> is permissible as e-mail
     * @param email string under testing
     * @return true if the string <code>email</code> is permissible as e-mail
     */
    public static boolean isPermissibleEmailSymbol(String email) {
        boolean ok = true;
        email = email.toLowerCase();
        int len = email.length();
        for (int i = 0; i < len; ++i) {
            char ch = email.charAt(i);
            if (!(ch >= 'a' && ch <= 'z')) {
                if (!(ch >= '0' && ch <= '9')) {
                    if (!(ch == '.' || ch == '-' || ch == '_' || ch == '@')) {
                        ok = false;
                        break;
                    }
                }
            }
        }
        return ok;
    }
    /**
     * Verifies whether string <code>str</code> consists
     *  of letters, digits and spaces
     * @param str string under testing
     * @return true if <code>str</code> consists
     *  of letters, digits and spaces
     */
    public static boolean containLetterDigitsSpace(String str) {
        boolean good = true;
        str = str.toLowerCase();
        for (int i = 0, len = str.length(); i < len; ++i) {
            char ch = str.charAt(i);
            if (!((ch >= 'a' && ch <= 'z') ||
                    (ch >= '0' && ch <= '9') ||
                    ch == ' ')) {
                good = false;
            }
        }
        return good;
    }
    /**
     * Goes by url address
     * @param url URL address
     */
    public static void gotoUrl(String url) {
        // Any exception from creating the helper or opening the URL is ignored, so the caller gets
        // no signal of failure.
        try {
            MIDP2Helper helper = new MIDP2Helper();
            helper.gotoURL(url);
        } catch (Exception e) {
        }
    }

    /**
     * Replaces XML entities in given string <code>str</code> with their
     * symbols: "&gt;" is replaced by '>', "&lt;" is replaced by '<' etc.
     * @param str string with XML entities
     * @return string with the entities replaced, or <code>str</code> on error
     */
    public static String convertXMLsymbols(String str) {

        String returned = str;
        try {

            // Entities are decoded in table order, and "&nbsp;" becomes a plain space. On any
            // exception, including a null str, the input is returned.
            for (int i = 0; i < XML_TAGS.length; i++) {
                String tag = XML_TAGS[i][1];
                int index = returned.indexOf(tag, 0);
                while (index != -1) {
                    int strLength = returned.length();
                    int tagLength = tag.length();
                    returned = new StringBuffer().append(returned.substring(0,
									    index))
                        .append(XML_TAGS[i][0]).append(returned.substring(index
									    + tagLength, strLength)).toString();
                    // The search resumes just past the single inserted character, so that
                    // character is never read as the start of another entity.
                    index = returned.indexOf(tag, index + 1);
                }

            }
        } catch (Exception e) {
            returned = str;
        }
        return returned;
    }
    /**
     * Changes numeric character references like "&#65;" to the symbols
     * they stand for
     * @param str string to parse
     * @return parsed string
     */
    public static String changeDescriptionOnSymbol(String str) {
        int index = 0;

        String returned = str;
	index = returned.indexOf("&#", index);

        try {
            while (index != -1) {
                char c = ' ';
                int semicolon = returned.indexOf(';', index);
                if (semicolon == -1) {
                    index = returned.indexOf("&#", index + 1);
                    continue;
                }
                String number = returned.substring(index + "&#".length(),
						   semicolon);
                try {
                    c = (char) Integer.parseInt(number);
                } catch (NumberFormatException e) {
                }

                // A space marks a failed parse, so "&#32;" is kept as text, as are hex forms like
                // "&#x41;". Text up to a far-off ';' that is not a number also stays unchanged.
                if (c != ' ') {
                    int strLength = returned.length();
                    returned = new StringBuffer().append(returned.substring(0,
									    index)).append(c).append(returned
												     .substring(semicolon
														+ 1, strLength))
                        .toString();
                    index = returned.indexOf("&#", index + 1);
                } else {
                    index = returned.indexOf("&#", index + 1);
                }

            }
        } catch (Exception e) {
            returned = str;
        }
        return returned;
    }
    /**
     * Removes duplicate spaces from string <code>str</code> by replacement,
     * i.e. string "Be    nice" will be converted to "Be nice"
     * @param str analyzed string
     * @return modified string
     */
    public static String removeSpaces(String str) {
        int index = 0;
        String returned = str;
        try {
            index = returned.indexOf(' ');
            // Each run of ' ' is reduced to its first space; tabs and newlines are left unchanged.
            while (index != -1) {
                int spaces = 0;
                for (int i = index + 1; i < returned.length(); i++) {
                char c = returned.charAt(i);
                if (c == ' ') {
                    spaces++;
                    continue;
                }
                break;
                }

                if (spaces > 0) {
                    returned = new StringBuffer().append(returned.substring(0,
									    index + 1)).append(returned
												   .substring(index + 1 + spaces,
									    returned.length())).toString();
                }
                // The next search starts after the kept space, past the run just collapsed.
                index = returned.indexOf(' ', index + 1);
            }
        } catch (Exception e) {
            return str;
        }
        return returned;
    }
    /**
     * Removes all the tags from string <code>str</code>
     * @param str string under analysis
     * @return string <code>str</code> which does not contain any tag
     */
    public static String removeTags(String str) {
        int index = 0;
        String returned = str;
        index = returned.indexOf('<', index);

        while (index != -1) {
            int semicolon = returned.indexOf('>', index);
            if (semicolon == -1) {
                return returned;
            }
            int strLength = returned.length();
            // A tag becomes a space rather than nothing, so "a<b>c" gives "a c". From an unclosed
            // '<' onward the text is returned as it stands.
            returned = new StringBuffer().append(returned.substring(0, index))
                .append(' ').append(returned.substring(semicolon + 1,
						       strLength)).toString();
            // The search restarts at index because the inserted space is not '<', which lets a tag
            // that directly follows be found.
            index = returned.indexOf('<', index);

        }
        return returned;
    }
    /**
     * Removes all \r\n pairs from the string
     */
    public static String removeCR(String str) {

        int index = 0;
        String returned = str;
        char c1 = 13;
        char c2 = 10;
        byte[] bb = new byte[2];
        bb[0] = (byte) c1;
        bb[1] = (byte) c2;
        // The "\r\n" pair is removed entirely, so the lines it separated are joined; a lone '\r'
        // or '\n' stays.
        String decimalNL = new String(bb);
        try {

            index = returned.indexOf(decimalNL);
            while (index != -1) {
                returned = new StringBuffer().append(returned.substring(0,
									    index)).append(returned.substring(index
												    + 2, returned
												    .length())).toString();
                index = returned.indexOf(decimalNL);
            }

        } catch (Exception e) {
            return str;
        }
        return returned;
    }
    /**
     * Removes all \n symbols from the string
     */
    public static String removeEnters(String str) {

        int index = 0;
        String returned = str;
        try {

            // Every '\n' is removed, so "\r\n" becomes "\r".
            index = returned.indexOf((char) 10);
            while (index != -1) {
                returned = new StringBuffer().append(returned.substring(0,
									    index)).append(returned.substring(index
												    + 1, returned
												    .length())).toString();
                index = returned.indexOf((char) 10);
            }

        } catch (Exception e) {
            return str;
        }
        return returned;
    }
}
