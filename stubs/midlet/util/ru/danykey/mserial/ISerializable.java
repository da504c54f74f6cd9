package util.ru.danykey.mserial;

import java.io.IOException;

/**
 * Stand-in for the outside object-serialization library util.ru.danykey.mserial, which can't be
 * had; written from its callers (util.ContactListStore, util.ContactListStoreStruct,
 * util.SettingsManager).
 *
 * An object that writes its own fields to an IObjectOutputStream and reads them back, in the same
 * order, from an IObjectInputStream. It needs a public no-argument constructor, because
 * ObjectInputStream.readObject creates it by class name before calling readObject.
 */
public interface ISerializable {
    void writeObject(IObjectOutputStream out) throws IOException;
    void readObject(IObjectInputStream in) throws IOException, ClassNotFoundException;
}
