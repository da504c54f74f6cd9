/*
 * Keeps a static name-to-Image table that is filled once and then read by lookup methods.
 * loadStatusImages loads each transport's status-6 image. organizeImages then loads statuses 1 to
 * 5 for seven transports, maps statuses that lack their own artwork to another status, and adds
 * connecting icons, the unread-message icon, arrows and smileys. Status keys are
 * "st_<status>_tr_<transport>" and connecting keys are "_tr_<transport>_connecting". Lookups
 * return null for anything not loaded.
 */
package util;

import core.ContactListElement;
import core.IMLoader;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import net.TransportManager;

/**
 * Caches frequently used images and picks the image matching a contact's
 * current status, transport, etc.
 */
public class ImageStore {
	
	private static Hashtable images = new Hashtable();
	/**
	 * Set only at the end of organizeImages, so if that method throws first the flag stays false
	 * and the next loadStatusImages call runs again.
	 */
	private static boolean loaded = false;

	/**
	 * Any load failure returns null; put leaves such an image out of the cache, so lookups then
	 * yield null instead of failing.
	 */
	public static Image createImage(String path) {
		
		Image img = null;
		
		try {
			img = Image.createImage(path);
		} catch (IOException e) {
		} catch (Exception e) {
		}
		
		return img;
	}
	
	private static void put(String key, Image image) {
		if (image != null) images.put(key, image);
	}
	
	public static Image getImageByStatus(ContactListElement elm){
		
		if(null == elm) return null;
		
		// An unread message overrides the status icon for that contact.
		if(IMLoader.getInstance().getMessageManager().hasUnreadMessages(elm)){
			return (Image) images.get("unread_message");
		}else{
			return (Image) images.get("st_" + elm.getStatus() + "_tr_" + elm.getTransport());
		}
	}
	
	public static Image getStatusImage(char transport, byte status){

        return (Image) images.get("st_" + status + "_tr_" + transport);
	}
	
	public static Image getConnectingImage(char transport){

        return (Image) images.get("_tr_" + transport + "_connecting");
	}

	public static void loadStatusImages() {
		
		if(loaded) return;
		
		loadStatusImage(TransportManager.TRANSPORT_AOL, (byte) 6);
		loadStatusImage(TransportManager.TRANSPORT_ICQ, (byte) 6);
		loadStatusImage(TransportManager.TRANSPORT_MSN, (byte) 6);
		loadStatusImage(TransportManager.TRANSPORT_YAH, (byte) 6);
		loadStatusImage(TransportManager.TRANSPORT_GGL, (byte) 6);
		loadStatusImage(TransportManager.TRANSPORT_SMS, (byte) 6);
		loadStatusImage(TransportManager.TRANSPORT_MYS, (byte) 6);
		loadStatusImage(TransportManager.TRANSPORT_JBR, (byte) 6);
        // Any exception from organizeImages is swallowed, and the images put before it stay
        // cached.
        try{
        	ImageStore imgStore = new ImageStore();
        	imgStore.organizeImages();
        } catch(Exception e){}
	}
	
	public void organizeImages() {
		
		Vector trs = new Vector();
		
		trs.addElement(TransportManager.TRANSPORT_MSN);
		trs.addElement(TransportManager.TRANSPORT_ICQ);
		trs.addElement(TransportManager.TRANSPORT_YAH);
		trs.addElement(TransportManager.TRANSPORT_GGL);
		trs.addElement(TransportManager.TRANSPORT_MYS);
		trs.addElement(TransportManager.TRANSPORT_AOL);
		trs.addElement(TransportManager.TRANSPORT_JBR);
		
		Vector statuses = new Vector();
	    
	    statuses.addElement(new Byte((byte) 1));
	    statuses.addElement(new Byte((byte) 2));
	    statuses.addElement(new Byte((byte) 3));
	    statuses.addElement(new Byte((byte) 4));
	    statuses.addElement(new Byte((byte) 5));
		 
		for(int i = 0; i < statuses.size(); i++){
		
			byte st = ((Byte) statuses.elementAt(i)).byteValue();
			
			for(int j = 0; j < trs.size(); j++){
				
				Character tr = (Character) trs.elementAt(j);
				// status picks which image file is loaded while st stays the key, so a remapped
				// status reuses another status's image.
				byte status = st;
				
				if(tr == TransportManager.TRANSPORT_AOL || tr == TransportManager.TRANSPORT_MYS){ // these transports have fewer status images
		        	// Under this mapping, statuses without their own image show the image of
		        	// status 1. For example, AOL status 3 is stored as "st_3_tr_<tr>" too.
		        	if(st != 6 &&
		        	   st != 2 &&
		        	   st != 5){
		        		
		        		status = 1;
		        	}
		        } else if(tr == TransportManager.TRANSPORT_GGL){
		        	if(st == 5){
		                status = 1;
		            } else if(st == 4){
		            	status = 2;
		            }
		        }
				
				loadStatusImage(tr, status);
				// Reads back the image that loadStatusImage just put under the mapped status and
				// stores it under the original status; if that file failed to load, put stores
				// nothing.
				put("st_" + st + "_tr_" + tr, getStatusImage(tr.charValue(), status));
				
				// Runs only on the first status pass, so each transport's connecting icon is
				// loaded once.
				if(i == 0){
					put("_tr_" + tr + "_connecting", createImage("/" + TransportManager.getResourceName(tr) + "_conn.png"));
				}
			}
		}
		
		put("unread_message", createImage("/message.png"));
		put("arrow_right", createImage("/arr_right.png"));
		put("arrow_down", createImage("/arr_down.png"));
		
		put("smiley_amused", createImage("/amused.png"));
		put("smiley_sad", createImage("/sad.png"));
		put("smiley_wink", createImage("/wink.png"));
		put("smiley_ablush", createImage("/ablush.png"));
		put("smiley_crying", createImage("/crying.png"));
		put("smiley_tongueout", createImage("/tongueout.png"));
		put("smiley_laughing", createImage("/laughing.png"));
		put("smiley_surprised", createImage("/surprised.png"));
		put("smiley_wicked", createImage("/wicked.png"));
		
		loaded = true;
	}

	private static void loadStatusImage(Character transport, byte status) {

        // Status 4 uses the file suffix na in place of the protocol status text. The whole path is
        // lowercased, giving "/<resource>_na.png" for status 4.
        String str = ContactListElement.getProtocolStatus(status);

        if(status == 4){
        	str = "na";
        }

        String path = ("/" + TransportManager.getResourceName(transport) + "_" + str).toLowerCase();

        put("st_" + status + "_tr_" + transport, createImage(path + ".png"));
    }
	
	public static Image getImage(String name){
		return (Image) images.get(name);
	}
}
