package util.ru.danykey.mserial;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the outside object-serialization library util.ru.danykey.mserial, which can't be
 * had; written from its callers (util.ContactListStore, util.ContactListStoreStruct,
 * util.SettingsManager).
 *
 * Reads what ObjectOutputSream wrote (the format is described there). The header is read and
 * checked before the first value; a stream without it gives an IOException. readObject creates
 * ISerializable objects by class name with Class.forName(..).newInstance(), so they need a public
 * no-argument constructor.
 */
public class ObjectInputStream implements IObjectInputStream {

    private final DataInputStream in;
    private boolean headerRead;

    public ObjectInputStream(InputStream in) {
        this.in = new DataInputStream(in);
    }

    private void header() throws IOException {
        if (!headerRead) {
            headerRead = true;
            if (in.readUnsignedByte() != ObjectOutputSream.MAGIC1
                    || in.readUnsignedByte() != ObjectOutputSream.MAGIC2
                    || in.readUnsignedByte() != ObjectOutputSream.MAGIC3
                    || in.readUnsignedByte() != ObjectOutputSream.MAGIC4) {
                throw new IOException("not an object stream");
            }
            int version = in.readUnsignedByte();
            if (version != ObjectOutputSream.VERSION) {
                throw new IOException("unknown object stream version " + version);
            }
        }
    }

    public String readUTF() throws IOException {
        header();
        return in.readUTF();
    }

    public int readInt() throws IOException {
        header();
        return in.readInt();
    }

    public Object readObject() throws IOException, ClassNotFoundException {
        header();
        int type = in.readUnsignedByte();
        if (type == ObjectOutputSream.TYPE_NULL) {
            return null;
        } else if (type == ObjectOutputSream.TYPE_STRING) {
            return in.readUTF();
        } else if (type == ObjectOutputSream.TYPE_OBJECT) {
            String name = in.readUTF();
            Object o;
            try {
                o = Class.forName(name).newInstance();
            } catch (InstantiationException e) {
                throw new IOException("cannot create " + name);
            } catch (IllegalAccessException e) {
                throw new IOException("cannot create " + name);
            }
            if (!(o instanceof ISerializable)) {
                throw new IOException("not serializable: " + name);
            }
            ((ISerializable) o).readObject(this);
            return o;
        } else {
            throw new IOException("unknown type " + type);
        }
    }

    public void close() throws IOException {
        in.close();
    }
}
