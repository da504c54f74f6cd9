/*
 * Persists the app's settings in MIDP record stores. Per-transport settings live in a store named
 * by appending the transport char, one record per key: plain values as one UTF string
 * "key\nvalue", ISerializable values as a UTF key followed by a serialized object. Each typed
 * accessor loads the whole table with loadTransportSettings, changes one key and hands the table
 * back to saveTransportSettings, which keeps matching records and rewrites the rest. Global flags
 * sit at fixed record ids in a shared store that initRMS fills with defaults, and registration
 * state uses record 1 of its own store. Record-store failures are swallowed inside each method,
 * which then returns a default.
 */
package util;

import core.IMLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import net.TransportManager;

import util.ru.danykey.mserial.ISerializable;
import util.ru.danykey.mserial.ObjectInputStream;
import util.ru.danykey.mserial.ObjectOutputSream;

import visual.SettingsDialog;

/**
 * One shared instance comes from getInstance; each method opens, uses and closes its record store
 * within the call, so no store handle stays open between calls.
 */
public class SettingsManager {
	/**
	 * Store holding the registration status at record 1, used by isRegister and setRegisterStatus.
	 */
	public static final String IM_SETTINGS_SAR_REG = "im_lite_settings_sar";

	/**
	 * Prefix of the per-transport stores; the transport char is appended, so each transport gets
	 * its own store.
	 */
	private static final String TRANSPORT_SETTINGS_RECORD_STORE_NAME = "im_tr_settings";
	public static final int INSTALLATION_ID_LENGHT = 15;
	/**
	 * Separator between key and value in plain records; readers split at its first occurrence, so
	 * a key must not contain it while a value may.
	 */
	private static final String DIVIZOR = "\n";
	private static final String CLE_HASH = "cleHash";
	private static final String CL = "cl";
	private static SettingsManager instance = null;
	/**
	 * Set by saveInstId before it writes the record.
	 */
	private String instID = null;
	/**
	 * Set to true by initRMS when it creates the launch-state record.
	 */
	public static boolean firstRun = false;

	private SettingsManager() {
	}

	/**
	 * Creates the instance on first call and returns the same one afterwards.
	 */
	public static SettingsManager getInstance() {
		if (null == instance) {
			instance = new SettingsManager();
		}
		return instance;
	}

	/**
	 * Read-modify-write: the full table is loaded so saveTransportSettings keeps every other key
	 * of the transport.
	 */
	public void saveCL(char transport, ContactListStore cls) {
		Hashtable settings = loadTransportSettings(transport);
		settings.put(CL, cls);
		saveTransportSettings(transport, settings);
	}

	/**
	 * Returns null when no cl entry is stored or the transport's store doesn't exist.
	 */
	public ContactListStore loadCL(char transport) {
		Hashtable settings = loadTransportSettings(transport);
		ContactListStore clStore = null;
		if (settings.containsKey(CL)) {
			clStore = (ContactListStore) settings.get(CL);
		}
		return clStore;
	}

	public void saveCleHash(char transport, String hash) {
		Hashtable settings = loadTransportSettings(transport);
		settings.put(CLE_HASH, hash);
		saveTransportSettings(transport, settings);
	}

	/**
	 * Returns an empty string when no hash is stored.
	 */
	public String loadCleHash(char transport) {
		Hashtable settings = loadTransportSettings(transport);
		String hashStr = "";
		if (settings.containsKey(CLE_HASH)) {
			hashStr = (String) settings.get(CLE_HASH);
		}
		return hashStr;
	}

	/**
	 * Stored as decimal text, e.g. status 3 becomes "3" and -2 becomes "-2".
	 */
	public void savePrevStatus(char transport, byte status) {
		Hashtable settings = loadTransportSettings(transport);
		settings.put("pstatus", "" + status);
		saveTransportSettings(transport, settings);
	}

	/**
	 * Returns -1 both when nothing is stored and when the text doesn't parse; parsed ints are
	 * narrowed to a byte, so "300" yields 44.
	 */
	public byte getPrevStatus(char transport) {
		Hashtable settings = loadTransportSettings(transport);
		if (settings.containsKey("pstatus")) {
			byte status = -1;

			try {
				status = (byte) Integer.parseInt((String) settings
						.get("pstatus"));
			} catch (NumberFormatException e) {
			}
			return status;
		}
		return -1;
	}

	/**
	 * Removes every newline, then trims, e.g. "hi\nthere \n" becomes "hithere " and then
	 * "hithere".
	 */
	public void savePSM(char transport, String psm) {
		Hashtable settings = loadTransportSettings(transport);

		while (psm.indexOf('\n') != -1) {
			psm = psm.substring(0, psm.indexOf('\n'))
					+ psm.substring(psm.indexOf('\n') + 1);
		}
		settings.put("psm", psm.trim());
		saveTransportSettings(transport, settings);
	}

	/**
	 * Falls back to the localized default text when no psm key is stored.
	 */
	public String getPSM(char transport) {
		Hashtable settings = loadTransportSettings(transport);
		return settings.containsKey("psm") ? (String) settings.get("psm")
				: ResourceManager.instance.getString(ResourceManager.DEFAULT_PSM_TEXT);
	}

	/**
	 * Makes the store match the table with few rewrites: records whose key and value equal an
	 * entry are kept and that entry is removed from the table, all other records are deleted, and
	 * the remaining entries are added as new records. The caller's table is therefore modified. An
	 * empty table deletes every record but keeps the store.
	 */
	public void saveTransportSettings(char transport, Hashtable settings) {
		RecordStore rs = null;

		try {

			rs = RecordStore.openRecordStore(TRANSPORT_SETTINGS_RECORD_STORE_NAME
					+ transport, true);

			// A snapshot enumeration (keepUpdated false), so deleting records while walking it
			// doesn't disturb the walk.
			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			if (settings.size() > 0) {
				while (re.hasNextElement()) {
					int id = re.nextRecordId();
					byte[] bt = rs.getRecord(id);

					ByteArrayInputStream wb = new ByteArrayInputStream(bt);
					DataInputStream dis = new DataInputStream(wb);
					String key = null;
					Object value = null;

					try {
						// A plain record holds one UTF string; if the bytes end before it is
						// complete, the record is taken as an object record and decoded again from
						// the start.
						String prevStr = dis.readUTF();

						key = prevStr.substring(0, prevStr.indexOf(DIVIZOR));
						value = prevStr
								.substring(prevStr.indexOf(DIVIZOR) + 1);
					} catch (EOFException eof) {
						ObjectInputStream ois = new ObjectInputStream(
								new ByteArrayInputStream(bt));
						key = ois.readUTF();
						value = ois.readObject();
						ois.close();
					}

					// Plain values come back as String, so an entry matches only if it equals that
					// text, e.g. a stored "3" matches the "3" from savePrevStatus.
					if (settings.containsKey(key)
							&& settings.get(key).equals(value)) {
						// Removing the entry stops it from being written again below, so the
						// existing record stays as it is.
						settings.remove(key);
					} else {
						rs.deleteRecord(id);
					}
				}

				String key;
				Object value;

				for (Enumeration e = settings.keys(); e.hasMoreElements();) {
					ByteArrayOutputStream wos = new ByteArrayOutputStream();
					key = (String) e.nextElement();
					value = settings.get(key);

					// Object values go through the mserial stream as key then object; anything
					// else is written as key, divider and its toString text in one UTF string,
					// which writeUTF rejects above 65535 encoded bytes, ending the save through
					// the outer catch.
					if (value instanceof ISerializable) {

						ObjectOutputSream oos = new ObjectOutputSream(wos);
						oos.writeUTF(key);
						oos.writeObject(value);
						oos.flush();
						oos.close();
					} else {
						DataOutputStream dos = new DataOutputStream(wos);
						dos.writeUTF(key + DIVIZOR + value);
					}

					rs.addRecord(wos.toByteArray(), 0, wos.toByteArray().length);
				}

			} else {
				while (re.hasNextElement()) {
					rs.deleteRecord(re.nextRecordId());
				}
			}

		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Rebuilds the table from every record, decoding each like saveTransportSettings does; the
	 * store is opened without create, so a missing store yields an empty table. If two records
	 * share a key, the one enumerated later wins.
	 */
	public Hashtable loadTransportSettings(char transport) {

		RecordStore rs = null;

		Hashtable hTable = new Hashtable();
		try {
			rs = RecordStore.openRecordStore(TRANSPORT_SETTINGS_RECORD_STORE_NAME +
					transport, false);

			RecordEnumeration re = rs.enumerateRecords(null, null, false);

			if (re.numRecords() > 0) {
				while (re.hasNextElement()) {
					byte[] ba = re.nextRecord();
					ByteArrayInputStream ra = new ByteArrayInputStream(ba);
					DataInputStream dos = new DataInputStream(ra);

					try {
						String prevString = dos.readUTF();

						// Key is the text before the first divider, value the rest as a String,
						// e.g. "login\nabc" gives login -> "abc".
						hTable.put(
								prevString.substring(0,
						prevString.indexOf(DIVIZOR)),
						prevString.substring(
								prevString.indexOf(DIVIZOR) + 1));

					} catch (EOFException eof) {
						ObjectInputStream ois = new ObjectInputStream(
								new ByteArrayInputStream(ba));
						String key = ois.readUTF();
						Object value = ois.readObject();
						ois.close();
						hTable.put(key, value);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}

		return hTable;
	}

	/**
	 * True only if the store exists, holds at least one record, and both login and password are
	 * present and non-empty; any exception counts as not configured.
	 */
	public boolean isTransportConfigured(char c) {

		RecordStore rs = null;
		boolean isConfigured = true;

		try {
			rs = RecordStore.openRecordStore(TRANSPORT_SETTINGS_RECORD_STORE_NAME +
					c, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.numRecords() <= 0) {
				isConfigured = false;
			}

			// Opens the same store a second time while the handle above stays open until the
			// finally block.
			Hashtable ht = loadTransportSettings(c);

			if ("".equals(ht.get("password")) || null == ht.get("password")) {
				isConfigured = false;
			}
			if ("".equals(ht.get("login")) || null == ht.get("login")) {
				isConfigured = false;
			}
		} catch (Exception e) {
			isConfigured = false;
		} finally {
			try {
				if (null != rs) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		return isConfigured;
	}

	/**
	 * Reads the UTF id from record 3 of ImMIDPSettings; returns null when the store, record or
	 * string is missing or unreadable, whatever the field holds.
	 */
	public String getInstID() {
		String instID = this.instID;
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("ImMIDPSettings", false);
			byte[] b = rs.getRecord(3);
			ByteArrayInputStream rab = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(rab);
			instID = dis.readUTF();

		} catch (Exception e) {
			instID = null;

		} finally {
			try {
				if (null != rs) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}

		return instID;
	}

	/**
	 * Writes the id to record 3 and the flag to record 4; setRecord needs both ids to exist
	 * already, as initRMS creates them, or the write fails silently. The field is updated even if
	 * the write fails.
	 */
	public void saveInstId(String instId, boolean licenced) {
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(ba);

		ByteArrayOutputStream baBool = new ByteArrayOutputStream();
		DataOutputStream dosBool = new DataOutputStream(baBool);

		RecordStore rs = null;
		instID = instId;

		try {
			rs = RecordStore.openRecordStore("ImMIDPSettings", true);
			dos.writeUTF(instId);
			dosBool.writeBoolean(licenced);
			rs.setRecord(3, ba.toByteArray(), 0, ba.toByteArray().length);
			rs.setRecord(4, baBool.toByteArray(), 0, baBool.toByteArray().length);
		} catch (Exception e) {

		} finally {
			try {
				if (null != rs) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads record 4 as a boolean; false when it is absent or unreadable.
	 */
	public boolean isInstLicenced() {
		RecordStore rs = null;
		boolean licenced = false;

		try {
			rs = RecordStore.openRecordStore("ImMIDPSettings", false);
			byte[] b = rs.getRecord(4);
			ByteArrayInputStream rab = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(rab);
			licenced = dis.readBoolean();

		} catch (Exception e) {

		} finally {
			try {
				if (null != rs) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		return licenced;
	}

	/**
	 * Overwrites an existing record with the 4-byte big-endian int; an id that doesn't exist
	 * leaves the store unchanged.
	 */
	public static void setRMSFlag(int flag, int recordId) {

		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(ba);

		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("ImMIDPSettings", true);
			dos.writeInt(flag);
			rs.setRecord(recordId, ba.toByteArray(), 0, ba.toByteArray().length);
		} catch (Exception e) {
		} finally {
			try {
				if (null != rs) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads the first 4 bytes of the record as an int; 0 when the store or record is missing or
	 * shorter than 4 bytes, such as a 1-byte placeholder from initRMS.
	 */
	public static int getRMSFlag(int recordId) {
		RecordStore rs = null;
		int miscFlag = 0;

		try {
			rs = RecordStore.openRecordStore("ImMIDPSettings", false);
			byte[] b = rs.getRecord(recordId);
			ByteArrayInputStream rab = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(rab);
			miscFlag = dis.readInt();
		} catch (Exception e) {
		} finally {
			try {
				if (null != rs) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}

		return miscFlag;
	}

	/**
	 * Same as setRMSFlag but with an 8-byte long, read back by getLongRMSFlag.
	 */
	public static void setLongRMSFlag(long flag, int recordId) {
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(ba);

		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore("ImMIDPSettings", true);
			dos.writeLong(flag);
			rs.setRecord(recordId, ba.toByteArray(), 0, ba.toByteArray().length);
		} catch (Exception e) {
		} finally {
			try {
				if (null != rs) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns 0 when the record is missing or holds fewer than 8 bytes.
	 */
	public static long getLongRMSFlag(int recordId) {
		RecordStore rs = null;
		long miscFlag = 0;

		try {
			rs = RecordStore.openRecordStore("ImMIDPSettings", false);
			byte[] b = rs.getRecord(recordId);
			ByteArrayInputStream rab = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(rab);
			miscFlag = dis.readLong();
		} catch (Exception e) {
		} finally {
			try {
				if (null != rs) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}

		return miscFlag;
	}

	/*
	 * RMS settings record ids: 3 Instance ID, 4 Is instance licenced, 6 First
	 * run flag, 7 TCP/IP flag (1 on MIDP 2, else 0), 11 HISTORY_MAX_MESSAGE,
	 * 20 Current volume level. Missing records up to id 21 are created with
	 * their default values.
	 */
	public static void initRMS() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("ImMIDPSettings", true);
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ba);
			// RMS ids start at 1 and rise by one per add, so with n records and no deletions the
			// next add gets id n+1. Each pass adds a 1-byte placeholder, then writes the default
			// for id i, which exists by then: on an empty store pass 0 creates id 1, pass 1
			// creates id 2 and fills id 1. Defaults thus reach ids from n up to NUM_OF_RECORDS.
			int lastRecord = rs.getNumRecords();
			for (int i = lastRecord; i <= SettingsDialog.NUM_OF_RECORDS; i++) {
				rs.addRecord(new byte[1], 0, 1);

				if (i == SettingsDialog.CONNECTION_TYPE_ID) {
					ba = new ByteArrayOutputStream();
					dos = new DataOutputStream(ba);
					// MIDP 2 devices default to TCP/IP on, and SettingsDialog.tcpip is set to
					// match what is stored.
					if (IMLoader.getInstance().midpVersion == 2) {
						dos.writeInt(1);
						SettingsDialog.tcpip = true;
					} else {
						dos.writeInt(0);
						SettingsDialog.tcpip = false;
					}
					rs.setRecord(SettingsDialog.CONNECTION_TYPE_ID, ba.toByteArray(), 0, ba.toByteArray().length);
				} else if (i == SettingsDialog.SHOW_ALERT_ID) {
					ba = new ByteArrayOutputStream();
					dos = new DataOutputStream(ba);
					if (IMLoader.getInstance().midpVersion == 2) {
						dos.writeInt(1);
					} else {
						dos.writeInt(0);
					}
					rs.setRecord(SettingsDialog.SHOW_ALERT_ID, ba.toByteArray(), 0, ba.toByteArray().length);

				} else if (i == SettingsDialog.HISTORY_MAX_MESSAGE_ID) {
					ba = new ByteArrayOutputStream();
					dos = new DataOutputStream(ba);
					dos.writeInt(SettingsDialog.HISTORY_MAX_MESSAGE);
					rs.setRecord(SettingsDialog.HISTORY_MAX_MESSAGE_ID, ba.toByteArray(), 0, ba.toByteArray().length);

				} else if (i == SettingsDialog.SETTINGS_VIEW_ID) {
					ba = new ByteArrayOutputStream();
					dos = new DataOutputStream(ba);
					dos.writeInt(0);
					rs.setRecord(SettingsDialog.SETTINGS_VIEW_ID, ba.toByteArray(), 0, ba.toByteArray().length);

				} else if (i == SettingsDialog.LAUNCH_STATE_ID) {
					// Reaching this id means the store did not yet have this record, which marks a
					// first run.
					firstRun = true;
					ba = new ByteArrayOutputStream();
					dos = new DataOutputStream(ba);
					dos.writeInt(0);
					rs.setRecord(SettingsDialog.LAUNCH_STATE_ID, ba.toByteArray(), 0, ba.toByteArray().length);
				} else if (i == SettingsDialog.SOUND_NUM_ID) {
					ba = new ByteArrayOutputStream();
					dos = new DataOutputStream(ba);
					dos.writeInt(0);
					rs.setRecord(SettingsDialog.SOUND_NUM_ID, ba.toByteArray(), 0, ba.toByteArray().length);
				} else if (i == SettingsDialog.SORTING_TYPE_ID) {
					ba = new ByteArrayOutputStream();
					dos = new DataOutputStream(ba);
					dos.writeInt(0);
					rs.setRecord(SettingsDialog.SORTING_TYPE_ID, ba.toByteArray(), 0, ba.toByteArray().length);
				} else if (i == SettingsDialog.VIBRATION_MODE_ID) {
					ba = new ByteArrayOutputStream();
					dos = new DataOutputStream(ba);
					dos.writeInt(1);
					rs.setRecord(SettingsDialog.VIBRATION_MODE_ID, ba.toByteArray(), 0, ba.toByteArray().length);
				} else if (i == SettingsDialog.ENABLE_GROUPS_ID) {
					ba = new ByteArrayOutputStream();
					dos = new DataOutputStream(ba);
					dos.writeInt(1);
					rs.setRecord(SettingsDialog.ENABLE_GROUPS_ID, ba.toByteArray(), 0, ba.toByteArray().length);
				} else if (i == SettingsDialog.UPDATE_DISPLAY_TIME_ID) {
					ba = new ByteArrayOutputStream();
					dos = new DataOutputStream(ba);
					// Stored as 8-byte longs, matching getLongRMSFlag.
					dos.writeLong(0);
					rs.setRecord(SettingsDialog.UPDATE_DISPLAY_TIME_ID, ba.toByteArray(), 0, ba.toByteArray().length);
				} else if (i == SettingsDialog.WASUPDATED_ID) {
					ba = new ByteArrayOutputStream();
					dos = new DataOutputStream(ba);
					dos.writeLong(0);
					rs.setRecord(SettingsDialog.WASUPDATED_ID, ba.toByteArray(), 0, ba.toByteArray().length);
				} else if (i == SettingsDialog.VOLUME_ID) {
					ba = new ByteArrayOutputStream();
					dos = new DataOutputStream(ba);
					// Volume is written as a single byte rather than an int.
					dos.writeByte(SettingsDialog.volume);
					rs.setRecord(SettingsDialog.VOLUME_ID, ba.toByteArray(), 0, ba.toByteArray().length);
				} else if (i == SettingsDialog.RECEIVE_MSG_FROM_NOT_CL_USERS) {
					ba = new ByteArrayOutputStream();
					dos = new DataOutputStream(ba);
					dos.writeInt(1);
					rs.setRecord(SettingsDialog.RECEIVE_MSG_FROM_NOT_CL_USERS, ba.toByteArray(), 0, ba.toByteArray().length);
				}

			}
			ba.close();
			dos.close();
		} catch (Exception e) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes the settings store of each listed transport; a failure on one, such as a missing
	 * store, is swallowed so the rest are still tried. ImMIDPSettings and the registration store
	 * are untouched.
	 */
	public void wipeUserInfo() {
		Character[] charArray = {
				TransportManager.TRANSPORT_MSN,
				TransportManager.TRANSPORT_ICQ,
				TransportManager.TRANSPORT_AOL,
				TransportManager.TRANSPORT_JBR,
				TransportManager.TRANSPORT_YAH,
				TransportManager.TRANSPORT_GGL,
				TransportManager.TRANSPORT_TRL,
				TransportManager.TRANSPORT_MYS,
				TransportManager.TRANSPORT_SMS};
		for (int i = 0; i < charArray.length; i++) {
			try {
				RecordStore.deleteRecordStore(TRANSPORT_SETTINGS_RECORD_STORE_NAME +
						charArray[i]);
			} catch (Throwable t) {
			}
		}
	}

	public boolean isRegister() {
		RecordStore rs = null;
		boolean isRegister = false;

		try {
			// Opening with create makes the store if absent, in which case record 1 is missing and
			// the result is false.
			rs = RecordStore.openRecordStore(IM_SETTINGS_SAR_REG, true);
			byte[] b = rs.getRecord(1);
			ByteArrayInputStream rab = new ByteArrayInputStream(b);
			DataInputStream dis = new DataInputStream(rab);
			isRegister = dis.readBoolean();
			rs.closeRecordStore();
		} catch (Exception e) {
		} finally {
			try {
				if (null != rs) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		return isRegister;
	}

	/**
	 * Writes the boolean to record 1. If that fails, e.g. on a fresh store without record 1,
	 * placeholders are added until an add returns id 1, which on an empty store is the first add,
	 * and the write is retried.
	 */
	public void setRegisterStatus(boolean status) {
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(ba);

		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(IM_SETTINGS_SAR_REG, true);
			dos.writeBoolean(status);
			int lastRecord = 0;
			try {
				rs.setRecord(1, ba.toByteArray(), 0, ba.toByteArray().length);
			} catch (RecordStoreException e) {
				try {
					while (lastRecord != 1) {
						lastRecord = rs.addRecord(new byte[1], 0, 1);
					}
					rs.setRecord(1, ba.toByteArray(), 0, ba.toByteArray().length);
				} catch (Exception ecx) {
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (null != rs) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}
}
