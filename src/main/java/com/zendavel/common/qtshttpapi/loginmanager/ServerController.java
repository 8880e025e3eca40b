package com.zendavel.common.qtshttpapi.loginmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import com.zendavel.common.sqldatabase.OpeninServerDatabaseManager;
import com.zendavel.common.sqldatabase.QgenieServerDatabaseManager;
import com.zendavel.common.sqldatabase.ServerListDatabaseManager;
import com.zendavel.common.util.HelperUtil;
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

/**
 * Reads and writes server records and the open-in and QGenie upload server
 * settings, stored either in a database or in XML files.
 */
public class ServerController implements ShareServerProfileCallback{
    private static final String TAG = "ServerController - ";
	
	public static final int STATUS_NONE = 0;
	public static final int STATUS_UPGRADE = 1;
	public static final int STATUS_DOWNGRADE = 2;
	private static final int SECURITY_VERSION = 1;
	private static final int DATABASE_VERSION = 5;
	private static final int GLOBAL_VALUE_DATABASE_VERSION = 4;
	private static final int OFFLINE_FILE_INFO_DATABASE_VERSION = 1;
	private static int securityStatus = STATUS_NONE;
	private static int databaseStatus = STATUS_NONE;
	private static int transferStatus = STATUS_NONE;
	private static int offlineFileInfoStatus = STATUS_NONE;
	private Context context;
    private static boolean inited = false;
    private static boolean initing = false;
    private final String SERVER_LIST_PATH = "server.xml";
    private final String GLOABLE_VALUE_PATH = "gloable.xml";
    private final String QSYNC_VALUE_PATH = "qsync.xml";
    private final String QGENIE_VALUE_PATH = "qgenie.xml";
    private final String OPENIN_VALUE_PATH = "openin.xml";
    private boolean usingDatabase = false;
    private String databaseName = "";
    private int databaseVersion = 1;
	private static final String DEFAULT_SONG_CACHE_NUMBER = "500";
    private ShareServerProfileController shareServerProfileCtrl = null;
    
    public ServerController(Context context) {
		this.context = context;

		// The app package picks the storage: each listed package gets its own database name at
		// GLOBAL_VALUE_DATABASE_VERSION, and any other package uses the XML files.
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
   			initXMLTable();
   		}
		checkShareServerProfileCtrlInit();
	}
    
    public ServerController(Context context,String databaseName,int databaseVersion) {
    	// The delegated constructor runs first, so for a package it does not list it has already
    	// created the XML files and called checkShareServerProfileCtrlInit before database mode is
    	// forced here.
    	this(context);
    	
   		usingDatabase = true;
    	this.databaseName = databaseName;
    	this.databaseVersion = databaseVersion;
    }

    
	/**
	 * Creates any missing file as empty, so later reads find a file and treat length 0 as no data.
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
	
	/**
	 * Values come out in HashMap iteration order, which is unspecified; each is followed by ';',
	 * so {x=a, y=b} can give "a;b;" or "b;a;".
	 */
	private String ConverIPListToString(HashMap<String,String> oldlist) {
		String ConvertString = "";
		for (Map.Entry<String, String> ipItem : oldlist.entrySet()){
			ConvertString += (ipItem.getValue()+";");
		}
		return ConvertString;
	}
	private String ConverIPListToString(ArrayList<String> oldlist) {
		String ConvertString = "";
		for (String ipItem : oldlist){
			ConvertString += (ipItem+";");
		}
		return ConvertString;
	}
	/**
	 * Input is the form the Conver...ToString methods produce, e.g. "a;b;" gives [a, b], because
	 * split drops trailing empty parts; an empty string gives an empty list.
	 */
	private ArrayList<String> ConverStringToMacArrayList(String oldlist) {
		ArrayList<String> ConvertString = new ArrayList<String>();
		if (!oldlist.isEmpty()) {
			String[] iplist = oldlist.split(";");
			for(int i = 0; i < iplist.length; i++)
			{
				ConvertString.add(iplist[i]);
			}
			// Input made only of separators, e.g. ";;", splits into no parts, so the raw string is
			// kept as the single entry.
			if (ConvertString.size() == 0) {
				ConvertString.add(oldlist);
			}
		}

		return ConvertString;
	}
	public String ConverMacListToString(ArrayList<String> oldlist) {
		String ConvertString = "";
		for (String macItem : oldlist){
			ConvertString += (macItem+";");
		}
		return ConvertString;
	}

	/**
	 * The lock is this instance only; two ServerController objects do not exclude each other.
	 */
	public synchronized Server getServer(String serverID) {
		if(usingDatabase)
			return getServerFromDB(serverID);
		else
			return getServerFromXML(serverID);
	}

	
	/**
	 * Returns null for a null or empty ID, when no row is found, or when reading the row throws.
	 */
	private Server getServerFromDB(String serverID) {
		Server server = null;
		
		if(serverID == null || serverID.equals(""))
			return server;
		
		// A new manager is opened for each lookup and closed before returning.
		ServerListDatabaseManager serverDBManager = new ServerListDatabaseManager(context,databaseName,null,databaseVersion);
		Cursor cursor = serverDBManager.query(serverID);
		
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
					// The query result is checked again against the requested ID, and only the
					// first row is looked at; any other row leaves the result null.
					if(id.equals(serverID)){
						server = getServerInfo(cursor);
						}
				}
			}catch(Exception e){
				DebugLog.log(e);
			}
			// Closed after the catch, so an exception while reading the row still closes the
			// cursor.
			cursor.close();
		}
		serverDBManager.close();
		return server;
	}
	
	/**
	 * Returns null for a null or empty ID, an empty or unparsable file, or no Server element with
	 * that unique ID.
	 */
	private Server getServerFromXML(String serverID) {
		Server server = null;
		
		if(serverID == null || serverID.equals(""))
			return server;

		try{
			String xmlValue = FileController.read(context, SERVER_LIST_PATH);
			// An empty file, as initXMLTable creates, means no servers, and null is returned.
			if ( xmlValue.length() > 0 ){
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(xmlValue));
				Document doc = builder.parse(inStream);
				String qsyncServerID = getQsyncServerId();
				// Both IDs are read from their XML files on every lookup; "" from a reader passes
				// the null check.
				String qgenieAutoUploadServerID = getQGenieAutoUploadServerIdFromXML();
				String openinServerID = getOpenInUploadServerIdFromXML();
				NodeList nodeserverlists = doc.getElementsByTagName("Server");
				if(nodeserverlists.getLength() > 0){
					for ( int i = 0; i < nodeserverlists.getLength(); ++i ) {
						Server serverItem = getServerInfoFromNode(nodeserverlists.item(i));
						
						if(serverItem.getUniqueID().equals(serverID)){
							
							// The QSync match uses the unique ID, but the QGenie and open-in
							// matches use getID(), so one server can be flagged by different keys.
							if( (qsyncServerID != null && serverItem.getUniqueID().equals(qsyncServerID)) 
								||(qgenieAutoUploadServerID != null && serverItem.getID().equals(qgenieAutoUploadServerID))){
								serverItem.setEnableAutoUpload(true);
							}
							if(openinServerID != null && serverItem.getID().equals(openinServerID)){
								serverItem.setOpeninServer(true);
							}
							// A new Server is built from the parsed item and returned at the first
							// unique-ID match; later duplicates are never read.
							server = new Server(serverItem);
							return server;
						}
					}
				}
			}
			
		}catch(FileNotFoundException ffe){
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
	
	public synchronized boolean setOpenInUploadServerByServerID(String serverID) {
		if(usingDatabase)
			return setOpenInUploadServerByServerIDToDB(serverID);
		else
			return setOpenInUploadServerByServerIDToXML(serverID);
	}
	
	public synchronized String getOpenInUploadServerId(){
		if(usingDatabase)
			return getOpenInUploadServerIdFromDB();
		else
			return getOpenInUploadServerIdFromXML();
	}
	
	public synchronized boolean setQGenieAutoUploadServerByServerID(String serverID) {
		if(usingDatabase)
			return setQGenieAutoUploadServerByServerIDToDB(serverID);
		else
			return setQGenieAutoUploadServerByServerIDToXML(serverID);
	}
	
	public synchronized String getQGenieAutoUploadServerId() {
		if(usingDatabase)
			return getQGenieAutoUploadServerIdFromDB();
		else
			return getQGenieAutoUploadServerIdFromXML();
	}
	
	/**
	 * Only the first row is read or updated, so the setting stays a single row.
	 */
	private boolean setOpenInUploadServerByServerIDToDB(String serverID){
		try{
			
			// Null is stored as "" so the column always holds a string, and the getter's "" then
			// means no server is set.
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
				// A null cursor is treated like an empty table, so the first value is inserted.
				serializgDBManager.insert(initialValues);
			}
		
			serializgDBManager.close();
			
		}catch(Exception e){
			DebugLog.log(e);
		}
		
		// Callers always get true; a failed update or insert is only logged.
		return true;
	}
	
	/**
	 * Returns false when parsing or writing fails; the file is rewritten whole each time.
	 */
	private boolean setOpenInUploadServerByServerIDToXML(String serverID){
		boolean isSuccess = false;
		try{
			String xmlString = FileController.read(context, OPENIN_VALUE_PATH);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource inStream = new InputSource();
			// An existing file keeps its own root element; only an empty file gets a new document
			// with root "openinValue".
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
				
				// The new element is appended as the last child of the existing root.
				Element openinUploadServerNode = doc.createElement("OpenInUploadServer");
				Element openinUploadServerID = doc.createElement("OpenInUploadServerID");
				openinUploadServerID.appendChild(doc.createTextNode(serverID));
				
				openinUploadServerNode.appendChild(openinUploadServerID);
				rootElement.appendChild(openinUploadServerNode);
				
				xmlString = FileController.xmltoStr(doc);
				DebugLog.log(TAG+"xmlString: "+xmlString);
				isSuccess = FileController.write(context, OPENIN_VALUE_PATH,xmlString);
			} else {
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
	
	private String getOpenInUploadServerIdFromDB(){
		// Stays "" when there is no row or reading the column throws.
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
	
	private String getOpenInUploadServerIdFromXML(){
		// Stays "" when the file is empty, holds no OpenInUploadServerID text, or fails to parse.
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
								if(nodeList.item(i).getFirstChild()!=null)
									tempID = nodeList.item(i).getFirstChild().getNodeValue();
								// Elements with no text or empty text are skipped, so the first
								// non-empty ID in document order wins.
								if(tempID != null && tempID.length() > 0)
								{
									openinUploadServerID = tempID;
									break;
								}
							}
						}
						// Stops the outer loop once an ID was found in the inner one.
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
	 * Only the first row is read or updated, so the setting stays a single row.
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
		
		// Callers always get true; a failed update or insert is only logged.
		return true;
	}
	
	/**
	 * Returns false when parsing or writing fails; the file is rewritten whole each time.
	 */
	private boolean setQGenieAutoUploadServerByServerIDToXML(String serverID){
		boolean isSuccess = false;
		try{
			String xmlString = FileController.read(context, QGENIE_VALUE_PATH);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource inStream = new InputSource();
			// An existing file keeps its own root element; only an empty file gets a new document
			// with root "qgenieValue".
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
				
				// The new element is appended as the last child of the existing root.
				Element qgenieAutoUploadServerNode = doc.createElement("QGenieAutoUploadServer");
				Element qgenieAutoUploadServerID = doc.createElement("QGenieAutoUploadServerID");
				qgenieAutoUploadServerID.appendChild(doc.createTextNode(serverID));
				
				qgenieAutoUploadServerNode.appendChild(qgenieAutoUploadServerID);
				rootElement.appendChild(qgenieAutoUploadServerNode);
				
				xmlString = FileController.xmltoStr(doc);
				DebugLog.log(TAG+"xmlString: "+xmlString);
				isSuccess = FileController.write(context, QGENIE_VALUE_PATH,xmlString);
			} else {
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
	
	private String getQGenieAutoUploadServerIdFromDB(){
		// Stays "" when there is no row or reading the column throws.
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
	
	private String getQGenieAutoUploadServerIdFromXML(){
		// Stays "" when the file is empty, holds no QGenieAutoUploadServerID text, or fails to
		// parse.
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
								// Elements with no text or empty text are skipped, so the first
								// non-empty ID in document order wins.
								if(tempID != null && tempID.length() > 0)
								{
									qgenieAutoUploadServerID = tempID;
									break;
								}
							}
						}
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


}
