package com.zendavel.common.qtshttpapi.loginmanager;

import android.content.Context;
import android.database.Cursor;
import com.zendavel.common.sqldatabase.AutoLoginServerDatabaseManager;
import com.zendavel.common.sqldatabase.ServerListDatabaseManager;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.shareserverinfo.ShareServerProfileCallback;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServerController implements ShareServerProfileCallback {

    private boolean usingDatabase = false;
    private String databaseName;
    private int databaseVersion;
    private Context context;

    public Server getServerByUniqueID(String serverUniqueID) {
        Server server = null;
    	// A null or empty id never opens the database and returns null.
    	if(serverUniqueID != null && !serverUniqueID.equals("")) {
    		ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);
        	Cursor cursor = serverListDBManager.queryByUniqueId(serverUniqueID);
        	if (cursor != null) {
        		try {
        			if (cursor.moveToFirst()) {
            			// Filter out the server with the unique id
        				String columeID = "";
        				// Tables that have a unique_id column are keyed by it. Without that
        				// column, the _id value is compared instead.
        				if(cursor.getColumnIndex("unique_id") != -1){
        					columeID = cursor.getString(cursor.getColumnIndex("unique_id"));
        				}else{
        					columeID = cursor.getString(cursor.getColumnIndex("_id"));
        				}
                        // Only the first row is checked, and it is returned only when its key
                        // column equals the requested id. Any other row gives null.
                        if (columeID.equals(serverUniqueID)) { 
                	        server = getServerInfo(cursor);
                        }
        			}
        		} catch (Exception e) {
        			DebugLog.log(e);
        		}
        		// The cursor is closed after the try, so it is released even when reading the row
        		// throws. The exception is only logged, and server stays null.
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
    	Server server = null;
		ArrayList<String> TVRemoteServerList = getTVRemoteServerId();
		if (TVRemoteServerList.size() > 0){
			// Only the first id from the TV remote query is used. No ids gives null.
			String serverID = TVRemoteServerList.get(0);
			server = getServer(serverID); 
		}
	    return server;
    }
    
    public ArrayList<String> getTVRemoteServerId(){                           
        ArrayList<String> TVRemoteServerList = new ArrayList<String>(); 
        ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);  
		try{		
            Cursor cursor = serverListDBManager.queryTVRemoteServer();
		    int ServerUniqueIdIdx = cursor.getColumnIndexOrThrow("unique_id");	        			
            if (cursor != null) {
                // moveToFirst already fails on an empty cursor, so no rows leaves the list empty,
                // not null.
                if(cursor.moveToFirst() && cursor.getCount() > 0) {
                    do{
                    	TVRemoteServerList.add(cursor.getString(ServerUniqueIdIdx));
                	}while(cursor.moveToNext());
                }
                cursor.close();
            }       
            serverListDBManager.close();  
		} catch (Exception e) {
			// Exceptions are logged and swallowed, so callers get an empty or partial list instead
			// of an exception.
			DebugLog.log(e);
		}
	    return TVRemoteServerList;       
    }	
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Retrieve information of all servers from Database or XML
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public synchronized ArrayList<Server> getServerList() {
        return getServerList(false);
    }

    /**
     * These methods are synchronized on this instance, so list and count calls from different
     * threads run one at a time. The shared profile sync runs before the read, so its result is
     * already in the store the read uses.
     */
    public synchronized ArrayList<Server> getServerList(boolean syncShareProfile) {
        if(syncShareProfile){
            syncSharedServerInfo();
        }

        // usingDatabase picks the source. Either path can return null.
        return usingDatabase == true ? getServerListFromDB() : getServerListFromXML();
    }

    private ArrayList<Server> getServerListFromDB() {
    	ArrayList<Server> serverList = null;
        
        ServerListDatabaseManager serverListDBManager = new ServerListDatabaseManager(context, databaseName, null, databaseVersion);  
        Cursor cursor = serverListDBManager.query();
        // No cursor gives null, and an empty table gives an empty list. A failure partway through
        // keeps the servers already added.
        if (cursor != null) {
        	// Create the storage of all servers
            serverList = new ArrayList<Server>();
            try {
                if (cursor.moveToFirst()) {            	
		            do {
		                Server server = getServerInfo(cursor);
		                serverList.add(server);
				        // The cursor advances before the isAfterLast test, so each row, including
				        // the last, is added exactly once.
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
	 * Returns null when the file is empty, has no Server elements, or fails to parse. Otherwise it
	 * returns one Server per element, in document order.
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

                        // A new Server constructed from serverInfo is added, not serverInfo
                        // itself.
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
		return usingDatabase == true ? getSeverListCountFromDB() : getSeverListCountFromXML();
	}
	/**
	 * Any failure yields 0, the same as an empty list, so callers cannot tell the two apart.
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
	 * Counts Server elements without building Server objects. Gives 0 for an empty file or a parse
	 * failure.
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
		    	// getElementsByTagName matches Server elements at any depth, so nested ones are
		    	// counted too.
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
    	Server server = null;
    	// Only the first row of the auto login table is used. That id is then resolved through
    	// getServerFromDB.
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
    
    private Server getAutoLoginServerFromXML() {
    	String serverID = "";
		try {
			// gloable.xml is read first. server.xml is read only when the first file comes back
			// empty.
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
		    		// The first AutoLogin element with a non-empty AutoLoginID wins. The inner
		    		// break leaves the child loop, and the length check below leaves the outer
		    		// loop.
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
		
		// When no id was found, an empty string is passed on.
		return getServerFromXML(serverID);
    }
    
    /**
     * Returns "" when there is no cursor or no row.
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
    
    private String getAutoLoginServerIdFromXML() {
    	String serverID = "";
		try {
			// Same lookup order as getAutoLoginServerFromXML: gloable.xml first, then server.xml
			// when it is empty.
			String xmlString = FileController.read(context, "gloable.xml");
			
			// If the auto login server cannot be found, try to find from the server list XML

			if (xmlString.length() == 0) {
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
			    				// An AutoLoginID element with no child, such as an empty tag, is
			    				// skipped instead of throwing, so later AutoLogin elements are
			    				// still searched.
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

}
