/*
 * Loads the user's settings from a single record at startup and writes them back on save, in one
 * fixed binary layout. The constructor only sets the configured flag when a stored record was read
 * in full. That flag tells the first-run setup whether it must run.
 */
package garrara.clock;

import garrara.GlobalTime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The user's settings, kept in a record store.
 */
public class Preferences {
	private static final String STORE_NAME = "GlobalTime";
	
	private GlobalTime app;
	private boolean configured;
	
	public int localCity;
	public long timeOffset;
	public int localCursorX, localCursorY;
	
	public Preferences(GlobalTime app) {
		this.app = app;
		try {
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			try {
				if (store.getNumRecords() > 0) {
					// The store holds at most one record, id 1, and its fields are read in the
					// same order that save writes them: int, long, int, int.
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
					localCity = in.readInt();
					timeOffset = in.readLong();
					localCursorX = in.readInt();
					localCursorY = in.readInt();
					// Reached only when all four fields were read, so a short or failed read
					// leaves configured false and the fields at zero.
					configured = true;
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			// Unreadable: not configured, so the setup runs again
		}
	}
	
	/**
	 * Whether the first-run setup has been saved.
	 */
	public boolean isConfigured() {
		return configured;
	}
	
	public void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(localCity);
			out.writeLong(timeOffset);
			out.writeInt(localCursorX);
			out.writeInt(localCursorY);
			byte[] data = bytes.toByteArray();
			
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			try {
				// The first save adds the record, which becomes id 1 in a new store, and later
				// saves overwrite it.
				if (store.getNumRecords() > 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
			// Set only after the record is written and the store closed, so a failed save leaves
			// the flag as it was.
			configured = true;
		} catch (Exception ex) {
			app.showError(ex);
		}
	}
}
