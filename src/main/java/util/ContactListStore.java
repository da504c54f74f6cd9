/*
 * A serializable list of contact entries tied to a login. writeObject emits the login, the entry
 * count, then each ContactListStoreStruct. readObject reads them back in that same order into a
 * fresh Vector.
 */
package util;

import java.io.IOException;
import java.util.Vector;

import util.ru.danykey.mserial.IObjectInputStream;
import util.ru.danykey.mserial.IObjectOutputStream;
import util.ru.danykey.mserial.ISerializable;

public class ContactListStore implements ISerializable {

    private Vector data;
    /**
     * Scratch copy of the entry count, refreshed only during serialization.
     */
    private int size;
    private String login;

    /**
     * Separates the fields in ContactListStoreStruct.toString.
     */
    public static final String DELIMITER = "\n";
    
    public ContactListStore(){
    	this.data = new Vector();
    	this.login = "";
    }
    
    public ContactListStore(String login){
    	this.data = new Vector();
    	this.login = login;
    }
    
    public void add(ContactListStoreStruct struct){
    	this.data.addElement(struct);
    }
    
    /**
     * Returns the live Vector, so changes made by callers alter this store.
     */
    public Vector getData(){
    	return this.data;
    }
    
    public String getLogin(){
    	return this.login;
    }

    public void writeObject(IObjectOutputStream out) throws IOException {
        this.size = this.data.size();
        out.writeUTF(this.login);
        out.writeInt(this.size);
        
        for(int i = 0; i < this.size; i++){
            out.writeObject((ContactListStoreStruct) this.data.elementAt(i));
        }
    }

    public void readObject(IObjectInputStream in) throws IOException, ClassNotFoundException {
        
        this.login = in.readUTF();
        this.size = in.readInt();
        // Replaces rather than appends, so reading discards any entries added earlier.
        this.data = new Vector();
        
        for(int i = 0; i < this.size; i++){
            this.data.addElement(in.readObject());
        }
    }
    
    public String toString(){
    	
    	return this.login + ";" + this.data.size() + ";" + this.data.toString();
    }
}
