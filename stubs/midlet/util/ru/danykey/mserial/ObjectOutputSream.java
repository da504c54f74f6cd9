package util.ru.danykey.mserial;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the outside object-serialization library util.ru.danykey.mserial, which can't be
 * had; written from its callers (util.ContactListStore, util.ContactListStoreStruct,
 * util.SettingsManager). The class name's spelling is the callers'.
 *
 * Format: the stream starts with the header 0xFF 0xFF 'M' 'S' 0x01. Read by
 * DataInputStream.readUTF, the first two bytes claim a 65535-byte string, so on any record
 * shorter than that readUTF throws EOFException; SettingsManager relies on this to tell these
 * records from its plain writeUTF ones. After the header come the values in the order written:
 * writeUTF and writeInt as in DataOutputStream, and writeObject as one type byte followed by
 * TYPE_NULL: nothing; TYPE_STRING: the string (writeUTF); TYPE_OBJECT: the class name
 * (writeUTF), then whatever the object's own writeObject writes (nested objects the same way).
 * The header is written before the first value, or on flush/close if nothing was written.
 */
public class ObjectOutputSream implements IObjectOutputStream {

    static final int MAGIC1 = 0xFF;
    static final int MAGIC2 = 0xFF;
    static final int MAGIC3 = 'M';
    static final int MAGIC4 = 'S';
    static final int VERSION = 1;

    static final int TYPE_NULL = 0;
    static final int TYPE_STRING = 1;
    static final int TYPE_OBJECT = 2;

    private final DataOutputStream out;
    private boolean headerWritten;

    public ObjectOutputSream(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    private void header() throws IOException {
        if (!headerWritten) {
            headerWritten = true;
            out.write(MAGIC1);
            out.write(MAGIC2);
            out.write(MAGIC3);
            out.write(MAGIC4);
            out.write(VERSION);
        }
    }

    public void writeUTF(String s) throws IOException {
        header();
        out.writeUTF(s);
    }

    public void writeInt(int i) throws IOException {
        header();
        out.writeInt(i);
    }

    /** Writes null, a String or an ISerializable; anything else is an IOException. */
    public void writeObject(Object o) throws IOException {
        header();
        if (o == null) {
            out.writeByte(TYPE_NULL);
        } else if (o instanceof String) {
            out.writeByte(TYPE_STRING);
            out.writeUTF((String) o);
        } else if (o instanceof ISerializable) {
            out.writeByte(TYPE_OBJECT);
            out.writeUTF(o.getClass().getName());
            ((ISerializable) o).writeObject(this);
        } else {
            throw new IOException("not serializable: " + o.getClass().getName());
        }
    }

    public void flush() throws IOException {
        header();
        out.flush();
    }

    public void close() throws IOException {
        header();
        out.close();
    }
}
