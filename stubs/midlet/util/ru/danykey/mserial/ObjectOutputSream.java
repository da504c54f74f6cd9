package util.ru.danykey.mserial;

import java.io.IOException;
import java.io.OutputStream;

/** SKELETON */
public class ObjectOutputSream implements IObjectOutputStream {
    public ObjectOutputSream(OutputStream out) {}
    public void writeUTF(String s) throws IOException {}
    public void writeInt(int i) throws IOException {}
    public void writeObject(Object o) throws IOException {}
    public void flush() throws IOException {}
    public void close() throws IOException {}
}
