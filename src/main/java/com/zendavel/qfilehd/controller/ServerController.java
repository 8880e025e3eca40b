/*
 * Keeps a list of server connection records, plus a few per-feature server choices, as XML text in
 * five app files. It parses them with a DOM parser on every call and writes them back through
 * FileController. Records are Server elements in server.xml. The auto-login, Qsync, QGenie
 * auto-upload and open-in choices each hold one server ID in a file of their own, and gloable.xml
 * also carries the security and database version numbers. A record is changed by deleting its
 * Server node and appending a new one under the same ID. init() compares the stored version
 * numbers and, when the security version differs, rewrites every record so that passwords are
 * Base64-encoded.
 */
package com.zendavel.qfilehd.controller;

import android.content.Context;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.Server;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Nothing parsed is cached: each call re-reads its file, so instances over the same Context see
 * each other's writes. synchronized locks only the instance it is called on, so it serializes
 * calls made through one object, not calls made through two.
 */
public class ServerController {
	private static final int SEPARATE_DATABASE_VERSION = 0;	// 0 = No; 1 = Yes
	/**
	 * init() compares this constant with the versionNum stored in gloable.xml. passwordEncode and
	 * passwordDecode act only when the stored text is exactly "1", so the stored value, not this
	 * constant, decides how a password is read or written.
	 */
	private static final int SECURITY_VERSION = 1;	// 1: passwords are stored Base64-encoded
	/**
	 * Compared by init() with the databaseVersion element in gloable.xml; a difference only
	 * rewrites that number, never a server record.
	 */
	private static final int DATABASE_VERSION = 1;
		
	/**
	 * Values that init() stores in securityStatus and databaseStatus: 0 when the stored version
	 * equals the constant, 1 when the constant is higher, and 2 when it is lower.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_UPGRADE = 1;
	public static final int STATUS_DOWNGRADE = 2;
	
	private static final String TAG = "ServerController - ";
	/**
	 * Each path names a separate XML file that is read and written whole through FileController;
	 * every reader treats zero-length content as "no data" rather than as an error.
	 */
	private final String SERVER_LIST_PATH = "server.xml";
	private final String GLOABLE_VALUE_PATH = "gloable.xml";
	private final String QSYNC_VALUE_PATH = "qsync.xml";
	private final String QGENIE_VALUE_PATH = "qgenie.xml";
	private final String OPENIN_VALUE_PATH = "openin.xml";
	
	/**
	 * Passed to every FileController call, and used for the string resources and the message
	 * dialog shown on a downgrade.
	 */
	private Context context = null;
	/**
	 * Size of the last non-null list built by getServerList. Being static, it is shared by all
	 * instances, and it stays 0 until a list has been read.
	 */
	private static int serverListCount = 0;
	/**
	 * Static, so the state is seen by every instance in the process: initing is true only while
	 * init() runs, and inited becomes true after the first init() finishes.
	 */
	private static boolean inited = false;
	private static boolean initing = false;
	/**
	 * Outcome of the last init(), one of the STATUS_ values. getStatus reports securityStatus;
	 * databaseStatus is only written here.
	 */
	private static int securityStatus = STATUS_NONE;
	private static int databaseStatus = STATUS_NONE;
	/**
	 * Static, so it survives between init() calls. A later init that finds no stored database
	 * version compares against this old value instead of 0.
	 */
	private static int previousDatabaseVersion = 0;
	
	/**
	 * Creates each missing file of the five as an empty file, so later reads find content of
	 * length zero. Existing files are left untouched, so saved records and choices survive a new
	 * instance.
	 */
	public ServerController(Context context) {
		this.context = context;
		if(FileController.isFileExist(context, SERVER_LIST_PATH)==false)
		{
			FileController.write(context, SERVER_LIST_PATH, "");
		}
		if(FileController.isFileExist(context, GLOABLE_VALUE_PATH)==false)
		{
			FileController.write(context, GLOABLE_VALUE_PATH, "");
		}
		if(FileController.isFileExist(context, QSYNC_VALUE_PATH)==false)
		{
			FileController.write(context, QSYNC_VALUE_PATH, "");
		}
		if(FileController.isFileExist(context, QGENIE_VALUE_PATH)==false)
		{
			FileController.write(context, QGENIE_VALUE_PATH, "");
		}
		if(FileController.isFileExist(context, OPENIN_VALUE_PATH)==false)
		{
			FileController.write(context, OPENIN_VALUE_PATH, "");
		}
	}
	
	/**
	 * Joins only the map's values, each followed by a semicolon, in the map's own iteration order;
	 * keys are dropped, and an empty map yields "".
	 */
	private String ConverIPListToString(HashMap<String, String> list)
	{
		String convertString="";
		for (Map.Entry<String, String> entry : list.entrySet()) 
		{
			convertString = convertString + entry.getValue() + ";";	
		}
		return convertString;
	}
	
	/**
	 * Joins entries in list order, each followed by ';', so entries a and b become "a;b;" and an
	 * empty list gives "". getServerInfoFromNode reads this text back as one unsplit string.
	 */
	private String ConverIPListToString(ArrayList<String> list)
	{
		String convertString="";
		for (String tempList : list) 
		{
			convertString = convertString + tempList + ";";	
		}
		return convertString;
	}
	
	/**
	 * Returns a copy of the first Server element whose ID text equals serverID, with the
	 * auto-upload and open-in flags filled in from the separate choice files. It returns null for
	 * a null or empty serverID, an empty server.xml, no match, or any exception, which is only
	 * logged.
	 */
	public synchronized Server getServer(String serverID)
	{
		Server servers = null;
		
		if(serverID != null && !serverID.equals(""))
		{
			try {
				// The whole file is read and parsed again on each call, so a change written by
				// another method is seen at once.
				String xmlString = FileController.read(context, SERVER_LIST_PATH);
				
				if(xmlString.length() > 0)
				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = dbf.newDocumentBuilder(); 
					InputSource inStream = new InputSource();
		    		inStream.setCharacterStream(new StringReader(xmlString));
		    		
		    		Document document = db.parse(inStream);
		    		
		    		// The three choice IDs are read once, before the loop. Each getter returns ""
		    		// rather than null when unset, and an unset choice never matches here because
		    		// the matched ID equals the non-empty serverID.
		    		String qsyncServerID = getQsyncServerId();
		    		String qgenieAutoUploadServerID = getQGenieAutoUploadServerId();
		    		String openinServerID = getOpenInUploadServerId();
		    		
		    		NodeList serverNodeList = document.getElementsByTagName("Server");
		    		if (serverNodeList.getLength() > 0) {		//at least one node
		    			Server tempServer;
		    			for (int i = 0; i < serverNodeList.getLength(); i++) {
		    				// Each node is fully decoded, password included, before its ID is
		    				// compared, so the cost grows with the position of the match.
		    				tempServer = getServerInfoFromNode(serverNodeList.item(i));
		    				if(tempServer.getID().equals(serverID))
		    				{
		    					// A record counts as auto-upload enabled when it is either the
		    					// Qsync choice or the QGenie choice. The stored Server element has
		    					// no such field, so these choice files are where the flag comes
		    					// from.
		    					if(qsyncServerID!=null && tempServer.getID().equals(qsyncServerID) || 
				    					qgenieAutoUploadServerID!=null && tempServer.getID().equals(qgenieAutoUploadServerID))
		    						tempServer.setEnableAutoUpload(true);
		    					
		    					if(openinServerID!=null && tempServer.getID().equals(openinServerID))
		    						tempServer.setOpeninServer(true);
		    					
		    					// The loop ends at the first match, so a later element with the
		    					// same ID is never returned.
		    					servers = new Server(tempServer);
		    					break;
		    				}
		    			}
		    		}
				}
			} catch (FileNotFoundException e) {
				DebugLog.log(e);
			} catch (SAXException e) {
				DebugLog.log(e);
			} catch (IOException e) {
				DebugLog.log(e);
			} catch (ParserConfigurationException e) {
				DebugLog.log(e);
			}catch(Exception e){
				DebugLog.log(e);
			}
		}
		
		return servers;  
	}
	
	//If getting servers failed, return null.
	public synchronized ArrayList<Server> getServerList()
	{
		// Builds one Server per Server element in document order. It gives null, never an empty
		// list, when the file is empty, has no Server element, or fails to parse. An exception
		// raised inside the loop returns the entries added so far.
		ArrayList<Server> serverList = null;
		try {
    		String xmlString = FileController.read(context, SERVER_LIST_PATH);
    		
    		if(xmlString.length() > 0)
    		{
    			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	        DocumentBuilder db = dbf.newDocumentBuilder(); 
		
    	        InputSource inStream = new InputSource();
    	        inStream.setCharacterStream(new StringReader(xmlString));
    			Document document = db.parse(inStream);
    			
    			// The choice IDs are read once per call, not once per record, so every record in
    			// one list is marked against the same settings.
    			String qsyncServerID = getQsyncServerId();
    			String qgenieAutoUploadServerID = getQGenieAutoUploadServerId();
    			String openinServerID = getOpenInUploadServerId();
    			
	            NodeList serverNodeList = document.getElementsByTagName("Server");
		        if (serverNodeList.getLength() > 0)		//at least one node
		        {	
	            	Server tempServer;
	            	serverList = new ArrayList<Server>();
	            	for (int i = 0; i < serverNodeList.getLength(); i++) {
	            		tempServer = getServerInfoFromNode(serverNodeList.item(i));
	            		// The QGenie getter returns "" when unset, so without a stored choice this
	            		// comparison can only match a record whose ID text is empty.
	            		if((qsyncServerID!=null && tempServer.getID().equals(qsyncServerID)) || tempServer.getID().equals(qgenieAutoUploadServerID))
	            			tempServer.setEnableAutoUpload(true);
	            		if(openinServerID!=null && tempServer.getID().equals(openinServerID))
	            			tempServer.setOpeninServer(true);
	            		Server servers = new Server(tempServer);
	            		serverList.add(servers);
		    		}
		        }
    		}
    		
		} catch (SAXException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		} catch (ParserConfigurationException e) {
			DebugLog.log(e);
		}catch(Exception e){
			DebugLog.log(e);
		}
		
		// The count is refreshed only from a non-null list, so after an empty or failed read
		// getSeverListCount still reports the earlier number.
		if (serverList != null) {
			serverListCount = serverList.size();
		}
		return serverList;
	}
	
	/**
	 * Returns the cached size without touching the file; call getServerList first for a current
	 * value.
	 */
	public synchronized int getSeverListCount()
	{
		return serverListCount;
	}
	
	/**
	 * Turns one Server element into a Server by scanning its direct children and matching each
	 * child's tag name. Tags may come in any order, unknown tags are skipped, a repeated tag
	 * overwrites the earlier value, and an absent tag keeps the default below. Text values are
	 * trimmed, except the password, which is Base64-decoded afterwards when the stored security
	 * version is "1".
	 */
	private Server getServerInfoFromNode(Node serverNode)
	{
		String ID = "";
		// Text fields default to "", so a record saved without a tag reads back an empty string,
		// never null.
		String serverName = "", serverHost = "", username = "", password = "", rememberPassword = "", port = "";
		String useSSL = "", local_ips = "", mycloudnas = "", ddns = "", external_ip = "", loginRefresh = "";
		String songCacheNumberTemp = "";
		// Always passed to the constructor as false; callers set auto-upload afterwards from the
		// choice files.
		boolean enableQsync = false;
		// Stays 0 when the tag is absent. getServerNodeInfo always writes "500", so records saved
		// by this class read back 500.
		int songCacheNumber = 0;
		// These defaults apply to entries that lack the tag: WebDavPort "80", SystemPort "8080",
		// SystemSSLPort "443", WebPort "80", user input ports "-1", and useAutoPort true.
		String webDavPort = "80", modifiedTime = "", photoAutoUploadPath = "", nas_uid = "", FWversion = "", MAC0 = "", HttpPortTemp = "";
		// The four port numbers are 0 when their tags are absent.
		int internalHttpPort = 0, internalHttpsPort = 0, externalHttpPort= 0, externalHttpsPort = 0;
		String lastConnectAddr = "", lastConnectPort = "", alreadyTryList ="", connectList = "";
		int lastConnectType = 0;
		boolean rememberLoginFirstPriority = false;
		int loginFirstPriority = 0;
		String fileStationAppVersion = "";
		String modelName = "";
		String internalModelName = "";
		String displayModelName = "";
		boolean isQGenie = false;
		boolean isGuestLogin = false;
		boolean useAutoPort = true;
		String userInputInternalPort = "-1",  userInputExternalPort = "-1";
		int hostUseInputPortMode = 0;
		String systemPort = "8080",  systemSSLPort = "443", webPort = "80";
		boolean unknownDomainIP = false;
		// Tells the fallback after the loop whether unknownDomainIP came from the file or must be
		// derived from localip.
		boolean hasUnknownDomainIpFlag = false;
		String openinUploadPath = "";
		boolean sslCertificatePass = false;
		boolean hasSSLLoginPass = false;
		try {
			// A node that is not an element skips the loop, so the result is built entirely from
			// the defaults.
			if (serverNode.getNodeType() == Node.ELEMENT_NODE) {
	            NodeList nodeList = serverNode.getChildNodes();
	            for (int j = 0; j < nodeList.getLength(); j++) {
	            	if (nodeList.item(j).getNodeName().equals("ID")) {
	            		if(nodeList.item(j).hasChildNodes() &&
                                nodeList.item(j).getFirstChild() != null)
	        			{
	        				// Empty text leaves ID as "", and getServer can never return such a
	        				// record because it rejects an empty serverID.
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0)
	        					ID = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        			}
	            	} else if (nodeList.item(j).getNodeName().equals("ServerName")) {
	        			// Text tags follow one pattern: the first child, when it has non-null and
	        			// non-empty text, is trimmed and stored, while an element with no child
	        			// keeps the default.
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					serverName = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("ServerHost")) {
	        			if(nodeList.item(j).hasChildNodes() &&
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					serverHost = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("username")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					username = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("password")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					// Kept untrimmed, so a plain password's leading or trailing spaces
	        					// survive to passwordDecode.
	        					password = nodeList.item(j).getFirstChild().getNodeValue();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("autoLogin")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					rememberPassword = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("port")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					port = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("useSSL")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					useSSL = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("localip")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					local_ips = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("mycloudnas")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					mycloudnas = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		}else if (nodeList.item(j).getNodeName().equals("ddns")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					ddns = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("externalip")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					external_ip = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("loginRefresh")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					loginRefresh = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("SongCacheNumber")) {
	        			// Integer.parseInt throws on text such as "abc". The outer catch logs it
	        			// and ends the scan, so later child tags keep their defaults while a
	        			// Server is still built and returned.
	        			if(nodeList.item(j).hasChildNodes()) {
		        			if(nodeList.item(j).getFirstChild() != null)
		        			{
		        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0)
		        					songCacheNumberTemp = nodeList.item(j).getFirstChild().getNodeValue().trim();
		        			}
	        				// songCacheNumberTemp starts as "", so an element with empty text
	        				// leaves songCacheNumber at 0 instead of reaching parseInt.
	        				if(songCacheNumberTemp!=null && !songCacheNumberTemp.equals("")){
	        					songCacheNumber = Integer.parseInt(songCacheNumberTemp);
	        				}
	        			}
	        		}else if (nodeList.item(j).getNodeName().equals("WebDavPort")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					webDavPort = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		}else if (nodeList.item(j).getNodeName().equals("ModifiedTime")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					modifiedTime = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		}else if (nodeList.item(j).getNodeName().equals("PhotoAutoUploadPath")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					photoAutoUploadPath = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		}else if (nodeList.item(j).getNodeName().equals("NASUID")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					nas_uid = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		}else if (nodeList.item(j).getNodeName().equals("FWversion")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					FWversion = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		}else if (nodeList.item(j).getNodeName().equals("MAC0")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					MAC0 = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		}else if (nodeList.item(j).getNodeName().equals("InternalHttpPort")) {
	        			// HttpPortTemp is one holder shared by every integer tag below. It is
	        			// reassigned whenever a tag has non-empty text and is then parsed, so
	        			// "8080" gives 8080.
	        			if(nodeList.item(j).hasChildNodes()) {
		        			if(nodeList.item(j).getFirstChild().getNodeValue() != null)
		        			{
		        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0)
		        					HttpPortTemp = nodeList.item(j).getFirstChild().getNodeValue().trim();
		        			}
	        				if(HttpPortTemp!=null && !HttpPortTemp.equals("")){
	        					internalHttpPort = Integer.parseInt(HttpPortTemp);
	        				}
	        			}
	        		}else if (nodeList.item(j).getNodeName().equals("InternalHttpsPort")) {
	        			if(nodeList.item(j).hasChildNodes()) {
		        			if(nodeList.item(j).getFirstChild().getNodeValue() != null)
		        			{
		        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0)
		        					HttpPortTemp = nodeList.item(j).getFirstChild().getNodeValue().trim();
		        			}
	        				if(HttpPortTemp!=null && !HttpPortTemp.equals("")){
	        					internalHttpsPort = Integer.parseInt(HttpPortTemp);
	        				}
	        			}
	        		}else if (nodeList.item(j).getNodeName().equals("ExternalHttpPort")) {
	        			if(nodeList.item(j).hasChildNodes()) {
		        			if(nodeList.item(j).getFirstChild().getNodeValue() != null)
		        			{
		        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0)
		        					HttpPortTemp = nodeList.item(j).getFirstChild().getNodeValue().trim();
		        			}
	        				if(HttpPortTemp!=null && !HttpPortTemp.equals("")){
	        					externalHttpPort = Integer.parseInt(HttpPortTemp);
	        				}
	        			}
	        		}else if (nodeList.item(j).getNodeName().equals("ExternalHttpsPort")) {
	        			if(nodeList.item(j).hasChildNodes()) {
		        			if(nodeList.item(j).getFirstChild().getNodeValue() != null)
		        			{
		        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0)
		        					HttpPortTemp = nodeList.item(j).getFirstChild().getNodeValue().trim();
		        			}
	        				if(HttpPortTemp!=null && !HttpPortTemp.equals("")){
	        					externalHttpsPort = Integer.parseInt(HttpPortTemp);
	        				}
	        			}
	        		}else if (nodeList.item(j).getNodeName().equals("LastConnectAddr")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					lastConnectAddr = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("LastConnectPort")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					lastConnectPort = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("AlreadyTryAddressList")) {
	        			// Kept as the ';'-terminated text written by ConverIPListToString; it is
	        			// not split into entries here.
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					alreadyTryList = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("connectList")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					connectList = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("LastConnectType")) {
	        			// Parsed through the same shared holder as the ports; a missing tag leaves
	        			// the type at 0.
	        			if(nodeList.item(j).hasChildNodes()) {
		        			if(nodeList.item(j).getFirstChild().getNodeValue() != null)
		        			{
		        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0)
		        					HttpPortTemp = nodeList.item(j).getFirstChild().getNodeValue().trim();
		        			}
	        				if(HttpPortTemp!=null && !HttpPortTemp.equals("")){
	        					lastConnectType = Integer.parseInt(HttpPortTemp);
	        				}
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("RememberLoginFirstPriority")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					String isRemember = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        					if(isRemember!=null && !isRemember.equals("")){
	    	        				// Only the exact text "1" gives true. "0", "true" or any other
	    	        				// non-empty text gives false, which matches the "1"/"0"
	    	        				// written by getServerNodeInfo.
	    	        				if(isRemember.equals("1"))
	    	        					rememberLoginFirstPriority = true;
	    	        				else
	    	        					rememberLoginFirstPriority = false;
	    	        			}
	        				}	        				
	        			}
	        		}else if (nodeList.item(j).getNodeName().equals("LoginFirstPriority")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					String firstPriority = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        					if(firstPriority!=null && !firstPriority.equals("")){
	        						// Non-numeric text ends the whole scan through the outer
	        						// catch, like the other integer tags.
	        						loginFirstPriority = Integer.parseInt(firstPriority);
	        					}
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("FileStationAppVersion")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					fileStationAppVersion = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("ModelName")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					modelName = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("InternalModelName")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					internalModelName = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("DisplayModelName")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					displayModelName = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("isQGenie")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					String strIsQGenie = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        					if(strIsQGenie!=null && !strIsQGenie.equals("")){
	    	        				if(strIsQGenie.equals("1"))
	    	        					isQGenie = true;
	    	        				else
	    	        					isQGenie = false;
	    	        			}
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("isGuestLogin")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					String strIsGuestLogin = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        					if(strIsGuestLogin!=null && !strIsGuestLogin.equals("")){
	    	        				if(strIsGuestLogin.equals("1"))
	    	        					isGuestLogin = true;
	    	        				else
	    	        					isGuestLogin = false;
	    	        			}
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("useAutoPort")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					String strUseAutoPort = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        					if(strUseAutoPort!=null && !strUseAutoPort.equals("")){
	    	        				// The default is true, so only a present tag whose text is not
	    	        				// "1" turns automatic port choice off.
	    	        				if(strUseAutoPort.equals("1"))
	    	        					useAutoPort = true;
	    	        				else
	    	        					useAutoPort = false;
	    	        			}
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("userInputInternalPort")) {
	        			// Kept as text, so the default "-1" remains whenever the tag is absent or
	        			// empty.
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					userInputInternalPort = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("userInputExternalPort")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					userInputExternalPort = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("userInputPortMode")) {
	        			// The tag is userInputPortMode but the value goes to hostUseInputPortMode;
	        			// the tag and setter names differ.
	        			if(nodeList.item(j).hasChildNodes()) {
		        			if(nodeList.item(j).getFirstChild().getNodeValue() != null)
		        			{
		        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0)
		        					HttpPortTemp = nodeList.item(j).getFirstChild().getNodeValue().trim();
		        			}
	        				if(HttpPortTemp!=null && !HttpPortTemp.equals("")){
	        					hostUseInputPortMode = Integer.parseInt(HttpPortTemp);
	        				}
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("SystemPort")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					systemPort = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("SystemSSLPort")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					systemSSLPort = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("WebPort")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					webPort = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}	        				
	        			}
	        		}else if (nodeList.item(j).getNodeName().equals("unknownDomainIP")) {
	        			if(nodeList.item(j).hasChildNodes() && 
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					String unknownIP = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        					if(unknownIP!=null && !unknownIP.equals("")){
	    	        				if(unknownIP.equals("1"))
	    	        					unknownDomainIP = true;
	    	        				else
	    	        					unknownDomainIP = false;
	    	        				
	    	        				// Set only when the tag was present with text, so the localip
	    	        				// fallback after the loop is used only for records saved
	    	        				// without the tag.
	    	        				hasUnknownDomainIpFlag = true;
	    	        			}
	        				}	        				
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("openinUploadPath")){
	        			if(nodeList.item(j).hasChildNodes() &&
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					openinUploadPath = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				}
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("sslCertificatePass")){
	        			if(nodeList.item(j).hasChildNodes() &&
	        					nodeList.item(j).getFirstChild().getNodeValue() != null)
	        			{
	        				if(nodeList.item(j).getFirstChild().getNodeValue().length()!=0){
	        					String certificatePass = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        					if(certificatePass!=null && !certificatePass.equals("")){
	        						if(certificatePass.equals("1"))
	        							sslCertificatePass = true;
	        						else
	        							sslCertificatePass = false;
	        					}
	        				}
	        			}
	        		} else if (nodeList.item(j).getNodeName().equals("hasSSLLoginPass")){
	        			// Same "1"/other rule as the other flags, with the three presence checks
	        			// folded into one condition.
	        			if (nodeList.item(j).hasChildNodes() &&
	        					nodeList.item(j).getFirstChild().getNodeValue() != null
	        					&& nodeList.item(j).getFirstChild().getNodeValue().length()!=0) {
	        				String hasSSLLogin = nodeList.item(j).getFirstChild().getNodeValue().trim();
	        				if (hasSSLLogin!=null && !hasSSLLogin.equals("")) {
	        					if (hasSSLLogin.equals("1"))
	        						hasSSLLoginPass = true;
	        					else
	        						hasSSLLoginPass = false;
	        				}
	        			}
	        		}
	            }
			}
	    } catch (Exception e) {
	    	// Any failure is logged and the Server is still built from the values read so far, so
	    	// this method never returns null.
	    	DebugLog.log(e);
	    }
		// The password is decoded with the security version stored right now, and gloable.xml is
		// re-read for every record. Most constructor arguments are Strings, so a swapped pair
		// would still compile; the order must match the Server constructor exactly.
		Server servers = new Server(ID, serverName, serverHost, username, passwordDecode(password, getSecurityVersion()), rememberPassword, port, 
				useSSL, local_ips, mycloudnas, ddns, external_ip, songCacheNumber, loginRefresh, webDavPort, modifiedTime, enableQsync, photoAutoUploadPath, 
				nas_uid, FWversion, MAC0, internalHttpPort, internalHttpsPort, externalHttpPort, externalHttpsPort, lastConnectAddr, lastConnectPort, 
				alreadyTryList, connectList, lastConnectType, rememberLoginFirstPriority, loginFirstPriority);
		// Fields beyond the constructor's arguments are set afterwards. A field added to the XML
		// needs a setter call here and an element in getServerNodeInfo.
		servers.setFileStationAppVersion(fileStationAppVersion);
		servers.setModelName(modelName);
		servers.setInternalModelName(internalModelName);
		servers.setDisplayModelName(displayModelName);
		servers.setIsQGenie(isQGenie);
		servers.setIsGuestLogin(isGuestLogin);
		servers.setUseAutoPort(useAutoPort);
		servers.setUserInputInternalPort(userInputInternalPort);
		servers.setUserInputExternalPort(userInputExternalPort);
		servers.setHostUseInputPortMode(hostUseInputPortMode);
		servers.setSystemPort(systemPort);
		servers.setSystemSSLPort(systemSSLPort);
		servers.setWebPort(webPort);
		servers.setSslCertificatePass(sslCertificatePass);
		servers.setHasSSLLoginPass(hasSSLLoginPass);
		// Fallback for records without the tag: an empty localip text makes unknownDomainIP true,
		// and any localip text such as "a;" makes it false.
		if(!hasUnknownDomainIpFlag){
			if(local_ips.isEmpty())
				unknownDomainIP = true;
			else
				unknownDomainIP = false;
		}
		servers.setUnknownDomainIP(unknownDomainIP);
		servers.setOpeninUploadPath(openinUploadPath);
		return servers;
	}
	
	/**
	 * Returns null when no auto-login ID is stored, because getServer rejects the empty ID.
	 */
	public synchronized Server getAutoLoginServer()
	{
		String serverID = getAutoLoginServerId();
		return getServer(serverID);
	}
	
	/**
	 * Returns the first non-empty AutoLoginID text found inside any AutoLogin element, or "" when
	 * there is none or on any error.
	 */
	public synchronized String getAutoLoginServerId()
	{
		String serverID = "";
		try {
			String xmlString = FileController.read(context, GLOABLE_VALUE_PATH);
			// When gloable.xml is empty the lookup falls back to server.xml, so an AutoLogin
			// element kept there is still found.
			if(xmlString.length()==0)
				xmlString = FileController.read(context, SERVER_LIST_PATH);
			
    		if(xmlString.length() > 0)
    		{
    			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	        DocumentBuilder db = dbf.newDocumentBuilder(); 
		
    	        InputSource inStream = new InputSource();
    	        inStream.setCharacterStream(new StringReader(xmlString));
    			Document document = db.parse(inStream);
		
	            NodeList serverNodeList = document.getElementsByTagName("AutoLogin");
		        if (serverNodeList.getLength() > 0)		//at least one node
		        {
	            	for (int i = 0; i < serverNodeList.getLength(); i++) {
	            		// Reset for each AutoLogin element. An AutoLoginID with no text child
	            		// leaves it null, so the search moves on to the next child or element.
	            		String tempServerID = null;
	            		
	            		NodeList nodeList = serverNodeList.item(i).getChildNodes();
	            		for (int j = 0; j < nodeList.getLength(); j++) {
	            			if (nodeList.item(j).getNodeName().equals("AutoLoginID")) {
	            				if(nodeList.item(j).getFirstChild()!=null)
	            					tempServerID = nodeList.item(j).getFirstChild().getNodeValue(); 
		            			if(tempServerID!=null && tempServerID.length()>0)
		            			{
		            				serverID = tempServerID;
		            				break;
		            			}
	            			}	
						}
	            		
	            		// Stops at the first AutoLogin element that yields an ID; later ones are
	            		// ignored.
	            		if(serverID.length()>0)
	            			break;
		    		}
		        }
    		}
    		
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return serverID; 
	}
	
	/**
	 * Stores serverID as the AutoLoginID of a new AutoLogin element appended to gloable.xml,
	 * keeping the version numbers and other content. Passing "" writes an element without text,
	 * which getAutoLoginServerId reads as unset. Returns the write result, or false on any
	 * exception.
	 */
	public synchronized boolean setAutoLoginServerByServerID(String serverID)
	{
		boolean bResult;
		try {
			String serverXMLInfo = FileController.read(context, GLOABLE_VALUE_PATH);
			Document document = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource inStream = new InputSource();
		
			if(serverXMLInfo.length()>0){
				inStream.setCharacterStream(new StringReader(serverXMLInfo));
	    		document = db.parse(inStream);
	    		Element serverListNode = document.getDocumentElement();
	    		
	    		NodeList serverNodeList = document.getElementsByTagName("AutoLogin");
	    		// getElementsByTagName returns a live list that shrinks with each removal. With
	    		// the single entry this method itself leaves, one pass removes it before the new
	    		// one is added.
	    		if(serverNodeList.getLength()>0){
	    			for(int i=0;i<serverNodeList.getLength();i++){
	    				serverNodeList.item(i).getParentNode().removeChild(serverNodeList.item(i));
	    			}
	    		}

	    		Element autoLoginServerNode = document.createElement("AutoLogin");
	    		Element autoLoginID = document.createElement("AutoLoginID");
	    		
	    		autoLoginID.appendChild(document.createTextNode(serverID));
	    		
	    		autoLoginServerNode.appendChild(autoLoginID);
	    		// Appended under the existing root, whatever that root is named.
	    		serverListNode.appendChild(autoLoginServerNode);
	    		
	    		// The whole edited document is serialized and written back, so other elements in
	    		// gloable.xml survive the change.
	    		String xmlString = FileController.xmltoStr(document);
				DebugLog.log(TAG + "xmlString: " + xmlString);
				
				bResult = FileController.write(context, GLOABLE_VALUE_PATH, xmlString);
			}
			else{
	    		// An empty file gets a fresh gloableValue root, the same root that
	    		// setSecurityVersion and setDatabaseVersion create, so all three values end up in
	    		// one document.
	    		document = db.newDocument();
			 		
	    		Element gloableNode = document.createElement("gloableValue");   		
	    		document.appendChild(gloableNode);
		    		
	    		Element autoLoginServerNode = document.createElement("AutoLogin");
	    		Element autoLoginID = document.createElement("AutoLoginID");
	    		
	    		autoLoginID.appendChild(document.createTextNode(serverID));
	    		
	    		autoLoginServerNode.appendChild(autoLoginID);
	    		gloableNode.appendChild(autoLoginServerNode);
	    		
	    		String xmlString = FileController.xmltoStr(document);
				DebugLog.log(TAG + "xmlString: " + xmlString);
				
	    		bResult = FileController.write(context, GLOABLE_VALUE_PATH, xmlString);
			}
		} catch(Exception e) {
			// A malformed existing file fails in parse, before any write, so the file is not
			// changed and false is returned.
			bResult = false;
			DebugLog.log(e);
		}
		
		return bResult;
	}
	
	/**
	 * Same lookup as getAutoLoginServerId, over QsyncServer and QsyncServerID in qsync.xml, with
	 * the same fallback to server.xml when qsync.xml is empty.
	 */
	public synchronized String getQsyncServerId()
	{
		String serverID = "";
		try {
			String xmlString = FileController.read(context, QSYNC_VALUE_PATH);
			if(xmlString.length()==0)
				xmlString = FileController.read(context, SERVER_LIST_PATH);
			
    		if(xmlString.length() > 0)
    		{
    			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	        DocumentBuilder db = dbf.newDocumentBuilder(); 
		
    	        InputSource inStream = new InputSource();
    	        inStream.setCharacterStream(new StringReader(xmlString));
    			Document document = db.parse(inStream);
		
	            NodeList serverNodeList = document.getElementsByTagName("QsyncServer");
		        if (serverNodeList.getLength() > 0)		//at least one node
		        {
	            	for (int i = 0; i < serverNodeList.getLength(); i++) {
	            		String tempServerID = null;
	            		
	            		NodeList nodeList = serverNodeList.item(i).getChildNodes();
	            		for (int j = 0; j < nodeList.getLength(); j++) {
	            			if (nodeList.item(j).getNodeName().equals("QsyncServerID")) {
	            				if(nodeList.item(j).getFirstChild()!=null)
	            					tempServerID = nodeList.item(j).getFirstChild().getNodeValue(); 
		            			if(tempServerID!=null && tempServerID.length()>0)
		            			{
		            				serverID = tempServerID;
		            				break;
		            			}
	            			}	
						}
	            		
	            		if(serverID.length()>0)
	            			break;
		    		}
		        }
    		}
    		
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return serverID; 
	}
	
	/**
	 * Reads only qgenie.xml, with no fallback to server.xml; returns "" when unset or on error.
	 */
	public synchronized String getQGenieAutoUploadServerId()
	{
		String serverID = "";
		try {
			String xmlString = FileController.read(context, QGENIE_VALUE_PATH);
    		
			DebugLog.log(TAG + "xmlString: " + xmlString);
			
    		if(xmlString.length() > 0)
    		{
    			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	        DocumentBuilder db = dbf.newDocumentBuilder(); 
		
    	        InputSource inStream = new InputSource();
    	        inStream.setCharacterStream(new StringReader(xmlString));
    			Document document = db.parse(inStream);
		
	            NodeList serverNodeList = document.getElementsByTagName("QGenieAutoUploadServer");
		        if (serverNodeList.getLength() > 0)		//at least one node
		        {
	            	for (int i = 0; i < serverNodeList.getLength(); i++) {
	            		String tempServerID = null;
	            		
	            		NodeList nodeList = serverNodeList.item(i).getChildNodes();
	            		for (int j = 0; j < nodeList.getLength(); j++) {
	            			if (nodeList.item(j).getNodeName().equals("QGenieAutoUploadServerID")) {
	            				if(nodeList.item(j).getFirstChild()!=null)
	            					tempServerID = nodeList.item(j).getFirstChild().getNodeValue(); 
		            			if(tempServerID!=null && tempServerID.length()>0)
		            			{
		            				serverID = tempServerID;
		            				break;
		            			}
	            			}	
						}
	            		
	            		if(serverID.length()>0)
	            			break;
		    		}
		        }
    		}
    		
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return serverID; 
	}
	
	/**
	 * Reads only openin.xml, with no fallback; returns the first non-empty OpenInUploadServerID,
	 * or "".
	 */
	public synchronized String getOpenInUploadServerId()
	{
		String serverID = "";
		try {
			String xmlString = FileController.read(context, OPENIN_VALUE_PATH);
    		
			DebugLog.log(TAG + "xmlString: " + xmlString);
			
    		if(xmlString.length() > 0)
    		{
    			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	        DocumentBuilder db = dbf.newDocumentBuilder(); 
		
    	        InputSource inStream = new InputSource();
    	        inStream.setCharacterStream(new StringReader(xmlString));
    			Document document = db.parse(inStream);
		
	            NodeList serverNodeList = document.getElementsByTagName("OpenInUploadServer");
		        if (serverNodeList.getLength() > 0)		//at least one node
		        {
	            	for (int i = 0; i < serverNodeList.getLength(); i++) {
	            		String tempServerID = null;
	            		
	            		NodeList nodeList = serverNodeList.item(i).getChildNodes();
	            		for (int j = 0; j < nodeList.getLength(); j++) {
	            			if (nodeList.item(j).getNodeName().equals("OpenInUploadServerID")) {
	            				if(nodeList.item(j).getFirstChild()!=null)
	            					tempServerID = nodeList.item(j).getFirstChild().getNodeValue(); 
		            			if(tempServerID!=null && tempServerID.length()>0)
		            			{
		            				serverID = tempServerID;
		            				break;
		            			}
	            			}	
						}
	            		
	            		if(serverID.length()>0)
	            			break;
		    		}
		        }
    		}
    		
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return serverID; 
	}
	
	/**
	 * Returns null when no Qsync ID is stored or when no record has that ID, for instance after
	 * its Server node was removed.
	 */
	public synchronized Server getQsyncServer()
	{
		String serverID = getQsyncServerId();
		Server tempServer = null;
		
		if(!serverID.equals("")){
			tempServer = getServer(serverID);
			if(tempServer!=null)
				tempServer.setEnableAutoUpload(true);
		}
		return tempServer;
	}
	
	/**
	 * Same as getQsyncServer, but resolved through the QGenie auto-upload choice.
	 */
	public synchronized Server getQGenieAutoUploadServer()
	{
		String serverID = getQGenieAutoUploadServerId();
		Server tempServer = null;
		
		if(!serverID.equals("")){
			tempServer = getServer(serverID);
			if(tempServer!=null)
				tempServer.setEnableAutoUpload(true);
		}
		return tempServer;
	}
	
	/**
	 * Resolves the open-in choice and marks the returned copy as the open-in server; null when
	 * unset or unmatched.
	 */
	public synchronized Server getOpenInUploadServer()
	{
		String serverID = getOpenInUploadServerId();
		Server tempServer = null;
		
		if(!serverID.equals("")){
			tempServer = getServer(serverID);
			if(tempServer!=null)
				tempServer.setOpeninServer(true);
		}
		return tempServer;
	}
	
	/**
	 * Same rewrite as setAutoLoginServerByServerID, over qsync.xml, with a qsyncValue root for an
	 * empty file. One ID is held for all servers, so setting it moves the Qsync role away from
	 * whichever server had it.
	 */
	public synchronized boolean setQsyncServerByServerID(String serverID)
	{
		boolean bResult;
		try {
			String serverXMLInfo = FileController.read(context, QSYNC_VALUE_PATH);
			Document document = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource inStream = new InputSource();
		
			if(serverXMLInfo.length()>0){
				inStream.setCharacterStream(new StringReader(serverXMLInfo));
	    		document = db.parse(inStream);
	    		Element serverListNode = document.getDocumentElement();
	    		
	    		NodeList serverNodeList = document.getElementsByTagName("QsyncServer");
	    		if(serverNodeList.getLength()>0){
	    			for(int i=0;i<serverNodeList.getLength();i++){
	    				serverNodeList.item(i).getParentNode().removeChild(serverNodeList.item(i));
	    			}
	    		}

	    		Element qsyncServerNode = document.createElement("QsyncServer");
	    		Element qsyncServerID = document.createElement("QsyncServerID");
	    		
	    		qsyncServerID.appendChild(document.createTextNode(serverID));
	    		
	    		qsyncServerNode.appendChild(qsyncServerID);
	    		serverListNode.appendChild(qsyncServerNode);
	    		
	    		String xmlString = FileController.xmltoStr(document);
				DebugLog.log(TAG + "xmlString: " + xmlString);
				
				bResult = FileController.write(context, QSYNC_VALUE_PATH, xmlString);
			}
			else{
	    		document = db.newDocument();
			 		
	    		Element qsyncNode = document.createElement("qsyncValue");   		
	    		document.appendChild(qsyncNode);
		    		
	    		Element qsyncServerNode = document.createElement("QsyncServer");
	    		Element qsyncServerID = document.createElement("QsyncServerID");
	    		
	    		qsyncServerID.appendChild(document.createTextNode(serverID));
	    		
	    		qsyncServerNode.appendChild(qsyncServerID);
	    		qsyncNode.appendChild(qsyncServerNode);
	    		
	    		String xmlString = FileController.xmltoStr(document);
				DebugLog.log(TAG + "xmlString: " + xmlString);
				
	    		bResult = FileController.write(context, QSYNC_VALUE_PATH, xmlString);
			}
		} catch(Exception e) {
			bResult = false;
			DebugLog.log(e);
		}
		
		return bResult;
	}
	
	/**
	 * Same rewrite over qgenie.xml, with a qgenieValue root when the file is empty; "" marks the
	 * choice unset.
	 */
	public synchronized boolean setQGenieAutoUploadServerByServerID(String serverID)
	{
		boolean bResult;
		try {
			String serverXMLInfo = FileController.read(context, QGENIE_VALUE_PATH);
			Document document = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource inStream = new InputSource();
		
			if(serverXMLInfo.length()>0){
				inStream.setCharacterStream(new StringReader(serverXMLInfo));
	    		document = db.parse(inStream);
	    		Element serverListNode = document.getDocumentElement();
	    		
	    		NodeList serverNodeList = document.getElementsByTagName("QGenieAutoUploadServer");
	    		if(serverNodeList.getLength()>0){
	    			for(int i=0;i<serverNodeList.getLength();i++){
	    				serverNodeList.item(i).getParentNode().removeChild(serverNodeList.item(i));
	    			}
	    		}

	    		Element qgenieAutoUploadServerNode = document.createElement("QGenieAutoUploadServer");
	    		Element qgenieAutoUploadServerID = document.createElement("QGenieAutoUploadServerID");
	    		
	    		qgenieAutoUploadServerID.appendChild(document.createTextNode(serverID));
	    		
	    		qgenieAutoUploadServerNode.appendChild(qgenieAutoUploadServerID);
	    		serverListNode.appendChild(qgenieAutoUploadServerNode);
	    		
	    		String xmlString = FileController.xmltoStr(document);
				DebugLog.log(TAG + "xmlString: " + xmlString);
				
				bResult = FileController.write(context, QGENIE_VALUE_PATH, xmlString);
			}
			else{
	    		document = db.newDocument();
			 		
	    		Element qgenieValueNode = document.createElement("qgenieValue");   		
	    		document.appendChild(qgenieValueNode);
		    		
	    		Element qgenieAutoUploadServerNode = document.createElement("QGenieAutoUploadServer");
	    		Element qgenieAutoUploadServerID = document.createElement("QGenieAutoUploadServerID");
	    		
	    		qgenieAutoUploadServerID.appendChild(document.createTextNode(serverID));
	    		
	    		qgenieAutoUploadServerNode.appendChild(qgenieAutoUploadServerID);
	    		qgenieValueNode.appendChild(qgenieAutoUploadServerNode);
	    		
	    		String xmlString = FileController.xmltoStr(document);
				DebugLog.log(TAG + "xmlString: " + xmlString);
				
	    		bResult = FileController.write(context, QGENIE_VALUE_PATH, xmlString);
			}
		} catch(Exception e) {
			bResult = false;
			DebugLog.log(e);
		}
		
		return bResult;
	}
	
	/**
	 * Same rewrite over openin.xml, with an openinValue root when the file is empty; "" marks the
	 * choice unset.
	 */
	public synchronized boolean setOpenInUploadServerByServerID(String serverID)
	{
		boolean bResult;
		try {
			String serverXMLInfo = FileController.read(context, OPENIN_VALUE_PATH);
			Document document = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource inStream = new InputSource();
		
			if(serverXMLInfo.length()>0){
				inStream.setCharacterStream(new StringReader(serverXMLInfo));
	    		document = db.parse(inStream);
	    		Element serverListNode = document.getDocumentElement();
	    		
	    		NodeList serverNodeList = document.getElementsByTagName("OpenInUploadServer");
	    		if(serverNodeList.getLength()>0){
	    			for(int i=0;i<serverNodeList.getLength();i++){
	    				serverNodeList.item(i).getParentNode().removeChild(serverNodeList.item(i));
	    			}
	    		}

	    		Element openinUploadServerNode = document.createElement("OpenInUploadServer");
	    		Element openinUploadServerID = document.createElement("OpenInUploadServerID");
	    		
	    		openinUploadServerID.appendChild(document.createTextNode(serverID));
	    		
	    		openinUploadServerNode.appendChild(openinUploadServerID);
	    		serverListNode.appendChild(openinUploadServerNode);
	    		
	    		String xmlString = FileController.xmltoStr(document);
				DebugLog.log(TAG + "xmlString: " + xmlString);
				
				bResult = FileController.write(context, OPENIN_VALUE_PATH, xmlString);
			}
			else{
	    		document = db.newDocument();
			 		
	    		Element openinValueNode = document.createElement("openinValue");
	    		document.appendChild(openinValueNode);
		    		
	    		Element openinUploadServerNode = document.createElement("OpenInUploadServer");
	    		Element openinUploadServerID = document.createElement("OpenInUploadServerID");
	    		
	    		openinUploadServerID.appendChild(document.createTextNode(serverID));
	    		
	    		openinUploadServerNode.appendChild(openinUploadServerID);
	    		openinValueNode.appendChild(openinUploadServerNode);
	    		
	    		String xmlString = FileController.xmltoStr(document);
				DebugLog.log(TAG + "xmlString: " + xmlString);
				
	    		bResult = FileController.write(context, OPENIN_VALUE_PATH, xmlString);
			}
		} catch(Exception e) {
			bResult = false;
			DebugLog.log(e);
		}
		
		return bResult;
	}
	
	/**
	 * Replaces the stored record by deleting it and re-adding a copy under the same ID with a
	 * fresh modified time. deleteServer also returns true when no record has the ID, so an unknown
	 * ID adds a new record. Returns false when deletion fails or on an exception.
	 */
	public synchronized boolean updateServer(String serverID, Server servers) {
		try 
		{
			Server tempServer = new Server(servers);
			// Reset password according to rememberPassword value in case of that rememberPassword is set to false and
    		// the former password still remains without reset.
    		if(!tempServer.getDoRememberPassword().equals("1")) 
    		{
    			tempServer.setPassword("");
    		} 
    		
			// If deletion fails nothing is added, so the result is false.
			if(deleteServer(serverID))
	    	{
	    		// The stored ID is taken from the Server's own getID(); serverID is only checked
	    		// for being non-empty, so the two must agree.
	    		return newServerById(serverID, tempServer);
	    	}
		}catch(Exception e){
			DebugLog.log(e);
		}

		return false;
	}

	/**
	 * Rewrites each record whose autoLogin value is "0" or empty, giving it an empty password and
	 * keeping its modified time; other records are untouched. Returns true unless an exception
	 * escapes, even when single deletions fail.
	 */
	public synchronized boolean updateServerList()
	{
		boolean updateSuccess = false;
		
		try {
			// The whole list is read and decoded first, so each record is re-added from its
			// in-memory copy after its node is gone.
			ArrayList<Server> serverList = getServerList();
			if(serverList != null && serverList.size() > 0)
			{
				for(Server serverItem : serverList)
				{
					String serverID = serverItem.getID();
					
					// clear the stored password of servers that do not remember it
					String rememberPassword = serverItem.getDoRememberPassword();
		    		// Only "0" or "" clears the password here, whereas updateServer clears it for
		    		// any value other than "1".
		    		if(rememberPassword.equals("0") || rememberPassword.equals("")) 
		    		{
		    			DebugLog.log(TAG + "rememberPassword = false, ServerID = " + serverID);
		    			serverItem.setPassword("");
		    			
		    			// re-add the server only when its deletion succeeded
		    			if(deleteServer(serverID))
		    			{
		    				// false keeps the stored ModifiedTime, so this cleanup does not change
		    				// which server getLatestServerID picks.
		    				newServerById(serverID, serverItem, false);
		    			}
		    			else
		    			{
		    				DebugLog.logE(TAG + "Delete server failed");
		    			}
		    		} 							
				}
			}
			// Set even when some deletions failed; those cases are only logged.
			updateSuccess = true;
    	} catch (Exception e) {
    		DebugLog.log(e);
    	}
		
		return updateSuccess;
	}
	
	/**
	 * Removes the first Server element whose ID text equals serverID and returns the result of
	 * writing server.xml. When the file is empty or nothing matches, it instead clears any
	 * auto-login, Qsync, QGenie or open-in choice naming serverID and returns true. A null or
	 * empty ID gives false.
	 */
	public synchronized boolean deleteServer(String serverID)
	{
		boolean bResult = false;
		
		if(serverID==null || serverID.equals(""))
			return bResult;
		
		try {
			String serverXMLInfo = FileController.read(context, SERVER_LIST_PATH);
			Document document = null;
			
			if(serverXMLInfo.length()>0){
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(serverXMLInfo));
				document = db.parse(inStream);
	    		
	    		NodeList serverNodeList = document.getElementsByTagName("Server");
			    if (serverNodeList.getLength() > 0) {		//at least one node
			        for (int i = 0; i < serverNodeList.getLength(); i++) {
			        	String ID = "";
			        	if (serverNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
			                NodeList nodeList = serverNodeList.item(i).getChildNodes();
			                
			                for (int j = 0; j < nodeList.getLength(); j++) {
			                	if (nodeList.item(j).getNodeName().equals("ID")) {
			                		// An ID element with empty text keeps ID as "", which never
			                		// equals the non-empty serverID.
			                		if(nodeList.item(j).hasChildNodes() &&
		                                    nodeList.item(j).getFirstChild().getNodeValue().length()!=0)
				        			{
			                			ID = nodeList.item(j).getFirstChild().getNodeValue().trim();
				        			}
			                	}
			                }
			                
			                // found: remove the node and write back without touching the setting data
			                if(ID.equals(serverID)){
			                	serverNodeList.item(i).getParentNode().removeChild(serverNodeList.item(i));
			                	String xmlString = FileController.xmltoStr(document);
			                	return FileController.write(context, SERVER_LIST_PATH, xmlString);
			                }
			        	}
			    	}
				}
			}
			
			//remove setting data
			String autoLoginServerID = getAutoLoginServerId();
			// Each choice is reset by storing "" rather than by removing its file, so its getter
			// then returns "".
			if(autoLoginServerID!=null && serverID.equals(autoLoginServerID)){
				setAutoLoginServerByServerID("");
			}
			
			String qsyncServerID = getQsyncServerId();
			if(qsyncServerID!=null && serverID.equals(qsyncServerID)){
				setQsyncServerByServerID("");
			}
			
			String qgenieAutoUploadServerID = getQGenieAutoUploadServerId();
			if(qgenieAutoUploadServerID!=null && serverID.equals(qgenieAutoUploadServerID)){
				setQGenieAutoUploadServerByServerID("");
			}
			
			String openinUploadServerID = getOpenInUploadServerId();
			if(openinUploadServerID!=null && serverID.equals(openinUploadServerID)){
				setOpenInUploadServerByServerID("");
			}
			// Reached also when serverID matched no record, so a missing record counts as deleted.
			bResult = true;
		} catch (SAXException e) {
			// Only these checked exceptions are caught here; an unchecked exception goes on to the
			// caller.
			DebugLog.log(e);
			bResult = false;
		} catch (IOException e) {
			DebugLog.log(e);
			bResult = false;
		} catch (ParserConfigurationException e) {
			DebugLog.log(e);
			bResult = false;
		}
		
		return bResult;
	}
	
	/**
	 * Adds servers under a freshly generated random UUID, ignoring any ID the object carries; the
	 * new ID is not set on the object. When server.xml is empty, createServer builds the file
	 * instead.
	 */
	public synchronized boolean newServer(Server servers){
		boolean bResult = false;
		
		try {
			String serverXMLInfo = FileController.read(context, SERVER_LIST_PATH);
			Document document = null;
			if(serverXMLInfo.length()>0){

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        DocumentBuilder db = dbf.newDocumentBuilder(); 
		        
		        InputSource inStream = new InputSource();
		        inStream.setCharacterStream(new StringReader(serverXMLInfo));
		        document = db.parse(inStream);
		        
		        Element serverListNode = document.getDocumentElement();

		        // A new ID is made on each call, so saving the same Server twice yields two
		        // records.
		        UUID guid = UUID.randomUUID();
		        Element serverNode = getServerNodeInfo(document, servers, guid.toString());
		        serverListNode.appendChild(serverNode);
		        
		        String xmlString = FileController.xmltoStr(document);
		        // bResult first holds the server.xml write result and is replaced by the choice
		        // write when auto-upload is on. The open-in write result is never used.
		        bResult = FileController.write(context, SERVER_LIST_PATH, xmlString);
		        
		        //Save AutoUpload information
		        if(servers.isEnableAutoUpload()){
		        	// isQGenie decides which single choice takes the new ID: QGenie auto-upload
		        	// when true, Qsync otherwise.
		        	if(servers.isQGenie())
		        		bResult = setQGenieAutoUploadServerByServerID(guid.toString());
		        	else
		        		bResult = setQsyncServerByServerID(guid.toString());	
		        }
		        
		        //Save Openin information
		        if(servers.isOpeninServer()){
		        	setOpenInUploadServerByServerID(guid.toString());
		        }
			}
			else{
				// The empty-file case starts a new ServerList document rather than parsing, since
				// empty text would not parse.
				bResult = createServer(servers);
			}
		} catch (ParserConfigurationException e) {
			DebugLog.log(e);
			bResult = false;
		} catch (SAXException e) {
			DebugLog.log(e);
			bResult = false;
		} catch (IOException e) {
			DebugLog.log(e);
			bResult = false;
		}
		
		return bResult;
	}
	
	/**
	 * Builds server.xml from scratch with a ServerList root holding only this record, then stores
	 * the auto-upload and open-in choices as newServer does. Earlier file content is replaced, and
	 * newServer calls it only when the file read as empty.
	 */
	private boolean createServer(Server servers)
	{
		boolean bResult;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.newDocument();
	        
			Element rootElement = document.createElement("ServerList");	        
			document.appendChild(rootElement);
	        
			UUID guid = UUID.randomUUID();
			Element serverNode = getServerNodeInfo(document, servers, guid.toString());
			rootElement.appendChild(serverNode);

			String xmlString = FileController.xmltoStr(document);
			bResult = FileController.write(context, SERVER_LIST_PATH, xmlString);
			
			//Save AutoUpload information
			if(servers.isEnableAutoUpload()){
		    	if(servers.isQGenie())
		    		bResult = setQGenieAutoUploadServerByServerID(guid.toString());
		    	else
		    		bResult = setQsyncServerByServerID(guid.toString());
			}
			
			//Save Openin information
	        if(servers.isOpeninServer()){
	        	setOpenInUploadServerByServerID(guid.toString());
	        }
		} catch(ParserConfigurationException e) {
			// This failure is not logged, unlike the other failures, and gives false.
			bResult = false;
		}
		      
		return bResult;
	}
	
	// Re-adds a server under its existing ID and updates its modified time.
	public synchronized boolean newServerById(String serverID, Server servers)
	{
		
		boolean bResult = false;
		
		if (serverID != null && !serverID.equals("") && servers != null)
		{
				// Unlike the private overload called with false, this path always refreshes the
				// modified time, which getLatestServerID sorts on.
				servers.updateModifiedTime();
				bResult = newServerById(servers); 
		}
		
		return bResult;
	}
	
	/**
	 * Lets bulk rewrites, such as password clearing and security version changes, re-add records
	 * without changing their modified time, so the order used by getLatestServerID is kept.
	 */
	private boolean newServerById(String serverID, Server servers, boolean updateTime)
	{
		
		boolean bResult = false;
		
		if (serverID != null && !serverID.equals("") && servers != null)
		{
			if (updateTime)
				servers.updateModifiedTime();
			bResult = newServerById(servers); 
		}
		
		return bResult;
	}
	
	/**
	 * Appends a node for servers under its own ID without checking for an existing node, so a
	 * record must be deleted first or it will appear twice. The choice files are then brought in
	 * line, and only the server.xml write result is returned.
	 */
	private boolean newServerById(Server servers)
	{
		
		boolean bResult = false;
		
		try {
			String serverXMLInfo = FileController.read(context, SERVER_LIST_PATH);
			Document document = null;
			if(serverXMLInfo.length()>0){

				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		        DocumentBuilder db = dbf.newDocumentBuilder(); 
		        
		        InputSource inStream = new InputSource();
		        inStream.setCharacterStream(new StringReader(serverXMLInfo));
		        document = db.parse(inStream);
		        
		        Element serverListNode = document.getDocumentElement();

			        // The ID text comes from servers.getID(), so the record keeps the identity the
			        // choice files refer to.
			        Element serverNode = getServerNodeInfo(document, servers, servers.getID());
			        serverListNode.appendChild(serverNode);
			        
			        String xmlString = FileController.xmltoStr(document);
			        bResult = FileController.write(context, SERVER_LIST_PATH, xmlString);
			        
			        //Save AutoUpload information
			        if(servers.isEnableAutoUpload()){
			        	if(servers.isQGenie())
			        		setQGenieAutoUploadServerByServerID(servers.getID());
			        	else
			        		setQsyncServerByServerID(servers.getID());	
			        }
			        else{
			        	// With auto-upload off, only the choice matching isQGenie is checked; the
			        	// other one is left as it is.
			        	if(servers.isQGenie()){
			        		String qgenieAutoUploadServerID = getQGenieAutoUploadServerId();
			        		if(qgenieAutoUploadServerID!=null && qgenieAutoUploadServerID.equals(servers.getID())){
								setQGenieAutoUploadServerByServerID("");
			        		}
			        	}
			        	else{
			        		String qsyncServerID = getQsyncServerId();
							if(qsyncServerID!=null && qsyncServerID.equals(servers.getID())){
								setQsyncServerByServerID("");
							}
			        	}
			        }
			        
			        //Save Openin information
			        if(servers.isOpeninServer()){
			        	setOpenInUploadServerByServerID(servers.getID());
			        }
			        else{
			        	// The open-in choice is cleared only when it names this record, so turning
			        	// the flag off never clears another server's choice.
			        	String openinUploadServerID = getOpenInUploadServerId();
		        		if(openinUploadServerID!=null && openinUploadServerID.equals(servers.getID())){
		        			setOpenInUploadServerByServerID("");
		        		}
			        }
			}
			else{
				// An empty server.xml is rebuilt by createServerById.
				bResult = createServerById(servers);
			}
		} catch (ParserConfigurationException e) {
			DebugLog.log(e);
		} catch (SAXException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		}catch(Exception e){
			DebugLog.log(e);
		}
		
		return bResult;
	}
	
	/**
	 * Like createServer but keeps servers.getID(). When auto-upload or open-in is off, no choice
	 * is cleared. Exceptions are logged and give false.
	 */
	private boolean createServerById(Server servers)
	{
		
		boolean bResult = false;
		
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.newDocument();
			
			Element rootElement = document.createElement("ServerList");	        
			document.appendChild(rootElement);
	        
			Element serverNode = getServerNodeInfo(document, servers, servers.getID());
			rootElement.appendChild(serverNode);

			String xmlString = FileController.xmltoStr(document);
			bResult = FileController.write(context, SERVER_LIST_PATH, xmlString);
			
			//Save AutoUpload information
			if(servers.isEnableAutoUpload()){
				if(servers.isQGenie())
					setQGenieAutoUploadServerByServerID(servers.getID());
				else
					setQsyncServerByServerID(servers.getID());	
			}
			
			//Save Openin information
	        if(servers.isOpeninServer()){
	        	setOpenInUploadServerByServerID(servers.getID());
	        }
		} catch(ParserConfigurationException e) {
			DebugLog.log(e);
		}catch(Exception e){
			DebugLog.log(e);
		}
		      
		return bResult;
	}
	
	/**
	 * Sorts the decoded list with DateModifiedComparator, so the greatest ModifiedTime string
	 * comes first, and returns that record's ID. Returns "" when there are no records or the list
	 * could not be read.
	 */
	public synchronized String getLatestServerID()
	{
		String latestServerID = "";
		
		ArrayList<Server> serverList = getServerList();
		if (serverList != null && serverList.size() > 0) {
			// Sorting changes only this freshly read list, never the file.
			Collections.sort(serverList, new DateModifiedComparator());
			latestServerID = serverList.get(0).getID();
		}
		
		return latestServerID;
	}
	
	/**
	 * Builds the Server element written for one record, with serverID as its ID text and one child
	 * per field, named as getServerInfoFromNode reads them. Booleans become "1" or "0" and ints
	 * their decimal text. A null servers yields an empty Server element.
	 */
	private Element getServerNodeInfo(Document document, Server servers, String serverID)
	{
		Element serverNode = document.createElement("Server");
		
		if(servers!= null) 
		{
			
			String name, host, username, password, rememberPassword, port, useSSL, local_ips, mycloudnas, ddns, external_ip, loginRefresh, webDavPort, modifiedTime, photoAutoUploadPath, nas_uid, fwVersion, mac0;
			name = servers.getName();
			host = servers.getHost();
			username = servers.getUsername();
			// Encoded with the security version stored right now. During a version change the new
			// number is stored before records are rewritten, so the rewritten records get the new
			// encoding.
			password = passwordEncode(servers.getPassword(), getSecurityVersion());
			rememberPassword = servers.getDoRememberPassword();
			port = servers.getPort(); 
			useSSL = servers.getSSL();
			local_ips = servers.getLocalIPstring(); 
			mycloudnas = servers.getMycloudnas();
			ddns = servers.getDDNS();
			external_ip = servers.getExternalIP();
			loginRefresh = servers.getLoginRefresh();
			webDavPort = servers.getWebDavPort();
			modifiedTime = servers.getModifiedTime(); 
			photoAutoUploadPath = servers.getPhotoAutoUploadPath();
			nas_uid = servers.getNASUid();
			fwVersion = servers.getFWversion();
			mac0 = servers.getMAC0();
			
			int internalHttpPort, internalHttpsPort, externalHttpPort, externalHttpsPort;
			internalHttpPort = servers.getInternalHttpPort();
			internalHttpsPort = servers.getInternalHttpsPort();
			externalHttpPort = servers.getExternalHttpPort();
			externalHttpsPort = servers.getExternalHttpsPort();
			
			String lastConnectAddr, lastConnectPort, alreadyTryList, connectList;
			lastConnectAddr = servers.getLastConnectAddr();
			lastConnectPort = servers.getLastConnectPort();
			// Both address collections become ';'-terminated text, which getServerInfoFromNode
			// hands back as one unsplit string.
			alreadyTryList = ConverIPListToString(servers.GetAlreadytryList()); 
			connectList = ConverIPListToString(servers.GetConnectList());
			int lastConnectType = servers.getLastConnectType();
			
			boolean rememberLoginFirstPriority = servers.isRememberLoginFirstPriority();
			int loginFirstPriority = servers.getLoginFirstPriority();
			
			String fileStationAppVersion = servers.getFileStationAppVersion();
			String modelName = servers.getModelName();
			String internalModelName = servers.getInternalModelName();
			String displayModelName = servers.getDisplayModelName();
			boolean isQGenie = servers.isQGenie();
			boolean isGuestLogin = servers.isGuestLogin();
			boolean useAutoPort = servers.isUseAutoPort();
			String userInputInternalPort = servers.getUserInputInternalPort();
			String userInputExternalPort = servers.getUserInputExternalPort();
			int userUseInputPortMode = servers.getHostUseInputPortMode();
			String systemPort = servers.getSystemPort();
			String systemSSLPort = servers.getSystemSSLPort();
			String webPort = servers.getWebPort();
			boolean unknownDomainIP = servers.isUnknownDomainIP();
			String openinUploadPath = servers.getOpeninUploadPath();
			boolean sslCertificatePass = servers.isSslCertificatePass();
			boolean hasSSLLoginPass = servers.isHasSSLLoginPass();

			Element ID = document.createElement("ID");
			Element serverName = document.createElement("ServerName");
			Element serverHost = document.createElement("ServerHost");
			Element serverUsername = document.createElement("username");
			Element serverPassword = document.createElement("password");
			Element serverRememberPassword = document.createElement("autoLogin");
			Element serverPort = document.createElement("port");
			Element serverUseSSL = document.createElement("useSSL");
			Element serverLocalIP = document.createElement("localip");
			Element serverMycloudnas = document.createElement("mycloudnas");
			Element serverDDNS = document.createElement("ddns");
			Element serverExternailIP = document.createElement("externalip");
			Element serverLoginRefresh = document.createElement("loginRefresh");
			Element songCacheNumber = document.createElement("SongCacheNumber");
			Element serverWebDavPort = document.createElement("WebDavPort");
			Element serverModifiedTime = document.createElement("ModifiedTime");
			Element serverPhotoAutoUploadPath = document.createElement("PhotoAutoUploadPath");
			Element serverNASUID = document.createElement("NASUID");
			Element serverFWversion = document.createElement("FWversion");
			Element serverMAC0 = document.createElement("MAC0");
			Element serverInternalHttpPort = document.createElement("InternalHttpPort");
			Element serverInternalHttpsPort = document.createElement("InternalHttpsPort");
			Element serverExternalHttpPort = document.createElement("ExternalHttpPort");
			Element serverExternalHttpsPort = document.createElement("ExternalHttpsPort");
			Element serverLastConnect = document.createElement("LastConnectAddr");
			Element serverLastPort = document.createElement("LastConnectPort");
			Element serverAlreadyTryAddressList = document.createElement("AlreadyTryAddressList");
			Element serverConnectList = document.createElement("connectList");
			Element serverLastConnectType = document.createElement("LastConnectType");
			Element serverIsRememberLoginFirstPriority = document.createElement("RememberLoginFirstPriority");
			Element serverLoginFirstPriority = document.createElement("LoginFirstPriority");
			Element serverFileStationAppVersion = document.createElement("FileStationAppVersion");
			Element serverModelName = document.createElement("ModelName");
			Element serverInternalModelName = document.createElement("InternalModelName");
			Element serverDisplayModelName = document.createElement("DisplayModelName");
			Element serverIsQGenie = document.createElement("isQGenie");
			Element serverIsGuestLogin = document.createElement("isGuestLogin");
			Element serverUseAutoPort = document.createElement("useAutoPort");
			Element serverUserInputInternalPort = document.createElement("userInputInternalPort");
			Element serverUserInputExternalPort = document.createElement("userInputExternalPort");
			Element serverUserUseInputPortMode = document.createElement("userInputPortMode");
			Element serverSystemPort = document.createElement("SystemPort");
			Element serverSystemSSLPort = document.createElement("SystemSSLPort");
			Element serverWebPort = document.createElement("WebPort");
			Element serverUnknownDomainIP = document.createElement("unknownDomainIP");
			Element serverOpeninUploadPath = document.createElement("openinUploadPath");
			Element serverSslCertificatePass = document.createElement("sslCertificatePass");
			Element serverHasSSLLoginPass = document.createElement("hasSSLLoginPass");
			
			ID.appendChild(document.createTextNode(serverID));
			serverName.appendChild(document.createTextNode(name));
			serverHost.appendChild(document.createTextNode(host));
			serverUsername.appendChild(document.createTextNode(username));
			serverPassword.appendChild(document.createTextNode(password));
			serverRememberPassword.appendChild(document.createTextNode(rememberPassword));
			serverPort.appendChild(document.createTextNode(port));
			serverUseSSL.appendChild(document.createTextNode(useSSL));
			serverLocalIP.appendChild(document.createTextNode(local_ips));
			serverMycloudnas.appendChild(document.createTextNode(mycloudnas));
			serverDDNS.appendChild(document.createTextNode(ddns));
			serverExternailIP.appendChild(document.createTextNode(external_ip));
			serverLoginRefresh.appendChild(document.createTextNode(loginRefresh));
			// A fixed value: the record's own song cache number is never written.
			songCacheNumber.appendChild(document.createTextNode("500"));
			serverWebDavPort.appendChild(document.createTextNode(webDavPort));
			serverModifiedTime.appendChild(document.createTextNode(modifiedTime));
			serverPhotoAutoUploadPath.appendChild(document.createTextNode(photoAutoUploadPath));
			serverNASUID.appendChild(document.createTextNode(nas_uid));
			serverFWversion.appendChild(document.createTextNode(fwVersion));
			serverMAC0.appendChild(document.createTextNode(mac0));
			// strPortTmep is reused to turn each int field into decimal text, so 443 becomes
			// "443".
			String strPortTmep = String.valueOf(internalHttpPort);
			serverInternalHttpPort.appendChild(document.createTextNode(strPortTmep));
			strPortTmep = String.valueOf(internalHttpsPort);
			serverInternalHttpsPort.appendChild(document.createTextNode(strPortTmep));
			strPortTmep = String.valueOf(externalHttpPort);
			serverExternalHttpPort.appendChild(document.createTextNode(strPortTmep));
			strPortTmep = String.valueOf(externalHttpsPort);
			serverExternalHttpsPort.appendChild(document.createTextNode(strPortTmep));
			serverLastConnect.appendChild(document.createTextNode(lastConnectAddr));
			serverLastPort.appendChild(document.createTextNode(lastConnectPort));
			serverAlreadyTryAddressList.appendChild(document.createTextNode(alreadyTryList));
			serverConnectList.appendChild(document.createTextNode(connectList));
			strPortTmep = String.valueOf(lastConnectType);
			serverLastConnectType.appendChild(document.createTextNode(strPortTmep));
			// Flags are written as "1" or "0", the only forms whose meaning the reader's "1" test
			// keeps.
			serverIsRememberLoginFirstPriority.appendChild(document.createTextNode((rememberLoginFirstPriority)?"1":"0"));
			strPortTmep = String.valueOf(loginFirstPriority);
			serverLoginFirstPriority.appendChild(document.createTextNode(strPortTmep));
			serverFileStationAppVersion.appendChild(document.createTextNode(fileStationAppVersion));
			serverModelName.appendChild(document.createTextNode(modelName));
			serverInternalModelName.appendChild(document.createTextNode(internalModelName));
			serverDisplayModelName.appendChild(document.createTextNode(displayModelName));
			serverIsQGenie.appendChild(document.createTextNode((isQGenie)?"1":"0"));
			serverIsGuestLogin.appendChild(document.createTextNode((isGuestLogin)?"1":"0"));
			serverUseAutoPort.appendChild(document.createTextNode((useAutoPort)?"1":"0"));
			serverUserInputInternalPort.appendChild(document.createTextNode(userInputInternalPort));
			serverUserInputExternalPort.appendChild(document.createTextNode(userInputExternalPort));
			strPortTmep = String.valueOf(userUseInputPortMode);
			serverUserUseInputPortMode.appendChild(document.createTextNode(strPortTmep));
			serverSystemPort.appendChild(document.createTextNode(systemPort));
			serverSystemSSLPort.appendChild(document.createTextNode(systemSSLPort));
			serverWebPort.appendChild(document.createTextNode(webPort));
			serverUnknownDomainIP.appendChild(document.createTextNode((unknownDomainIP)?"1":"0"));
			serverOpeninUploadPath.appendChild(document.createTextNode(openinUploadPath));
			serverSslCertificatePass.appendChild(document.createTextNode((sslCertificatePass)?"1":"0"));
			serverHasSSLLoginPass.appendChild(document.createTextNode((hasSSLLoginPass)?"1":"0"));
			
			// Child order is fixed here, but the reader matches by tag name, so the order may
			// change. A renamed tag must be renamed in getServerInfoFromNode too.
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
			serverNode.appendChild(songCacheNumber);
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
			serverNode.appendChild(serverWebPort);
			serverNode.appendChild(serverUnknownDomainIP);
			serverNode.appendChild(serverOpeninUploadPath);
			serverNode.appendChild(serverSslCertificatePass);
			serverNode.appendChild(serverHasSSLLoginPass);
		}
		
		return serverNode;
	}
	
	/**
	 * Returns the first non-empty versionNum text under a securityVersion element in gloable.xml,
	 * or "" when it is absent or on error. It is called for each password encoded or decoded, so
	 * gloable.xml is parsed once per record.
	 */
	private String getSecurityVersion()
	{
		String versionNum = "";
		
		try {
			String xmlString = FileController.read(context, GLOABLE_VALUE_PATH);
			DebugLog.log(TAG + "xmlString: " + xmlString);
			
    		if(xmlString.length() > 0)
    		{
    			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	        DocumentBuilder db = dbf.newDocumentBuilder(); 
		
    	        InputSource inStream = new InputSource();
    	        inStream.setCharacterStream(new StringReader(xmlString));
    			Document document = db.parse(inStream);
		
	            NodeList serverNodeList = document.getElementsByTagName("securityVersion");
		        if (serverNodeList.getLength() > 0)		//at least one node
		        {
	            	for (int i = 0; i < serverNodeList.getLength(); i++) {
	            		String tempServerID = null;
	            		
	            		NodeList nodeList = serverNodeList.item(i).getChildNodes();
	            		for (int j = 0; j < nodeList.getLength(); j++) {
	            			if (nodeList.item(j).getNodeName().equals("versionNum")) {
	            				if(nodeList.item(j).getFirstChild()!=null)
	            					tempServerID = nodeList.item(j).getFirstChild().getNodeValue(); 
		            			if(tempServerID!=null && tempServerID.length()>0)
		            			{
		            				versionNum = tempServerID;
		            				break;
		            			}
	            			}	
						}
	            		
	            		if(versionNum.length()>0)
	            			break;
		    		}
		        }
    		}
    		
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return versionNum;
	}
	
	/**
	 * Replaces the securityVersion element in gloable.xml and keeps the other content, or creates
	 * the file with a gloableValue root when it is empty. Returns the write result, or false on an
	 * exception.
	 */
	private boolean setSecurityVersion(String versionNum)
	{
		boolean bResult;
		try {
			String serverXMLInfo = FileController.read(context, GLOABLE_VALUE_PATH);
			Document document = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource inStream = new InputSource();
		
			if(serverXMLInfo.length()>0){
				inStream.setCharacterStream(new StringReader(serverXMLInfo));
	    		document = db.parse(inStream);
	    		Element serverListNode = document.getDocumentElement();
	    		
	    		NodeList serverNodeList = document.getElementsByTagName("securityVersion");
	    		if(serverNodeList.getLength()>0){
	    			for(int i=0;i<serverNodeList.getLength();i++){
	    				serverNodeList.item(i).getParentNode().removeChild(serverNodeList.item(i));
	    			}
	    		}

	    		Element securityVersionNode = document.createElement("securityVersion");
	    		Element versionNumElement = document.createElement("versionNum");
	    		
	    		versionNumElement.appendChild(document.createTextNode(versionNum));	    		
	    		securityVersionNode.appendChild(versionNumElement);
	    		serverListNode.appendChild(securityVersionNode);
	    		
	    		String xmlString = FileController.xmltoStr(document);
				DebugLog.log(TAG + "xmlString: " + xmlString);
				
				bResult = FileController.write(context, GLOABLE_VALUE_PATH, xmlString);
			}
			else{
	    		document = db.newDocument();
			 		
	    		Element gloableNode = document.createElement("gloableValue");   		
	    		document.appendChild(gloableNode);
		    		
	    		Element securityVersionNode = document.createElement("securityVersion");
	    		Element versionNumElement = document.createElement("versionNum");
	    		
	    		versionNumElement.appendChild(document.createTextNode(versionNum));	    		
	    		securityVersionNode.appendChild(versionNumElement);
	    		gloableNode.appendChild(securityVersionNode);
	    		
	    		String xmlString = FileController.xmltoStr(document);
				DebugLog.log(TAG + "xmlString: " + xmlString);
				
				bResult = FileController.write(context, GLOABLE_VALUE_PATH, xmlString);
			}
		} catch(Exception e) {
			bResult = false;
			DebugLog.log(e);
		}
		
		return bResult;
	}
	
	/**
	 * Reads every record while the old version is still stored, so passwords are decoded the old
	 * way, for example left as plain text under an empty version. It then stores SECURITY_VERSION
	 * and rewrites each record, which encodes passwords the new way, so "abc" becomes "YWJj".
	 * Swapping these steps would treat plain passwords as Base64 during the read.
	 */
	private boolean onUpgradeSecurityVersion()
	{
		boolean upgradeSuccess = false;
		
		try {
			int currentSecurityVersion = SECURITY_VERSION;
			ArrayList<Server> serverList = getServerList();
			
			// Stored before the rewrite loop so getServerNodeInfo picks up the new version.
			setSecurityVersion(Integer.toString(currentSecurityVersion));
			if(serverList != null && serverList.size() > 0)
			{
				for(Server serverItem : serverList)
				{
					String serverID = serverItem.getID();
					
					// re-add the server only when its deletion succeeded
	    			if(deleteServer(serverID))
	    			{
	    				newServerById(serverID, serverItem, false);
	    			}
	    			else
	    			{
	    				DebugLog.logE("onUpgradeVersion() - deleteServer failed");
	    			}							
				}
			}
			upgradeSuccess = true;
    	} catch (Exception e) {
    		DebugLog.log(e);
    	}
		
		return upgradeSuccess;
	}
	
	/**
	 * Same read-then-rewrite as the upgrade. Records are read under the higher stored version,
	 * which passwordDecode does not treat as Base64, and after SECURITY_VERSION is stored each
	 * stored password text is Base64-encoded as it is. A message dialog then tells the user that
	 * existing connections cannot be used.
	 */
	private boolean onDowngradeSecurityVersion()
	{
		boolean downgradeSuccess = false;
		
		int currentSecurityVersion = SECURITY_VERSION;
		try {
			ArrayList<Server> serverList = getServerList();
			
			setSecurityVersion(Integer.toString(currentSecurityVersion));
			if(serverList != null && serverList.size() > 0)
			{
				for(Server serverItem : serverList)
				{
					String serverID = serverItem.getID();
					
					if(deleteServer(serverID))
	    			{
	    				newServerById(serverID, serverItem, false);
	    			}
	    			else
	    			{
	    				DebugLog.logE("onUpgradeVersion() - deleteServer failed");
	    			}							
				}
			}
			downgradeSuccess = true;
			// Shown only after the rewrite completes without an exception.
			CommonResource.showMessageDialog(context, context.getString(R.string.appName), context.getString(R.string.the_existing_connection_cannot_be_used_in_this_version));
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return downgradeSuccess;
	}
	
	/**
	 * Reads the text of the first databaseVersion element in gloable.xml. Any failure, including a
	 * file without that element, is logged and gives "".
	 */
	private String getDatabaseVersion()
	{
		String versionNum = "";
		
		try {
			String xmlString = FileController.read(context, GLOABLE_VALUE_PATH);
			DebugLog.log(TAG + "xmlString: " + xmlString);
			
    		if(xmlString.length() > 0)
    		{
    			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	        DocumentBuilder db = dbf.newDocumentBuilder(); 
		
    	        InputSource inStream = new InputSource();
    	        inStream.setCharacterStream(new StringReader(xmlString));
    			Document document = db.parse(inStream);
		
	            NodeList serverNodeList = document.getElementsByTagName("databaseVersion");
	            if(serverNodeList!=null){
            		String tempServerID = null;
            		tempServerID = serverNodeList.item(0).getFirstChild().getNodeValue(); 
        			if(tempServerID!=null && tempServerID.length()>0)
        			{
        				versionNum = tempServerID;
        			}
	            }
    		}
    		
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return versionNum;
	}
	
	/**
	 * Unlike the security version, the number is the element's own text, with no versionNum child.
	 * The old element is replaced, other content is kept, and an empty file gets a gloableValue
	 * root.
	 */
	private boolean setDatabaseVersion(String versionNum)
	{
		boolean bResult;
		try {
			String serverXMLInfo = FileController.read(context, GLOABLE_VALUE_PATH);
			
			Document document = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource inStream = new InputSource();
		
			if(serverXMLInfo.length()>0){
				inStream.setCharacterStream(new StringReader(serverXMLInfo));
	    		document = db.parse(inStream);
	    		Element serverListNode = document.getDocumentElement();
	    		
	    		NodeList serverNodeList = document.getElementsByTagName("databaseVersion");
	    		if(serverNodeList.getLength()>0){
	    			for(int i=0;i<serverNodeList.getLength();i++){
	    				serverNodeList.item(i).getParentNode().removeChild(serverNodeList.item(i));
	    			}
	    		}

	    		Element databaseVersionNode = document.createElement("databaseVersion");
	    		
	    		databaseVersionNode.appendChild(document.createTextNode(versionNum));	    		
	    		serverListNode.appendChild(databaseVersionNode);
	    		
	    		String xmlString = FileController.xmltoStr(document);
				DebugLog.log(TAG + "xmlString: " + xmlString);
				
				bResult = FileController.write(context, GLOABLE_VALUE_PATH, xmlString);
			}
			else{
	    		document = db.newDocument();
			 		
	    		Element gloableNode = document.createElement("gloableValue");   		
	    		document.appendChild(gloableNode);
		    		
	    		Element databaseVersionNode = document.createElement("databaseVersion");
	    		
	    		databaseVersionNode.appendChild(document.createTextNode(versionNum));	    		
	    		gloableNode.appendChild(databaseVersionNode);
	    		
	    		String xmlString = FileController.xmltoStr(document);
				DebugLog.log(TAG + "xmlString: " + xmlString);
				
				bResult = FileController.write(context, GLOABLE_VALUE_PATH, xmlString);
			}
		} catch(Exception e) {
			bResult = false;
			DebugLog.log(e);
		}
		
		return bResult;
	}
	
	/**
	 * Only stores DATABASE_VERSION; no record is changed.
	 */
	private boolean onUpgradeDatabaseVersion()
	{
		boolean upgradeSuccess = false;
		
		try {
			int currentDatabaseVersion = DATABASE_VERSION;
			
			setDatabaseVersion(Integer.toString(currentDatabaseVersion));
			
			upgradeSuccess = true;
    	} catch (Exception e) {
    		DebugLog.log(e);
    	}
		
		return upgradeSuccess;
	}
	
	/**
	 * Stores DATABASE_VERSION, lowering the stored number, and shows the same message dialog as
	 * the security downgrade.
	 */
	private synchronized boolean onDowngradeDatabaseVersion()
	{
		boolean downgradeSuccess = false;
		
		int currentDatabaseVersion = DATABASE_VERSION;
		try {
			setDatabaseVersion(Integer.toString(currentDatabaseVersion));
			downgradeSuccess = true;
			CommonResource.showMessageDialog(context, context.getString(R.string.appName), context.getString(R.string.the_existing_connection_cannot_be_used_in_this_version));
		} catch (Exception e) {
			DebugLog.log(e);
		}
		
		return downgradeSuccess;
	}
	
	/**
	 * Compares the stored security and database versions with the class constants, runs the
	 * matching upgrade or downgrade, and records each outcome in the static status fields. The
	 * return value comes from the last step that ran, so a database step's result replaces the
	 * security result.
	 */
	public synchronized boolean init()
	{
		boolean resultSuccess = true;
		// Set before any file access, so isIniting reports true while records are being rewritten.
		initing = true;
		
		int currentSecurityVersion = SECURITY_VERSION;
		int previousSecurityVersion = 0;
		
		String strPreSecurityVersion = getSecurityVersion();
		// An empty stored value counts as version 0, so a first run with SECURITY_VERSION 1 takes
		// the upgrade path and rewrites every record with encoded passwords.
		if(!strPreSecurityVersion.equals(""))
			previousSecurityVersion = Integer.parseInt(strPreSecurityVersion);
		
		if(currentSecurityVersion > previousSecurityVersion)
		{
			securityStatus = STATUS_UPGRADE;
			resultSuccess = onUpgradeSecurityVersion();
			DebugLog.log("ServerController - init() - security version upgrade");
		}
		else if(currentSecurityVersion < previousSecurityVersion)
		{
			securityStatus = STATUS_DOWNGRADE;
			resultSuccess = onDowngradeSecurityVersion();
			DebugLog.log("ServerController - init() - security version downgrade");
		}
		else
		{
			securityStatus = STATUS_NONE;
			DebugLog.log("ServerController - init() - security version is the same");
		}
		
		int currentDatabaseVersion = DATABASE_VERSION;
		
		String strPreDatabaseVersion = getDatabaseVersion();
		// An empty result leaves previousDatabaseVersion as it was: 0 on the first init in a
		// process, so no stored number against DATABASE_VERSION 1 is an upgrade.
		if(!strPreDatabaseVersion.equals(""))
			previousDatabaseVersion = Integer.parseInt(strPreDatabaseVersion);
		
		if(currentDatabaseVersion > previousDatabaseVersion)
		{
			databaseStatus = STATUS_UPGRADE;
			resultSuccess = onUpgradeDatabaseVersion();
			DebugLog.log("ServerController - init() - database version upgrade");
		}
		else if(currentDatabaseVersion < previousDatabaseVersion)
		{
			databaseStatus = STATUS_DOWNGRADE;
			resultSuccess = onDowngradeDatabaseVersion();
			DebugLog.log("ServerController - init() - database version downgrade");
		}
		else
		{
			databaseStatus = STATUS_NONE;
			DebugLog.log("ServerController - init() - database version is the same");
		}

		// Set even when a step failed; the return value is what reports failure.
		inited = true;
		initing = false;
		return resultSuccess;
	}
	
	// Base64-encodes the password when the security version is "1"
	private String passwordEncode(String password, String securityVersion)
	{
		String encodePassword = password;
		
		// Null or empty passwords, and any version other than "1" including "", are returned
		// unchanged. Both this method and passwordDecode convert with the platform default
		// charset.
		if(password!=null && !password.equals("") && securityVersion.equals("1"))
		{
			Base64 base64 = new Base64();
			encodePassword = new String(base64.encode(password.getBytes()));
		}
	    
	    return encodePassword;
	}
	
	// Base64-decodes the password when the security version is "1"
	private String passwordDecode(String password, String securityVersion)
	{
		String decodePassword = password;
		
		// The reverse of passwordEncode under the same conditions: "YWJj" with version "1" gives
		// "abc", and with version "" the text is returned as stored.
		if(password!=null && !password.equals("") && securityVersion.equals("1"))
		{
			Base64 base64 = new Base64();
			decodePassword = new String(base64.decode(password.getBytes()));
		}
	    
	    return decodePassword;
	}
	
	/**
	 * Static flag, so it reports an init() run by any instance in the process.
	 */
	public synchronized boolean isInited()
	{
		return inited;
	}
	
	/**
	 * True only while an init() call is running. init() locks only its own instance, so another
	 * instance can see this flag set.
	 */
	public synchronized boolean isIniting()
	{
		return initing;
	}
	 
	/**
	 * Reports only the security status from the last init(), which is STATUS_NONE before any init.
	 */
	public synchronized int getStatus()
	{
		return securityStatus;
	}
	
	/**
	 * Orders Servers by ModifiedTime text, descending and ignoring case. For x with "1" and y with
	 * "2", compare returns "2".compareTo("1") = 1, so y sorts first. The strings compare character
	 * by character, so "9" sorts ahead of "10". An element that is not a Server throws
	 * ClassCastException.
	 */
	class DateModifiedComparator implements Comparator<Object>  {
		@Override
		public int compare(Object elementsX, Object elementsY)
		{
			Server it1 = (Server)elementsX;
			Server it2 = (Server)elementsY;
			String s1 = it1.getModifiedTime();
			String s2 = it2.getModifiedTime();
			return s2.toLowerCase().compareTo(s1.toLowerCase());
		}
	}
	
}
