package com.zendavel.common.qtshttpapi.loginmanager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.common.R;
import com.zendavel.common.sqldatabase.DownloadDatabase;
import com.zendavel.common.sqldatabase.DownloadDatabaseManager;
import com.zendavel.common.sqldatabase.GlobalValueDatabaseManager;
import com.zendavel.common.sqldatabase.OfflineFileInfoDatabase;
import com.zendavel.common.sqldatabase.OfflineFileInfoDatabaseManager;
import com.zendavel.common.sqldatabase.ServerListDatabaseManager;
import com.zendavel.common.sqldatabase.UploadDatabase;
import com.zendavel.common.sqldatabase.UploadDatabaseManager;
import com.zendavel.common.util.DialogManager;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.shareserverinfo.ShareServerProfileCallback;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServerController implements ShareServerProfileCallback {
	/**
	 * These three are static, so every instance shares them, while the synchronized getters below
	 * lock only the instance they are called on.
	 */
	private static int securityStatus = 0;
	private static boolean inited = false;
	private static boolean initing = false;
	private boolean usingDatabase;
	private String databaseName;
	private int databaseVersion;
	private Context context;
	// Sorts servers by modified time, newest first
	class DateModifiedComparator implements Comparator<Object> {
		public int compare(Object o1, Object o2) {
			Server it1 = (Server) o1;
			Server it2 = (Server) o2;
			String s1 = it1.getModifiedTime();
			String s2 = it2.getModifiedTime();
			// The arguments are swapped to sort in descending order. The order comes from
			// comparing lowercase strings, so it follows time order only if the stored times sort
			// that way as text, and a null time throws.
			return s2.toLowerCase().compareTo(s1.toLowerCase());
		}
	}
	private boolean onDowngradeDatabaseVersionForXML() {
		boolean downgradeSuccess = false;
		int currentDatabaseVersion = 5;
		
		try {
			setDatabaseVersion(Integer.toString(currentDatabaseVersion));
			// Success is set before the dialog, so an exception from it does not change the
			// result.
			downgradeSuccess = true;
			String appName = getAppName();
			DialogManager.showMessageDialog(context, appName, String.format(context.getString(R.string.the_existing_connection_cannot_be_used_in_this_version), appName));
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return downgradeSuccess;
	}
	
	private boolean onUpgradeTransferStatusVersion() {
		boolean upgradeSuccess = false;
		ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);
		GlobalValueDatabaseManager globalValueDB = new GlobalValueDatabaseManager(context, databaseName, null, databaseVersion);
		
		try {
			int serverListNum = serverListDBManager.getServerListDataCount();
			if(serverListNum > 0){
				// The download and upload upgrades both run on this one writable handle, and each
				// gets the same list of server unique IDs queried here.
				SQLiteDatabase db = serverListDBManager.getWritableDatabase();
				ArrayList<HashMap<String, Object>> arrayServerData = new ArrayList<HashMap<String, Object>>();
				serverListDBManager.queryAllServerUniqueID(db, arrayServerData);
				
				DebugLog.log("Download Database upgrade");
				DownloadDatabaseManager downloadDBManager = new DownloadDatabaseManager(context, databaseName, null, databaseVersion);
				int downloadListNum = downloadDBManager.getCount(null, null);
				if(downloadListNum > 0){
					ArrayList<HashMap<String, Object>> downloadListData = new ArrayList<HashMap<String, Object>>();
					DownloadDatabase downloadListDatabase = new DownloadDatabase(arrayServerData);
					if(downloadListDatabase.beforeUpgradeVersion(db, downloadListData)){
						downloadListDatabase.afterUpgradeVersion(db, downloadListData);
					}
				}
				
				DebugLog.log("Upload Database upgrade");
				UploadDatabaseManager uploadDBManager = new UploadDatabaseManager(context, databaseName, null, databaseVersion);
				int uploadListNum = uploadDBManager.getCount(null, null);
				if(uploadListNum > 0){
					ArrayList<HashMap<String, Object>> uploadListData = new ArrayList<HashMap<String, Object>>();
					UploadDatabase uploadListDatabase = new UploadDatabase(arrayServerData);
					if(uploadListDatabase.beforeUpgradeVersion(db, uploadListData)){
						uploadListDatabase.afterUpgradeVersion(db, uploadListData);
					}
				}
				db.close();
			}
			
			// The transfer status version is recorded even when there are no servers, so an empty
			// server list still counts as a successful upgrade.
			if(globalValueDB != null){
				globalValueDB.updateTransferStatusVersion(1);
			}
			upgradeSuccess = true;
		}catch(Exception e) {
			DebugLog.log(e);
		}

		// Closed after the try, so both managers are released whether or not the upgrade threw.
		serverListDBManager.close();
		globalValueDB.close();
		return upgradeSuccess;
	}
	
	/**
	 * Writes the same transfer status version as the upgrade path, then tells the user the
	 * existing connection cannot be used in this version.
	 */
	private boolean onDowngradeTransferStatusVersion() {
		DebugLog.log("onDowngradeTransferStatusVersion()");
		boolean downgradeSuccess = false;
		GlobalValueDatabaseManager globalValueDB = new GlobalValueDatabaseManager(context, databaseName, null, databaseVersion);
		
		try {
			if(globalValueDB != null){
				globalValueDB.updateTransferStatusVersion(1);
			}
			// Success is set before the dialog, so an exception while showing it still returns
			// true.
			downgradeSuccess = true;
			String appName = getAppName();
			DialogManager.showMessageDialog(context, appName, String.format(context.getString(R.string.the_existing_connection_cannot_be_used_in_this_version), appName));
		} catch (Exception e) {
			DebugLog.log(e);
		}
		globalValueDB.close();
		return downgradeSuccess;
	}
	
	/**
	 * Without the database store there is nothing to upgrade, and false is returned.
	 */
	private boolean onUpgradeOfflineFileInfoDatabaseVersion() {
		boolean upgradeSuccess = false;
		
		if (usingDatabase) {
			upgradeSuccess = onUpgradeOfflineFileInfoDatabaseVersionForDB();
		}
		
		return upgradeSuccess;
	}
	
	private boolean onUpgradeOfflineFileInfoDatabaseVersionForDB() {
		DebugLog.log("onUpgradeOfflineFileInfoDatabaseVersion()");
		boolean upgradeSuccess = false;
		// These open with fixed versions rather than databaseVersion.
		OfflineFileInfoDatabaseManager offlineFileInfoDBManager = new OfflineFileInfoDatabaseManager(context, databaseName, null, 1);
		GlobalValueDatabaseManager globalValueDB = new GlobalValueDatabaseManager(context, databaseName, null, 4);
		
		try {
			int fileInfoNum = offlineFileInfoDBManager.getCount(null);
			
			if(fileInfoNum > 0){
				SQLiteDatabase db = offlineFileInfoDBManager.getWritableDatabase();
				ArrayList<HashMap<String, Object>> arrayServerData = new ArrayList<HashMap<String, Object>>();
				OfflineFileInfoDatabase offlineFileInfoDB = new OfflineFileInfoDatabase();
				
				if(offlineFileInfoDB.beforeUpgradeVersion(db, arrayServerData)){
					offlineFileInfoDB.afterUpgradeVersion(db, arrayServerData);
				}
				db.close();
			}
			
			if(globalValueDB != null){
				globalValueDB.updateDatabaseVersion(1);
			}
			upgradeSuccess = true;
		} catch(Exception e) {
			DebugLog.log(e);
		} 
		
		globalValueDB.close();
		return upgradeSuccess;
	}
	
	/**
	 * Without the database store nothing is written, and false is returned.
	 */
	private boolean onDowngradeOfflineFileInfoDatabaseVersion() {
		boolean downgradeSuccess = false;
		
		if (usingDatabase) {
			downgradeSuccess = onDowngradeOfflineFileInfoDatabaseVersionForDB();
		}
		
		return downgradeSuccess;
	}
	
	private boolean onDowngradeOfflineFileInfoDatabaseVersionForDB() {
		DebugLog.log("onDowngradeOfflineFileInfoDatabaseVersionForDB()");
		boolean downgradeSuccess = false;
		GlobalValueDatabaseManager globalValueDB = new GlobalValueDatabaseManager(context, databaseName, null, 4);
		
		try {
			if(globalValueDB != null){
				globalValueDB.updateDatabaseVersion(1);
			}
			downgradeSuccess = true;
			String appName = getAppName();
			DialogManager.showMessageDialog(context, appName, String.format(context.getString(R.string.the_existing_connection_cannot_be_used_in_this_version), appName));
		} catch (Exception e) {
			DebugLog.log(e);
		} 
		
		globalValueDB.close();
		return downgradeSuccess;
	}
	
	/**
	 * Rewrites gloable.xml so that its root holds a databaseVersion element with the given text.
	 * An empty read builds a new document with a gloableValue root. Returns true only if the write
	 * reports success; any exception returns false.
	 */
	private boolean setDatabaseVersion(String version) {
		boolean write = false;
		
		try {
			Document document = null;
			Element gloableNode = null;
			NodeList databaseVersionNodeList = null;
			Element databaseVersionNode = null;
			
			String xmlString = FileController.read(context, "gloable.xml");
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			InputSource inStream = new InputSource();
			
			if (xmlString.length() > 0) {
				inStream.setCharacterStream(new StringReader(xmlString));
				document = db.parse(inStream);
				gloableNode = document.getDocumentElement();
				
				databaseVersionNodeList = document.getElementsByTagName("databaseVersion");
				
				if (databaseVersionNodeList.getLength() > 0)
                {
					for (int i = 0; i < databaseVersionNodeList.getLength(); i++){
                    	databaseVersionNodeList.item(i).getParentNode().removeChild(databaseVersionNodeList.item(i));
                    }
                }
				
				databaseVersionNode = document.createElement("databaseVersion");
				databaseVersionNode.appendChild(document.createTextNode(version));
				
				// The new element becomes the root's last child.
				gloableNode.appendChild(databaseVersionNode);
				
				xmlString = FileController.xmltoStr(document);
				DebugLog.log("ServerController - xmlString: " + xmlString);
				write = FileController.write(context, "gloable.xml", xmlString);
			} else {
				document = db.newDocument();
				gloableNode = document.createElement("gloableValue");
				document.appendChild(gloableNode);
				
				databaseVersionNode = document.createElement("databaseVersion");
				databaseVersionNode.appendChild(document.createTextNode(version));
				
				gloableNode.appendChild(databaseVersionNode);
				
				xmlString = FileController.xmltoStr(document);
				DebugLog.log("ServerController - xmlString: " + xmlString);
				write = FileController.write(context, "gloable.xml", xmlString);
			}
		} catch (Exception e) {
			DebugLog.log(e);
			write = false;
		}
		
		return write;
	}
	
	public synchronized boolean isInited() {
		return inited;
	}
	
	public synchronized boolean isIniting() {
		return initing;
	}

	public synchronized int getStatus() {
		return securityStatus;
	}
	
	/**
	 * Reads from the database or from gloable.xml depending on usingDatabase. The XML path gives 0
	 * when no usable version is found.
	 */
	private int getSecurityVersion() {
		int securityVersion = 0;
		
		if (usingDatabase) {
			securityVersion = getSecurityVersionFromDB();
		} else {
			securityVersion = getSecurityVersionFromXML();
		}
		
		return securityVersion;
	}
	
	private int getSecurityVersionFromDB() {
		GlobalValueDatabaseManager globalValueDB = new GlobalValueDatabaseManager(context, databaseName, null, databaseVersion);
		int securityVersion = globalValueDB.getSecurityVersion();
		globalValueDB.close();
		return securityVersion;
	}
	
	private int getSecurityVersionFromXML() {
		int securityVersion = 0;
		
		try {
			DocumentBuilderFactory dbf = null;
			DocumentBuilder db = null;
			InputSource inStream = null;
			String tempServerID = "";
			String xmlString = FileController.read(context, "gloable.xml");
			DebugLog.log("ServerController - xmlString: " + xmlString);
			if(xmlString.length()>0){
				dbf = DocumentBuilderFactory.newInstance();
				db = dbf.newDocumentBuilder();

				inStream = new InputSource();
				
				inStream.setCharacterStream(new StringReader(xmlString));
				Document document = db.parse(inStream);
				
				NodeList serverNodeList = document.getElementsByTagName("securityVersion");
				if(serverNodeList.getLength() > 0)
				{	
					String versionNum = "";
					// Elements are tried in document order, and the first one with a non-empty
					// versionNum child wins. A parse failure is caught and leaves 0.
					for(int i = 0; i < serverNodeList.getLength(); i++){
						NodeList nodeList = serverNodeList.item(i).getChildNodes();
						for(int j = 0; j < nodeList.getLength(); j++){
							if(nodeList.item(j).getNodeName().equals("versionNum")){
								tempServerID = null;
								if(nodeList.item(j).getFirstChild() != null)
									tempServerID = nodeList.item(j).getFirstChild().getNodeValue();
								if(tempServerID != null && tempServerID.length() > 0){
									versionNum = tempServerID;
									// This break leaves only the inner loop; the check below ends
									// the outer loop once a value is found.
									break;
								}
							}
						}
						if(versionNum.length() > 0){
							securityVersion = Integer.parseInt(versionNum);
							break;
						}
					}
				}
			} 
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return securityVersion;
	
	}
	
	private int getDatabaseVersion() {
		int version = 0;
		
		if (usingDatabase) {
			version = getDatabaseVersionFromDB();
		} else {
			version = getDatabaseVersionFromXML();
		}
		
		return version;
	}
	
	private int getDatabaseVersionFromDB() {
		GlobalValueDatabaseManager globalValueDB = new GlobalValueDatabaseManager(context, databaseName, null, databaseVersion);
		int globalValueDatabaseVersion = globalValueDB.getDatabaseVersion();
		globalValueDB.close();
		return globalValueDatabaseVersion;
	}
	
	private int getDatabaseVersionFromXML() {
		int versionNum = 0;
		String tempServerID = "";
		
		try {
			String xmlString = FileController.read(context, "gloable.xml");
			DebugLog.log("ServerController - xmlString: " + xmlString);
			
			if (xmlString.length() > 0) {
				DocumentBuilderFactory dbf = null;
				DocumentBuilder db = null;
				InputSource inStream = null;
				
				dbf = DocumentBuilderFactory.newInstance();
				db = dbf.newDocumentBuilder();
				inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(xmlString));
				Document document = db.parse(inStream);
				
				NodeList serverNodeList = document.getElementsByTagName("databaseVersion");
				if (serverNodeList != null) {
					// Only the first databaseVersion element is read. When none exists, item(0) is
					// null and the resulting exception is caught, so 0 is returned; non-numeric
					// text also gives 0.
					tempServerID = serverNodeList.item(0).getFirstChild().getNodeValue();
					if (tempServerID != null && tempServerID.length() > 0) {
						versionNum = Integer.parseInt(tempServerID);
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return versionNum;
	}

	/**
	 * This and getOfflineFileInfoDBVersion read the database whatever usingDatabase is; the
	 * offline version is opened with a fixed version.
	 */
	private int getTransferStatusVersion() {
		GlobalValueDatabaseManager globalValueDB = new GlobalValueDatabaseManager(context, databaseName, null, databaseVersion);
		int globalValueDatabaseVersion = globalValueDB.getTransferStatusVersion();
		globalValueDB.close();
		return globalValueDatabaseVersion;
	}
	
	private int getOfflineFileInfoDBVersion() {
		GlobalValueDatabaseManager globalValueDB = new GlobalValueDatabaseManager(context, databaseName, null, 4);
		int offlineFileInfoVersion = globalValueDB.getOfflineFileInfoDatabaseVersion();
		globalValueDB.close();
		return offlineFileInfoVersion;
	}
	
	public synchronized String getLatestServerUniqueID() {
		String latestServerUniqueID = "";
		
		if (usingDatabase) {
			latestServerUniqueID = getLatestServerUniqueIDFromDB();
		} else {
        	latestServerUniqueID = getLatestServerUniqueIDFromXML();
		}
		
		return latestServerUniqueID;
	}
	
	public synchronized String getLatestServerID(){
		String serverID = "";
		
		if (usingDatabase) {
			serverID = getLatestServerIDFromDB();
		} else {
        	serverID = getLatestServerIDFromXML();
		}
		
		return serverID;
	}
	
	/**
	 * Returns the _id of the first row the query yields as text. Gives "" when the cursor is null
	 * or empty, and also when a read fails, which is logged.
	 */
	private String getLatestServerIDFromDB() {
		ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);
		String lastId = "";
		
		Cursor cursor = serverListDBManager.query();
		if (cursor != null){
        	try {
        		if(cursor.moveToFirst()){
        			lastId = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
        		}
				
			} catch (Exception e) {
				DebugLog.log(e);
			}
        	
        	cursor.close();
        }
		serverListDBManager.close();
		
		return lastId;
	}
	
	private String getLatestServerIDFromXML() {
		String latestServerID = "";
		ArrayList<Server> serverList = getServerList();
		
		if (serverList != null && serverList.size() > 0) {
			// Collections.sort reorders the list that getServerList returned. Index 0 then holds
			// the entry the comparator puts first.
			Collections.sort(serverList, new DateModifiedComparator());
			latestServerID = serverList.get(0).getID();
		}
		
		return latestServerID;
	}
	
	private String getLatestServerUniqueIDFromXML() {
		String latestServerUniqueID = "";
		ArrayList<Server> serverList = getServerList();
		
		if (serverList != null && serverList.size() > 0) {
			Collections.sort(serverList, new DateModifiedComparator());
			latestServerUniqueID = serverList.get(0).getUniqueID();
		}
		
		return latestServerUniqueID;
	}
	
	/**
	 * Same as getLatestServerIDFromDB, but returns the unique_id column of the first row.
	 */
	private String getLatestServerUniqueIDFromDB() {
		ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);
		String lastUniqueID = "";
		
		Cursor cursor = serverListDBManager.query();
		if (cursor != null){
        	try {
        		if(cursor.moveToFirst()){
        			lastUniqueID = cursor.getString(cursor.getColumnIndex("unique_id"));
        		}
				
			} catch (Exception e) {
				DebugLog.log(e);
			}
        	
        	cursor.close();
        }
		serverListDBManager.close();
		
		return lastUniqueID;
	}
	
}
