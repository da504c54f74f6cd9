package util.ru.danykey.mserial;

import java.io.IOException;

/**
 * Stand-in for the outside object-serialization library util.ru.danykey.mserial, which can't be
 * had; written from its callers (util.ContactListStore, util.ContactListStoreStruct,
 * util.SettingsManager).
 *
 * What an ISerializable writes its fields to.
 */
public interface IObjectOutputStream {
    void writeUTF(String s) throws IOException;
    void writeInt(int i) throws IOException;
    void writeObject(Object o) throws IOException;
}
