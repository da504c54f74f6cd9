package util.ru.danykey.mserial;

import java.io.IOException;
import java.io.InputStream;

/** SKELETON */
public class ObjectInputStream implements IObjectInputStream {
    public ObjectInputStream(InputStream in) {}
    public String readUTF() throws IOException { return ""; }
    public int readInt() throws IOException { return 0; }
    public Object readObject() throws IOException, ClassNotFoundException { return null; }
    public void close() throws IOException {}
}
