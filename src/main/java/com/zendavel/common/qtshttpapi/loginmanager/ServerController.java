/*
 * Keeps server profiles and the single-server choices for auto login, Qsync, QGenie auto upload
 * and open-in upload, using either SQLite tables or DOM-parsed XML files in app storage. The
 * constructor sets usingDatabase from the app package name, and nearly every public synchronized
 * method just forwards to a FromDB/ToDB or FromXML/ToXML twin. Database rows become Server objects
 * through getServerInfo, XML elements through getServerInfoFromNode, and the way back goes through
 * ContentValues or getServerNodeInfo. Passwords are encoded and decoded with the security version
 * that is stored at the time of the call. init compares stored versions with the constants and
 * migrates data. As the shared-profile callback, the class turns its list into ServerInfo for sync
 * and applies incoming adds, updates and deletes keyed by group UID.
 */
package com.zendavel.common.qtshttpapi.loginmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.zendavel.common.sqldatabase.OpeninServerDatabaseManager;
import com.zendavel.common.sqldatabase.QgenieServerDatabaseManager;
import com.zendavel.common.sqldatabase.ServerListDatabaseManager;
import com.zendavel.common.util.HelperUtil;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.controller.FileController;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.shareserverinfo.ShareServerProfileCallback;
import com.zendavel.shareserverinfo.controller.ShareServerProfileController;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;
import com.zendavel.common.R;
import com.zendavel.common.qtshttpapi.CommandResultController;
import com.zendavel.common.qtshttpapi.util.MD5;
import com.zendavel.common.sqldatabase.AutoLoginServerDatabaseManager;
import com.zendavel.common.sqldatabase.DownloadDatabase;
import com.zendavel.common.sqldatabase.DownloadDatabaseManager;
import com.zendavel.common.sqldatabase.GlobalValueDatabaseManager;
import com.zendavel.common.sqldatabase.OfflineFileInfoDatabase;
import com.zendavel.common.sqldatabase.OfflineFileInfoDatabaseManager;
import com.zendavel.common.sqldatabase.QsyncServerDatabaseManager;
import com.zendavel.common.sqldatabase.ServerListDatabase;
import com.zendavel.common.sqldatabase.UploadDatabase;
import com.zendavel.common.sqldatabase.UploadDatabaseManager;
import com.zendavel.common.sqldatabase.util.DatabaseUtil;
import com.zendavel.common.util.DialogManager;
import com.zendavel.common.util.MessageEvent;
import com.zendavel.shareserverinfo.ProcessListenerInterface;
import com.zendavel.shareserverinfo.ServerInfo;
import com.zendavel.shareserverinfo.controller.ShareServerProfileConfiguration;
import de.greenrobot.event.EventBus;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;
import java.util.UUID;
import org.w3c.dom.Node;

/**
 * Reads and writes server records and the open-in and QGenie upload server
 * settings, stored either in a database or in XML files.
 */
public class ServerController implements ShareServerProfileCallback{
    private static final String TAG = "ServerController - ";
	
	/**
	 * Values written to the static status fields by init: STATUS_NONE when the stored and current
	 * versions are equal, STATUS_UPGRADE when the current constant is higher, and STATUS_DOWNGRADE
	 * when it is lower.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_UPGRADE = 1;
	public static final int STATUS_DOWNGRADE = 2;
	/**
	 * The current password-encoding version. init compares it with the stored value and re-saves
	 * or flags records when they differ. Encode and decode calls use the stored value returned by
	 * getSecurityVersion, not this constant.
	 */
	private static final int SECURITY_VERSION = 1;
	/**
	 * Schema version recorded in the global value store, which is the table on the database
	 * backend and gloable.xml on the XML backend. init compares it with the stored value for both
	 * the server list and the offline file info steps. It is separate from the databaseVersion
	 * field that is handed to the SQLite helper constructors.
	 */
	private static final int DATABASE_VERSION = 5;
	/**
	 * Helper version that the constructor assigns to databaseVersion for every package that gets a
	 * database. The same number appears as a literal in the offline file info and global value
	 * helpers below.
	 */
	private static final int GLOBAL_VALUE_DATABASE_VERSION = 4;
	private static final int OFFLINE_FILE_INFO_DATABASE_VERSION = 1;
	/**
	 * These fields are static, so every instance sees the outcome of the most recent init run in
	 * the process. Of the four, only securityStatus is read back, through getStatus.
	 */
	private static int securityStatus = STATUS_NONE;
	private static int databaseStatus = STATUS_NONE;
	private static int transferStatus = STATUS_NONE;
	private static int offlineFileInfoStatus = STATUS_NONE;
	/**
	 * Application or activity context. It is used for file access, for database helpers, for
	 * string resources and for the dialogs shown on downgrade.
	 */
	private Context context;
    /**
     * Shared by all instances. initing is true while init runs and inited turns true when init
     * returns. Both are read through synchronized getters.
     */
    private static boolean inited = false;
    private static boolean initing = false;
    /**
     * File names used when the XML backend is active. Several methods repeat "server.xml",
     * "gloable.xml" and "qsync.xml" as string literals, so renaming a file means changing both the
     * field and the literals.
     */
    private final String SERVER_LIST_PATH = "server.xml";
    private final String GLOABLE_VALUE_PATH = "gloable.xml";
    private final String QSYNC_VALUE_PATH = "qsync.xml";
    private final String QGENIE_VALUE_PATH = "qgenie.xml";
    private final String OPENIN_VALUE_PATH = "openin.xml";
    /**
     * Decided once in the constructor; the two-argument constructor forces it to true. Every
     * dispatching method branches on it, while some helpers, such as getServerByUniqueID,
     * getTVRemoteServerId and getServerByGroupUid, always use the database.
     */
    private boolean usingDatabase = false;
    /**
     * These stay as an empty name and version 1 when the XML backend is chosen. Database helpers
     * that are still used in that mode, such as the ones in init or getServerByGroupUid, receive
     * exactly these values.
     */
    private String databaseName = "";
    private int databaseVersion = 1;
	private static final String DEFAULT_SONG_CACHE_NUMBER = "500";
    /**
     * Singleton obtained and configured in checkShareServerProfileCtrlInit with this instance as
     * its callback. syncSharedServerInfo sends the app's server list through it.
     */
    private ShareServerProfileController shareServerProfileCtrl = null;
    
    /**
     * Chooses the backend by comparing the app package name, case-insensitively, against a fixed
     * list. Each known package gets its own database name with GLOBAL_VALUE_DATABASE_VERSION. Any
     * other package uses the XML files, which are created empty if they are missing. The
     * shared-profile controller is registered at the end in every case.
     */
    public ServerController(Context context) {
		this.context = context;

		// getVlinkAppPackageName is called again for each branch. The first match decides the
		// database name, and only the last else branch leaves usingDatabase false.
		if(HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmusic")) {
   			usingDatabase = true;
   			databaseName = "qmusic_db";
   			databaseVersion = GLOBAL_VALUE_DATABASE_VERSION;
   		}
   		else if(HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qphoto")) {
   			usingDatabase = true;
   			databaseName = "qhoto_db";
   			databaseVersion = GLOBAL_VALUE_DATABASE_VERSION;
   		}
   		else if(HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qvideo")) {
   			usingDatabase = true;
   			databaseName = "qvideo_db";
   			databaseVersion = GLOBAL_VALUE_DATABASE_VERSION;
   		}
   		else if(HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qphotohd")) {
   			usingDatabase = true;
   			databaseName = "qhotohd_db";
   			databaseVersion = GLOBAL_VALUE_DATABASE_VERSION;
   		}
   		else if(HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmanager")) {
   			usingDatabase = true;
   			databaseName = "qmanager_universal_db";
   			databaseVersion = GLOBAL_VALUE_DATABASE_VERSION;
   		}
   		else if(HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmanagerhd")) {
   			usingDatabase = true;
   			databaseName = "qmanagerhd_db";
   			databaseVersion = GLOBAL_VALUE_DATABASE_VERSION;
   		}
   		else if(HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qsync")) {
   			usingDatabase = true;
   			databaseName = "qsync_db";
   			databaseVersion = GLOBAL_VALUE_DATABASE_VERSION;
   		}
   		else {
   			usingDatabase = false;
   			// Creating the files empty means that later reads return an empty string rather than
   			// failing. Every XML reader treats length 0 as "no data" and every writer treats it as
   			// "build a new document".
   			initXMLTable();
   		}
		checkShareServerProfileCtrlInit();
	}
    
    /**
     * Runs the package-based setup first, which for an unknown package also creates the XML files
     * and registers the callback. It then forces the database backend with the caller's name and
     * version, overriding whatever the package lookup chose.
     */
    public ServerController(Context context,String databaseName,int databaseVersion) {
    	this(context);
    	
   		usingDatabase = true;
    	this.databaseName = databaseName;
    	this.databaseVersion = databaseVersion;
    }

    
	/**
	 * Each of the five files is written as an empty string only when it does not exist, so
	 * existing content is never touched. The shared-profile controller is registered again at the
	 * end.
	 */
	private void initXMLTable() {
		if (!FileController.isFileExist(context, SERVER_LIST_PATH))
			FileController.write(context, SERVER_LIST_PATH, "");
		
		if (!FileController.isFileExist(context, GLOABLE_VALUE_PATH))
			FileController.write(context, GLOABLE_VALUE_PATH, "");
		
		if (!FileController.isFileExist(context, QSYNC_VALUE_PATH))
			FileController.write(context, QSYNC_VALUE_PATH, "");
		
		if (!FileController.isFileExist(context, QGENIE_VALUE_PATH))
			FileController.write(context, QGENIE_VALUE_PATH, "");
		
		if (!FileController.isFileExist(context, OPENIN_VALUE_PATH))
			FileController.write(context, OPENIN_VALUE_PATH, "");
		
		checkShareServerProfileCtrlInit();
	}
	
	private String ConverIPListToString(HashMap<String,String> oldlist) {
		String ConvertString = "";
		for (Map.Entry<String, String> ipItem : oldlist.entrySet()){
			ConvertString += (ipItem.getValue()+";");
		}
		return ConvertString;
	}
	/**
	 * Joins a list in list order with a trailing ";" after each entry. For example, ["a", "b"]
	 * becomes "a;b;" and an empty list becomes "". getServerNodeInfo uses the two overloads for
	 * the already-tried and connect address lists.
	 */
	private String ConverIPListToString(ArrayList<String> oldlist) {
		String ConvertString = "";
		for (String ipItem : oldlist){
			ConvertString += (ipItem+";");
		}
		return ConvertString;
	}
	/**
	 * Inverse of ConverMacListToString. "m1;m2;" splits to [m1, m2] because String.split drops
	 * trailing empty strings. An empty input gives an empty list, and a null input throws. If the
	 * input is only separators, such as ";", split returns nothing and the whole input is added as
	 * one item.
	 */
	private ArrayList<String> ConverStringToMacArrayList(String oldlist) {
		ArrayList<String> ConvertString = new ArrayList<String>();
		if (!oldlist.isEmpty()) {
			String[] iplist = oldlist.split(";");
			for(int i = 0; i < iplist.length; i++)
			{
				ConvertString.add(iplist[i]);
			}
			if (ConvertString.size() == 0) {
				ConvertString.add(oldlist);
			}
		}

		return ConvertString;
	}
	/**
	 * Joins MAC addresses as "m1;m2;" with a trailing separator; an empty list gives "". This is
	 * the format written to the mac_list column and the macList element, and
	 * ConverStringToMacArrayList reads it back.
	 */
	public String ConverMacListToString(ArrayList<String> oldlist) {
		String ConvertString = "";
		for (String macItem : oldlist){
			ConvertString += (macItem+";");
		}
		return ConvertString;
	}

	/**
	 * Looks a server up by the ID the backend stores: unique_id in the database (or _id on tables
	 * without that column), and the uniqueID element in XML. Returns null for a null or empty ID
	 * or when nothing matches.
	 */
	public synchronized Server getServer(String serverID) {
		if(usingDatabase)
			return getServerFromDB(serverID);
		else
			return getServerFromXML(serverID);
	}

	
	/**
	 * Opens a server list helper for this single call and closes it before returning. Only the
	 * first row of the query is examined, and it becomes a Server only when its ID equals serverID
	 * exactly.
	 */
	private Server getServerFromDB(String serverID) {
		Server server = null;
		
		if(serverID == null || serverID.equals(""))
			return server;
		
		ServerListDatabaseManager serverDBManager = new ServerListDatabaseManager(context,databaseName,null,databaseVersion);
		Cursor cursor = serverDBManager.query(serverID);
		
		// An exception while reading the row is logged and leaves server null. The cursor is
		// closed in every case once it is non-null.
		if(cursor != null){
			try{
				if(cursor.moveToFirst()){
					String id = null;
					// older tables have no unique_id column and are keyed by _id
					if(cursor.getColumnIndex("unique_id") != -1){
						id = cursor.getString(cursor.getColumnIndex("unique_id"));
					}else{
						id = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
					}
					if(id.equals(serverID)){
						server = getServerInfo(cursor);
						}
				}
			}catch(Exception e){
				DebugLog.log(e);
			}
			cursor.close();
		}
		serverDBManager.close();
		return server;
	}
	
	/**
	 * Parses the whole server.xml and returns a copy of the first Server element whose uniqueID
	 * equals serverID. Before the copy is made, auto upload is set when the entry is the Qsync
	 * target (matched by unique ID) or the QGenie target (matched by ID), and the open-in flag is
	 * set when the entry's ID matches the open-in target.
	 */
	private Server getServerFromXML(String serverID) {
		Server server = null;
		
		if(serverID == null || serverID.equals(""))
			return server;

		try{
			String xmlValue = FileController.read(context, SERVER_LIST_PATH);
			// An empty file means there are no servers; parsing is skipped and null is returned.
			if ( xmlValue.length() > 0 ){
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(xmlValue));
				Document doc = builder.parse(inStream);
				// The three target IDs are read once before the loop. Each read opens and parses
				// its own file, and getQsyncServerId goes through the synchronized dispatcher,
				// which this thread already holds.
				String qsyncServerID = getQsyncServerId();
				String qgenieAutoUploadServerID = getQGenieAutoUploadServerIdFromXML();
				String openinServerID = getOpenInUploadServerIdFromXML();
				NodeList nodeserverlists = doc.getElementsByTagName("Server");
				if(nodeserverlists.getLength() > 0){
					for ( int i = 0; i < nodeserverlists.getLength(); ++i ) {
						Server serverItem = getServerInfoFromNode(nodeserverlists.item(i));
						
						// Servers are matched on uniqueID, not on the ID element. The loop returns
						// at the first match, so a later duplicate is never seen.
						if(serverItem.getUniqueID().equals(serverID)){
							
							if( (qsyncServerID != null && serverItem.getUniqueID().equals(qsyncServerID)) 
								||(qgenieAutoUploadServerID != null && serverItem.getID().equals(qgenieAutoUploadServerID))){
								serverItem.setEnableAutoUpload(true);
							}
							if(openinServerID != null && serverItem.getID().equals(openinServerID)){
								serverItem.setOpeninServer(true);
							}
							// A copy built by the Server copy constructor is returned rather than
							// the parsed object.
							server = new Server(serverItem);
							return server;
						}
					}
				}
			}
			
		}catch(FileNotFoundException ffe){
			// Every failure, whether a missing file, a parse error or any other exception, is
			// logged and leads to the null result below.
			DebugLog.log(ffe);
		}catch(SAXException saxe){
			DebugLog.log(saxe);
		}catch(IOException ioe){
			DebugLog.log(ioe);
		}catch(ParserConfigurationException pe){
			DebugLog.log(pe);
		}catch(Exception e){
			DebugLog.log(e);
		}
		
		
		return server;
	}
	
	/**
	 * Stores the server that open-in uploads go to. On the database path the result is always
	 * true, and on the XML path it is the result of the file write.
	 */
	public synchronized boolean setOpenInUploadServerByServerID(String serverID) {
		if(usingDatabase)
			return setOpenInUploadServerByServerIDToDB(serverID);
		else
			return setOpenInUploadServerByServerIDToXML(serverID);
	}
	
	/**
	 * Returns the stored open-in target ID. It is "" when none is set, and on the database path it
	 * can be null if the column holds NULL.
	 */
	public synchronized String getOpenInUploadServerId(){
		if(usingDatabase)
			return getOpenInUploadServerIdFromDB();
		else
			return getOpenInUploadServerIdFromXML();
	}
	
	/**
	 * Stores the QGenie auto upload target on the active backend, with the same return rules as
	 * the open-in setter.
	 */
	public synchronized boolean setQGenieAutoUploadServerByServerID(String serverID) {
		if(usingDatabase)
			return setQGenieAutoUploadServerByServerIDToDB(serverID);
		else
			return setQGenieAutoUploadServerByServerIDToXML(serverID);
	}
	
	/**
	 * Returns the QGenie auto upload target ID from the active backend, or "" when none is stored.
	 */
	public synchronized String getQGenieAutoUploadServerId() {
		if(usingDatabase)
			return getQGenieAutoUploadServerIdFromDB();
		else
			return getQGenieAutoUploadServerIdFromXML();
	}
	
	/**
	 * Keeps the open-in setting in a single row: the first row found is updated by its _id, and an
	 * insert happens only when there is no row or no cursor. A null serverID is stored as "",
	 * which readers treat as no target. Exceptions are logged and the method still returns true.
	 */
	private boolean setOpenInUploadServerByServerIDToDB(String serverID){
		try{
			
			if(serverID == null)
				serverID = "";
			ContentValues initialValues = new ContentValues();
			initialValues.put("OpeninServerID", serverID);
			OpeninServerDatabaseManager serializgDBManager = new OpeninServerDatabaseManager(context, databaseName, null, databaseVersion);

			// a single row holds the setting: update it if present, otherwise insert it
			Cursor cursor = serializgDBManager.query();
			String id = "";
			if(cursor != null ){
				if(cursor.moveToFirst()){
					id = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
					serializgDBManager.update(initialValues,id);
				}
				else{
					serializgDBManager.insert(initialValues);
				}
				cursor.close();
			}
			else{
				serializgDBManager.insert(initialValues);
			}
		
			serializgDBManager.close();
			
		}catch(Exception e){
			DebugLog.log(e);
		}
		
		return true;
	}
	
	/**
	 * Appends a fresh OpenInUploadServer element holding serverID to the root of openin.xml, after
	 * removing OpenInUploadServer elements it finds. An empty file is rebuilt with an openinValue
	 * root. Returns the write result, or false on any exception.
	 */
	private boolean setOpenInUploadServerByServerIDToXML(String serverID){
		boolean isSuccess = false;
		try{
			String xmlString = FileController.read(context, OPENIN_VALUE_PATH);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource inStream = new InputSource();
			if ( xmlString.length() > 0 ){
				inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(xmlString));
				
				Document doc = builder.parse(inStream);
				Element rootElement = doc.getDocumentElement();
				
				NodeList openinUploadServerNodeList = doc.getElementsByTagName("OpenInUploadServer");
				if ( openinUploadServerNodeList.getLength() > 0 ){
					for ( int i = 0; i < openinUploadServerNodeList.getLength(); ++i ) {
						openinUploadServerNodeList.item(i).getParentNode().removeChild(openinUploadServerNodeList.item(i));
					}
				}
				
				Element openinUploadServerNode = doc.createElement("OpenInUploadServer");
				Element openinUploadServerID = doc.createElement("OpenInUploadServerID");
				// A null serverID is placed into the text node as is; deleteServerFromXML passes
				// "" to clear the target.
				openinUploadServerID.appendChild(doc.createTextNode(serverID));
				
				openinUploadServerNode.appendChild(openinUploadServerID);
				rootElement.appendChild(openinUploadServerNode);
				
				xmlString = FileController.xmltoStr(doc);
				DebugLog.log(TAG+"xmlString: "+xmlString);
				isSuccess = FileController.write(context, OPENIN_VALUE_PATH,xmlString);
			} else {
				// Empty file: the document is built from scratch, so this is the path taken the
				// first time a target is set.
				Document doc = builder.newDocument();
				Element rootElement = doc.createElement("openinValue");
				doc.appendChild(rootElement);

				Element openinUploadServerNode = doc.createElement("OpenInUploadServer");
				Element openinUploadServerID = doc.createElement("OpenInUploadServerID");
				openinUploadServerID.appendChild(doc.createTextNode(serverID));
				
				openinUploadServerNode.appendChild(openinUploadServerID);
				rootElement.appendChild(openinUploadServerNode);
				xmlString = FileController.xmltoStr(doc);
				DebugLog.log(TAG+"xmlString: "+xmlString);
				isSuccess = FileController.write(context, OPENIN_VALUE_PATH,xmlString);
			}
		}catch(Exception e2){
			DebugLog.log(e2);
		}
		return isSuccess;
	}
	
	/**
	 * Reads OpeninServerID from the first row. The result is "" when the cursor is null or the
	 * table is empty. Read errors are logged and leave "".
	 */
	private String getOpenInUploadServerIdFromDB(){
		String openinUploadServerID = "";
		OpeninServerDatabaseManager opeinServerDBManager = new OpeninServerDatabaseManager(context,databaseName,null,databaseVersion);
		Cursor cursor = opeinServerDBManager.query();
		
		if(cursor != null){
			try{
				if(cursor.moveToFirst()){
					openinUploadServerID = cursor.getString(cursor.getColumnIndex("OpeninServerID"));
				}
			}catch(Exception e){
				DebugLog.log(e);
			}
			cursor.close();
		}

		opeinServerDBManager.close();

		return openinUploadServerID;
	}
	
	/**
	 * Walks every OpenInUploadServer element and returns the first OpenInUploadServerID with
	 * non-empty text. The result is "" when the file is empty, has no such element, or cannot be
	 * parsed.
	 */
	private String getOpenInUploadServerIdFromXML(){
		String openinUploadServerID = "";
		try{
			String xmlValue = FileController.read(context, OPENIN_VALUE_PATH);
			DebugLog.log(TAG+"xmlString: "+xmlValue);
			if ( xmlValue.length() > 0 ){
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(xmlValue));
				Document doc = builder.parse(inStream);
				NodeList nodeserverlists = doc.getElementsByTagName("OpenInUploadServer");
				if ( nodeserverlists.getLength() > 0 ){
					for ( int j = 0; j < nodeserverlists.getLength(); ++j){
						NodeList nodeList = nodeserverlists.item(j).getChildNodes();
						for (int i=0;i<nodeList.getLength();i++) {
							if(nodeList.item(i).getNodeName().equals("OpenInUploadServerID"))
							{
								String tempID = null;
								// An element with no child text is skipped instead of
								// dereferenced, so an empty ID element never ends the search.
								if(nodeList.item(i).getFirstChild()!=null)
									tempID = nodeList.item(i).getFirstChild().getNodeValue();
								if(tempID != null && tempID.length() > 0)
								{
									openinUploadServerID = tempID;
									break;
								}
							}
						}
						// Leaves the outer loop as soon as an ID has been found, so later
						// OpenInUploadServer entries are ignored.
						if(openinUploadServerID.length()>0){
							break;
						}
					}
				}
			}
		}catch(Exception e2){
			DebugLog.log(e2);
		}
		
		return openinUploadServerID;
	}
	
	/**
	 * Same single-row update-or-insert as the open-in setter, on the QgenieServerID column. A null
	 * serverID becomes "". Exceptions are logged and true is still returned.
	 */
	private boolean setQGenieAutoUploadServerByServerIDToDB(String serverID){
		try{
			if(serverID == null)
				serverID = "";
			ContentValues initialValues = new ContentValues();
			initialValues.put("QgenieServerID", serverID);
			QgenieServerDatabaseManager serializgDBManager = new QgenieServerDatabaseManager(context, databaseName, null, databaseVersion);

			// a single row holds the setting: update it if present, otherwise insert it
			Cursor cursor = serializgDBManager.query();
			String id = "";
			if(cursor != null ){
				if(cursor.moveToFirst()){
					id = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));
					serializgDBManager.update(initialValues,id);
				}
				else{
					serializgDBManager.insert(initialValues);
				}
				cursor.close();
			}
			else{
				serializgDBManager.insert(initialValues);
			}
		
			serializgDBManager.close();
			
		}catch(Exception e){
			DebugLog.log(e);
		}
		
		return true;
	}
	
	/**
	 * Rewrites qgenie.xml so that a new QGenieAutoUploadServer element holding serverID sits at
	 * the end of the root, after removing the ones it finds. An empty file gets a qgenieValue
	 * root. Returns the result of the file write.
	 */
	private boolean setQGenieAutoUploadServerByServerIDToXML(String serverID){
		boolean isSuccess = false;
		try{
			String xmlString = FileController.read(context, QGENIE_VALUE_PATH);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource inStream = new InputSource();
			if ( xmlString.length() > 0 ){
				inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(xmlString));
				
				Document doc = builder.parse(inStream);
				Element rootElement = doc.getDocumentElement();
				
				NodeList qgenieAutoUploadServerNodeList = doc.getElementsByTagName("QGenieAutoUploadServer");
				if ( qgenieAutoUploadServerNodeList.getLength() > 0 ){
					for ( int i = 0; i < qgenieAutoUploadServerNodeList.getLength(); ++i ) {
						qgenieAutoUploadServerNodeList.item(i).getParentNode().removeChild(qgenieAutoUploadServerNodeList.item(i));
					}
				}
				
				Element qgenieAutoUploadServerNode = doc.createElement("QGenieAutoUploadServer");
				Element qgenieAutoUploadServerID = doc.createElement("QGenieAutoUploadServerID");
				qgenieAutoUploadServerID.appendChild(doc.createTextNode(serverID));
				
				qgenieAutoUploadServerNode.appendChild(qgenieAutoUploadServerID);
				rootElement.appendChild(qgenieAutoUploadServerNode);
				
				xmlString = FileController.xmltoStr(doc);
				DebugLog.log(TAG+"xmlString: "+xmlString);
				isSuccess = FileController.write(context, QGENIE_VALUE_PATH,xmlString);
			} else {
				// When the file is empty the document is built from scratch with its own root
				// name, qgenieValue.
				Document doc = builder.newDocument();
				Element rootElement = doc.createElement("qgenieValue");
				doc.appendChild(rootElement);

				Element qgenieAutoUploadServerNode = doc.createElement("QGenieAutoUploadServer");
				Element qgenieAutoUploadServerID = doc.createElement("QGenieAutoUploadServerID");
				qgenieAutoUploadServerID.appendChild(doc.createTextNode(serverID));
				
				qgenieAutoUploadServerNode.appendChild(qgenieAutoUploadServerID);
				rootElement.appendChild(qgenieAutoUploadServerNode);
				xmlString = FileController.xmltoStr(doc);
				DebugLog.log(TAG+"xmlString: "+xmlString);
				isSuccess = FileController.write(context, QGENIE_VALUE_PATH,xmlString);
			}
		}catch(Exception e2){
			DebugLog.log(e2);
		}
		return isSuccess;
	}
	
	/**
	 * Reads QgenieServerID from the first row; it is "" when the table is empty, the cursor is
	 * null or the read throws.
	 */
	private String getQGenieAutoUploadServerIdFromDB(){
		String qgenieAutoUploadServerID = "";
		QgenieServerDatabaseManager qgenieServerDBManager = new QgenieServerDatabaseManager(context,databaseName,null,databaseVersion);
		Cursor cursor = qgenieServerDBManager.query();
		
		if(cursor != null){
			try{
				if(cursor.moveToFirst()){
					qgenieAutoUploadServerID = cursor.getString(cursor.getColumnIndex("QgenieServerID"));
				}
			}catch(Exception e){
				DebugLog.log(e);
			}
			cursor.close();
		}
		
		qgenieServerDBManager.close();
		
		return qgenieAutoUploadServerID;
	}
	
	/**
	 * Returns the first non-empty QGenieAutoUploadServerID text found under any
	 * QGenieAutoUploadServer element, or "" when the file is empty, unparseable or has none.
	 */
	private String getQGenieAutoUploadServerIdFromXML(){
		String qgenieAutoUploadServerID = "";
		try{
			String xmlValue = FileController.read(context, QGENIE_VALUE_PATH);
			DebugLog.log(TAG+"xmlString: "+xmlValue);
			if ( xmlValue.length() > 0 ){
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(xmlValue));
				Document doc = builder.parse(inStream);
				NodeList nodeserverlists = doc.getElementsByTagName("QGenieAutoUploadServer");
				if ( nodeserverlists.getLength() > 0 ){
					for ( int j = 0; j < nodeserverlists.getLength(); ++j){
						NodeList nodeList = nodeserverlists.item(j).getChildNodes();
						for (int i=0;i<nodeList.getLength();i++) {
							if(nodeList.item(i).getNodeName().equals("QGenieAutoUploadServerID"))
							{
								String tempID = null;
								if(nodeList.item(i).getFirstChild()!=null)
									tempID = nodeList.item(i).getFirstChild().getNodeValue();
								if(tempID != null && tempID.length() > 0)
								{
									qgenieAutoUploadServerID = tempID;
									break;
								}
							}
						}
						// Stops at the first ID found, so the scan ends inside the first element
						// that carries a value.
						if(qgenieAutoUploadServerID.length()>0){
							break;
						}
					}
				}
			}
		}catch(Exception e2){
			DebugLog.log(e2);
		}
		
		return qgenieAutoUploadServerID;
	}



    /**
     * Always queries the server list database, whatever the backend. updateServerToDB uses it to
     * check that the row exists. A null or empty ID returns null without opening the database.
     * Only the first returned row is checked, and it must match exactly.
     */
    public Server getServerByUniqueID(String serverUniqueID) {
        Server server = null;
    	if(serverUniqueID != null && !serverUniqueID.equals("")) {
    		ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);
        	Cursor cursor = serverListDBManager.queryByUniqueId(serverUniqueID);
        	if (cursor != null) {
        		try {
        			if (cursor.moveToFirst()) {
            			// Filter out the server with the unique id
        				String columeID = "";
        				if(cursor.getColumnIndex("unique_id") != -1){
        					columeID = cursor.getString(cursor.getColumnIndex("unique_id"));
        				}else{
        					// Tables without unique_id are matched on _id read as text, so on such
        					// tables a caller passes the numeric row ID as a string.
        					columeID = cursor.getString(cursor.getColumnIndex("_id"));
        				}
                        if (columeID.equals(serverUniqueID)) { 
                	        server = getServerInfo(cursor);
                        }
        			}
        		} catch (Exception e) {
        			DebugLog.log(e);
        		}
        		cursor.close();
        	}
        	serverListDBManager.close();
        }
    	return server;
    }
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Retrieve TV remote server list
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public Server getTVRemoteServer(){
    	// Takes the first unique ID that getTVRemoteServerId returns and resolves it with
    	// getServer, which reads from XML when the database backend is off. Returns null when no
    	// TV remote server is stored.
    	Server server = null;
		ArrayList<String> TVRemoteServerList = getTVRemoteServerId();
		if (TVRemoteServerList.size() > 0){
			String serverID = TVRemoteServerList.get(0);
			server = getServer(serverID); 
		}
	    return server;
    }
    
    /**
     * Reads the server list database regardless of the backend and collects the unique_id of every
     * row returned by queryTVRemoteServer, in cursor order. Any exception is logged and the IDs
     * collected so far are returned, so the list may be empty but is never null.
     */
    public ArrayList<String> getTVRemoteServerId(){                           
        ArrayList<String> TVRemoteServerList = new ArrayList<String>(); 
        ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);  
		try{		
            Cursor cursor = serverListDBManager.queryTVRemoteServer();
		    int ServerUniqueIdIdx = cursor.getColumnIndexOrThrow("unique_id");	        			
            if (cursor != null) {
                // moveToFirst already fails on an empty cursor; the count check adds nothing
                // beyond that.
                if(cursor.moveToFirst() && cursor.getCount() > 0) {
                    do{
                    	TVRemoteServerList.add(cursor.getString(ServerUniqueIdIdx));
                	}while(cursor.moveToNext());
                }
                cursor.close();
            }       
            serverListDBManager.close();  
		} catch (Exception e) {
			DebugLog.log(e);
		}
	    return TVRemoteServerList;       
    }	
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Retrieve information of all servers from Database or XML
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public synchronized ArrayList<Server> getServerList() {
        // Plain read without pushing to shared profiles; most internal callers, such as the
        // upgrade and clean-up passes, use this form.
        return getServerList(false);
    }

    /**
     * With syncShareProfile true, the current list is first pushed to the shared-profile
     * controller (when the sync preference is on), and then read from the active backend. Either
     * backend can return null instead of an empty list, so callers must check.
     */
    public synchronized ArrayList<Server> getServerList(boolean syncShareProfile) {
        if(syncShareProfile){
            syncSharedServerInfo();
        }

        return usingDatabase == true ? getServerListFromDB() : getServerListFromXML();
    }

    /**
     * Returns null only when query gives a null cursor; an empty table gives an empty list. Rows
     * become Servers through getServerInfo in cursor order. An exception stops the loop and keeps
     * the rows read before it.
     */
    private ArrayList<Server> getServerListFromDB() {
    	ArrayList<Server> serverList = null;
        
        ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);  
        Cursor cursor = serverListDBManager.query();
        if (cursor != null) {
        	// Create the storage of all servers
            serverList = new ArrayList<Server>();
            try {
                if (cursor.moveToFirst()) {            	
		            do {
		                Server server = getServerInfo(cursor);
		                serverList.add(server);
				        // The cursor is advanced inside the body and tested with isAfterLast, so
				        // the row read on each pass is the current one before the move.
				        cursor.moveToNext();
				    } while (!cursor.isAfterLast());
                }
            } catch (Exception e) {
    			DebugLog.log(e);
    		}
            cursor.close();            
        }
        serverListDBManager.close();        
        return serverList;
    }
		
	/**
	 * Returns null when server.xml is empty, holds no Server element or fails to parse. Otherwise
	 * it returns one copied Server per element in document order. Each carries the auto upload
	 * flag when its ID equals the Qsync or QGenie target, and the open-in flag when its ID equals
	 * that target.
	 */
	private ArrayList<Server> getServerListFromXML() {
		ArrayList<Server> serverList = null;
		try {
			// Read the XML file of server list
			String xmlString = FileController.read(context, "server.xml");
			// If the server list was found, the string length will be larger than zero
			if (xmlString.length() > 0) {
				// Create the XML stream
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
		    	InputSource inStream = new InputSource();
		    	inStream.setCharacterStream(new StringReader(xmlString));
		    	Document document = builder.parse(inStream);

                //Get Qsync server ID
                String qsyncServerID = getQsyncServerIdFromXML();
                String qgenieAutoUploadServerID = getQGenieAutoUploadServerIdFromXML();
                String openinServerID = getOpenInUploadServerIdFromXML();

                // Get the nodes of all servers
		    	NodeList serverNodeList = document.getElementsByTagName("Server");
		    	// If the node list is existed, the allocate the memory by number of servers
		    	if (serverNodeList.getLength() > 0) {	    		
                    // Create the storage of all servers
		    		serverList = new ArrayList<Server>();
		    		// Retrieve the information of each node
	    			for(int i=0; i<serverNodeList.getLength(); i++) {
	    	    		// Each node is parsed on its own; a bad value inside one Server element
	    	    		// only resets that server's later fields to their defaults.
	    	    		Server serverInfo = getServerInfoFromNode(serverNodeList.item(i));

                        //set Qsync autoupload flag
                        if (qsyncServerID != null && serverInfo.getID().equals(qsyncServerID)){
                            serverInfo.setEnableAutoUpload(true);
                        }

                        if (qgenieAutoUploadServerID != null && serverInfo.getID().equals(qgenieAutoUploadServerID)){
                            serverInfo.setEnableAutoUpload(true);
                        }

                        if (openinServerID != null && serverInfo.getID().equals(openinServerID)){
                            serverInfo.setOpeninServer(true);
                        }

                        Server server = new Server(serverInfo);
                        serverList.add(server);
	    			}
                }
		    } 
		} catch (SAXException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		} catch (ParserConfigurationException e) {
			DebugLog.log(e);
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return serverList;	
	}

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Retrieve count of server list from Database or XML
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public synchronized int getSeverListCount() {
		// Counts stored servers on the active backend; both paths return 0 on failure rather than
		// throwing.
		return usingDatabase == true ? getSeverListCountFromDB() : getSeverListCountFromXML();
	}
	/**
	 * Counts rows through the helper without reading them. Any exception, including failing to
	 * open the database, gives 0.
	 */
	private int getSeverListCountFromDB() {
		int serverListCount = 0;
        try {
            ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);
            serverListCount = serverListDBManager.getServerListDataCount();
            serverListDBManager.close();
        } catch (Exception e) {
            DebugLog.log(e);
        }

		return serverListCount;
	}
	
	/**
	 * Counts Server elements without building Server objects. An empty file or a parse error gives
	 * 0.
	 */
	private int getSeverListCountFromXML() {
		int serverListCount = 0;
		try {
			// Read the XML file of server list
			String xmlString = FileController.read(context, "server.xml");
			// If the server list was found, the string length will be larger than zero
			if (xmlString.length() > 0) {
				// Create the XML stream
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
		    	InputSource inStream = new InputSource();
		    	inStream.setCharacterStream(new StringReader(xmlString));
		    	Document document = builder.parse(inStream);

                // Get the nodes of all servers
		    	NodeList serverNodeList = document.getElementsByTagName("Server");
		    	serverListCount = serverNodeList.getLength();
		    } 
		} catch (SAXException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		} catch (ParserConfigurationException e) {
			DebugLog.log(e);
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return serverListCount;	
	}

    /////////////////////////////////////////////////////////////////////////////////
	// Retrieve auto login server information from Database or XML
	/////////////////////////////////////////////////////////////////////////////////
    private Server getAutoLoginServerFromDB() {
    	// Reads AutoLoginID from the first row of the auto login table and resolves it through
    	// getServerFromDB. Returns null when there is no row, when the ID matches no server, or
    	// when reading fails.
    	Server server = null;
    	AutoLoginServerDatabaseManager autoLoginServerDBManager = new AutoLoginServerDatabaseManager(context, databaseName, null, databaseVersion);
        Cursor cursor = autoLoginServerDBManager.query();
        if (cursor != null) {
        	try {
	        	if (cursor.moveToFirst()) {
					// Retrieve the ID of auto login server
					String autoLoginID = cursor.getString(cursor.getColumnIndex("AutoLoginID"));
					// Retrieve the information of auto login server
					server = getServerFromDB(autoLoginID);
	        	}
        	} catch (Exception e) {
    			 DebugLog.log(e);
    		}
        	cursor.close();
        }
        autoLoginServerDBManager.close();
        return server;
    }
    
    /**
     * Finds the first non-empty AutoLoginID under any AutoLogin element in gloable.xml, falling
     * back to server.xml when gloable.xml is empty. It then resolves that ID with
     * getServerFromXML. Any exception leaves serverID at what had been found, and an empty ID
     * makes the lookup return null.
     */
    private Server getAutoLoginServerFromXML() {
    	String serverID = "";
		try {
			String xmlString = FileController.read(context, "gloable.xml");
			
			// If the auto login server cannot be found, try to find from the server list XML
			if (xmlString.length() == 0) {
				xmlString = FileController.read(context, "server.xml");				
			}
			
			// If the server list was found, the string length will be larger than zero
			if (xmlString.length() > 0) {
				// Create the XML stream
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
		    	InputSource inStream = new InputSource();
		    	
		    	inStream.setCharacterStream(new StringReader(xmlString));
		    	Document document = builder.parse(inStream);
		    			    	
		    	// Get the nodes of all auto login servers
		    	NodeList serverNodeList = document.getElementsByTagName("AutoLogin");
		    	// If the node list is existed, then allocate the memory by number of servers
		    	if (serverNodeList.getLength() > 0) {
		    		for (int i=0; i<serverNodeList.getLength(); i++) {
		    			NodeList nodeList = serverNodeList.item(i).getChildNodes();
			    		for (int j=0; j<nodeList.getLength(); j++) {
			    			if (nodeList.item(j).getNodeName().equals("AutoLoginID")) {
			    				String tempServerID = nodeList.item(j).getFirstChild().getNodeValue();
			    				if (tempServerID != null && tempServerID.length() > 0) {
			    					serverID = tempServerID;
			    					break;
			    				}
			    			}

			    		}
			    		if (serverID.length() > 0) {
			    			break;
			    		}
		    		}
		    	}
		    } 
		} catch (Exception e) {
			 DebugLog.log(e);
		}
		
		// The lookup runs even when nothing was found, because getServerFromXML returns null
		// immediately for "".
		return getServerFromXML(serverID);
    }
    
    /**
     * Returns AutoLoginID from the first row, or "" when the table is empty, the cursor is null or
     * the read throws.
     */
    private String getAutoLoginServerIdFromDB() {
		String serverID = "";
    	AutoLoginServerDatabaseManager autoLoginServerDBManager = new AutoLoginServerDatabaseManager(context, databaseName, null, databaseVersion);
        Cursor cursor = autoLoginServerDBManager.query();
        if (cursor != null) {
        	try {
	        	if (cursor.moveToFirst()) {
					// Retrieve the ID of auto login server
					serverID = cursor.getString(cursor.getColumnIndex("AutoLoginID"));
	        	}
        	} catch (Exception e) {
   			 DebugLog.log(e);
        	}
        	cursor.close();
        }
        autoLoginServerDBManager.close();
        return serverID;
    }
    
    /**
     * Same search as getAutoLoginServerFromXML but it returns only the ID. An AutoLoginID element
     * without text is skipped, and "" comes back when the ID is absent or the file cannot be
     * parsed. deleteServerFromXML and deleteCopyServerFromXML compare its result with the ID they
     * remove.
     */
    private String getAutoLoginServerIdFromXML() {
    	String serverID = "";
		try {
			String xmlString = FileController.read(context, "gloable.xml");
			
			// If the auto login server cannot be found, try to find from the server list XML

			if (xmlString.length() == 0) {
				// gloable.xml is the primary source; server.xml is read only when gloable.xml is
				// empty.
				xmlString = FileController.read(context, "server.xml");				
			}
			DebugLog.log("ServerController - xmlString length: " + xmlString.length());
			// If the server list was found, the string length will be larger than zero
			if (xmlString.length() > 0) {
				// Create the XML stream
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
		    	InputSource inStream = new InputSource();
		    	
		    	inStream.setCharacterStream(new StringReader(xmlString));
		    	Document document = builder.parse(inStream);
		    			    	
		    	// Get the nodes of all auto login servers
		    	NodeList serverNodeList = document.getElementsByTagName("AutoLogin");
		    	// If the node list is existed, then allocate the memory by number of servers
		    	if (serverNodeList.getLength() > 0) {
		    		for (int i=0; i<serverNodeList.getLength(); i++) {
		    			NodeList nodeList = serverNodeList.item(i).getChildNodes();
			    		for (int j=0; j<nodeList.getLength(); j++) {
			    			if (nodeList.item(j).getNodeName().equals("AutoLoginID")) {
			    				String tempServerID = null;
			    				if (nodeList.item(j).getFirstChild() != null ) {
			    					tempServerID = nodeList.item(j).getFirstChild().getNodeValue();	
			    				}

			    				if (tempServerID != null && tempServerID.length() > 0) {
			    					serverID = tempServerID;
			    					break;
			    				}
			    			}
			    		}
			    		if (serverID.length() > 0) {
			    			break;
			    		}
		    		}
		    	}
		    } 
		} catch (Exception e) {
			 DebugLog.log(e);
		}
		return serverID;
    }

/**
 * Builds a Server from a stored server XML node. Values missing from the node keep their defaults.
 */
private Server getServerInfoFromNode(Node serverNode) {
    // Defaults for absent elements: most strings are "", WebDavPort is "80", SystemPort "8080",
    // SystemSSLPort "443", the user input ports "-1", webPort 80, webSSLPort 8081, numeric ports 0
    // and useAutoPort true.
    String ID = "";
    String serverName = "";
    String serverHost = "";
    String username = "";
    String password = "";
    String rememberPassword = "";
    String port = "";
    String useSSL = "";
    String local_ips = "";
    String mycloudnas = "";
    String ddns = "";
    String external_ip = "";
    String loginRefresh = "";
    String SongCacheNumberTemp = "";
    // Never set from the node. Callers such as getServerFromXML and getServerListFromXML set auto
    // upload afterwards from the Qsync and QGenie files.
    boolean enableQsync = false;
    int songCacheNumber = 0;
    String WebDavPort = "80";
    String ModifiedTime = "";
    String photoAutoUploadPath = "";
    String NASUID = "";
    String FWversion = "";
    String MAC0 = "";
    String HttpPortTemp = "";
    int InternalHttpPort = 0;
    int InternalHttpsPort = 0;
    int ExternalHttpPort = 0;
    int ExternalHttpsPort = 0;
    String LastConnectAddr = "";
    String LastConnectPort = "";
    String AlreadyTryList = "";
    String ConnectList = "";
    int LastConnectType = 0;
    boolean rememberLoginFirstPriority = false;
    int loginFirstPriority = 0;
    String fileStationAppVersion = "";
    String ModelName = "";
    String internalModelName = "";
    String displayModelName = "";
    boolean isQGenie = false;
    boolean isGuestLogin = false;
    boolean useAutoPort = true;
    String userInputInternalPort = "-1";
    String userInputExternalPort = "-1";
    int hostUseInputPortMode = 0;
    String systemPort = "8080";
    String systemSSLPort = "443";

    boolean unknownDomainIP = false;
    // Records whether the node carried a non-empty unknownDomainIP value, so the fallback after
    // the loop applies only to entries that lack one.
    boolean hasUnknownDomainIpFlag = false;
    String openinUploadPath = "";
    boolean sslCertificatePass = false;
    boolean hasSSLLoginPass = false;
    String qtoken = "";
    String uniqueID = "";
    int webPort = 80;
    int webSSLPort = 8081;
    String pairID = "";
    String macList = "";
    String GroupUID = "";
    try {
        // Only element nodes are read. Any other node type produces a Server built entirely from
        // the defaults above.
        if (serverNode.getNodeType() == Node.ELEMENT_NODE) {
            NodeList nodeList = serverNode.getChildNodes();
            // Children are matched by exact, case-sensitive tag name and unknown tags are skipped.
            // When a tag repeats, the later value overwrites the earlier one. Every text value
            // except the password is trimmed.
            for (int j = 0; j < nodeList.getLength(); j++) {

                if (nodeList.item(j).getNodeName().equals("ID")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            ID = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("ServerName")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            serverName = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("ServerHost")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            serverHost = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("username")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            username = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("password")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            // The password text is kept exactly as stored, including surrounding
                            // spaces, because it is decoded as a whole after the loop.
                            password = nodeList.item(j).getFirstChild().getNodeValue();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("autoLogin")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            rememberPassword = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("port")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            port = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("useSSL")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            useSSL = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("localip")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            local_ips = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("mycloudnas")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            mycloudnas = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("ddns")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            ddns = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("externalip")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            external_ip = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("loginRefresh")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            loginRefresh = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("SongCacheNumber")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            // Parsed with Integer.parseInt. A non-numeric value throws, the outer
                            // catch logs it, and every child after this one keeps its default,
                            // because the whole loop is inside that try.
                            SongCacheNumberTemp = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                        if (SongCacheNumberTemp != null && !SongCacheNumberTemp.equals("")) {
                            songCacheNumber = Integer.parseInt(SongCacheNumberTemp);
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("WebDavPort")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            WebDavPort = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("ModifiedTime")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            ModifiedTime = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("PhotoAutoUploadPath")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            photoAutoUploadPath = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("NASUID")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            NASUID = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("FWversion")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            FWversion = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("MAC0")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            MAC0 = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("InternalHttpPort")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            // The text is parsed as an int. A non-numeric port has the same effect
                            // as above: the rest of the node is left at its defaults.
                            HttpPortTemp = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                        if (HttpPortTemp != null && !HttpPortTemp.equals("")) {
                            InternalHttpPort = Integer.parseInt(HttpPortTemp);
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("InternalHttpsPort")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            HttpPortTemp = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                        if (HttpPortTemp != null && !HttpPortTemp.equals("")) {
                            InternalHttpsPort = Integer.parseInt(HttpPortTemp);
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("ExternalHttpPort")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            HttpPortTemp = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                        if (HttpPortTemp != null && !HttpPortTemp.equals("")) {
                            ExternalHttpPort = Integer.parseInt(HttpPortTemp);
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("ExternalHttpsPort")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            HttpPortTemp = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                        if (HttpPortTemp != null && !HttpPortTemp.equals("")) {
                            ExternalHttpsPort = Integer.parseInt(HttpPortTemp);
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("LastConnectAddr")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            LastConnectAddr = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("LastConnectPort")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            LastConnectPort = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("AlreadyTryAddressList")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            AlreadyTryList = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("connectList")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            ConnectList = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("LastConnectType")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            // LastConnectType reuses the HttpPortTemp buffer that the port fields
                            // use; the value is parsed the same way.
                            HttpPortTemp = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                        if (HttpPortTemp != null && !HttpPortTemp.equals("")) {
                            LastConnectType = Integer.parseInt(HttpPortTemp);
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("RememberLoginFirstPriority")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            // Flags are stored as "1" for true. Any other non-empty text, such as
                            // "0" or "true", gives false.
                            String isRemember = nodeList.item(j).getFirstChild().getNodeValue().trim();
                            if (isRemember != null && !isRemember.equals("")) {
                                if (isRemember.equals("1")) {
                                    rememberLoginFirstPriority = true;
                                } else {
                                    rememberLoginFirstPriority = false;
                                }
                            }
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("LoginFirstPriority")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            String firstPriority = nodeList.item(j).getFirstChild().getNodeValue().trim();
                            if (firstPriority != null && !firstPriority.equals("")) {
                                // LoginFirstPriority must be an integer; text like "high" throws
                                // and stops the parse as described for the ports.
                                loginFirstPriority = Integer.parseInt(firstPriority);
                            }
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("FileStationAppVersion")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            fileStationAppVersion = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("ModelName")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            ModelName = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("InternalModelName")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            internalModelName = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("DisplayModelName")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            displayModelName = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("isQGenie")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            String strIsQGenie = nodeList.item(j).getFirstChild().getNodeValue().trim();
                            if (strIsQGenie != null && !strIsQGenie.equals("")) {
                                if (strIsQGenie.equals("1")) {
                                    isQGenie = true;
                                } else {
                                    isQGenie = false;
                                }
                            }
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("isGuestLogin")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            String strIsGuestLogin = nodeList.item(j).getFirstChild().getNodeValue().trim();
                            if (strIsGuestLogin != null && !strIsGuestLogin.equals("")) {
                                if (strIsGuestLogin.equals("1")) {
                                    isGuestLogin = true;
                                } else {
                                    isGuestLogin = false;
                                }
                            }
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("useAutoPort")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            String strUseAutoPort = nodeList.item(j).getFirstChild().getNodeValue().trim();
                            if (strUseAutoPort != null && !strUseAutoPort.equals("")) {
                                if (strUseAutoPort.equals("1")) {
                                    useAutoPort = true;
                                } else {
                                    useAutoPort = false;
                                }
                            }
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("userInputInternalPort")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            userInputInternalPort = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("userInputExternalPort")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            userInputExternalPort = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("userInputPortMode")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            // The port mode is read as an int into hostUseInputPortMode, which the
                            // Server setter then receives.
                            HttpPortTemp = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                        if (HttpPortTemp != null && !HttpPortTemp.equals("")) {
                            hostUseInputPortMode = Integer.parseInt(HttpPortTemp);
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("SystemPort")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            systemPort = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("SystemSSLPort")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            systemSSLPort = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("unknownDomainIP")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            // Besides the flag itself, a non-empty value marks the flag as
                            // present, so the after-loop fallback is skipped for this entry.
                            String unknownIP = nodeList.item(j).getFirstChild().getNodeValue().trim();
                            if (unknownIP != null && !unknownIP.equals("")) {
                                if (unknownIP.equals("1")) {
                                    unknownDomainIP = true;
                                } else {
                                    unknownDomainIP = false;
                                }
                                hasUnknownDomainIpFlag = true;
                            }
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("openinUploadPath")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            openinUploadPath = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("sslCertificatePass")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            String certificatePass = nodeList.item(j).getFirstChild().getNodeValue().trim();
                            if (certificatePass != null && !certificatePass.equals("")) {
                                if (certificatePass.equals("1")) {
                                    sslCertificatePass = true;
                                } else {
                                    sslCertificatePass = false;
                                }
                            }
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("uniqueID")) {
                    // uniqueID is the key that getServerFromXML and deleteServerFromXML match on,
                    // so an entry without it cannot be found by those methods.
                    if (nodeList.item(j).hasChildNodes() && nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                        uniqueID = nodeList.item(j).getFirstChild().getNodeValue().trim();
                    }
                } else if (nodeList.item(j).getNodeName().equals("webPort")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        String tempPortString = "";
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            tempPortString = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                        if (tempPortString != null && !tempPortString.equals("")) {
                            // webPort is parsed as an int here and later set on the Server as its
                            // string form.
                            webPort = Integer.parseInt(tempPortString);
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("webSSLPort")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        String tempPortString = "";
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            tempPortString = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                        if (tempPortString != null && !tempPortString.equals("")) {
                            webSSLPort = Integer.parseInt(tempPortString);
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("pairID")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            pairID = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("macList")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            macList = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("groupUID")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            GroupUID = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("hasSSLLoginPass")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            String hasSSLLogin = nodeList.item(j).getFirstChild().getNodeValue().trim();
                            if (hasSSLLogin != null && !hasSSLLogin.equals("")) {
                                if (hasSSLLogin.equals("1")) {
                                    hasSSLLoginPass = true;
                                } else {
                                    hasSSLLoginPass = false;
                                }
                            }
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("qtoken")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            qtoken = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                    }
                }
            }
        }
    } catch (Exception e) {
        DebugLog.log(e);
    }

    // The stored password is decoded with the security version recorded at the time of this call.
    // That is why the upgrade paths read the whole list before writing the new version.
    Server newServer = new Server(ID, serverName, serverHost, username, DatabaseUtil.passwordDecode(password, getSecurityVersion()), rememberPassword, port, useSSL, local_ips, mycloudnas, ddns, external_ip,
            songCacheNumber, loginRefresh, WebDavPort, ModifiedTime, enableQsync, photoAutoUploadPath, NASUID, FWversion, MAC0, InternalHttpPort, InternalHttpsPort, ExternalHttpPort, ExternalHttpsPort, LastConnectAddr, LastConnectPort, AlreadyTryList, ConnectList, LastConnectType, rememberLoginFirstPriority,
            loginFirstPriority);
    newServer.setFileStationAppVersion(fileStationAppVersion);
    newServer.setModelName(ModelName);
    newServer.setInternalModelName(internalModelName);
    newServer.setDisplayModelName(displayModelName);
    newServer.setIsQGenie(isQGenie);
    newServer.setIsGuestLogin(isGuestLogin);
    newServer.setUseAutoPort(useAutoPort);
    newServer.setUserInputInternalPort(userInputInternalPort);
    newServer.setUserInputExternalPort(userInputExternalPort);
    newServer.setHostUseInputPortMode(hostUseInputPortMode);
    newServer.setSystemPort(systemPort);
    newServer.setSystemSSLPort(systemSSLPort);
	newServer.setSslCertificatePass(sslCertificatePass);
    newServer.setHasSSLLoginPass(hasSSLLoginPass);
    newServer.setUniqueID(uniqueID);
    newServer.setWebPort(String.valueOf(webPort));
    newServer.setWebSSLPort(String.valueOf(webSSLPort));
    newServer.setPairID(pairID);
    // "m1;m2;" becomes [m1, m2]; an absent element gives "" and so an empty list.
    newServer.setMacList(ConverStringToMacArrayList(macList));
    newServer.setGroupUID(GroupUID);
    // Without a stored flag, the domain IP counts as unknown when no local IPs are known
    if (hasUnknownDomainIpFlag == false) {
        if (local_ips.isEmpty()) {
            unknownDomainIP = true;
        } else {
            unknownDomainIP = false;
        }
    }
    newServer.setUnknownDomainIP(unknownDomainIP);
    newServer.setOpeninUploadPath(openinUploadPath);
    newServer.setQtoken(qtoken);
    return newServer;
}

    /**
     * Sets which server is logged into automatically on the active backend, and returns whether
     * the store was written.
     */
    public synchronized boolean setAutoLoginServerByServerID(String serverID){
        boolean success;
        if(usingDatabase){
            success = setAutoLoginServerByServerIDToDB(serverID);
        }else{
            success = setAutoLoginServerByServerIDToXML(serverID);
        }
        return success;
    }

    /**
     * Returns false without touching the table for a null or empty ID, so on this backend the auto
     * login target cannot be cleared through this method. Otherwise the first row is updated by
     * _id or a row is inserted, and the result is true. Exceptions from the helper are not caught
     * here.
     */
    private boolean setAutoLoginServerByServerIDToDB(String serverID){
        if(serverID == null || serverID.equals("")){
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("AutoLoginID", serverID);
        AutoLoginServerDatabaseManager dbMgr = new AutoLoginServerDatabaseManager(this.context, databaseName, null, databaseVersion);
        Cursor c=dbMgr.query();
        if (c != null) {
            if(c.moveToFirst()) {
                String updateID = String.valueOf(c.getInt(c.getColumnIndex("_id")));
                dbMgr.update(values, updateID);
            } else {
                dbMgr.insert(values);
            }
            c.close();
        } else {
            dbMgr.insert(values);
        }
        dbMgr.close();
        return true;
    }

    /**
     * Appends a new AutoLogin element holding serverID to the root of gloable.xml, after removing
     * the AutoLogin elements it finds. An empty file gets a gloableValue root. Passing "" stores
     * an empty ID, which the readers treat as no target. Returns the write result, or false on any
     * exception.
     */
    private boolean setAutoLoginServerByServerIDToXML(String serverID){
        boolean success = false;
        try {
            String serverXMLInfo = FileController.read(context, "gloable.xml");
            DocumentBuilder docBuilder;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            docBuilder = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            if (serverXMLInfo.length() > 0) {
                is.setCharacterStream(new StringReader(serverXMLInfo));
                Document doc = docBuilder.parse(is);
                Element root = doc.getDocumentElement();

                NodeList serverNodeList = doc.getElementsByTagName("AutoLogin");
                if (serverNodeList.getLength() > 0) {
                    for (int i = 0; i < serverNodeList.getLength(); i++) {
                        serverNodeList.item(i).getParentNode().removeChild(serverNodeList.item(i));
                    }
                }
                Element newLogin = doc.createElement("AutoLogin");
                Element newLoginID = doc.createElement("AutoLoginID");
                newLoginID.appendChild(doc.createTextNode(serverID));
                newLogin.appendChild(newLoginID);
                root.appendChild(newLogin);

                String xmlString = FileController.xmltoStr(doc);
                DebugLog.log("ServerController - xmlString: " + xmlString);
                success = FileController.write(context, "gloable.xml", xmlString);
            }else{
                Document doc = docBuilder.newDocument();
                Element value = doc.createElement("gloableValue");
                doc.appendChild(value);
                Element newLogin = doc.createElement("AutoLogin");
                Element newLoginID = doc.createElement("AutoLoginID");
                newLoginID.appendChild(doc.createTextNode(serverID));
                newLogin.appendChild(newLoginID);
                value.appendChild(newLogin);

                String xmlString = FileController.xmltoStr(doc);
                DebugLog.log("ServerController - xmlString: " + xmlString);
                success = FileController.write(context, "gloable.xml", xmlString);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return success;
    }

    /*
    * AutoUpload API
    */
    public synchronized String getQsyncServerId(){
        // Returns the server chosen for Qsync auto upload, or "" when none is stored;
        // getServerFromXML calls this while building each Server.
        String serverID = "";
        if(usingDatabase){
            serverID = getQsyncServerIdFromDB();
        }else{
            serverID = getQsyncServerIdFromXML();
        }
        return serverID;
    }

    // for database
    private String getQsyncServerIdFromDB(){
        // Reads QsyncServerID from the first row, giving "" when the table is empty or unreadable.
        String serverID = "";
        QsyncServerDatabaseManager dbMgr = new QsyncServerDatabaseManager(this.context, databaseName, null, databaseVersion);
        Cursor c=dbMgr.query();
        if (c != null) {
            try{
                if(c.moveToFirst()) {
                    serverID = c.getString(c.getColumnIndex("QsyncServerID"));
                }
            }catch (Exception e){
                DebugLog.log(e);
            }
            c.close();
        }
        dbMgr.close();
        return serverID;
    }

    // for XML
    private String getQsyncServerIdFromXML(){
        // Takes the first non-empty QsyncServerID under any QsyncServer element. qsync.xml is the
        // source, and server.xml is read only when qsync.xml is empty. The result is "" on parse
        // failure or when there is no ID.
        String serverID = "";
        try {
            String serverXMLInfo = FileController.read(context, "qsync.xml");
            if(serverXMLInfo.length()==0){
                // if we couldn't find the value from qsync.xml, we will find from server.xml
                serverXMLInfo = FileController.read(context, "server.xml");
            }
            DebugLog.log("ServerController - xmlString: "+serverXMLInfo);
            if (serverXMLInfo.length() > 0) {
                DocumentBuilder docBuilder;
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                docBuilder = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(serverXMLInfo));
                Document doc = docBuilder.parse(is);

                NodeList serverNodeList = doc.getElementsByTagName("QsyncServer");
                if (serverNodeList.getLength() > 0) {
                    for (int i = 0; i < serverNodeList.getLength(); i++) {
                        NodeList tmpnode = serverNodeList.item(i).getChildNodes();
                        for (int j = 0; j < tmpnode.getLength(); j++) {
                            String nodeName = tmpnode.item(j).getNodeName();
                            if (nodeName.equals("QsyncServerID")) {
                                String tempServerID = null;
                                if (tmpnode.item(j).getFirstChild() != null) {
                                    tempServerID = tmpnode.item(j).getFirstChild().getNodeValue();
                                }
                                if (tempServerID != null && tempServerID.length() > 0) {
                                    serverID = tempServerID;
                                    break;
                                }
                            }
                        }
                        if (serverID.length() > 0) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return serverID;
    }

    /**
     * Returns the Qsync target as a Server on the active backend, or null when none is stored or
     * it no longer exists.
     */
    public synchronized Server getQsyncServer(){
        Server server;
        if(usingDatabase){
            server = getQsyncServerFromDB();
        }else{
            server = getQsyncServerFromXML();
        }
        return server;
    }

    // for database
    private Server getQsyncServerFromDB(){
        // Resolves the stored ID through getServerFromDB directly. The returned server's auto
        // upload flag is whatever its qsync column holds, since nothing here forces it.
        Server server = null;
        QsyncServerDatabaseManager dbMgr = new QsyncServerDatabaseManager(this.context, databaseName, null, databaseVersion);
        Cursor c=dbMgr.query();
        if (c != null) {
            try{
                if(c.moveToFirst()) {
                    String qsyncServerID = c.getString(c.getColumnIndex("QsyncServerID"));
                    server = getServerFromDB(qsyncServerID);
                }
            }catch (Exception e){
                DebugLog.log(e);
            }
            c.close();
        }
        dbMgr.close();
        return server;
    }

    // for XML
    private Server getQsyncServerFromXML(){
        // Unlike the database path, the result is always marked as auto upload, because XML
        // entries carry no such flag of their own.
        String serverID = getQsyncServerIdFromXML();
        Server server = null;
        if(!serverID.equals(""))
            server = getServerFromXML(serverID);
        if (server!=null){
            //set autoUpload to true
            server.setEnableAutoUpload(true);
        }
        return server;
    }

    /**
     * Sets the Qsync target on the active backend. The database path always reports true, while
     * the XML path reports the file write.
     */
    public synchronized boolean setQsyncServerByServerID(String serverID){
        boolean success;
        if(usingDatabase){
            success = setQsyncServerByServerIDToDB(serverID);
        }else{
            success = setQsyncServerByServerIDToXML(serverID);
        }
        return success;
    }

    // for database
    private boolean setQsyncServerByServerIDToDB(String serverID){
        // Single-row update-or-insert on QsyncServerID. A null ID is stored as "", and exceptions
        // are logged with true still returned.
        try{
            if(serverID == null){
                serverID = "";
            }
            ContentValues values = new ContentValues();
            values.put("QsyncServerID", serverID);
            QsyncServerDatabaseManager dbMgr = new QsyncServerDatabaseManager(this.context, databaseName, null, databaseVersion);
            Cursor c = dbMgr.query();
            if (c != null) {
                if (c.moveToFirst()) {
                    String updateID = String.valueOf(c.getInt(c.getColumnIndex("_id")));
                    dbMgr.update(values, updateID);
                } else {
                    dbMgr.insert(values);
                }
                c.close();
            } else {
                dbMgr.insert(values);
            }
            dbMgr.close();
        }catch (Exception e){
            DebugLog.log(e);
        }
        return true;
    }

    // for XML
    private boolean setQsyncServerByServerIDToXML(String serverID){
        // Appends a new QsyncServer element holding serverID to qsync.xml after removing the ones
        // it finds. An empty file gets a qsyncValue root. Returns the result of the write, or
        // false on exception.
        boolean success = false;
        try {
            String serverXMLInfo = FileController.read(context, "qsync.xml");
            DocumentBuilder docBuilder;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            docBuilder = dbf.newDocumentBuilder();
            InputSource is = new InputSource();

            if (serverXMLInfo.length() > 0) {
                is.setCharacterStream(new StringReader(serverXMLInfo));

                Document doc = docBuilder.parse(is);
                Element root = doc.getDocumentElement();

                NodeList serverNodeList = doc.getElementsByTagName("QsyncServer");
                if (serverNodeList.getLength() > 0) {
                    for (int i = 0; i < serverNodeList.getLength(); i++) {
                        serverNodeList.item(i).getParentNode().removeChild(serverNodeList.item(i));
                    }
                }
                Element newQsync = doc.createElement("QsyncServer");
                Element newQsyncID = doc.createElement("QsyncServerID");
                newQsyncID.appendChild(doc.createTextNode(serverID));
                newQsync.appendChild(newQsyncID);
                root.appendChild(newQsync);

                String xmlString = FileController.xmltoStr(doc);
                DebugLog.log("ServerController - xmlString: "+xmlString);
                success = FileController.write(context, "qsync.xml", xmlString);
            } else {
                Document doc = docBuilder.newDocument();
                Element value = doc.createElement("qsyncValue");
                doc.appendChild(value);
                Element newQsync = doc.createElement("QsyncServer");
                Element newQsyncID = doc.createElement("QsyncServerID");
                newQsyncID.appendChild(doc.createTextNode(serverID));
                newQsync.appendChild(newQsyncID);
                value.appendChild(newQsync);

                String xmlString = FileController.xmltoStr(doc);
                DebugLog.log("ServerController - xmlString: "+xmlString);
                success = FileController.write(context, "qsync.xml", xmlString);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return success;
    }

    /**
     * Returns the QGenie auto upload target as a Server, or null when none is stored or it no
     * longer exists.
     */
    public synchronized Server getQGenieAutoUploadServer(){
        Server server;
        if(usingDatabase){
            server = getQGenieAutoUploadServerFromDB();
        }else{
            server = getQGenieAutoUploadServerFromXML();
        }
        return server;
    }

    // for database
    private Server getQGenieAutoUploadServerFromDB(){
        // Resolves through the public getServer, which re-enters this instance's lock; Java
        // monitors are reentrant, so the nested synchronized call does not block.
        Server server = null;
        QgenieServerDatabaseManager dbMgr = new QgenieServerDatabaseManager(this.context, databaseName, null, databaseVersion);
        Cursor c=dbMgr.query();
        if (c != null) {
            try{
                if(c.moveToFirst()) {
                    String qgenieID = c.getString(c.getColumnIndex("QgenieServerID"));
                    server = getServer(qgenieID);
                }
            }catch (Exception e){
                DebugLog.log(e);
            }
            c.close();
        }
        dbMgr.close();
        return server;
    }

    // for XML
    private Server getQGenieAutoUploadServerFromXML(){
        // Reads the target from qgenie.xml and marks the resolved server as auto upload. An empty
        // ID skips the lookup and returns null.
        String serverID = getQGenieAutoUploadServerIdFromXML();
        Server server = null;
        if(!serverID.equals(""))
            server = getServerFromXML(serverID);
        if (server!=null){
            //set autoUpload to true
            server.setEnableAutoUpload(true);
        }
        return server;
    }

    /**
     * Returns the open-in upload target as a Server on the active backend, or null.
     */
    public synchronized Server getOpenInUploadServer(){
        Server server;
        if(usingDatabase){
            server = getOpenInUploadServerFromDB();
        }else{
            server = getOpenInUploadServerFromXML();
        }
        return server;
    }

    // for database
    private Server getOpenInUploadServerFromDB(){
        // Goes through getServer like the QGenie path, so the stored open-in ID is matched against
        // unique_id.
        Server server = null;
        OpeninServerDatabaseManager dbMgr = new OpeninServerDatabaseManager(this.context, databaseName, null, databaseVersion);
        Cursor c=dbMgr.query();
        if (c != null) {
            try{
                if(c.moveToFirst()) {
                    String openinID = c.getString(c.getColumnIndex("OpeninServerID"));
                    server = getServer(openinID);
                }
            }catch (Exception e){
                DebugLog.log(e);
            }
            c.close();
        }
        dbMgr.close();
        return server;
    }

    // for XML
    private Server getOpenInUploadServerFromXML(){
        // Resolves the ID from openin.xml and sets the open-in flag on the copy it returns. A
        // missing or empty ID gives null.
        String serverID = getOpenInUploadServerIdFromXML();
        Server server = null;
        if(!serverID.equals(""))
            server = getServerFromXML(serverID);
        if (server!=null){
            //mark as OpenIn server
            server.setOpeninServer(true);
        }
        return server;
    }

    /**
     * Rewrites the record stored under serverID on the active backend and then pushes the whole
     * list to shared profiles if sync is enabled. The sync step runs even when the update returned
     * false.
     */
    public synchronized boolean updateServer(String serverID, Server server){
        boolean success;
        if(usingDatabase){
            success = updateServerToDB(serverID, server, true);
        }else{
            success = updateServerToXML(serverID, server);
        }
        this.syncSharedServerInfo();
        return success;
    }

    /**
     * Returns false for a null or empty ID, a null server, a missing row, or any exception while
     * building or writing the values. After the row is updated, an enabled auto upload sets the
     * QGenie or Qsync target by isQGenie, and the open-in flag sets that target. Flags that are
     * off leave existing targets untouched.
     */
    private boolean updateServerToDB(String serverID, Server server, boolean setLastAccessTimeFlag){
        if(serverID==null || serverID.equals("") || server ==null){
            return false;
        }else{
            if(getServerByUniqueID(serverID)==null){
                return false;
            }else{
                try {
                    ContentValues values = new ContentValues();
                    String value = server.getName();
                    values.put("name", value);
                    value = server.getHost();
                    values.put("hostip", value);
                    value = server.getExternalIP();
                    values.put("internetip", value);
                    value = server.getLocalIPstring();
                    values.put("localip", value);
                    value = server.getMycloudnas();
                    values.put("mycloudnas", value);
                    value = server.getDDNS();
                    values.put("ddns", value);
                    value = server.getUsername();
                    values.put("login_id", value);
                    // Only a remembered password is encoded into the row, using the stored
                    // security version. Otherwise the column is written as "", so an unremembered
                    // password never reaches the database.
                    String encoded = server.getPassword();
                    if(server.getDoRememberPassword().equals("1"))
                    {
                        encoded = DatabaseUtil.passwordEncode(encoded, getSecurityVersion());
                        values.put("login_password", encoded);
                    }
                    else{
                        values.put("login_password", "");
                    }
                    boolean registerPw = server.getDoRememberPassword().equals("1");
                    values.put("remember_password", registerPw);
                    boolean ssl_login = server.getSSL().equals("1");
                    values.put("ssl_login", ssl_login);
                    // Port strings are parsed to int. A non-numeric port throws before the helper
                    // is opened, so nothing is written and the method returns false.
                    values.put("port", Integer.parseInt(server.getPort()));
                    values.put("system_port", Integer.parseInt(server.getSystemPort()));
                    values.put("system_ssl_port", Integer.parseInt(server.getSystemSSLPort()));
                    values.put("web_port", Integer.parseInt(server.getWebPort()));
                    values.put("web_ssl_port", Integer.parseInt(server.getWebSSLPort()));
                    value = server.getWebDavPort();
                    values.put("webdav_port", value);
                    value = server.getLoginRefresh();
                    values.put("login_refresh", value);
                    value = String.valueOf(server.getSongCacheNumber());
                    values.put("song_cache_number",value);
                    value = server.getPhotoAutoUploadPath();
                    values.put("photo_auto_upload_path", value);
                    value = server.getNASUid();
                    values.put("nas_uid", value);
                    value = server.getFWversion();
                    values.put("fw_version", value);

                    value = server.getMAC0();
                    values.put("mac0", value);
                    value = ConverMacListToString(server.getMacList());
                    values.put("mac_list", value);
                    value = String.valueOf(server.getInternalHttpPort());
                    values.put("internal_http_port", value);
                    value = String.valueOf(server.getInternalHttpsPort());
                    values.put("internal_https_port", value);
                    value = String.valueOf(server.getExternalHttpPort());
                    values.put("external_http_port", value);
                    value = String.valueOf(server.getExternalHttpsPort());
                    values.put("external_https_port", value);
                    value = server.getLastConnectAddr();
                    values.put("last_connect_address", value);
                    value = server.getLastConnectPort();
                    values.put("last_connect_port", value);
                    value = server.getAlreadyTryListString();
                    values.put("already_try_address_list", value);
                    value = server.getConnectListString();
                    values.put("connect_list", value);
                    value = String.valueOf(server.getLastConnectType());
                    values.put("last_connect_type",value);

                    if(server.isRememberLoginFirstPriority())
                        value = "1";
                    else
                        value = "0";
                    values.put("remember_login_first_priority",value);
                    value = String.valueOf(server.getLoginFirstPriority());
                    values.put("login_first_priority",value);
                    if(server.isUseAutoPort())
                        values.put("use_auto_port",true);
                    else
                        values.put("use_auto_port",false);

                    value = server.getUserInputInternalPort();
                    values.put("user_input_internal_port",value);
                    value = server.getUserInputExternalPort();
                    values.put("user_input_external_port",value);
                    // The port mode is written as an int, while the user input ports above are
                    // written as the strings the Server holds.
                    values.put("user_input_port_mode",server.getHostUseInputPortMode());

                    value = server.getModelName();
                    values.put("model_name", value);

                    value = server.getInternalModelName();
                    values.put("internal_model_name", value);

                    value = server.getDisplayModelName();
                    values.put("display_model_name", value);

                    values.put("is_qgenie", server.isQGenie());

                    values.put("is_guest_login", server.isGuestLogin());

                    values.put("unknown_domainip", server.isUnknownDomainIP());


                    values.put("system_cmd_process_failed", server.isSystemCmdProcessFailed());

                    values.put("user_home", server.isUserHome());

                    values.put("qsync", server.isEnableAutoUpload());

                    values.put("ssl_certificate_stored", server.isSslCertificatePass());

                    value = server.getPairID();
                    values.put("pair_id", value);

                    values.put("pair_status", server.getPairStatus());

                    values.put("unpair_status", server.getUnpairStatus());

                    values.put("need_to_update_pair_at_next_login", server.isNeedToUpdatePairAtNextLogin());

                    value = server.getQtoken();
                    values.put("qtoken", value);

                    value = server.getGroupUID();
                    values.put("group_uid", value);

                    values.put("tv_remote_devices", server.isTVRemoteServer());

                    values.put("is_openin_nas", server.isOpeninServer());

                    value = server.getOpeninUploadPath();
                    values.put("openin_upload_path", value);

                    values.put("has_ssl_login_pass", server.isHasSSLLoginPass());

                    value = server.getNasUserId();
                    values.put("NasUserUid", value);

                    ServerListDatabaseManager dbMgr = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);
                    // setLastAccessTimeFlag is passed through to the helper. updateServer passes
                    // true, while the password clean-up in updateServerListToDB passes false.
                    dbMgr.update(values, serverID, setLastAccessTimeFlag);
                    dbMgr.close();

                    //add server to the auto upload table (QGenie or Qsync)
                    if(server.isEnableAutoUpload()){
                        // The target table is chosen by isQGenie: QGenie servers go to the QGenie
                        // table, and all others go to the Qsync table.
                        if(server.isQGenie()){
                            setQGenieAutoUploadServerByServerIDToDB(serverID);
                        }else{
                            setQsyncServerByServerIDToDB(serverID);
                        }
                    }

                    //add server to OpeninTable
                    if(server.isOpeninServer()) {
                        setOpenInUploadServerByServerIDToDB(serverID);
                    }

                    return true;
                } catch (Exception e) {
                    DebugLog.log(e);
                    return false;
                }
            }
        }
    }

	/**
	 * Applies a shared profile to the local row that carries groupUID. It writes the given group
	 * UID and stores the profile's modified time in time_used. Returns false only for missing
	 * input or an exception outside the inner read; otherwise it returns true once an update has
	 * been attempted.
	 */
	private boolean updateCopyServerToDB(String groupUID, Server server){
        boolean result = false;
        if(groupUID!=null && ! groupUID.equals("") && server!=null)
        {
            try
            {
                ContentValues serverValue = new ContentValues();
                String name = server.getName();
				serverValue.put("name", name);
                String host = server.getHost();
				serverValue.put("hostip", host);
                String internetIP = server.getExternalIP();
				serverValue.put("internetip", internetIP);
                String localIP = server.getLocalIPstring();
				serverValue.put("localip", localIP);
                String mycloudnas = server.getMycloudnas();
				serverValue.put("mycloudnas", mycloudnas);
                String ddns = server.getDDNS();
				serverValue.put("ddns", ddns);
                String loginID = server.getUsername();
				serverValue.put("login_id", loginID);
                String loginPWD = server.getPassword();

                if(server.getDoRememberPassword().equals("1"))
                {
                	// As in updateServerToDB, only remembered passwords are encoded; otherwise the
                	// column is cleared.
                	serverValue.put("login_password",  DatabaseUtil.passwordEncode(loginPWD, this.getSecurityVersion()));
                }else{
                	serverValue.put("login_password", "");
                }

                boolean remPwd = server.getDoRememberPassword().equals("1") ? true : false ;
				serverValue.put("remember_password", Boolean.valueOf(remPwd));
                boolean sslLogin = server.getSSL().equals("1") ? true : false;
				serverValue.put("ssl_login", Boolean.valueOf(sslLogin));
				serverValue.put("port", Integer.valueOf(Integer.parseInt(server.getPort())));
				serverValue.put("system_port", Integer.valueOf(Integer.parseInt(server.getSystemPort())));
				serverValue.put("system_ssl_port", Integer.valueOf(Integer.parseInt(server.getSystemSSLPort())));
				serverValue.put("web_port", Integer.valueOf(Integer.parseInt(server.getWebPort())));
				serverValue.put("web_ssl_port", Integer.valueOf(Integer.parseInt(server.getWebSSLPort())));
                String webDavPort = server.getWebDavPort();
				serverValue.put("webdav_port", webDavPort);
                String loginRefresh = server.getLoginRefresh();
				serverValue.put("login_refresh", loginRefresh);
                String songCacheNumber = String.valueOf(server.getSongCacheNumber());
				serverValue.put("song_cache_number", songCacheNumber);
                String photoAutoUploadPath = server.getPhotoAutoUploadPath();
				serverValue.put("photo_auto_upload_path", photoAutoUploadPath);
                String nasUID = server.getNASUid();
				serverValue.put("nas_uid", nasUID);
                String fwVersion = server.getFWversion();
				serverValue.put("fw_version", fwVersion);
                String mac0 = server.getMAC0();
				serverValue.put("mac0", mac0);
                String macList = this.ConverMacListToString(server.getMacList());
				serverValue.put("mac_list", macList);
                String internalHttpPort = String.valueOf(server.getInternalHttpPort());
				serverValue.put("internal_http_port", internalHttpPort);
                String internalHttpsPort = String.valueOf(server.getInternalHttpsPort());
				serverValue.put("internal_https_port", internalHttpsPort);
                String externalHttpPort = String.valueOf(server.getExternalHttpPort());
				serverValue.put("external_http_port", externalHttpPort);
                String externalHttpsPort = String.valueOf(server.getExternalHttpsPort());
				serverValue.put("external_https_port", externalHttpsPort);
                String lastConnectAddr = server.getLastConnectAddr();
				serverValue.put("last_connect_address", lastConnectAddr);
                String lastConnectPort = server.getLastConnectPort();
				serverValue.put("last_connect_port", lastConnectPort);
                String alreadyTryList = server.getAlreadyTryListString();
				serverValue.put("already_try_address_list", alreadyTryList);
                String connectList = server.getConnectListString();
				serverValue.put("connect_list", connectList);
                String lastConnectType = String.valueOf(server.getLastConnectType());
				serverValue.put("last_connect_type", lastConnectType);
                String rememberLoginFirstPriority = server.isRememberLoginFirstPriority() ? "1":"0";
				serverValue.put("remember_login_first_priority", rememberLoginFirstPriority);
                String loginFirstPriority = String.valueOf(server.getLoginFirstPriority());
				serverValue.put("login_first_priority", loginFirstPriority);
				serverValue.put("use_auto_port", Boolean.valueOf(server.isUseAutoPort()));
                String inputInternalPort = server.getUserInputInternalPort();
				serverValue.put("user_input_internal_port", inputInternalPort);
                String inputExternalPort = server.getUserInputExternalPort();
				serverValue.put("user_input_external_port", inputExternalPort);
				serverValue.put("user_input_port_mode", Integer.valueOf(server.getHostUseInputPortMode()));
                String modelName = server.getModelName();
				serverValue.put("model_name", modelName);
                String internalModelName = server.getInternalModelName();
				serverValue.put("internal_model_name", internalModelName);
                String displayModelName = server.getDisplayModelName();
				serverValue.put("display_model_name", displayModelName);
				serverValue.put("is_qgenie", Boolean.valueOf(server.isQGenie()));
				serverValue.put("is_guest_login", Boolean.valueOf(server.isGuestLogin()));
				serverValue.put("unknown_domainip", Boolean.valueOf(server.isUnknownDomainIP()));
				serverValue.put("system_cmd_process_failed", Boolean.valueOf(server.isSystemCmdProcessFailed()));
				serverValue.put("user_home", Boolean.valueOf(server.isUserHome()));
				serverValue.put("qsync", Boolean.valueOf(server.isEnableAutoUpload()));
				serverValue.put("ssl_certificate_stored", Boolean.valueOf(server.isSslCertificatePass()));
				serverValue.put("pair_status", Integer.valueOf(server.getPairStatus()));
				serverValue.put("unpair_status", Integer.valueOf(server.getUnpairStatus()));
				serverValue.put("need_to_update_pair_at_next_login", Boolean.valueOf(server.isNeedToUpdatePairAtNextLogin()));
                String pairID = server.getPairID();
				serverValue.put("pair_id", pairID);
                String qtoken = server.getQtoken();
				serverValue.put("qtoken", qtoken);
				serverValue.put("group_uid", groupUID);
                String modifyTime = server.getModifiedTime();
				// The shared profile's modified time is written as time_used, so the local row
				// reflects when the profile changed elsewhere.
				serverValue.put("time_used", modifyTime);
				serverValue.put("tv_remote_devices", Boolean.valueOf(server.isTVRemoteServer()));
				serverValue.put("is_openin_nas", Boolean.valueOf(server.isOpeninServer()));
                String openinUploadPath = server.getOpeninUploadPath();
				serverValue.put("openin_upload_path", openinUploadPath);
				serverValue.put("has_ssl_login_pass", Boolean.valueOf(server.isHasSSLLoginPass()));
                String nasUserId = server.getNasUserId();
				serverValue.put("NasUserUid", nasUserId);

                ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(this.context, this.databaseName, null, this.databaseVersion);
                Cursor cur = serverListDBManager.queryByGroupUID(groupUID);

                if(cur!=null)
                {
                    try
                    {
                        if(cur.moveToFirst())
                        {
                            // The parameter is replaced by the stored row here, so the auto upload
                            // and open-in checks further down use the flags already stored
                            // locally, not the incoming ones.
                            server = this.getServerInfo(cur);
                            // An entry without a group UID is updated through its unique ID
                            if(server.getGroupUID().equals(""))
                            {
                                Cursor cursor = serverListDBManager.queryByUniqueId(groupUID);
                                if(cursor!=null)
                                {
                                    // groupUID is used as the unique ID in this update, so it only
                                    // reaches a row whose unique_id equals that value.
                                    serverListDBManager.update(serverValue, groupUID, false);
                                }
                            }
                            else
                            {
                                serverListDBManager.updateByGroupUID(serverValue, groupUID, false);
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        DebugLog.log(e);
                    }
                    cur.close();
                }
                else
                {
                    // When queryByGroupUID returns no cursor at all, the same unique-ID update is
                    // tried directly.
                    Cursor cursor = serverListDBManager.queryByUniqueId(groupUID);
                    if(cursor!=null)
                    {
                        serverListDBManager.update(serverValue, groupUID, false);
                    }
                }

                // Auto upload and open-in targets are set to groupUID, not to the row's unique ID.
                if(server.isEnableAutoUpload()==true){

                    if(server.isQGenie()){
                        this.setQGenieAutoUploadServerByServerIDToDB(groupUID);
                    }else{
                        this.setQsyncServerByServerIDToDB(groupUID);
                    }
                }

                if(server.isOpeninServer()==true){
                    this.setOpenInUploadServerByServerIDToDB(groupUID);
                }

                serverListDBManager.close();
                result = true;
            }
            catch(Exception e)
            {
                DebugLog.log(e);
            }

        }
        return result;
    }

	/**
	 * Replaces the entry with a copy whose password is cleared unless it is remembered.
	 * deleteServer removes the entry matching uniqueID, then newServerById appends the copy with a
	 * new modified time under the copy's own uniqueID. If the delete fails nothing is written and
	 * false is returned.
	 */
	private boolean updateServerToXML(String uniqueID, Server server)
	{
		boolean boolReturnValue = false;
		try{
			Server tmpServer = new Server(server);
			// Anything but "1" counts as not remembered, so the cleared copy is what gets encoded
			// into the file.
			if(!tmpServer.getDoRememberPassword().equals("1"))
			{
				tmpServer.setPassword("");
			}

			if(deleteServer(uniqueID))
			{
				boolReturnValue = newServerById(uniqueID, tmpServer);
			}

		}catch(Exception e)
		{
			DebugLog.log(e);
		}

		return boolReturnValue;
	}

	/**
	 * Database only. With the XML backend it returns false and writes nothing, so callers cannot
	 * rely on it to store pair data there.
	 */
	public synchronized boolean updateServerPairInfo(String serverUnigueID, Server server){

    	boolean boolReturnValue = false;
		if(this.usingDatabase){
			boolReturnValue = updateServerPairInfoToDB(serverUnigueID, server, true);
		}

    	return boolReturnValue;
    }

	/**
	 * Writes only pair_id, pair_status, unpair_status and need_to_update_pair_at_next_login for
	 * the row with this unique ID. Returns true once the helper update has returned without
	 * throwing.
	 */
	private boolean updateServerPairInfoToDB(String serverUnigueID, Server server, boolean dateTimeUpdate){
    	boolean result = false;

		if(serverUnigueID!=null && ! serverUnigueID.equals("") && server!=null){
			try
			{
				ContentValues serverValue = new ContentValues();
				String pairID = server.getPairID();
				serverValue.put("pair_id", pairID);
				serverValue.put("pair_status", Integer.valueOf(server.getPairStatus()));
				serverValue.put("unpair_status", Integer.valueOf(server.getUnpairStatus()));
				serverValue.put("need_to_update_pair_at_next_login", Boolean.valueOf(server.isNeedToUpdatePairAtNextLogin()));

				ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(this.context, this.databaseName, null, this.databaseVersion);
				serverListDBManager.update(serverValue, serverUnigueID, dateTimeUpdate);
				serverListDBManager.close();

				result = true;
			}catch(Exception e)
			{
				DebugLog.log(e);
			}
		}

		return result;
    }

    /**
     * Database only, like updateServerPairInfo; the XML backend returns false.
     */
    public synchronized boolean updateServerDomainList(String serverUnigueID, Server server){

    	boolean boolReturnValue = false;
		if(this.usingDatabase){
			boolReturnValue = updateServerDomainListToDB(serverUnigueID, server, true);
		}

    	return boolReturnValue;
    }

    /**
     * Updates only the password, the unknown-domain flag, the login refresh value and the four
     * address fields. The password is encoded only when remembered and cleared otherwise.
     * dateTimeUpdate is passed to the helper as the access-time flag.
     */
    private boolean updateServerDomainListToDB(String serverUnigueID, Server server, boolean dateTimeUpdate){
    	boolean result = false;

		if(serverUnigueID!=null && ! serverUnigueID.equals("") && server!=null){
			try
			{
				ContentValues serverValue = new ContentValues();

				String loginPWD = server.getPassword();

	            if(server.getDoRememberPassword().equals("1"))
	            {
	            	serverValue.put("login_password",  DatabaseUtil.passwordEncode(loginPWD, this.getSecurityVersion()));
	            }else{
	            	serverValue.put("login_password", "");
	            }
				serverValue.put("unknown_domainip", Boolean.valueOf(server.isUnknownDomainIP()));

                String loginRefresh = server.getLoginRefresh();
				serverValue.put("login_refresh", loginRefresh);
                String internetIP = server.getExternalIP();
				serverValue.put("internetip", internetIP);
                String localIP = server.getLocalIPstring();
				serverValue.put("localip", localIP);
                String mycloudnas = server.getMycloudnas();
				serverValue.put("mycloudnas", mycloudnas);
                String ddns = server.getDDNS();
				serverValue.put("ddns", ddns);

				ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(this.context, this.databaseName, null, this.databaseVersion);
				serverListDBManager.update(serverValue, serverUnigueID, dateTimeUpdate);
				serverListDBManager.close();

				result = true;
			}catch(Exception e)
			{
				DebugLog.log(e);
			}
		}

		return result;
	}

	/**
	 * Clears the stored password of every server that does not remember it on the active backend,
	 * then pushes the list to shared profiles when sync is on.
	 */
	public synchronized boolean updateServerList()
	{
    	boolean boolReturnValue = false;
		if(this.usingDatabase){
			boolReturnValue = updateServerListToDB();
		}else{
			boolReturnValue = updateServerListToXML();
		}

		this.syncSharedServerInfo();

		return boolReturnValue;

	}

	/**
	 * Returns false for a null or empty list. For each server whose remember flag is "0" or "",
	 * the password is blanked and the row is rewritten without touching its access time. Servers
	 * that remember their password are not rewritten.
	 */
	private boolean updateServerListToDB()
	{
		boolean boolReturnValue = false;
		try{
			ArrayList<Server> serverList = getServerList();
			if(serverList!=null && serverList.size() >0)
			{

				for(Server serverItem: serverList)
				{
					String serverID = serverItem.getUniqueID();
					String rememberPassword = serverItem.getDoRememberPassword();
					if(rememberPassword.equals("0") || rememberPassword.equals(""))
					{
						DebugLog.log("ServerController - rememberPassword = false, ServerID = "+serverID);
						serverItem.setPassword("");
						// Passing false keeps the last-access time, so the clean-up does not look
						// like a use of the server.
						updateServerToDB(serverID, serverItem, false);
					}
				}
				boolReturnValue = true;
			}
			else
			{
				boolReturnValue = false;
			}

		}catch(Exception e)
		{
			DebugLog.log(e);
			boolReturnValue = false;
		}
		return boolReturnValue;
	}

	/**
	 * XML form of the clean-up: each affected entry is deleted and re-added with an empty
	 * password. Returns false when the list is null or empty.
	 */
	private boolean updateServerListToXML()
	{
		boolean boolReturnValue = false;
		try{
			ArrayList<Server> serverList = getServerList();
			if(serverList!=null && serverList.size() >0)
			{

				for(Server serverItem: serverList)
				{
					String serverID = serverItem.getUniqueID();
					String rememberPassword = serverItem.getDoRememberPassword();
					if(rememberPassword.equals("0") || rememberPassword.equals(""))
					{
						DebugLog.log("ServerController - rememberPassword = false, ServerID = "+serverID);
						serverItem.setPassword("");
						if(deleteServer(serverID))
			    		{
							// false leaves ModifiedTime as read, so the clean-up does not change
							// the newest-first order that getLatestServerIDFromXML relies on.
							newServerById(serverID, serverItem,false);
			    		}
						else
						{
							DebugLog.logE("ServerController - Delete server failed");
						}
					}
				}
				boolReturnValue = true;
			}
			else
			{
				boolReturnValue = false;
			}

		}catch(Exception e)
		{
			DebugLog.log(e);
			boolReturnValue = false;
		}
		return boolReturnValue;
	}

	/**
	 * Removes a server by unique ID on the active backend. The database path returns true unless
	 * the helper throws.
	 */
	public synchronized boolean deleteServer(String serverID)
	{
		boolean boolReturnValue = false;
		if(this.usingDatabase){
			boolReturnValue = deleteServerFromDB(serverID);
		}else{
			boolReturnValue = deleteServerFromXML(serverID);
		}
		return boolReturnValue;

	}

	/**
	 * Returns true whenever the helper does not throw, even if no row matched. The auto login,
	 * Qsync, QGenie and open-in tables are not touched here.
	 */
	private boolean deleteServerFromDB(String serverID)
	{
		boolean boolReturnValue = false;
		try{

			ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(this.context, this.databaseName, null, this.databaseVersion);
			serverListDBManager.delete(serverID);
			serverListDBManager.close();

			boolReturnValue = true;

		}catch(Exception e)
		{
			DebugLog.log(e);
		}
		return boolReturnValue;
	}

    /**
     * Deletes every row the helper matches by group UID. True unless an exception is thrown.
     */
    private boolean deleteCopyServerFromDB(String groupUID)
    {
        boolean boolReturnValue = false;
        try
        {
            ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(this.context, this.databaseName, null, this.databaseVersion);
            serverListDBManager.deleteByGroupUID(groupUID);
            serverListDBManager.close();
            boolReturnValue = true;
        }
        catch(Exception e)
        {
            DebugLog.log(e);
        }
        return boolReturnValue;
    }

	/**
	 * Removes the Server element whose uniqueID child matches serverID. A null or empty ID returns
	 * false. An empty file skips parsing and goes straight to the resets below.
	 */
	private boolean deleteServerFromXML(String serverID){
		boolean boolReturnValue = false;
		if(serverID!=null && ! serverID.equals("")){
			try {
				String XMLServerInfo = FileController.read(context, "server.xml");
				if(XMLServerInfo.length() > 0){
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();

					is.setCharacterStream(new StringReader(XMLServerInfo));
					Document doc = db.parse(is);
					NodeList serverNodeList = doc.getElementsByTagName("Server");
					// Entries are scanned in document order; only the first one whose uniqueID
					// matches is removed, because the method returns right after writing.
					if(serverNodeList.getLength() >0){
						for(int i = 0 ;i< serverNodeList.getLength();i++){
							String ID = "";
							if(serverNodeList.item(i).getNodeType() == Node.ELEMENT_NODE){
								NodeList childNodeList = serverNodeList.item(i).getChildNodes();
								for (int j = 0; j < childNodeList.getLength(); j++) {
									// If an entry has several uniqueID children, the last non-empty
									// one wins. Its value is trimmed before comparing.
									if(childNodeList.item(j).getNodeName().equals("uniqueID")){
										if (childNodeList.item(j).hasChildNodes()) {
											if (childNodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
												ID = childNodeList.item(j).getFirstChild().getNodeValue().trim();
											}
										}
									}
								}

								// The matching entry is removed and the result of writing the file is returned
								if(ID.equals(serverID)){
									Node tmpNode = serverNodeList.item(i);
									Node parentNode = tmpNode.getParentNode();
									parentNode.removeChild(tmpNode);

									String strContent = FileController.xmltoStr(doc);
									return FileController.write(context, "server.xml", strContent);
								}
							}
						}
					}

				}

				// Reached only when no entry matched or the file was empty. Each target that still
				// names serverID is then cleared by storing "". getQsyncServerId dispatches on
				// usingDatabase, which is false on this path.
				String AutoLoginServerID = this.getAutoLoginServerIdFromXML();
				if(AutoLoginServerID!=null && serverID.equals(AutoLoginServerID)){
					this.setAutoLoginServerByServerIDToXML("");
				}

				String qsyncServerID = this.getQsyncServerId();
				if(qsyncServerID!=null){
					if(serverID.equals(qsyncServerID)){
						this.setQsyncServerByServerIDToXML("");
					}
				}

				String qgenieAutoUploadServerID = this.getQGenieAutoUploadServerIdFromXML();
				if(qgenieAutoUploadServerID!=null){
					if(serverID.equals(qgenieAutoUploadServerID)){
						this.setQGenieAutoUploadServerByServerIDToXML("");
					}
				}

				String openinUploadServerID = this.getOpenInUploadServerIdFromXML();
				if(openinUploadServerID!=null){
					if(serverID.equals(openinUploadServerID)){
						this.setOpenInUploadServerByServerIDToXML("");
					}
				}


				// Also true when no entry matched, so a true result does not prove that something
				// was removed. Runtime exceptions other than the three caught types propagate.
				boolReturnValue = true;
			} catch (SAXException e) {
				DebugLog.log(e);
			} catch (IOException e) {
				DebugLog.log(e);
			} catch (ParserConfigurationException e) {
				DebugLog.log(e);
			}
		}
  		return boolReturnValue;
  	}

    /**
     * Removes the first Server element whose groupUID matches. Matching uses the groupUID and
     * uniqueID children.
     */
    private boolean deleteCopyServerFromXML(String groupUID)
    {
        boolean boolReturnValue = false;
        if(groupUID!=null && ! groupUID.equals(""))
        {
            try
            {
                String XMLServerInfo = FileController.read(context, "server.xml");
                if(XMLServerInfo.length() > 0){
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputSource is = new InputSource();

                    is.setCharacterStream(new StringReader(XMLServerInfo));
                    Document doc = db.parse(is);
                    // serverID collects the uniqueID of the removed entry and stays "" when no
                    // group UID matched.
                    String serverID = "";
                    NodeList serverNodeList = doc.getElementsByTagName("Server");
                    if(serverNodeList.getLength() >0){
                        for(int i = 0 ;i< serverNodeList.getLength();i++){
                                String ID = "";
                                String tmpServerID = "";
                                if(serverNodeList.item(i).getNodeType() == Node.ELEMENT_NODE){
                                        NodeList childNodeList = serverNodeList.item(i).getChildNodes();
                                        for (int j = 0; j < childNodeList.getLength(); j++) {
                                            if(childNodeList.item(j).getNodeName().equals("groupUID")){
                                                if (childNodeList.item(j).hasChildNodes()) {
                                                    if (childNodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                                                        ID = childNodeList.item(j).getFirstChild().getNodeValue().trim();
                                                    }
                                                }
                                            }
                                            else if(childNodeList.item(j).getNodeName().equals("uniqueID")){
                                                if (childNodeList.item(j).hasChildNodes()) {
                                                    if (childNodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                                                        tmpServerID = childNodeList.item(j).getFirstChild().getNodeValue().trim();
                                                    }
                                                }
                                            }
                                        }

                                        // The entry matches when its groupUID child, after
                                        // trimming, equals groupUID. The first match is removed
                                        // and the loop stops there.
                                        if(ID.equals(groupUID))
                                        {
                                            serverID = tmpServerID;
                                            Node tmpNode = serverNodeList.item(i);
                                            Node parentNode = tmpNode.getParentNode();
                                            parentNode.removeChild(tmpNode);

                                            String strContent = FileController.xmltoStr(doc);
                                            // The write result is not checked; the method reports
                                            // true once parsing succeeded.
                                            FileController.write(context, "server.xml", strContent);
                                            break;
                                        }
                                }
                            }
                    }

                    String AutoLoginServerID = this.getAutoLoginServerIdFromXML();
                    if(AutoLoginServerID!=null && serverID.equals(AutoLoginServerID)){
                        // Goes through the public dispatcher, which takes the XML path here. With
                        // no matched entry, serverID is "" and is compared with the stored auto
                        // login ID.
                        this.setAutoLoginServerByServerID("");
                    }
                }


                boolReturnValue = true;

            } catch (SAXException e) {
                DebugLog.log(e);
            } catch (IOException e) {
                DebugLog.log(e);
            } catch (ParserConfigurationException e) {
                DebugLog.log(e);
            }
        }
        return boolReturnValue;
    }

	/**
	 * Adds a server with a freshly generated unique ID on the active backend; the ID is not
	 * returned to the caller.
	 */
	public synchronized boolean newServer(Server server)
	{
    	boolean boolReturnValue = false;
		if(this.usingDatabase){
			boolReturnValue = newServerToDB(server);
		}else{
			boolReturnValue = newServerToXML(server);
		}

		return boolReturnValue;

	}

	private boolean newServerToDB(Server server)
	{
		// "" tells the two-argument form to generate a random UUID.
		return this.newServerToDB(server, "");
	}
	
	/**
	 * Inserts a full row, keeping a non-empty uniqueid as given; init uses that to carry XML IDs
	 * over. Otherwise a random UUID is used. Unlike the update paths, the password is encoded
	 * whatever the remember flag says. After the insert, the new ID becomes the QGenie or Qsync
	 * target when auto upload is on, and the open-in target when flagged.
	 */
	private boolean newServerToDB(Server server, String uniqueid) {
		boolean isOperationSuccess = false;

		if (server == null) {
			return false;
		}

		try {
			String uniqueID = "";

			ContentValues cv = new ContentValues();

			if (uniqueid != null && !uniqueid.isEmpty()) {
				uniqueID = uniqueid;
			} else {
				uniqueID = UUID.randomUUID().toString();
			}
			cv.put("unique_id", uniqueID);

			String pairID = server.getPairID();
			cv.put("pair_id", pairID);

			String name = server.getName();
			cv.put("name", name);

			String host = server.getHost();
			cv.put("hostip", host);

			String externalIP = server.getExternalIP();
			cv.put("internetip", externalIP);

			String localIP = server.getLocalIPstring();
			cv.put("localip", localIP);

			String myCloudNAS = server.getMycloudnas();
			cv.put("mycloudnas", myCloudNAS);

			String ddns = server.getDDNS();
			cv.put("ddns", ddns);

			String userName = server.getUsername();
			cv.put("login_id", userName);

			String password = server.getPassword();
			cv.put("login_password", DatabaseUtil.passwordEncode(password,getSecurityVersion()));

			boolean doRememberPassword = server.getDoRememberPassword().equals("1") ? true : false;
			cv.put("remember_password", doRememberPassword);

			boolean isSSL = server.getSSL().equals("1") ? true : false;
			cv.put("ssl_login", isSSL);

			// A non-numeric port, system port or web port throws here, before the insert, and the
			// method returns false with nothing stored.
			int port = Integer.parseInt(server.getPort());
			cv.put("port", port);

			int systemPort = Integer.parseInt(server.getSystemPort());
			cv.put("system_port", systemPort);

			int systemSSLPort = Integer.parseInt(server.getSystemSSLPort());
			cv.put("system_ssl_port", systemSSLPort);

			int webPort = Integer.parseInt(server.getWebPort());
			cv.put("web_port", webPort);

			int webSSLPort = Integer.parseInt(server.getWebSSLPort());
			cv.put("web_ssl_port", webSSLPort);

			String webdavPort = server.getWebDavPort();
			cv.put("webdav_port", webdavPort);

			String isLoginRefresh = server.getLoginRefresh();
			cv.put("login_refresh", isLoginRefresh);

			String songCacheNumber = String.valueOf(server.getSongCacheNumber());
			cv.put("song_cache_number", songCacheNumber);

			String photoAutoUploadPath = server.getPhotoAutoUploadPath();
			cv.put("photo_auto_upload_path", photoAutoUploadPath);

			String nasUid = server.getNASUid();
			cv.put("nas_uid", nasUid);

			String firmwareVersion = server.getFWversion();
			cv.put("fw_version", firmwareVersion);

			String macAddress0 = server.getMAC0();
			cv.put("mac0", macAddress0);

			String macList = ConverMacListToString(server.getMacList());
			cv.put("mac_list", macList);

			String internalHttpPort = String.valueOf(server.getInternalHttpPort());
			cv.put("internal_http_port", internalHttpPort);

			String internalHttpsPort = String.valueOf(server.getInternalHttpsPort());
			cv.put("internal_https_port", internalHttpsPort);

			String externalHttpPort = String.valueOf(server.getExternalHttpPort());
			cv.put("external_http_port", externalHttpPort);

			String externalHttpsPort = String.valueOf(server.getExternalHttpsPort());
			cv.put("external_https_port", externalHttpsPort);

			String lastConnectAddress = server.getLastConnectAddr();
			cv.put("last_connect_address", lastConnectAddress);

			String lastSuccessPort = server.getLastConnectPort();
			cv.put("last_connect_port", lastSuccessPort);

			String alreadyTryAddressList = server.getAlreadyTryListString();
			cv.put("already_try_address_list", alreadyTryAddressList);

			String connectList = server.getConnectListString();
			cv.put("connect_list", connectList);

			String lastConnectType = String.valueOf(server.getLastConnectType());
			cv.put("last_connect_type", lastConnectType);

			String isRememberLoginFirstPriority = "0";

			if (server.isRememberLoginFirstPriority()) {
				isRememberLoginFirstPriority = "1";
			}

			cv.put("remember_login_first_priority", isRememberLoginFirstPriority);

			String tempLoginFirstPriority = String.valueOf(server.getLoginFirstPriority());
			cv.put("login_first_priority", tempLoginFirstPriority);

			boolean isUseAutoPort = server.isUseAutoPort();
			cv.put("use_auto_port", isUseAutoPort);

			String userInputInternalPort = server.getUserInputInternalPort();
			cv.put("user_input_internal_port", userInputInternalPort);

			String userInputExternalPort = server.getUserInputExternalPort();
			cv.put("user_input_external_port", userInputExternalPort);

			int userInputPortMode = server.getHostUseInputPortMode();
			cv.put("user_input_port_mode", userInputPortMode);

			String modelName = server.getModelName();
			cv.put("model_name", modelName);

			String internalModelName = server.getInternalModelName();
			cv.put("internal_model_name", internalModelName);

			String displayModelName = server.getDisplayModelName();
			cv.put("display_model_name", displayModelName);

			cv.put("is_qgenie", server.isQGenie());
			cv.put("is_guest_login", server.isGuestLogin());
			cv.put("unknown_domainip", server.isUnknownDomainIP());
			cv.put("system_cmd_process_failed", server.isSystemCmdProcessFailed());
			cv.put("user_home", server.isUserHome());
			cv.put("qsync", server.isEnableAutoUpload());
			cv.put("ssl_certificate_stored", server.isSslCertificatePass());
			cv.put("pair_status", server.getPairStatus());
			cv.put("unpair_status", server.getUnpairStatus());
			cv.put("need_to_update_pair_at_next_login", server.isNeedToUpdatePairAtNextLogin());
			cv.put("qtoken", server.getQtoken());

			// Group UID is the MD5 of the first MAC address plus the current GMT time
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			String macAddressStringBuilder = macAddress0;
			String macAddressStirng = macAddressStringBuilder + Long.toString(cal.getTimeInMillis());
			// For example, mac0 "AA" and 12345 ms give the text "AA12345", whose MD5 becomes
			// group_uid. A null mac0 turns into the text "null" through string concatenation.
			String groupUID = MD5.getMD5(macAddressStirng.getBytes());
			cv.put("group_uid", groupUID);

			cv.put("tv_remote_devices", server.isTVRemoteServer());
			cv.put("is_openin_nas", server.isOpeninServer());
			cv.put("openin_upload_path", server.getOpeninUploadPath());
			cv.put("has_ssl_login_pass", server.isHasSSLLoginPass());
			cv.put("NasUserUid", server.getNasUserId());
			ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);

			serverListDBManager.insert(cv);
			serverListDBManager.close();
			
			if (server.isEnableAutoUpload()) {
				if (server.isQGenie()) {
					setQGenieAutoUploadServerByServerIDToDB(uniqueID);
				} else {
					setQsyncServerByServerIDToDB(uniqueID);
				}
			}

			if (server.isOpeninServer()) {
				setOpenInUploadServerByServerIDToDB(uniqueID);
			}

			isOperationSuccess = true;
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return isOperationSuccess;
	}
	/**
	 * Inserts a shared profile as a new local row with a fresh UUID but with the profile's own
	 * group UID, and with its modified time passed to the helper. Targets are set to the new UUID
	 * when the profile's flags are on. Returns false for a null server, for an exception, or when
	 * the group UID is already stored.
	 */
	private boolean newCopyServerToDB(Server server) {
		boolean isOperationSuccess = false;

		if (server == null) {
			return false;
		}

		try {
			String uniqueID = "";

			ContentValues cv = new ContentValues();

			uniqueID = UUID.randomUUID().toString();
			cv.put("unique_id", uniqueID);

			String pairID = server.getPairID();
			cv.put("pair_id", pairID);

			String name = server.getName();
			cv.put("name", name);

			String host = server.getHost();
			cv.put("hostip", host);

			String externalIP = server.getExternalIP();
			cv.put("internetip", externalIP);

			String localIP = server.getLocalIPstring();
			cv.put("localip", localIP);

			String myCloudNAS = server.getMycloudnas();
			cv.put("mycloudnas", myCloudNAS);

			String ddns = server.getDDNS();
			cv.put("ddns", ddns);

			String userName = server.getUsername();
			cv.put("login_id", userName);

			String password = server.getPassword();
			cv.put("login_password", DatabaseUtil.passwordEncode(password,getSecurityVersion()));

			boolean doRememberPassword = server.getDoRememberPassword().equals("1") ? true : false;
			cv.put("remember_password", doRememberPassword);

			boolean isSSL = server.getSSL().equals("1") ? true : false;
			cv.put("ssl_login", isSSL);

			int port = Integer.parseInt(server.getPort());
			cv.put("port", port);

			int systemPort = Integer.parseInt(server.getSystemPort());
			cv.put("system_port", systemPort);

			int systemSSLPort = Integer.parseInt(server.getSystemSSLPort());
			cv.put("system_ssl_port", systemSSLPort);

			int webPort = Integer.parseInt(server.getWebPort());
			cv.put("web_port", webPort);

			int webSSLPort = Integer.parseInt(server.getWebSSLPort());
			cv.put("web_ssl_port", webSSLPort);

			String webdavPort = server.getWebDavPort();
			cv.put("webdav_port", webdavPort);

			String isLoginRefresh = server.getLoginRefresh();
			cv.put("login_refresh", isLoginRefresh);

			String songCacheNumber = String.valueOf(server.getSongCacheNumber());
			cv.put("song_cache_number", songCacheNumber);

			String photoAutoUploadPath = server.getPhotoAutoUploadPath();
			cv.put("photo_auto_upload_path", photoAutoUploadPath);

			String nasUid = server.getNASUid();
			cv.put("nas_uid", nasUid);

			String firmwareVersion = server.getFWversion();
			cv.put("fw_version", firmwareVersion);

			String macAddress0 = server.getMAC0();
			cv.put("mac0", macAddress0);

			String macList = ConverMacListToString(server.getMacList());
			cv.put("mac_list", macList);

			String internalHttpPort = String.valueOf(server.getInternalHttpPort());
			cv.put("internal_http_port", internalHttpPort);

			String internalHttpsPort = String.valueOf(server.getInternalHttpsPort());
			cv.put("internal_https_port", internalHttpsPort);

			String externalHttpPort = String.valueOf(server.getExternalHttpPort());
			cv.put("external_http_port", externalHttpPort);

			String externalHttpsPort = String.valueOf(server.getExternalHttpsPort());
			cv.put("external_https_port", externalHttpsPort);

			String lastConnectAddress = server.getLastConnectAddr();
			cv.put("last_connect_address", lastConnectAddress);

			String lastSuccessPort = server.getLastConnectPort();
			cv.put("last_connect_port", lastSuccessPort);

			String alreadyTryAddressList = server.getAlreadyTryListString();
			cv.put("already_try_address_list", alreadyTryAddressList);

			String connectList = server.getConnectListString();
			cv.put("connect_list", connectList);

			String lastConnectType = String.valueOf(server.getLastConnectType());
			cv.put("last_connect_type", lastConnectType);

			String isRememberLoginFirstPriority = "0";

			if (server.isRememberLoginFirstPriority()) {
				isRememberLoginFirstPriority = "1";
			}

			cv.put("remember_login_first_priority", isRememberLoginFirstPriority);

			String tempLoginFirstPriority = String.valueOf(server.getLoginFirstPriority());
			cv.put("login_first_priority", tempLoginFirstPriority);

			boolean isUseAutoPort = server.isUseAutoPort();
			cv.put("use_auto_port", isUseAutoPort);

			String userInputInternalPort = server.getUserInputInternalPort();
			cv.put("user_input_internal_port", userInputInternalPort);

			String userInputExternalPort = server.getUserInputExternalPort();
			cv.put("user_input_external_port", userInputExternalPort);

			int userInputPortMode = server.getHostUseInputPortMode();
			cv.put("user_input_port_mode", userInputPortMode);

			String modelName = server.getModelName();
			cv.put("model_name", modelName);

			String internalModelName = server.getInternalModelName();
			cv.put("internal_model_name", internalModelName);

			String displayModelName = server.getDisplayModelName();
			cv.put("display_model_name", displayModelName);

			cv.put("is_qgenie", server.isQGenie());
			cv.put("is_guest_login", server.isGuestLogin());
			cv.put("unknown_domainip", server.isUnknownDomainIP());
			cv.put("system_cmd_process_failed", server.isSystemCmdProcessFailed());
			cv.put("user_home", server.isUserHome());
			cv.put("qsync", server.isEnableAutoUpload());
			cv.put("ssl_certificate_stored", server.isSslCertificatePass());
			cv.put("pair_status", server.getPairStatus());
			cv.put("unpair_status", server.getUnpairStatus());
			cv.put("need_to_update_pair_at_next_login", server.isNeedToUpdatePairAtNextLogin());
			cv.put("qtoken", server.getQtoken());

			// A copy keeps the group UID of the original server
			String groupUID = server.getGroupUID();
			cv.put("group_uid", groupUID);

			cv.put("tv_remote_devices", server.isTVRemoteServer());
			String modifyTime = server.getModifiedTime();
			cv.put("is_openin_nas", server.isOpeninServer());
			cv.put("openin_upload_path", server.getOpeninUploadPath());
			cv.put("has_ssl_login_pass", server.isHasSSLLoginPass());
			cv.put("NasUserUid", server.getNasUserId());
			ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);

			// Skip the copy if a server with the same group UID is already stored
			Cursor cursor = serverListDBManager.queryByGroupUID(groupUID);

			if (cursor != null) {
				try {
					// Only the first row of the group-UID query is checked. If its stored group
					// UID equals the incoming one, the method returns false before inserting, so
					// repeated callbacks for the same profile add at most one row.
					if (cursor.moveToFirst()) {
						Server movedToServer = getServerInfo(cursor);
						if (movedToServer.getGroupUID().equals(groupUID)) {
							return false;
						}
					}
				} catch (Exception ex) {
					DebugLog.log(ex);
				}
				cursor.close();
			}
			// This insert variant also takes the profile's modified time, so the new row keeps the
			// time from the shared profile.
			serverListDBManager.insert(cv, modifyTime);
			serverListDBManager.close();
			
			if (server.isEnableAutoUpload()) {
				if (server.isQGenie()) {
					setQGenieAutoUploadServerByServerIDToDB(uniqueID);
				} else {
					setQsyncServerByServerIDToDB(uniqueID);
				}
			}

			if (server.isOpeninServer()) {
				setOpenInUploadServerByServerIDToDB(uniqueID);
			}

			isOperationSuccess = true;
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return isOperationSuccess;
	}
	/**
	 * Appends a Server element under a fresh UUID to server.xml, or creates the file through
	 * createServer when it is empty. With auto upload on, the result becomes the result of writing
	 * the QGenie or Qsync target file, replacing the server.xml write result. The open-in write
	 * result is ignored.
	 */
	private boolean newServerToXML(Server server) {
		boolean isOperationSuccess = false;
		
		try {
			String uniqueID = "";
			String serverInfoString = FileController.read(context, "server.xml");
			if (serverInfoString.length() > 0) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(serverInfoString));
				Document doc = db.parse(is);

				// Get the root element
				Element serverListNode = doc.getDocumentElement();
				
				// Create a new Server Element
				UUID tempUUID = UUID.randomUUID();
				
				uniqueID = tempUUID.toString();
				// The same UUID fills the ID element. It also fills uniqueID when the server has
				// no unique ID of its own, so getServerFromXML can find the entry by the value
				// that was just stored as a target.
				Element newServerNode = getServerNodeInfo(doc, server, uniqueID);
				
				// Add Server Element to Document
				serverListNode.appendChild(newServerNode);
				String xmlString = FileController.xmltoStr(doc);
				isOperationSuccess = FileController.write(context, "server.xml", xmlString);

				if (server.isEnableAutoUpload()) {
					if (server.isQGenie()) {
						isOperationSuccess = setQGenieAutoUploadServerByServerIDToXML(uniqueID);
					} else {
						isOperationSuccess = setQsyncServerByServerIDToXML(uniqueID);
					}
				}

				if (server.isOpeninServer()) {
					setOpenInUploadServerByServerIDToXML(uniqueID);
				}
			} else {
				// An empty file has no root to append to, so a new document with a ServerList root
				// is built instead.
				isOperationSuccess = createServer(server);
			}

		} catch (ParserConfigurationException e)
		{
			DebugLog.log(e);
			isOperationSuccess = false;
		} catch (SAXException e)
		{
			DebugLog.log(e);
			isOperationSuccess = false;
		} catch (IOException e)
	    {
			DebugLog.log(e);
			isOperationSuccess = false;
	    }
		
		return isOperationSuccess;
	}
	
	/**
	 * Builds a new server.xml whose ServerList root holds only this server under a fresh UUID,
	 * then sets the QGenie or Qsync and open-in targets from the server's flags. Only
	 * ParserConfigurationException is caught here, and it gives false.
	 */
	private boolean createServer(Server server) {
		boolean isOperationSuccess = false;
		
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.newDocument();
			String uniqueID = "";
			
			// Create the root element and add to the document
		    Element serverListNode = document.createElement("ServerList");
		    document.appendChild(serverListNode);
		    
		    // Create a new Server Element
		    UUID tempUUID = UUID.randomUUID();
		    
		    uniqueID = tempUUID.toString();
			Element serverNode = getServerNodeInfo(document, server, uniqueID);
		    
		    // Add the Server Element to the Document
			serverListNode.appendChild(serverNode);
			
			String xmlString = FileController.xmltoStr(document);
			isOperationSuccess = FileController.write(context, "server.xml", xmlString);

			if (server.isEnableAutoUpload()) {
				if (server.isQGenie()) {
					isOperationSuccess = setQGenieAutoUploadServerByServerIDToXML(uniqueID);
				} else {
					isOperationSuccess = setQsyncServerByServerIDToXML(uniqueID);
				}
			}

			if (server.isOpeninServer()) {
				setOpenInUploadServerByServerIDToXML(uniqueID);
			}

		} catch (ParserConfigurationException pce)
		{
			isOperationSuccess = false;
		}

		return isOperationSuccess;
	}
	
	/**
	 * Refreshes the server's modified time in place, which changes the caller's object, and then
	 * writes it under its own uniqueID. serverID is only checked to be non-empty; the element's ID
	 * and uniqueID come from server.getUniqueID().
	 */
	public synchronized boolean newServerById(String serverID, Server server)
	{
		boolean isOperationSuccess = false;
		
		if(serverID != null && !serverID.equals("") && server != null)
		{
			server.updateModifiedTime();
			isOperationSuccess = newServerById(server);
		}
		
		return isOperationSuccess;
	}
	
	/**
	 * Same as the public form, but the caller decides whether ModifiedTime is refreshed. The
	 * migration and clean-up passes pass false so existing times survive.
	 */
	private boolean newServerById(String serverID, Server server, boolean isSetModifyTime)
	{
		boolean isOperationSuccess = false;
		
		if(serverID != null && !serverID.equals("") && server != null)
		{
			if(isSetModifyTime) {
				server.updateModifiedTime();
			}
			isOperationSuccess = newServerById(server);
		}
		
		return isOperationSuccess;
	}

	/**
	 * Appends this server to an existing server.xml and updates the QGenie, Qsync and open-in
	 * target records. When the file reads as empty, createServerById writes it with this server
	 * alone. Returns false on any exception.
	 */
	private boolean newServerById(Server server) {
		try {
			String xml = FileController.read(context, "server.xml");
			if (xml.length() > 0) {
				DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = domFactory.newDocumentBuilder();
				InputSource inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(xml));
				Document document = builder.parse(inStream);
				Element rootElement = document.getDocumentElement();

				// The server's own uniqueID fills both the ID and uniqueID elements, so a deleted
				// entry comes back under the same key.
				Element serverElement = getServerNodeInfo(document, server, server.getUniqueID());
				rootElement.appendChild(serverElement);

				String xmlString = FileController.xmltoStr(document);
				boolean isWriteSuccess = FileController.write(context, "server.xml", xmlString);
				DebugLog.log("ServerController - xmlString: " + xmlString);
				// Both directions are handled here: flags that are on set the target to this
				// server, and flags that are off clear a target that still names it. A delete
				// followed by this re-add therefore leaves the side files matching the flags.
				// Failures of these writes do not change the result.
				if (server.isEnableAutoUpload()) {
					if (server.isQGenie()) {
						setQGenieAutoUploadServerByServerIDToXML(server.getUniqueID());
					} else {
						setQsyncServerByServerIDToXML(server.getUniqueID());
					}
				} else {
						if (server.isQGenie()) {
							String serverID = getQGenieAutoUploadServerIdFromXML();
							if (serverID != null) {
								if (serverID.equals(server.getUniqueID())) {
									setQGenieAutoUploadServerByServerIDToXML("");
								}
							}
						} else {
							String serverID = getQsyncServerIdFromXML();
							if (serverID != null) {
								if (serverID.equals(server.getUniqueID())) {
									setQsyncServerByServerIDToXML("");
								}
							}
						}
					}

					if (server.isOpeninServer()) {
						setOpenInUploadServerByServerIDToXML(server.getUniqueID());
					} else {
						String serverID = getOpenInUploadServerIdFromXML();
						if (serverID != null) {
							if (serverID.equals(server.getUniqueID())) {
								setOpenInUploadServerByServerIDToXML("");
							}
						}
					}
				return isWriteSuccess;
			}
			else
			{
				return createServerById(server);
			}
		} catch (ParserConfigurationException e) {
			DebugLog.log(e);
		} catch (SAXException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}

	/**
	 * Writes a new server.xml with a ServerList root holding only this server, keyed by its own
	 * uniqueID. Targets are set for flags that are on; flags that are off leave the targets
	 * unchanged. Returns the server.xml write result, or false on exception.
	 */
	private boolean createServerById(Server server) {
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.newDocument();

			Element rootElement = document.createElement("ServerList");
			document.appendChild(rootElement);

			Element serverElement = getServerNodeInfo(document, server, server.getUniqueID());
			rootElement.appendChild(serverElement);

			String xmlString = FileController.xmltoStr(document);
			boolean isWriteSuccess = FileController.write(context, "server.xml", xmlString);
			DebugLog.log("ServerController - xmlString: " + xmlString);
			if (server.isEnableAutoUpload()) {
				// is new server auto upload

				if (server.isQGenie()) {
					setQGenieAutoUploadServerByServerIDToXML(server.getUniqueID());
				} else {
					setQsyncServerByServerIDToXML(server.getUniqueID());
				}
			}

			if (server.isOpeninServer()) {
				setOpenInUploadServerByServerIDToXML(server.getUniqueID());
			}

			return isWriteSuccess;
		} catch (ParserConfigurationException e) {
			DebugLog.log(e);
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return false;
	}

	/**
	 * Not synchronized itself. The XML path builds the whole list through getServerList, which
	 * takes the instance lock, and a null list counts as 0.
	 */
	public int getServerListDataCount() {
		int dataCount = 0;
		if (usingDatabase) {
			ServerListDatabaseManager serverListDatabaseManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);
			dataCount = serverListDatabaseManager.getServerListDataCount();
			serverListDatabaseManager.close();
		} else {
			ArrayList<Server> serverList = getServerList();
			if (serverList != null) {
				dataCount = serverList.size();
			}
		}
		return dataCount;
	}

	/**
	 * Runs the version checks in a fixed order: security, database, a one-time XML-to-database
	 * move for one package, transfer status for three packages, and offline file info. Each step
	 * records its outcome in a static status field. isOK holds only the result of the last handler
	 * that ran, and inited becomes true even if a step returned false.
	 */
	public synchronized boolean init() {
		boolean isOK = true;
		// Set before any work so other callers can see, through isIniting, that a migration is
		// running.
		initing = true;


		if (usingDatabase) {
			// Init global table value in db
			GlobalValueDatabaseManager dbManager = new GlobalValueDatabaseManager(context, databaseName, null, databaseVersion);
			dbManager.initGlobalTableValue();
			dbManager.close();
		}


		int currentSecurityVersion = SECURITY_VERSION;
		// On the XML backend this is 0 when gloable.xml has no securityVersion entry, so with
		// SECURITY_VERSION at 1 a first run takes the upgrade path.
		int previousSecurityVersion = getSecurityVersion();
		DebugLog.log("currentSecurityVersion:" + currentSecurityVersion);
		DebugLog.log("previousSecurityVersion:" + previousSecurityVersion);
		if (currentSecurityVersion > previousSecurityVersion) { // security version upgrade
			securityStatus = STATUS_UPGRADE;
			isOK = onUpgradeSecurityVersion();
			DebugLog.log("init() - security version upgrade");
		} else if (currentSecurityVersion < previousSecurityVersion) { // security version downgrade
			securityStatus = STATUS_DOWNGRADE;
			isOK = onDowngradeSecurityVersion();
			DebugLog.log("init() - security version downgrade");
		} else {
			securityStatus = STATUS_NONE;
			DebugLog.log("init() - security version is the same");
		}

		int currentDatabaseVersion = DATABASE_VERSION;
		int previousDatabaseVersion = getDatabaseVersion();
		DebugLog.log("currentDatabaseVersion:" + currentDatabaseVersion);
		DebugLog.log("previousDatabaseVersion:" + previousDatabaseVersion);
		// Both backends use the same comparison; they differ only in the handlers called. On the
		// XML path the handlers just record the version, plus a dialog on downgrade.
		if (usingDatabase) {
			if (currentDatabaseVersion > previousDatabaseVersion) { // database version upgrade
				databaseStatus = STATUS_UPGRADE;
				isOK = onUpgradeDatabaseVersion();
				DebugLog.log("init() - database version upgrade");
			} else if (currentDatabaseVersion < previousDatabaseVersion) { // database version downgrade
				databaseStatus = STATUS_DOWNGRADE;
				isOK = onDowngradeDatabaseVersion();
				DebugLog.log("init() - database version downgrade");
			} else {
				databaseStatus = STATUS_NONE;
				DebugLog.log("init() - database version is the same");
			}

		} else {
			if (currentDatabaseVersion > previousDatabaseVersion) { // database version upgrade
				databaseStatus = STATUS_UPGRADE;
				isOK = onUpgradeDatabaseVersionForXML();
				DebugLog.log("init() - database version upgrade");
			} else if (currentDatabaseVersion < previousDatabaseVersion) { // database version downgrade
				databaseStatus = STATUS_DOWNGRADE;
				isOK = onDowngradeDatabaseVersionForXML();
				DebugLog.log("init() - database version downgrade");
			} else {
				databaseStatus = STATUS_NONE;
				DebugLog.log("init() - database version is the same");
			}
		}

		// For this one package the XML profiles are moved into the database. The move happens only
		// when the database table is empty, keeping each XML ID as its unique ID, and the three
		// targets are copied too. All five XML files are then deleted, even when the table already
		// had rows and nothing was moved.
		if (HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qfile")) {
			DebugLog.log("init() start transfer");
			int dbServerSize = getSeverListCountFromDB();
			if (dbServerSize == 0) {
				// Makes sure the XML files exist, as empty files if needed, before they are read,
				// so the reads below return "" instead of failing.
				initXMLTable(); // init xml and connect database, to make sure table server list have data

				ArrayList<Server> qFileServerInfoList = getServerListFromXML();
				if (qFileServerInfoList != null) {
					if (qFileServerInfoList.size() > 0) {
						// Servers are inserted in reverse document order, from the last Server
						// element to the first.
						for(int i = qFileServerInfoList.size() -1 ; i >= 0 ; i--)
						{
							Server server = qFileServerInfoList.get(i);
							// Reusing the XML ID as unique_id lets the target IDs copied below
							// point at the same servers in the database.
							server.setUniqueID(server.getID());
							DebugLog.log("init() server name : " + server.getName() );
							DebugLog.log("init() UniqueID : " + server.getUniqueID() );
							newServerToDB(server, server.getUniqueID());
						}
					}
				}
				DebugLog.log("init() add server done");
				// auto upload setting
				String qsyncServerId = getQsyncServerIdFromXML();
				if (qsyncServerId != null && !qsyncServerId.isEmpty()) {
					DebugLog.log("init() qsyncServerId : " + qsyncServerId);
					setQsyncServerByServerIDToDB(qsyncServerId);
				}

				String qgenieServerId = getQGenieAutoUploadServerIdFromXML();
				if (qgenieServerId != null && !qgenieServerId.isEmpty()) {
					DebugLog.log("init() qgenieServerId : " + qgenieServerId);
					setQGenieAutoUploadServerByServerIDToDB(qgenieServerId);
				}

				String openinServerId = getOpenInUploadServerIdFromXML();
				if (openinServerId != null && !openinServerId.isEmpty()) {
					DebugLog.log("init() openinServerId : " + openinServerId);
					setOpenInUploadServerByServerIDToDB(openinServerId);
				}
			}
			DebugLog.log("init() delete xml");
			if (FileController.isFileExist(context, "server.xml")) {
				FileController.deleteFile(context, "server.xml");
			}
			if (FileController.isFileExist(context, "gloable.xml")) {
				FileController.deleteFile(context, "gloable.xml");
			}
			if (FileController.isFileExist(context, "qsync.xml")) {
				FileController.deleteFile(context, "qsync.xml");
			}
			if (FileController.isFileExist(context, "qgenie.xml")) {
				FileController.deleteFile(context, "qgenie.xml");
			}
			if (FileController.isFileExist(context, "openin.xml")) {
				FileController.deleteFile(context, "openin.xml");
			}
		}

		// Only three packages track the transfer status version. The stored value is always read
		// from the database here, whatever the backend.
		if (HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmusic") || HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qvideo") || HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qphoto")) {

			int currentTransferStatusVersion = GlobalValueDatabaseManager.TRANSFER_STATUS_VERSION;
			int previousTransferStatusVersion = getTransferStatusVersion();
			DebugLog.log("currentTransferStatusVersion:" + currentTransferStatusVersion);
			DebugLog.log("previousTransferStatusVersion:" + previousTransferStatusVersion);
			if (currentTransferStatusVersion > previousTransferStatusVersion) { // transfer status version upgrade
				transferStatus = STATUS_UPGRADE;
				isOK = onUpgradeTransferStatusVersion();
				DebugLog.log("init() - transfer status version upgrade");
			} else if (currentTransferStatusVersion < previousTransferStatusVersion) { // transfer status version downgrade
				transferStatus = STATUS_DOWNGRADE;
				isOK = onDowngradeTransferStatusVersion();
				DebugLog.log("init() - transfer status version downgrade");
			} else {
				transferStatus = STATUS_NONE;
				DebugLog.log("init() - transfer status version is the same");
			}
		}

		int currentOfflineFileInfoDBVersion = OFFLINE_FILE_INFO_DATABASE_VERSION;
		int previousOfflineFileInfoDBVersion = getOfflineFileInfoDBVersion();
		DebugLog.log("currentOfflineFileInfoDBVersion:" + currentOfflineFileInfoDBVersion);
		DebugLog.log("previousOfflineFileInfoDBVersion:" + previousOfflineFileInfoDBVersion);

		// The offline file info step is decided by the database versions compared above, not by
		// the two offline values that were just logged.
		if (currentDatabaseVersion > previousDatabaseVersion) { // compared by database version
			offlineFileInfoStatus = STATUS_UPGRADE;
			isOK = onUpgradeOfflineFileInfoDatabaseVersion();
			DebugLog.log("init() - offline file info db version upgrade");
		} else if (currentDatabaseVersion < previousDatabaseVersion) { // database version downgrade
			offlineFileInfoStatus = STATUS_DOWNGRADE;
			isOK = onDowngradeOfflineFileInfoDatabaseVersion();
			DebugLog.log("init() - offline file info db version downgrade");
		} else {
			offlineFileInfoStatus = STATUS_NONE;
			DebugLog.log("init() - offline file info db version is the same");
		}
		// Set even when a step returned false. inited only means that init has run to the end.
		inited = true;
		initing = false;
		return isOK;
	}

	/**
	 * Chooses the security upgrade handler for the active backend; both record SECURITY_VERSION as
	 * the new stored value.
	 */
	private boolean onUpgradeSecurityVersion() {
		boolean isOK;
		if (usingDatabase) {
			isOK = onUpgradeSecurityVersionForDB();
		} else {
			isOK = onUpgradeSecurityVersionForXML();
		}
		return isOK;
	}

	/**
	 * When the server table has rows, ServerListDatabase's before- and after-upgrade hooks run on
	 * the writable database; the after hook runs only if the before hook returns true.
	 * SECURITY_VERSION is then recorded in the global value table. Both helpers are closed on
	 * every path, and the result is false only when an exception was thrown.
	 */
	private boolean onUpgradeSecurityVersionForDB() {
		DebugLog.log("onUpgradeSecurityVersion()");
		boolean isOK = false;
		ServerListDatabaseManager serverListDatabaseManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);
		GlobalValueDatabaseManager dbManager = new GlobalValueDatabaseManager(context, databaseName, null, databaseVersion);
		try {
			// transfer server info  to new server db
			int serverListNum = serverListDatabaseManager.getServerListDataCount();
			if (serverListNum > 0) {
				SQLiteDatabase db = serverListDatabaseManager.getWritableDatabase();
				ArrayList<HashMap<String, Object>> arrayServerData = new ArrayList<>();
				ServerListDatabase serverListDatabase = new ServerListDatabase();
				if (serverListDatabase.beforeUpgradeVersion(db, arrayServerData)) {
					serverListDatabase.afterUpgradeVersion(db,arrayServerData);
				}
			}

			if (dbManager != null) {
				dbManager.updateSecurityVersion(SECURITY_VERSION);
			}
			isOK = true;
		} catch (Exception e) {
			DebugLog.log(e);
		}
		serverListDatabaseManager.close();
		dbManager.close();
		return isOK;
	}

	private boolean onUpgradeSecurityVersionForXML() {
		boolean isOK = false;
		try {
			int currentSecurityVersion = SECURITY_VERSION;

			// The list is read before the stored version changes, so passwords are decoded with
			// the old version. Each server is then deleted and re-added, which encodes its
			// password with the new version. Swapping these two lines would decode with the new
			// version.
			ArrayList<Server> serverList = getServerList();
			setSecurityVersion(Integer.toString(currentSecurityVersion));
			if (serverList != null) {
				if (serverList.size() > 0) {
					for (Server server : serverList) {
						String serverID = server.getUniqueID();
						boolean deleteSuccess = deleteServer(serverID);
						if (deleteSuccess) {
							// false keeps each server's modified time, so the migration does not
							// change which server counts as the latest.
							newServerById(serverID, server, false);
						} else {
							DebugLog.logE("onUpgradeVersion() - deleteServer failed");
						}
					}
				}
			}
			isOK = true;
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return isOK;
	}

	/**
	 * Stores the version as text in securityVersion/versionNum under the gloable.xml root, after
	 * removing securityVersion elements it finds. An empty file gets a gloableValue root. Returns
	 * the write result, or false on exception.
	 */
	private boolean setSecurityVersion(String version) {

		boolean isOK = false;
		try {
			String xml = FileController.read(context, "gloable.xml");
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			InputSource inStream = new InputSource();

			if (xml.length() > 0) {
				inStream.setCharacterStream(new StringReader(xml));
				Document document = builder.parse(inStream);
				Element rootElement = document.getDocumentElement();

				NodeList securityVersionList = document.getElementsByTagName("securityVersion");
				if (securityVersionList.getLength() > 0) {
					for (int i = 0; i < securityVersionList.getLength(); i++) {
						securityVersionList.item(i).getParentNode().removeChild(securityVersionList.item(i));
					}
				}

				Element securityVersionElement = document.createElement("securityVersion");

				Element versionElement = document.createElement("versionNum");
				versionElement.appendChild(document.createTextNode(version));
				securityVersionElement.appendChild(versionElement);

				rootElement.appendChild(securityVersionElement);
				String xmlString = FileController.xmltoStr(document);
				DebugLog.log("ServerController - xmlString: " + xmlString);
				isOK = FileController.write(context, "gloable.xml", xmlString);

			} else { // create xml
				Document document = builder.newDocument();

				Element rootElement = document.createElement("gloableValue");
				document.appendChild(rootElement);

				// create security version
				Element securityVersionElement = document.createElement("securityVersion");
				Element versionElement = document.createElement("versionNum");
				versionElement.appendChild(document.createTextNode(version));
				securityVersionElement.appendChild(versionElement);

				rootElement.appendChild(securityVersionElement);
				String xmlString = FileController.xmltoStr(document);
				DebugLog.log("ServerController - xmlString: " + xmlString);
				isOK = FileController.write(context, "gloable.xml", xmlString);
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return isOK;
	}

	/**
	 * Chooses the downgrade handler for the active backend; both record SECURITY_VERSION and show
	 * a dialog.
	 */
	private boolean onDowngradeSecurityVersion() {
		boolean isOK;
		if (usingDatabase) {
			isOK = onDowngradeSecurityVersionForDB();
		} else {
			isOK = onDowngradeSecurityVersionForXML();
		}
		return isOK;
	}

	/**
	 * Records SECURITY_VERSION as the stored value without touching any server rows, then shows a
	 * dialog saying that existing connections cannot be used in this version. The dialog needs a
	 * context that can show one.
	 */
	private boolean onDowngradeSecurityVersionForDB() {
		DebugLog.log( "onDowngradeSecurityVersion()");
		boolean isOK = false;
		GlobalValueDatabaseManager dbManager = new GlobalValueDatabaseManager(context, databaseName, null, databaseVersion);
		try {
			if (dbManager != null) {
				dbManager.updateSecurityVersion(SECURITY_VERSION);
			}
			isOK = true;
			final String appName = getAppName();
			DialogManager.showMessageDialog(context, appName, String.format(context.getString(R.string.the_existing_connection_cannot_be_used_in_this_version), appName));
		} catch (Exception e) {
			DebugLog.log(e);
		}
		dbManager.close();
		return isOK;
	}

	/**
	 * Re-encodes every XML server the same way as the upgrade: read with the old version, record
	 * the new one, then delete and re-add. Afterwards it shows the same dialog as the database
	 * downgrade.
	 */
	private boolean onDowngradeSecurityVersionForXML() {
		boolean isOK = false;
		int currentSecurityVersion = SECURITY_VERSION;
		try {
			ArrayList<Server> serverList = getServerList();
			setSecurityVersion(Integer.toString(currentSecurityVersion));
			if (serverList != null) {
				if (serverList.size() > 0) {
					for (Server server : serverList) {
						String serverID = server.getUniqueID();
						boolean deleteSuccess = deleteServer(serverID);
						if (deleteSuccess) {
							newServerById(serverID, server, false);
						} else {
							DebugLog.logE("onUpgradeVersion() - deleteServer failed");
						}
					}
				}
			}
			isOK = true;
			final String appName = getAppName();
			DialogManager.showMessageDialog(context, appName, String.format(context.getString(R.string.the_existing_connection_cannot_be_used_in_this_version), appName));
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return isOK;
	}

	/**
	 * Database-version upgrade for the active backend. init calls it only when usingDatabase is
	 * true, so in practice the database handler runs.
	 */
	private boolean onUpgradeDatabaseVersion() {
		boolean isOK;
		if (usingDatabase) {
			isOK = onUpgradeDatabaseVersionForDB();
		} else {
			isOK = onUpgradeDatabaseVersionForXML();
		}
		return isOK;
	}

	/**
	 * Runs the ServerListDatabase before- and after-upgrade hooks on the writable database when
	 * there are rows, closes that database, and then records DATABASE_VERSION. Both helpers are
	 * closed at the end whether or not an exception was logged.
	 */
	private boolean onUpgradeDatabaseVersionForDB() {
		DebugLog.log( "onUpgradeDatabaseVersion()");
		boolean isOK = false;
		ServerListDatabaseManager serverListDatabaseManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);
		GlobalValueDatabaseManager dbManager = new GlobalValueDatabaseManager(context, databaseName, null, databaseVersion);
		try {
			int serverListNum = serverListDatabaseManager.getServerListDataCount();
			if (serverListNum > 0) {
				SQLiteDatabase db = serverListDatabaseManager.getWritableDatabase();
				ArrayList<HashMap<String, Object>> arrayServerData = new ArrayList<>();
				ServerListDatabase serverListDatabase = new ServerListDatabase();
				if (serverListDatabase.beforeUpgradeVersion(db, arrayServerData)) {
					serverListDatabase.afterUpgradeVersion(db,arrayServerData);
				}
				db.close();
			}

			if (dbManager != null) {
				dbManager.updateDatabaseVersion(DATABASE_VERSION);
			}
			isOK = true;
		} catch (Exception e) {
			DebugLog.log(e);
		}
		serverListDatabaseManager.close();
		dbManager.close();
		return isOK;
	}

	/**
	 * On the XML backend an upgrade only records DATABASE_VERSION in gloable.xml. No server
	 * entries are rewritten.
	 */
	private boolean onUpgradeDatabaseVersionForXML() {
		boolean isOK = false;
		int currentDatabaseVersion = DATABASE_VERSION;
		try {
			setDatabaseVersion(Integer.toString(currentDatabaseVersion));
			isOK = true;
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return isOK;
	}

	/**
	 * Database-version downgrade for the active backend, again reached from init only when
	 * usingDatabase is true.
	 */
	private boolean onDowngradeDatabaseVersion() {
		boolean isOK;
		if (usingDatabase) {
			isOK = onDowngradeDatabaseVersionForDB();
		} else {
			isOK = onDowngradeDatabaseVersionForXML();
		}
		return isOK;
	}

	/**
	 * Records DATABASE_VERSION in the global value table and shows the dialog. Server rows are
	 * left as they are.
	 */
	private boolean onDowngradeDatabaseVersionForDB() {
		DebugLog.log( "onDowngradeDatabaseVersion()");
		boolean isOK = false;
		GlobalValueDatabaseManager dbManager = new GlobalValueDatabaseManager(context, databaseName, null, databaseVersion);
		try {
			if (dbManager != null) {
				dbManager.updateDatabaseVersion(DATABASE_VERSION);
			}
			isOK = true;
			final String appName = getAppName();
			DialogManager.showMessageDialog(context, appName, String.format(context.getString(R.string.the_existing_connection_cannot_be_used_in_this_version), appName));
		} catch (Exception e) {
			DebugLog.log(e);
		}
		dbManager.close();
		return isOK;
	}
    /**
     * Sorts by modified time, newest first. The comparison is by string, so it follows time order
     * only when all values share one fixed-width format. For example, "9" sorts as newer than
     * "10".
     */
	// Sorts servers by modified time, newest first
	class DateModifiedComparator implements Comparator<Object> {
		public int compare(Object o1, Object o2) {
			Server it1 = (Server) o1;
			Server it2 = (Server) o2;
			String s1 = it1.getModifiedTime();
			String s2 = it2.getModifiedTime();
			return s2.toLowerCase().compareTo(s1.toLowerCase());
		}
	}
	/**
	 * Records DATABASE_VERSION in gloable.xml and shows the dialog. The result is true once the
	 * version was written without throwing, whatever the write itself returned.
	 */
	private boolean onDowngradeDatabaseVersionForXML() {
		boolean downgradeSuccess = false;
		int currentDatabaseVersion = DATABASE_VERSION;
		
		try {
			setDatabaseVersion(Integer.toString(currentDatabaseVersion));
			downgradeSuccess = true;
			String appName = getAppName();
			DialogManager.showMessageDialog(context, appName, String.format(context.getString(R.string.the_existing_connection_cannot_be_used_in_this_version), appName));
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return downgradeSuccess;
	}
	
	/**
	 * Collects every server's unique ID first. The download and upload tables, each only when it
	 * has rows, are then migrated with those IDs through their before- and after-upgrade hooks on
	 * the server list's writable database. The transfer status version is recorded even when there
	 * are no servers.
	 */
	private boolean onUpgradeTransferStatusVersion() {
		boolean upgradeSuccess = false;
		ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);
		GlobalValueDatabaseManager globalValueDB = new GlobalValueDatabaseManager(context, databaseName, null, databaseVersion);
		
		try {
			int serverListNum = serverListDBManager.getServerListDataCount();
			if(serverListNum > 0){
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
			
			if(globalValueDB != null){
				globalValueDB.updateTransferStatusVersion(GlobalValueDatabaseManager.TRANSFER_STATUS_VERSION);
			}
			upgradeSuccess = true;
		}catch(Exception e) {
			DebugLog.log(e);
		}

		serverListDBManager.close();
		globalValueDB.close();
		return upgradeSuccess;
	}
	
	/**
	 * Records the current transfer status version and shows the dialog. Download and upload rows
	 * are not changed.
	 */
	private boolean onDowngradeTransferStatusVersion() {
		DebugLog.log("onDowngradeTransferStatusVersion()");
		boolean downgradeSuccess = false;
		GlobalValueDatabaseManager globalValueDB = new GlobalValueDatabaseManager(context, databaseName, null, databaseVersion);
		
		try {
			if(globalValueDB != null){
				globalValueDB.updateTransferStatusVersion(GlobalValueDatabaseManager.TRANSFER_STATUS_VERSION);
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
	 * Offline file info exists only on the database backend; with XML nothing runs and false is
	 * returned, which becomes init's result when this is the last step taken.
	 */
	private boolean onUpgradeOfflineFileInfoDatabaseVersion() {
		boolean upgradeSuccess = false;
		
		if (usingDatabase) {
			upgradeSuccess = onUpgradeOfflineFileInfoDatabaseVersionForDB();
		}
		
		return upgradeSuccess;
	}
	
	/**
	 * Runs the OfflineFileInfoDatabase before- and after-upgrade hooks when the table has rows,
	 * then records OFFLINE_FILE_INFO_DATABASE_VERSION. These helpers are built with fixed versions
	 * 1 and 4 rather than the databaseVersion field.
	 */
	private boolean onUpgradeOfflineFileInfoDatabaseVersionForDB() {
		DebugLog.log("onUpgradeOfflineFileInfoDatabaseVersion()");
		boolean upgradeSuccess = false;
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
				globalValueDB.updateOfflineFileInfoDatabaseVersion(OFFLINE_FILE_INFO_DATABASE_VERSION);
			}
			upgradeSuccess = true;
		} catch(Exception e) {
			DebugLog.log(e);
		} 
		
		globalValueDB.close();
		return upgradeSuccess;
	}
	
	/**
	 * Like the upgrade, this only runs on the database backend and returns false for XML.
	 */
	private boolean onDowngradeOfflineFileInfoDatabaseVersion() {
		boolean downgradeSuccess = false;
		
		if (usingDatabase) {
			downgradeSuccess = onDowngradeOfflineFileInfoDatabaseVersionForDB();
		}
		
		return downgradeSuccess;
	}
	
	/**
	 * Records OFFLINE_FILE_INFO_DATABASE_VERSION in the global value table and shows the dialog;
	 * offline file rows are left unchanged.
	 */
	private boolean onDowngradeOfflineFileInfoDatabaseVersionForDB() {
		DebugLog.log("onDowngradeOfflineFileInfoDatabaseVersionForDB()");
		boolean downgradeSuccess = false;
		GlobalValueDatabaseManager globalValueDB = new GlobalValueDatabaseManager(context, databaseName, null, 4);
		
		try {
			if(globalValueDB != null){
				globalValueDB.updateOfflineFileInfoDatabaseVersion(OFFLINE_FILE_INFO_DATABASE_VERSION);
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
	 * Stores the version as the direct text of a databaseVersion element under the gloable.xml
	 * root. This differs from the security version, which sits inside a versionNum child. An empty
	 * file gets a gloableValue root, and the result is the write result or false on exception.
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

	/**
	 * Reports only the security status from the last init; the database, transfer and offline
	 * statuses are not exposed by any getter.
	 */
	public synchronized int getStatus() {
		return securityStatus;
	}
	
	/**
	 * Called for every password encode and decode, so each call opens the global value table or
	 * parses gloable.xml once more.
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
	
	/**
	 * Reads the stored security version from the global value table; the helper is opened and
	 * closed for this one read.
	 */
	private int getSecurityVersionFromDB() {
		GlobalValueDatabaseManager globalValueDB = new GlobalValueDatabaseManager(context, databaseName, null, databaseVersion);
		int securityVersion = globalValueDB.getSecurityVersion();
		globalValueDB.close();
		return securityVersion;
	}
	
	/**
	 * Returns the first non-empty versionNum found under any securityVersion element, parsed as an
	 * int. The result is 0 when the file is empty, lacks the element, cannot be parsed, or holds
	 * non-numeric text.
	 */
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
					for(int i = 0; i < serverNodeList.getLength(); i++){
						NodeList nodeList = serverNodeList.item(i).getChildNodes();
						for(int j = 0; j < nodeList.getLength(); j++){
							if(nodeList.item(j).getNodeName().equals("versionNum")){
								tempServerID = null;
								if(nodeList.item(j).getFirstChild() != null)
									tempServerID = nodeList.item(j).getFirstChild().getNodeValue();
								if(tempServerID != null && tempServerID.length() > 0){
									versionNum = tempServerID;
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
	
	/**
	 * Returns the stored schema version for the active backend; init compares it with
	 * DATABASE_VERSION.
	 */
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
	
	/**
	 * Reads the text of the first databaseVersion element. Any failure leaves 0, which makes init
	 * take the upgrade path: an empty file, a missing element (item(0) is then null and the lookup
	 * throws) or non-numeric text.
	 */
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
	 * Always reads the database, whatever the backend; init calls it only for the three packages
	 * that track transfer status.
	 */
	private int getTransferStatusVersion() {
		GlobalValueDatabaseManager globalValueDB = new GlobalValueDatabaseManager(context, databaseName, null, databaseVersion);
		int globalValueDatabaseVersion = globalValueDB.getTransferStatusVersion();
		globalValueDB.close();
		return globalValueDatabaseVersion;
	}
	
	/**
	 * Uses the fixed helper version 4, the same value as GLOBAL_VALUE_DATABASE_VERSION, instead of
	 * the databaseVersion field.
	 */
	private int getOfflineFileInfoDBVersion() {
		GlobalValueDatabaseManager globalValueDB = new GlobalValueDatabaseManager(context, databaseName, null, 4);
		int offlineFileInfoVersion = globalValueDB.getOfflineFileInfoDatabaseVersion();
		globalValueDB.close();
		return offlineFileInfoVersion;
	}
	
	/**
	 * Returns the unique ID of the server that counts as latest on the active backend, or "" when
	 * there are none.
	 */
	public synchronized String getLatestServerUniqueID() {
		String latestServerUniqueID = "";
		
		if (usingDatabase) {
			latestServerUniqueID = getLatestServerUniqueIDFromDB();
		} else {
        	latestServerUniqueID = getLatestServerUniqueIDFromXML();
		}
		
		return latestServerUniqueID;
	}
	
	/**
	 * Returns the ID of the latest server on the active backend. On the database path this is the
	 * numeric _id as text, and on XML it is the ID element.
	 */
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
	 * Takes _id from the first row that query returns, so which server counts as latest depends on
	 * the helper's ordering. The result is "" when the table is empty.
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
	
	/**
	 * Sorts the list newest first with DateModifiedComparator and returns the first entry's ID
	 * element. The sort compares ModifiedTime as text.
	 */
	private String getLatestServerIDFromXML() {
		String latestServerID = "";
		ArrayList<Server> serverList = getServerList();
		
		if (serverList != null && serverList.size() > 0) {
			Collections.sort(serverList, new DateModifiedComparator());
			latestServerID = serverList.get(0).getID();
		}
		
		return latestServerID;
	}
	
	/**
	 * Same ordering as getLatestServerIDFromXML but returns uniqueID, which is the key the other
	 * XML methods match on.
	 */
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
	 * Reads unique_id from the first row of query. On a table without that column, getColumnIndex
	 * returns -1 and the read throws, which leaves "".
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

    // Resolves the display name of the current app from its package name
    private String getAppName()
    {
		// Returns "" when context is null or the package is not in this list. The downgrade
		// dialogs use the result both as the title and inside the message.
		String name ="";
		if(context != null) {
			if (HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmusic")) 
				name = context.getString(R.string.qmusic);
			else if (HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qphoto")) 
				name = context.getString(R.string.qphoto);
			else if (HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qvideo")) 
				name = context.getString(R.string.qvideo);
			else if (HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmanager")) 
				name = context.getString(R.string.qmanager);
			else if (HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qfile")) 
				name = context.getString(R.string.qfile);
			else if (HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qphotohd"))
				name = context.getString(R.string.qphotohd);
		}
    	return name;
    }

    // Builds the XML element holding all settings of the given server
    private Element getServerNodeInfo(Document doc, Server server, String serverID) {
    	// serverID becomes the ID element, and a null server yields an empty Server element. The
    	// password is always encoded with the stored security version, so callers that must not
    	// keep it clear it beforehand, as updateServerToXML does.
    	Element serverNode = doc.createElement("Server");
    	if (server != null) {
			String name = server.getName();
	    	String host = server.getHost();
	    	String username = server.getUsername();
	    	String password = DatabaseUtil.passwordEncode(server.getPassword(), getSecurityVersion());
	    	String rememberPassword = server.getDoRememberPassword();
	    	String port = server.getPort();
	    	String useSSL = server.getSSL();
	    	String local_ips = server.getLocalIPstring();
	    	String mycloudnas = server.getMycloudnas();
	    	String ddns = server.getDDNS();
	    	String external_ip = server.getExternalIP();
	    	String loginRefresh = server.getLoginRefresh();
	    	String webDavPort = server.getWebDavPort();
	    	String modifiedTime = server.getModifiedTime();
	    	String photoAutoUploadPath = server.getPhotoAutoUploadPath();
	    	String nas_uid = server.getNASUid();
	    	String fwVersion = server.getFWversion();
	    	String mac0 = server.getMAC0();
	    	int internalHttpPort = server.getInternalHttpPort();
	    	int internalHttpsPort = server.getInternalHttpsPort();
	    	int externalHttpPort = server.getExternalHttpPort();
	    	
	    	int externalHttpsPort = server.getExternalHttpsPort();
	    	String lastConnectAddr = server.getLastConnectAddr();
	    	String lastConnectPort = server.getLastConnectPort();
	    	// Both address lists are joined into ";"-terminated strings; getServerInfoFromNode
	    	// keeps these strings as read.
	    	String alreadyTryList = ConverIPListToString(server.getAlreadytryList());
	    	String connectList = ConverIPListToString(server.getConnectList());
	    	int lastConnectType = server.getLastConnectType();
	    	boolean rememberLoginFirstPriority = server.isRememberLoginFirstPriority();
	    	int loginFirstPriority = server.getLoginFirstPriority();
	    	String fileStationAppVersion = server.getFileStationAppVersion();
	    	String modelName = server.getModelName();
	    	String internalModelName = server.getInternalModelName();
	    	String displayModelName = server.getDisplayModelName();
	    	boolean isQGenie = server.isQGenie();
	    	boolean isGuestLogin = server.isGuestLogin();
	    	boolean useAutoPort = server.isUseAutoPort();
	    	
	    	String userInputInternalPort = server.getUserInputInternalPort();
	    	String userInputExternalPort = server.getUserInputExternalPort();
	    	int userUseInputPortMode = server.getHostUseInputPortMode();
	    	
	    	String systemPort = server.getSystemPort();
	    	String systemSSLPort = server.getSystemSSLPort();
	    	boolean unknownDomainIP = server.isUnknownDomainIP();
	    	String openinUploadPath = server.getOpeninUploadPath();
	    	boolean sslCertificatePass = server.isSslCertificatePass();
	    	
	    	String uniqueID;
	    	// An empty unique ID falls back to the node's ID (serverID), so a new profile is stored
	    	// and found by the same ID; a null unique ID would throw here.
	    	if(server.getUniqueID().equals("")){
	    		uniqueID = serverID;
	    	}else{
	    		uniqueID = server.getUniqueID();
	    	}
			// The web ports must be numeric text, because a parse failure throws out of this
			// method before the element is built.
			int webPort = Integer.parseInt(server.getWebPort());
	    	int webSSLPort = Integer.parseInt(server.getWebSSLPort());
	    	String.valueOf(server.getSongCacheNumber());
	    	String pairID = server.getPairID();
	    	String macList = ConverMacListToString(server.getMacList());
	    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));  
	    	String tmpGroupUID = mac0 + Long.toString(cal.getTimeInMillis());
	    	String groupUIDMd5 = MD5.getMD5(tmpGroupUID.getBytes());
	    	String groupUID = "";
	    	// A server without a group UID gets a new one, the MD5 of MAC0 plus the current GMT
	    	// milliseconds. Writing the same server twice therefore produces two different group
	    	// UIDs.
	    	if(server.getGroupUID().equals("")){
	    		groupUID = groupUIDMd5;
	    	}else{
	    		groupUID = server.getGroupUID();
	    	}
	    	boolean hasSSLLoginPass = server.isHasSSLLoginPass();
	    	String qtoken = server.getQtoken();
	    	
	    	Element ID = doc.createElement("ID");
	    	Element serverName = doc.createElement("ServerName");
	    	Element serverHost = doc.createElement("ServerHost");
	    	Element serverUsername = doc.createElement("username");
	    	Element serverPassword = doc.createElement("password");
	    	Element serverRememberPassword = doc.createElement("autoLogin");
	    	Element serverPort = doc.createElement("port");
	    	Element serverUseSSL = doc.createElement("useSSL");
	    	Element serverLocalIP = doc.createElement("localip");
	    	Element serverMycloudnas = doc.createElement("mycloudnas");
	    	Element serverDDNS = doc.createElement("ddns");
	    	Element serverExternailIP = doc.createElement("externalip");
	    	Element serverLoginRefresh = doc.createElement("loginRefresh");
	    	
	    	Element serverSongCacheNumber = doc.createElement("SongCacheNumber");
	    	Element serverWebDavPort = doc.createElement("WebDavPort");
	    	Element serverModifiedTime = doc.createElement("ModifiedTime");
	    	Element serverPhotoAutoUploadPath = doc.createElement("PhotoAutoUploadPath");
	    	Element serverNASUID = doc.createElement("NASUID");
	    	Element serverFWversion = doc.createElement("FWversion");
	    	Element serverMAC0 = doc.createElement("MAC0");
	    	Element serverInternalHttpPort = doc.createElement("InternalHttpPort");
	    	Element serverInternalHttpsPort = doc.createElement("InternalHttpsPort");
	    	Element serverExternalHttpPort = doc.createElement("ExternalHttpPort");
	    	Element serverExternalHttpsPort = doc.createElement("ExternalHttpsPort");
	    	Element serverLastConnect = doc.createElement("LastConnectAddr");
	    	Element serverLastPort = doc.createElement("LastConnectPort");
	    	Element serverAlreadyTryAddressList = doc.createElement("AlreadyTryAddressList");
	    	Element serverConnectList = doc.createElement("connectList");
	    	Element serverLastConnectType = doc.createElement("LastConnectType");
	    	Element serverIsRememberLoginFirstPriority = doc.createElement("RememberLoginFirstPriority");
	    	Element serverLoginFirstPriority = doc.createElement("LoginFirstPriority");
	    	Element serverFileStationAppVersion = doc.createElement("FileStationAppVersion");
	    	Element serverModelName = doc.createElement("ModelName");
	    	Element serverInternalModelName = doc.createElement("InternalModelName");
	    	Element serverDisplayModelName = doc.createElement("DisplayModelName");
	    	Element serverIsQGenie = doc.createElement("isQGenie");
	    	Element serverIsGuestLogin = doc.createElement("isGuestLogin");
	    	Element serverUseAutoPort = doc.createElement("useAutoPort");
	    	
	    	Element serverUserInputInternalPort = doc.createElement("userInputInternalPort");
	    	Element serverUserInputExternalPort = doc.createElement("userInputExternalPort");
	    	Element serverUserUseInputPortMode = doc.createElement("userInputPortMode");

	    	Element serverSystemPort = doc.createElement("SystemPort");
	    	Element serverSystemSSLPort = doc.createElement("SystemSSLPort");
	    	Element serverUnknownDomainIP = doc.createElement("unknownDomainIP");
	    	Element serverOpeninUploadPath = doc.createElement("openinUploadPath");
	    	Element serverSslCertificatePass = doc.createElement("sslCertificatePass");
	    	Element serverUniqueID = doc.createElement("uniqueID");
	    	
	    	Element serverWebPort = doc.createElement("webPort");
	    	Element serverWebSSLPort = doc.createElement("webSSLPort");
	    	Element serverPairID = doc.createElement("pairID");
	    	Element serverMacList = doc.createElement("macList");
	    	Element serverGroupUID = doc.createElement("groupUID");
	    	Element serverHasSSLLoginPass = doc.createElement("hasSSLLoginPass");
	    	Element serverQtoken = doc.createElement("qtoken");
	    	
	        // Children are appended in a fixed order. getServerInfoFromNode matches them by tag
	        // name, so the order is not relied on when reading back.
	        ID.appendChild(doc.createTextNode(serverID));
	    	serverName.appendChild(doc.createTextNode(name));
	    	serverHost.appendChild(doc.createTextNode(host));
	    	serverUsername.appendChild(doc.createTextNode(username));
	    	serverPassword.appendChild(doc.createTextNode(password));
	    	serverRememberPassword.appendChild(doc.createTextNode(rememberPassword));
	    	serverPort.appendChild(doc.createTextNode(port));
	    	serverUseSSL.appendChild(doc.createTextNode(useSSL));
	    	serverLocalIP.appendChild(doc.createTextNode(local_ips));
	    	serverMycloudnas.appendChild(doc.createTextNode(mycloudnas));
	    	serverDDNS.appendChild(doc.createTextNode(ddns));
	    	serverExternailIP.appendChild(doc.createTextNode(external_ip));
	    	serverLoginRefresh.appendChild(doc.createTextNode(loginRefresh));
	    	
	    	// The song cache number is always stored as 500
	    	serverSongCacheNumber.appendChild(doc.createTextNode("500"));
	    	serverWebDavPort.appendChild(doc.createTextNode(webDavPort));
	    	serverModifiedTime.appendChild(doc.createTextNode(modifiedTime));
	    	serverPhotoAutoUploadPath.appendChild(doc.createTextNode(photoAutoUploadPath));
	    	serverNASUID.appendChild(doc.createTextNode(nas_uid));
	    	serverFWversion.appendChild(doc.createTextNode(fwVersion));
	    	serverMAC0.appendChild(doc.createTextNode(mac0));
	    	String strPortTmep = String.valueOf(internalHttpPort);
	    	serverInternalHttpPort.appendChild(doc.createTextNode(strPortTmep));
	    	strPortTmep = String.valueOf(internalHttpsPort);
	    	serverInternalHttpsPort.appendChild(doc.createTextNode(strPortTmep));
	    	strPortTmep = String.valueOf(externalHttpPort);
	    	serverExternalHttpPort.appendChild(doc.createTextNode(strPortTmep));
	    	
	    	strPortTmep = String.valueOf(externalHttpsPort);
	    	serverExternalHttpsPort.appendChild(doc.createTextNode(strPortTmep));
	    	serverLastConnect.appendChild(doc.createTextNode(lastConnectAddr));
	    	serverLastPort.appendChild(doc.createTextNode(lastConnectPort));
	    	serverAlreadyTryAddressList.appendChild(doc.createTextNode(alreadyTryList));
	    	serverConnectList.appendChild(doc.createTextNode(connectList));
	    	strPortTmep = String.valueOf(lastConnectType);
	    	serverLastConnectType.appendChild(doc.createTextNode(strPortTmep));
	    	serverIsRememberLoginFirstPriority.appendChild(doc.createTextNode(rememberLoginFirstPriority?"1":"0"));
	    	strPortTmep = String.valueOf(loginFirstPriority);
	    	serverLoginFirstPriority.appendChild(doc.createTextNode(strPortTmep));
	    	serverFileStationAppVersion.appendChild(doc.createTextNode(fileStationAppVersion));
	    	serverModelName.appendChild(doc.createTextNode(modelName));
	    	serverInternalModelName.appendChild(doc.createTextNode(internalModelName));
	    	serverDisplayModelName.appendChild(doc.createTextNode(displayModelName));
	    	serverIsQGenie.appendChild(doc.createTextNode(isQGenie?"1":"0"));
	    	serverIsGuestLogin.appendChild(doc.createTextNode(isGuestLogin?"1":"0"));
	    	serverUseAutoPort.appendChild(doc.createTextNode(useAutoPort?"1":"0"));
	
	    	serverUserInputInternalPort.appendChild(doc.createTextNode(userInputInternalPort));
	    	serverUserInputExternalPort.appendChild(doc.createTextNode(userInputExternalPort));
	    	strPortTmep = String.valueOf(userUseInputPortMode);
	    	serverUserUseInputPortMode.appendChild(doc.createTextNode(strPortTmep));
	    	
	    	serverSystemPort.appendChild(doc.createTextNode(systemPort));
	    	serverSystemSSLPort.appendChild(doc.createTextNode(systemSSLPort));
	    	serverUnknownDomainIP.appendChild(doc.createTextNode(unknownDomainIP?"1":"0"));
	    	serverOpeninUploadPath.appendChild(doc.createTextNode(openinUploadPath));
	    	serverSslCertificatePass.appendChild(doc.createTextNode(sslCertificatePass?"1":"0"));
	    	serverUniqueID.appendChild(doc.createTextNode(uniqueID));
	    	serverWebPort.appendChild(doc.createTextNode(String.valueOf(webPort)));
	    	serverWebSSLPort.appendChild(doc.createTextNode(String.valueOf(webSSLPort)));
	    	serverPairID.appendChild(doc.createTextNode(pairID));
	    	serverMacList.appendChild(doc.createTextNode(macList));
	    	serverGroupUID.appendChild(doc.createTextNode(groupUID));
	    	serverHasSSLLoginPass.appendChild(doc.createTextNode(hasSSLLoginPass?"1":"0"));
	    	serverQtoken.appendChild(doc.createTextNode(qtoken));
			
	    	serverNode.appendChild(ID);
	    	serverNode.appendChild(serverName);
	    	serverNode.appendChild(serverHost);
	    	serverNode.appendChild(serverUsername);
	    	serverNode.appendChild(serverPassword);
	    	serverNode.appendChild(serverRememberPassword);
	    	serverNode.appendChild(serverPort);
	    	serverNode.appendChild(serverUseSSL);
	    	serverNode.appendChild(serverLocalIP);
	    	serverNode.appendChild(serverMycloudnas);
	    	serverNode.appendChild(serverDDNS);
	    	serverNode.appendChild(serverExternailIP);
	    	serverNode.appendChild(serverLoginRefresh);	
	    	
	    	serverNode.appendChild(serverSongCacheNumber);
	    	serverNode.appendChild(serverWebDavPort);
	    	serverNode.appendChild(serverModifiedTime);
	    	serverNode.appendChild(serverPhotoAutoUploadPath);
	    	serverNode.appendChild(serverNASUID);
	    	serverNode.appendChild(serverFWversion);
	    	serverNode.appendChild(serverMAC0);
	    	serverNode.appendChild(serverInternalHttpPort);
	    	serverNode.appendChild(serverInternalHttpsPort);
	    	serverNode.appendChild(serverExternalHttpPort);
	    	serverNode.appendChild(serverExternalHttpsPort);
	    	serverNode.appendChild(serverLastConnect);
	    	serverNode.appendChild(serverLastPort);
	    	serverNode.appendChild(serverAlreadyTryAddressList);
	    	serverNode.appendChild(serverConnectList);
	    	serverNode.appendChild(serverLastConnectType);
	    	serverNode.appendChild(serverIsRememberLoginFirstPriority);
	    	serverNode.appendChild(serverLoginFirstPriority);
	    	serverNode.appendChild(serverFileStationAppVersion);
	    	serverNode.appendChild(serverModelName);
	    	serverNode.appendChild(serverInternalModelName);
	    	serverNode.appendChild(serverDisplayModelName);
	    	serverNode.appendChild(serverIsQGenie);
	    	serverNode.appendChild(serverIsGuestLogin);
	    	serverNode.appendChild(serverUseAutoPort);
	    	
	    	serverNode.appendChild(serverUserInputInternalPort);
	    	serverNode.appendChild(serverUserInputExternalPort);
	    	serverNode.appendChild(serverUserUseInputPortMode);
	    	
	    	serverNode.appendChild(serverSystemPort);
	    	serverNode.appendChild(serverSystemSSLPort);
	    	serverNode.appendChild(serverUnknownDomainIP);
	    	serverNode.appendChild(serverOpeninUploadPath);
	    	serverNode.appendChild(serverSslCertificatePass);
	    	serverNode.appendChild(serverUniqueID);
	    	serverNode.appendChild(serverWebPort);
	    	serverNode.appendChild(serverWebSSLPort);
	    	serverNode.appendChild(serverPairID);
	    	serverNode.appendChild(serverMacList);
	    	serverNode.appendChild(serverGroupUID);
	    	serverNode.appendChild(serverHasSSLLoginPass);
	    	serverNode.appendChild(serverQtoken);
	    }
    	return serverNode;
	}

    /**
     * Function :getServerInfo
     * Description: get server info by cursor
     */
    private Server getServerInfo(Cursor cursor) {
        // Each column is read only when the cursor has it, so older tables fall back to the
        // defaults below. Flag columns count as true only when their text is "1". If any read
        // throws, such as a non-numeric port or a flag column holding NULL, the plain new Server()
        // created above is returned.
        Server server = new Server();
        try {
            String columnID = "";
            String columnUniqueID = "";
            String columnPairID = "";
            String columnName = "";
            String columnHostIP = "";
            String columnLocalIP = "";
            String columnCloudNAS = "";
            String columnDDNS = "";
            String columnInternetIP = "";
            String columnUserName = "";
            String columnUserPasswd = "";
            String columnRememberPasswd = "";
            String columnUseSSLLogin = "0";
            String columnPort = "8080";
            String columnTimeUsed = "";
            String columnSystemPort = "8080";
            String columnSystemSSLPort = "443";
            String columnWebPort = "80";
            String columnWebSSLPort = "8081";
            String columnWebDavPort = "80";
            String columnLoginRefresh = "";
            String columnPhotoAutoUploadPath = "";
            String columnNAS_UID = "";
            String columnFWversion = "";
            String columnMAC0 = "";
            String columnMACList = "";
            int columnInternalHttpPort = 8080;
            int columnInternalHttpsPort = 8080;
            int columnExternalHttpPort = 8080;
            int columnExternalHttpsPort = 8080;
            String columnLastConnectionAddr = "";
            String columnLastConnectionPort = "";
            String columnAlreadyTryServerAddressList = "";
            String columnConnectList = "";
            int columnLastConnectType = -1;
            boolean columnRememberLoginFirstPriority = false;
            boolean columnUseAutoPort = false;
            String columnUserInputInternalPort = "8080";
            String columnUserInputExternalPort = "8080";
            int columnHostUseInputPortMode = 0;
            String columnModelName = "";
            String columnInternalModelName = "";
            String columnDisplayModelName = "";
            boolean columnIsQGenie = false;
            boolean columnIsGuestLogin = false;
            int columnLoginFirstPriority = 0;
            boolean columnUnknownDomainIP = true;
            boolean columnSystemCmdProcessFailed = false;
            boolean columnUserHome= true;
            boolean columnEnableAutoUpload = false;
            boolean columnSslCertificatePass = false;
            int columnPairStatus = 0;
            int columnUnpairStatus = 0;
            boolean columnNeedToUpdatePairAtNextLogin = false;
            String columnGroupUID = "";
            boolean columnIsTVRemoteServer = false;
            boolean columnIsOpeninNas = false;
            String columnOpeninUploadPath = "";
            boolean columnHasSSLLoginPass = false;
            String columnNasUserUid = "";

            // The SQLite row ID becomes the Server's ID, while unique_id is stored separately as
            // its unique ID.
            if (cursor.getColumnIndex("_id") != -1)
                columnID = String.valueOf(cursor.getInt(cursor.getColumnIndex("_id")));

            if (cursor.getColumnIndex("unique_id") != -1){
                columnUniqueID = cursor.getString(cursor.getColumnIndex("unique_id"));
            }
            if (cursor.getColumnIndex("pair_id") != -1){
                columnPairID = cursor.getString(cursor.getColumnIndex("pair_id"));
            }
            if (cursor.getColumnIndex("name") != -1){
                columnName = cursor.getString(cursor.getColumnIndex("name"));
            }
            if (cursor.getColumnIndex("hostip") != -1)
                columnHostIP = cursor.getString(cursor.getColumnIndex("hostip"));

            if (cursor.getColumnIndex("internetip") != -1)
                columnInternetIP = cursor.getString(cursor.getColumnIndex("internetip"));

            if (cursor.getColumnIndex("localip") != -1)
                columnLocalIP = cursor.getString(cursor.getColumnIndex("localip"));

            if (cursor.getColumnIndex("mycloudnas") != -1)
                columnCloudNAS = cursor.getString(cursor.getColumnIndex("mycloudnas"));

            if (cursor.getColumnIndex("ddns") != -1)
                columnDDNS = cursor.getString(cursor.getColumnIndex("ddns"));

            if (cursor.getColumnIndex("login_id") != -1)
                columnUserName = cursor.getString(cursor.getColumnIndex("login_id"));

            if (cursor.getColumnIndex("login_password") != -1)
                columnUserPasswd = cursor.getString(cursor.getColumnIndex("login_password"));

            if (cursor.getColumnIndex("remember_password") != -1)
                columnRememberPasswd = cursor.getString(cursor.getColumnIndex("remember_password"));

            if (cursor.getColumnIndex("ssl_login") != -1)
                columnUseSSLLogin = cursor.getString(cursor.getColumnIndex("ssl_login"));

            if (cursor.getColumnIndex("port") != -1)
                columnPort = cursor.getString(cursor.getColumnIndex("port"));

            if (cursor.getColumnIndex("time_used") != -1)
                columnTimeUsed = cursor.getString(cursor.getColumnIndex("time_used"));

            if (cursor.getColumnIndex("system_port") != -1)
                columnSystemPort = cursor.getString(cursor.getColumnIndex("system_port"));

            if (cursor.getColumnIndex("system_ssl_port") != -1)
                columnSystemSSLPort = cursor.getString(cursor.getColumnIndex("system_ssl_port"));

            if (cursor.getColumnIndex("web_port") != -1)
                columnWebPort = cursor.getString(cursor.getColumnIndex("web_port"));

            if (cursor.getColumnIndex("web_ssl_port") != -1)
                columnWebSSLPort = cursor.getString(cursor.getColumnIndex("web_ssl_port"));

            if (cursor.getColumnIndex("webdav_port") != -1)
                columnWebDavPort = cursor.getString(cursor.getColumnIndex("webdav_port"));

            if (cursor.getColumnIndex("login_refresh") != -1)
                columnLoginRefresh = cursor.getString(cursor.getColumnIndex("login_refresh"));

            // The song cache number is read but not used
            if (cursor.getColumnIndex("song_cache_number") != -1)
                cursor.getString(cursor.getColumnIndex("song_cache_number"));

            if (cursor.getColumnIndex("photo_auto_upload_path") != -1)
                columnPhotoAutoUploadPath = cursor.getString(cursor.getColumnIndex("photo_auto_upload_path"));

            if (cursor.getColumnIndex("nas_uid") != -1)
                columnNAS_UID = cursor.getString(cursor.getColumnIndex("nas_uid"));

            if (cursor.getColumnIndex("fw_version") != -1)
                columnFWversion = cursor.getString(cursor.getColumnIndex("fw_version"));

            if (cursor.getColumnIndex("mac0") != -1){
                columnMAC0 = cursor.getString(cursor.getColumnIndex("mac0"));
            }

            if (cursor.getColumnIndex("mac_list") != -1){
                columnMACList = cursor.getString(cursor.getColumnIndex("mac_list"));
            }

            if (cursor.getColumnIndex("internal_http_port") != -1)
                columnInternalHttpPort = Integer.parseInt(cursor.getString(cursor.getColumnIndex("internal_http_port")));

            if (cursor.getColumnIndex("internal_https_port") != -1)
                columnInternalHttpsPort = Integer.parseInt(cursor.getString(cursor.getColumnIndex("internal_https_port")));

            if (cursor.getColumnIndex("external_http_port") != -1)
                columnExternalHttpPort = Integer.parseInt(cursor.getString(cursor.getColumnIndex("external_http_port")));

            if (cursor.getColumnIndex("external_https_port") != -1)
                columnExternalHttpsPort = Integer.parseInt(cursor.getString(cursor.getColumnIndex("external_https_port")));

            if (cursor.getColumnIndex("last_connect_address") != -1)
                columnLastConnectionAddr = cursor.getString(cursor.getColumnIndex("last_connect_address"));

            if (cursor.getColumnIndex("last_connect_port") != -1)
                columnLastConnectionPort = cursor.getString(cursor.getColumnIndex("last_connect_port"));

            if (cursor.getColumnIndex("already_try_address_list") != -1)
                columnAlreadyTryServerAddressList = cursor.getString(cursor.getColumnIndex("already_try_address_list"));

            if (cursor.getColumnIndex("connect_list") != -1)
                columnConnectList = cursor.getString(cursor.getColumnIndex("connect_list"));

            if (cursor.getColumnIndex("last_connect_type") != -1)
                columnLastConnectType = Integer.parseInt(cursor.getString(cursor.getColumnIndex("last_connect_type")));

            if (cursor.getColumnIndex("remember_login_first_priority") != -1)
                if (cursor.getString(cursor.getColumnIndex("remember_login_first_priority")).equals("1"))
                    columnRememberLoginFirstPriority = true;
                else
                    columnRememberLoginFirstPriority = false;

            if (cursor.getColumnIndex("use_auto_port") != -1)
                if (cursor.getString(cursor.getColumnIndex("use_auto_port")).equals("1"))
                    columnUseAutoPort = true;
                else
                    columnUseAutoPort = false;

            if (cursor.getColumnIndex("user_input_internal_port") != -1)
                columnUserInputInternalPort = cursor.getString(cursor.getColumnIndex("user_input_internal_port"));

            if (cursor.getColumnIndex("user_input_external_port") != -1)
                columnUserInputExternalPort = cursor.getString(cursor.getColumnIndex("user_input_external_port"));

            if (cursor.getColumnIndex("user_input_port_mode") != -1)
                columnHostUseInputPortMode = Integer.parseInt(cursor.getString(cursor.getColumnIndex("user_input_port_mode")));

            if (cursor.getColumnIndex("model_name") != -1)
                columnModelName = cursor.getString(cursor.getColumnIndex("model_name"));

            if (cursor.getColumnIndex("internal_model_name") != -1)
                columnInternalModelName = cursor.getString(cursor.getColumnIndex("internal_model_name"));

            if (cursor.getColumnIndex("display_model_name") != -1)
                columnDisplayModelName = cursor.getString(cursor.getColumnIndex("display_model_name"));

            if (cursor.getColumnIndex("is_qgenie") != -1)
                if (cursor.getString(cursor.getColumnIndex("is_qgenie")).equals("1"))
                    columnIsQGenie = true;
                else
                    columnIsQGenie = false;
            if (cursor.getColumnIndex("is_guest_login") != -1)
                if (cursor.getString(cursor.getColumnIndex("is_guest_login")).equals("1"))
                    columnIsGuestLogin = true;
                else
                    columnIsGuestLogin = false;

            if (cursor.getColumnIndex("login_first_priority") != -1)
                columnLoginFirstPriority = Integer.parseInt(cursor.getString(cursor.getColumnIndex("login_first_priority")));

            if (cursor.getColumnIndex("unknown_domainip") != -1) {
                if (cursor.getString(cursor.getColumnIndex("unknown_domainip")).equals("1"))
                    columnUnknownDomainIP = true;
                else
                    columnUnknownDomainIP = false;
            }

            if (cursor.getColumnIndex("system_cmd_process_failed") != -1){
                if (cursor.getString(cursor.getColumnIndex("system_cmd_process_failed")).equals("1")){
                    columnSystemCmdProcessFailed = true;
                }else{
                    columnSystemCmdProcessFailed = false;
                }
            }

            if (cursor.getColumnIndex("user_home") != -1) {
                if (cursor.getString(cursor.getColumnIndex("user_home")).equals("1"))
                    columnUserHome = true;
                else
                    columnUserHome = false;
            }

            if (cursor.getColumnIndex("qsync") != -1) {
                if (cursor.getString(cursor.getColumnIndex("qsync")).equals("1"))
                    columnEnableAutoUpload = true;
                else
                    columnEnableAutoUpload = false;
            }

            if (cursor.getColumnIndex("ssl_certificate_stored") != -1){
                if (cursor.getString(cursor.getColumnIndex("ssl_certificate_stored")).equals("1")){
                    columnSslCertificatePass = true;
                }else{
                    columnSslCertificatePass = false;
                }
            }

            if (cursor.getColumnIndex("pair_status") != -1)
                columnPairStatus = Integer.parseInt(cursor.getString(cursor.getColumnIndex("pair_status")));

            if (cursor.getColumnIndex("unpair_status") != -1)
                columnUnpairStatus = Integer.parseInt(cursor.getString(cursor.getColumnIndex("unpair_status")));

            if (cursor.getColumnIndex("need_to_update_pair_at_next_login") != -1){
                if (cursor.getString(cursor.getColumnIndex("need_to_update_pair_at_next_login")).equals("1")){
                    columnNeedToUpdatePairAtNextLogin = true;
                }else{
                    columnNeedToUpdatePairAtNextLogin = false;
                }
            }

            if (cursor.getColumnIndex("group_uid") != -1){
                columnGroupUID = cursor.getString(cursor.getColumnIndex("group_uid"));
            }

            String columnQtoken="";
            if (cursor.getColumnIndex("qtoken") != -1){
                String stringQtoken = cursor.getString(cursor.getColumnIndex("qtoken"));
                if(stringQtoken!=null) {
                    columnQtoken = stringQtoken;
                }
            }

            if (cursor.getColumnIndex("tv_remote_devices") != -1){
                if (cursor.getString(cursor.getColumnIndex("tv_remote_devices")).equals("1")){
                    columnIsTVRemoteServer = true;
                }else{
                    columnIsTVRemoteServer = false;
                }
            }

            if (cursor.getColumnIndex("is_openin_nas") != -1){
                if (cursor.getString(cursor.getColumnIndex("is_openin_nas")).equals("1")){
                    columnIsOpeninNas = true;
                }else{
                    columnIsOpeninNas = false;
                }
            }
            if (cursor.getColumnIndex("openin_upload_path") != -1){
                columnOpeninUploadPath = cursor.getString(cursor.getColumnIndex("openin_upload_path"));
            }

            if (cursor.getColumnIndex("has_ssl_login_pass") != -1){
                if (cursor.getString(cursor.getColumnIndex("has_ssl_login_pass")).equals("1")){
                    columnHasSSLLoginPass = true;
                }else{
                    columnHasSSLLoginPass = false;
                }
            }
            if(cursor.getColumnIndex("NasUserUid")!=-1){
                columnNasUserUid = cursor.getString(cursor.getColumnIndex("NasUserUid"));
            }

            // The password is decoded with the stored security version, so rows written under
            // another version decode differently until init re-saves them.
            server = new Server(columnID, columnName, columnHostIP, columnUserName, columnRememberPasswd, columnPort,
                    columnUseSSLLogin, DatabaseUtil.passwordDecode(columnUserPasswd, getSecurityVersion()), columnLocalIP, columnCloudNAS,
                    columnDDNS, columnInternetIP, columnLoginRefresh, columnWebDavPort, columnTimeUsed, columnPhotoAutoUploadPath,
                    columnNAS_UID, columnFWversion, columnMAC0,columnInternalHttpPort,columnInternalHttpsPort,columnExternalHttpPort,
                    columnExternalHttpsPort,columnLastConnectionAddr,columnLastConnectionPort,columnAlreadyTryServerAddressList,columnConnectList,
                    columnLastConnectType, columnRememberLoginFirstPriority, columnLoginFirstPriority);
            server.setUniqueID(columnUniqueID);
            server.setPairID(columnPairID);
            // mac_list "m1;m2;" becomes [m1, m2], and an empty column gives an empty list.
            server.setMacList(ConverStringToMacArrayList(columnMACList));
            server.setSystemPort(columnSystemPort);
            server.setSystemSSLPort(columnSystemSSLPort);
            server.setWebPort(columnWebPort);
            server.setWebSSLPort(columnWebSSLPort);
            server.setUseAutoPort(columnUseAutoPort);
            server.setUserInputInternalPort(columnUserInputInternalPort);
            server.setUserInputExternalPort(columnUserInputExternalPort);
            server.setHostUseInputPortMode(columnHostUseInputPortMode);
            server.setModelName(columnModelName);
            server.setInternalModelName(columnInternalModelName);
            server.setDisplayModelName(columnDisplayModelName);
            server.setIsQGenie(columnIsQGenie);
            server.setIsGuestLogin(columnIsGuestLogin);
            server.setUnknownDomainIP(columnUnknownDomainIP);
            server.setSystemCmdProcessFailed(columnSystemCmdProcessFailed);
            server.setUserHome(columnUserHome);
            server.setEnableAutoUpload(columnEnableAutoUpload);
            server.setSslCertificatePass(columnSslCertificatePass);
            server.setPairStatus(columnPairStatus);
            server.setUnpairStatus(columnUnpairStatus);
            server.setNeedToUpdatePairAtNextLogin(columnNeedToUpdatePairAtNextLogin);
            server.setQtoken(columnQtoken);
            server.setGroupUID(columnGroupUID);
            server.setTVRemoteServer(columnIsTVRemoteServer);
            server.setOpeninServer(columnIsOpeninNas);
            server.setOpeninUploadPath(columnOpeninUploadPath);
            server.setHasSSLLoginPass(columnHasSSLLoginPass);
            server.setNasUserId(columnNasUserUid);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return server;
    }

    /**
     * Called from every constructor path, so each new ServerController configures the singleton
     * with itself as the callback.
     */
    private void checkShareServerProfileCtrlInit(){
        this.shareServerProfileCtrl = ShareServerProfileController.getInstance();
        ShareServerProfileConfiguration configuration = new ShareServerProfileConfiguration.Builder(context).setCallback(this).build();
        shareServerProfileCtrl.init(configuration);
    }

    /**
     * Converts each stored server to a ServerInfo for sharing. A port of -1 is replaced by the
     * user-entered port, or by the system port when none was entered. For example, with
     * InternalHttpPort -1, an empty user internal port and SystemPort "8080", lanPort is 8080. A
     * parse error ends the loop, and the entries converted so far are returned.
     */
    private ArrayList<ServerInfo> getAppServerList() {
        ArrayList<Server> serverList;
        ArrayList<ServerInfo> appServerInfoList = new ArrayList<>();
        if (usingDatabase) {
            serverList = getServerListFromDB();
        } else {
            serverList = getServerListFromXML();
        }
        if (serverList != null) {
            try {
                for (Server server : serverList) {
                    String hostName = server.getName();
                    String hostAddress = server.getHost();
                    String userName = server.getUsername();
                    int rememberPassword = 0;
                    // The remember and SSL flags are "1" or "0" text turned into ints, and ""
                    // counts as 0.
                    if(!server.getDoRememberPassword().equals(""))
                        rememberPassword = Integer.parseInt(server.getDoRememberPassword());
                    int useSSL = 0;
                    if(!server.getSSL().equals(""))
                        useSSL = Integer.parseInt(server.getSSL());
                    int useAutoPort = (server.isUseAutoPort()) ? 1 : 0;
                    int lanPort;
                    if (server.getInternalHttpPort() == -1) {
                        if(server.getUserInputInternalPort().equals("")) {
                            lanPort = Integer.parseInt(server.getSystemPort());
                        }else{
                            lanPort = Integer.parseInt(server.getUserInputInternalPort());
                        }
                    } else {
                        lanPort = server.getInternalHttpPort();
                    }

                    int lanSSLPort;
                    if (server.getInternalHttpsPort() == -1) {
                        if(server.getUserInputInternalPort().equals("")){
                            lanSSLPort = Integer.parseInt(server.getSystemSSLPort());
                        } else {
                            lanSSLPort = Integer.parseInt(server.getUserInputInternalPort());
                        }
                    } else {
                        lanSSLPort = server.getInternalHttpsPort();
                    }
                    int internetPort;
                    if (server.getExternalHttpPort() == -1) {
                        if(server.getUserInputExternalPort().equals("")) {
                            internetPort = Integer.parseInt(server.getSystemPort());
                        }else{
                            internetPort = Integer.parseInt(server.getUserInputExternalPort());
                        }
                    } else {
                        internetPort = server.getExternalHttpPort();
                    }
                    int internetSSLPort;
                    if (server.getExternalHttpsPort() == -1) {
                        if(server.getUserInputExternalPort().equals("")) {
                            internetSSLPort = Integer.parseInt(server.getSystemSSLPort());
                        } else {
                            internetSSLPort = Integer.parseInt(server.getUserInputExternalPort());
                        }
                    } else {
                        internetSSLPort = server.getExternalHttpsPort();
                    }
                    int webPort;
                    // An empty web port falls back to the main port, for both the plain and the
                    // SSL web port.
                    if (server.getWebPort().equals(""))
                        webPort = Integer.parseInt(server.getPort());
                    else
                        webPort = Integer.parseInt(server.getWebPort());

                    int webSSLPort;
                    if (server.getWebSSLPort().equals(""))
                        webSSLPort = Integer.parseInt(server.getPort());
                    else
                        webSSLPort = Integer.parseInt(server.getWebSSLPort());

                    int portPolicy = server.getHostUseInputPortMode();
                    String lanIP = server.getLocalIPstring();
                    String myQNAPcloud = server.getMycloudnas();
                    String DDNS = server.getDDNS();
                    String externalIP = server.getExternalIP();
                    String mac0 = server.getMAC0();
                    String modelName = server.getModelName();
                    String displayModelName = server.getDisplayModelName();
                    // An empty group UID is replaced by the unique ID, so every shared entry
                    // carries a key that updateAppServerInfo and deleteAppServerInfo can match on.
                    String GroupUID = server.getGroupUID().equals("") ? server.getUniqueID() : server.getGroupUID();
                    String lastMTime = server.getModifiedTime();


                    ServerInfo serverInfo = new ServerInfo.Builder().build();
                    serverInfo.setHostName(hostName);
                    serverInfo.setHostAddress(hostAddress);
                    serverInfo.setUserName(userName);
                    serverInfo.setRememberPassword(rememberPassword);
                    serverInfo.setUseSSL(useSSL);
                    serverInfo.setUseAutoPort(useAutoPort);
                    serverInfo.setLanPort(lanPort);
                    serverInfo.setLanSSLPort(lanSSLPort);
                    serverInfo.setInternetPort(internetPort);
                    serverInfo.setInternetSSLPort(internetSSLPort);
                    serverInfo.setWebPort(webPort);
                    serverInfo.setWebSSLPort(webSSLPort);
                    serverInfo.setPortPolicy(portPolicy);
                    serverInfo.setLanIP(lanIP);
                    serverInfo.setMyQNAPcloud(myQNAPcloud);
                    serverInfo.setDDNS(DDNS);
                    serverInfo.setExternalIP(externalIP);
                    serverInfo.setMac0(mac0);
                    serverInfo.setModelName(modelName);
                    serverInfo.setDisplayModelName(displayModelName);
                    serverInfo.setGroupUID(GroupUID);
                    serverInfo.setLastMTime(lastMTime);

                    appServerInfoList.add(serverInfo);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return appServerInfoList;
    }

    /**
     * Copies only the shared fields into a new Server. The unique ID, password, pair data and
     * flags keep their Server defaults. The group UID is kept so later updates and deletes can
     * find the row.
     */
    private Server transferServerInfoToServer(ServerInfo serverInfo) {
        Server server = new Server();
        try {
            server.setName(serverInfo.getHostName());
            server.setHost(serverInfo.getHostAddress());
            server.setUsername(serverInfo.getUserName());
            server.setRememberPassword(serverInfo.getRememberPassword() == 1 ? "1" : "0");
            server.setSSL(serverInfo.getUseSSL() == 1 ? "1" : "0");
            server.setUseAutoPort(serverInfo.getUseAutoPort() == 1);
            server.setInternalHttpPort(serverInfo.getLanPort());
            server.setInternalHttpsPort(serverInfo.getLanSSLPort());
            server.setExternalHttpPort(serverInfo.getInternetPort());
            server.setExternalHttpsPort(serverInfo.getInternetSSLPort());
            server.setWebPort(String.valueOf(serverInfo.getWebPort()));
            server.setWebSSLPort(String.valueOf(serverInfo.getWebSSLPort()));

            server.setHostUseInputPortMode(serverInfo.getPortPolicy());
            server.setLocalIPstring(serverInfo.getLanIP());
            server.setMycloudnas(serverInfo.getMyQNAPcloud());
            server.setDDNS(serverInfo.getDDNS());
            server.setExternalIP(serverInfo.getExternalIP());
            server.setMAC0(serverInfo.getMac0());
            server.setModelName(serverInfo.getModelName());
            server.setDisplayModelName(serverInfo.getDisplayModelName());
            server.setGroupUID(serverInfo.getGroupUID());
            server.setModifiedTime(serverInfo.getLastMTime());
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return server;
    }

    /**
     * Finds the local server by the incoming group UID through getServerByGroupUid, which always
     * queries the database. It overwrites the shared fields and writes the result back on the
     * active backend. When nothing matches, only a log line is written.
     */
    @Override
    public void updateAppServerInfo(ServerInfo serverInfo) {
        Server server;
        String groupUid = serverInfo.getGroupUID();
        server = getServerByGroupUid(groupUid);
        if(server != null) {
            try {
                server.setName(serverInfo.getHostName());
                server.setHost(serverInfo.getHostAddress());
                server.setUsername(serverInfo.getUserName());
                server.setRememberPassword(serverInfo.getRememberPassword() == 1 ? "1" : "0");
                server.setSSL(serverInfo.getUseSSL() == 1 ? "1" : "0");
                server.setUseAutoPort(serverInfo.getUseAutoPort() == 1);
                server.setInternalHttpPort(serverInfo.getLanPort());
                server.setInternalHttpsPort(serverInfo.getLanSSLPort());
                server.setExternalHttpPort(serverInfo.getInternetPort());
                server.setExternalHttpsPort(serverInfo.getInternetSSLPort());
                server.setWebPort(String.valueOf(serverInfo.getWebPort()));
                server.setWebSSLPort(String.valueOf(serverInfo.getWebSSLPort()));

                server.setHostUseInputPortMode(serverInfo.getPortPolicy());
                server.setLocalIPstring(serverInfo.getLanIP());
                server.setMycloudnas(serverInfo.getMyQNAPcloud());
                server.setDDNS(serverInfo.getDDNS());
                server.setExternalIP(serverInfo.getExternalIP());
                server.setMAC0(serverInfo.getMac0());
                server.setModelName(serverInfo.getModelName());
                server.setDisplayModelName(serverInfo.getDisplayModelName());
                server.setGroupUID(serverInfo.getGroupUID());
                server.setModifiedTime(serverInfo.getLastMTime());
            }catch (Exception e) {
                DebugLog.log(e);
            }
            // The database path updates by group UID. The XML path passes the group UID as the ID
            // that updateServerToXML deletes and re-adds.
            if (usingDatabase) {
                updateCopyServerToDB(serverInfo.getGroupUID(), server);
            } else {
                updateServerToXML(serverInfo.getGroupUID(), server);
            }
        }else{

            DebugLog.log("ServerController - updateAppServerInfo() server == null");
        }
    }

    /**
     * The database path skips the insert when the group UID is already stored. The XML path always
     * appends a new entry under a fresh UUID.
     */
    @Override
    public void newAppServerInfo(ServerInfo serverInfo) {
        Server server = transferServerInfoToServer(serverInfo);
        if (usingDatabase) {
            newCopyServerToDB(server);
        } else {
            newServerToXML(server);
        }
    }

    /**
     * Removes the local copy of a shared profile keyed by group UID. If SessionManager reports a
     * session for it, a dialog asks first: one button's listener calls onCancelled, and the other
     * deletes and posts a MessageEvent with what 1 and the server as obj. Without a session the
     * copy is deleted directly and the listener is not called.
     */
    @Override
    public void deleteAppServerInfo(final String groupUID, final ProcessListenerInterface listener) {
        if(context != null){
            Server server = getServerByGroupUid(groupUID);
            boolean isExist = SessionManager.getSingletonObject().checkSession(server, new CommandResultController());
	if (isExist) {
            // Session in use: ask the user before deleting
            final Server selectServer = server;
            String message = context.getResources().getString(R.string.this_share_profile_has_been_deleted_by_other_app);
            DialogManager.showMessageDialog(context,
                    context.getResources().getString(R.string.app_name),
                    message,
                    false,
                    "",
                    null,
                    R.string.yes, R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(listener != null){
                                listener.onCancelled();
                            }
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (usingDatabase) {
                                deleteCopyServerFromDB(groupUID);
                            } else {
                                deleteCopyServerFromXML(groupUID);
                            }
                            MessageEvent event = new MessageEvent();
                            event.message = new Message();
                            event.message.what = 1;
                            event.message.obj = selectServer;
                            // Posted on the default EventBus so subscribers learn which server was
                            // removed while its session was open.
                            EventBus.getDefault().post(event);

                        }
                    }
            );
	} else { //Session does not exist, delete directly
            if (usingDatabase) {
                deleteCopyServerFromDB(groupUID);
            } else {
                deleteCopyServerFromXML(groupUID);
            }
        }
        }
    }

    /**
     * Runs only when the share_server_profile_sync preference in share_server_profile_preferences
     * is true; it then sends the full list built by getAppServerList. Failures are logged and
     * never reach the caller.
     */
    public void syncSharedServerInfo() {
        try {
            if(context != null){
                SharedPreferences preferences = context.getSharedPreferences("share_server_profile_preferences",Context.MODE_PRIVATE);
                if(preferences != null){
                    boolean turnOnSync = preferences.getBoolean("share_server_profile_sync", false);
                    if(turnOnSync){
                        ArrayList<ServerInfo> appServerInfoList = getAppServerList();
                        shareServerProfileCtrl.sync(appServerInfoList);
                    }

                }
            }
        }catch (Exception e){
            DebugLog.log(e);
        }
    }

    /**
     * Always uses the server list database. If the first row matched by group UID has an empty
     * group UID, the lookup is repeated with groupUid treated as a unique ID, which pairs with the
     * fallback in getAppServerList. Returns null when nothing matches or an exception occurs.
     */
    private Server getServerByGroupUid(String groupUid) {
        Server server = null;
        Cursor cursor;
        try {
            ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);
            cursor = serverListDBManager.queryByGroupUID(groupUid);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        server = getServerInfo(cursor);
                        // Entry without a group UID: look it up by unique ID instead
                        if(server.getGroupUID().equals("")){
                            // The first cursor is closed before it is replaced, and the second one
                            // is closed by the shared close call below.
                            cursor.close();
                            cursor = serverListDBManager.queryByUniqueId(groupUid);
                            if (cursor != null) {
                                if(cursor.moveToFirst()){
                                    server = getServerInfo(cursor);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                }
                cursor.close();
            }
            serverListDBManager.close();
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return server;
    }
}
