/*
 * Holds one decoded history record: its record id, user id, type, timestamp and text. It is built
 * either from explicit values or by parsing a stored record in the order History.addMessage writes
 * it. It also gives a formatted date string for display.
 */
package history;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;

public class HistoryMessage {
    private int record_id;
    private int user;
    private byte type;
    private Date date_time;
    private String message;
    /**
     * Bytes before the text: 4 for the user, 1 for the type, 8 for the timestamp.
     */
    public static final int HEADER_SIZE = 13;


    public HistoryMessage(int record_id,
                   int user,
                   byte type,
                   Date date_time,
                   String message) {
        this.record_id = record_id;
        this.user = user;
        this.date_time = date_time;
        this.message = message;
        this.type = type;
    }


    public HistoryMessage(int record_id,
                          byte[] message) {

        // A null record leaves every field at its default, including record_id 0 and a null date.
        if(message==null)
            return;

        this.record_id=record_id;
        ByteArrayInputStream bais = new ByteArrayInputStream(message);
        DataInputStream dis = new DataInputStream(bais);

        // A record that fails part way keeps the fields read before the failure, and the rest stay
        // at their defaults.
        try {
            user = dis.readInt();
            type = dis.readByte();
            long dateTime = dis.readLong();
            date_time = new Date(dateTime);
            this.message = dis.readUTF();

        } catch (Exception e) {
        }
    }

    public int getSize() {
        return HEADER_SIZE + message.getBytes().length;
    }

    public int getUser()
    {
        return this.user;
    }

    public String getDateStr() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDate());
        int year = cal.get(Calendar.YEAR);
        // Calendar months count from zero, hence the +1.
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        
        // Time parts are zero-padded to two digits but day and month are not, e.g. day 5, month 3
        // at 9:07:03 gives "5.3.", the year, then " 09:07:03 " with a trailing space.
        String s_hour = (hour < 10 ? "0" + hour:""+hour);
        String s_min = (min < 10 ? "0" + min:""+min);
        String s_sec = (sec < 10 ? "0" + sec:""+sec);

        return "" + day + "." + month + "." +
               year + " " + s_hour + ":" + s_min +
               ":" + s_sec + " ";
    }

    public Date getDate()
    {
        return this.date_time;
    }

    public String getMessage()
    {
        return this.message;
    }

    public int getRecordID() {
        return this.record_id;
    }

    public byte getType() {
        return this.type;
    }
}
