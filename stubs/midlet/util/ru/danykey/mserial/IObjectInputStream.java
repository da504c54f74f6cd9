package util.ru.danykey.mserial;

import java.io.IOException;

/**
 * Stand-in for the outside object-serialization library util.ru.danykey.mserial, which can't be
 * had; written from its callers (util.ContactListStore, util.ContactListStoreStruct,
 * util.SettingsManager).
 *
 * What an ISerializable reads its fields back from.
 */
public interface IObjectInputStream {
    String readUTF() throws IOException;
    int readInt() throws IOException;
    Object readObject() throws IOException, ClassNotFoundException;
}
