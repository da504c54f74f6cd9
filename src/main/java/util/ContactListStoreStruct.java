/*
 * One contact entry of id, nick and group, written and read as three UTF strings in that fixed
 * order. Changing the order on only one side breaks reading of stored data.
 */
package util;

import java.io.IOException;

import util.ru.danykey.mserial.IObjectInputStream;
import util.ru.danykey.mserial.IObjectOutputStream;
import util.ru.danykey.mserial.ISerializable;

public class ContactListStoreStruct implements ISerializable {
    
    private String id;
    private String nick;
    private String group;
    
    /**
     * Leaves all fields null until readObject fills them.
     */
    public ContactListStoreStruct(){}
    
    public ContactListStoreStruct(String id, String nick, String group){
        this.id = id;
        this.nick = nick;
        this.group = group;
    }

    public String getID(){
        return this.id;
    }
    
    public String getNick(){
        return this.nick;
    }
    
    public String getGroup(){
        return this.group;
    }
    
    public void writeObject(IObjectOutputStream out) throws IOException {
        
        out.writeUTF(this.id);
        out.writeUTF(this.nick);
        out.writeUTF(this.group);
    }

    public void readObject(IObjectInputStream in) throws IOException, ClassNotFoundException {
        
        this.id = in.readUTF();
        this.nick = in.readUTF();
        this.group = in.readUTF();
    }
    
    public String toString(){
    	// Joins the three fields with newlines, so id, nick and group print on three lines.
    	return this.id + ContactListStore.DELIMITER + this.nick + ContactListStore.DELIMITER + this.group;
    }
}
