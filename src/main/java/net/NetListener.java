/*
 * Gives each network event callback an empty body, so a subclass overrides just the events it
 * cares about and ignores the rest; contact, group, message, connection and credit events all
 * arrive through these methods.
 */
package net;

import core.ContactListElement;
import core.ContactListGroup;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class NetListener {

	public void availableTransportList(Hashtable t) {}
	
	public void connectionSuccessful(char transportID, byte imtoken, String backToken) {} 
	
	public void connectionFailed(char transportID, String error) {}
	
	public void contactListElementReceived(ContactListElement e) {}
	
	public void statusChanged(ContactListElement cle) {}
	
	public void messageReceived(ContactListElement cle, String text, Image image) {}
	
	public void errorOccured(String error) {}
	
	public void contactDeleted(ContactListElement elem) {}
	
	public void contactListGroupReceived(ContactListGroup g) {}
	
	public void contactListGroupDeleted(ContactListGroup g) {}

	
	public void smsPlusCreditChecked(String senderID, String credit, boolean isSuccess) {}
	
	public void smsPlusStatusChecked(String senderID, String shortTitle) {}
	
	public void smsPlusPriceReceived(String senderID, String price) {}
}
