/*
 * Binds the shared transfer upgrade to the uploadinfotable table; backup, restore and server_id
 * remapping all come from TransferDatabase.
 */
package com.zendavel.common.sqldatabase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Upload tasks across the transfer status upgrade: their server_id is moved from the server's row
 * id to its unique id.
 */
public class UploadDatabase extends TransferDatabase {

	/** serverData: one entry per server with its "_id" and "unique_id". */
	public UploadDatabase(ArrayList<HashMap<String, Object>> serverData) {
		super("uploadinfotable", serverData);
	}
}
