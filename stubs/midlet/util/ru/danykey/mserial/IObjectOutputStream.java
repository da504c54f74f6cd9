package util.ru.danykey.mserial;

import java.io.IOException;

/** SKELETON */
public interface IObjectOutputStream {
    void writeUTF(String s) throws IOException;
    void writeInt(int i) throws IOException;
    void writeObject(Object o) throws IOException;
}
