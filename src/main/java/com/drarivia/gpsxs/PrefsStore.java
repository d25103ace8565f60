/*
 * A singleton that keeps string preferences in a Hashtable. The table is filled from record 1 of
 * the "Prefs" record store when the instance is first created and written back only by
 * saveRecords. The record holds an int count followed by that many UTF key and value pairs. Every
 * method that touches the table is synchronized on the instance.
 */
package com.drarivia.gpsxs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class PrefsStore {

	private static PrefsStore instance = null;

	/**
	 * Returns null for an unknown key; arrays stored through putStringArray come back as one
	 * comma-joined String.
	 */
	synchronized Object getValue(String key) {
		return values.get(key);
	}

	/**
	 * The class lock ensures that concurrent first calls share one instance; because the
	 * constructor loads the store, record store errors surface from the first getInstance.
	 */
	public static synchronized PrefsStore getInstance() {
		if (instance == null) {
			instance = new PrefsStore();
		}
		return instance;
	}

	private Hashtable values;
	private boolean dirty;

	private PrefsStore() {
		values = new Hashtable();
		loadRecords();
	}

	/**
	 * Creates the store if it is missing. When it is empty, an empty record is added so that
	 * record 1 exists, because saveRecords opens without create and overwrites record 1.
	 */
	private synchronized void loadRecords() {
		DataInputStream dis = null;
		RecordStore recordStore = null;
		dirty = false;
		values.clear();
		try {
			recordStore = RecordStore.openRecordStore("Prefs", true);
			if (recordStore.getNumRecords() != 0) {
				byte[] data = recordStore.getRecord(1);
				if (data != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					dis = new DataInputStream(bais);
					// Example: a record holding count 1, then "user", then "bob" yields the one
					// entry user=bob; a count of 0 leaves the table empty.
					int size = dis.readInt();
					while (size-- > 0) {
						String key = dis.readUTF();
						String value = dis.readUTF();
						values.put(key, value);
					}
				}
			} else {
				recordStore.addRecord(null, 0, 0);
			}
		} catch (Throwable t) {
			// The finally block still closes the stream and the store before the error leaves the
			// constructor.
			throw rethrow(t);
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (Exception e) {
				}
			}
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	public final synchronized void saveRecords(boolean force) {
		RecordStore recordStore = null;
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			dos = new DataOutputStream(baos);
			dos.writeInt(values.size());
			Enumeration keys = values.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				// Pairs are written in Hashtable enumeration order; loading does not depend on
				// that order.
				String value = values.get(key).toString();
				dos.writeUTF(key);
				dos.writeUTF(value);
			}
			byte[] data = baos.toByteArray();
			// Fails if the store does not exist; it was created by loadRecords when the instance
			// was built.
			recordStore = RecordStore.openRecordStore("Prefs", false);
			recordStore.setRecord(1, data, 0, data.length);
		} catch (Throwable t) {
			throw rethrow(t);
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (Exception e) {
				}
			}
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	public final synchronized boolean putString(String name, String value) {
		if (name != null && value != null) {
			try {
				values.put(name, value);
			} catch (Throwable t) {
				GPSXS.log("name=" + name + ", value=" + value);
				t.printStackTrace();
			}
			dirty = true;
			return true;
		} else {
			return false;
		}
	}

	public final synchronized boolean putStringArray(String n, String[] v) {
		if (n != null && v != null) {
			try {
				// the record store keeps strings: the elements as one comma separated list
				StringBuffer list = new StringBuffer();
				for (int i = 0; i < v.length; i++) {
					// Example: {"a","b","c"} is stored as "a,b,c", and an empty array as "".
					list.append(i == 0 ? "" : ",").append(v[i]);
				}
				values.put(n, list.toString());
			} catch (Throwable t) {
				GPSXS.log("name=" + n + ", value=" + v);
				t.printStackTrace();
			}
			dirty = true;
			return true;
		} else {
			return false;
		}
	}

	// passes record store and I/O errors on without declaring them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to the inferred T lets a checked throwable leave without a throws
		// clause; callers write "throw rethrow(t)" so the compiler treats the catch block as
		// ending there.
		throw (T) thrown;
	}

}
