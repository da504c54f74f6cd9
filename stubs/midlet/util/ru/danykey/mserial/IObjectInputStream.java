package util.ru.danykey.mserial;

import java.io.IOException;

/** SKELETON */
public interface IObjectInputStream {
    String readUTF() throws IOException;
    int readInt() throws IOException;
    Object readObject() throws IOException, ClassNotFoundException;
}
