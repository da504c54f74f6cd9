package util.ru.danykey.mserial;

import java.io.IOException;

/** SKELETON */
public interface ISerializable {
    void writeObject(IObjectOutputStream out) throws IOException;
    void readObject(IObjectInputStream in) throws IOException, ClassNotFoundException;
}
