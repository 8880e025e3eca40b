package com.zendavel.common.qtshttpapi.loginmanager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zendavel.common.R;
import com.zendavel.common.sqldatabase.GlobalValueDatabaseManager;
import com.zendavel.common.sqldatabase.ServerListDatabase;
import com.zendavel.common.sqldatabase.ServerListDatabaseManager;
import com.zendavel.common.util.DialogManager;
import com.zendavel.common.util.HelperUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.shareserverinfo.ShareServerProfileCallback;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServerController implements ShareServerProfileCallback {

	/**
	 * Status codes set by init(): 0 means same version, 1 upgrade, 2 downgrade. They are static,
	 * so every instance shares the last result.
	 */
	private static int securityStatus = 0;
	private static int databaseStatus = 0;
	private static int transferStatus = 0;
	private static int offlineFileInfoStatus = 0;

	private Context context;

	private boolean usingDatabase;
	private String databaseName;
	private int databaseVersion;
	/**
	 * Static, so they describe the last init() of any instance.
	 */
	private static boolean inited = false;
	private static boolean initing = false;

	/**
	 * Appends this server to an existing server.xml and updates the QGenie, Qsync and open-in
	 * target records. Returns false without writing when the file reads as empty, and on any
	 * exception.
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

				// The unique ID is used as the node's ID.
				Element serverElement = getServerNodeInfo(document, server, server.getUniqueID());
				rootElement.appendChild(serverElement);

				String xmlString = FileController.xmltoStr(document);
				boolean isWriteSuccess = FileController.write(context, "server.xml", xmlString);
				DebugLog.log("ServerController - xmlString: " + xmlString);
				if (server.isEnableAutoUpload()) {
					if (server.isQGenie()) {
						setQGenieAutoUploadServerByServerIDToXML(server.getUniqueID());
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
				}
				else
				{
					boolean isFileExist = createServerById(server);
					return isFileExist;
				}
				return isWriteSuccess;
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
	 * Builds a new document with a single ServerList root holding only this server, then writes it
	 * over server.xml. Any earlier entries in the file are not kept.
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
			// An auto-upload server becomes the QGenie target when it is a QGenie server, and the
			// Qsync target otherwise.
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
	 * Opens and closes its own DB manager on each call. A null XML list counts as 0.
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
	 * Compares each hard-coded current version with the stored one and runs the matching upgrade
	 * or downgrade handler. isOK is reassigned at each step rather than combined, so the return
	 * value comes from the last handler that ran.
	 */
	public synchronized boolean init() {
		boolean isOK = true;
		initing = true;


		if (usingDatabase) {
			// Init global table value in db
			GlobalValueDatabaseManager dbManager = new GlobalValueDatabaseManager(context, databaseName, null, databaseVersion);
			dbManager.initGlobalTableValue();
			dbManager.close();
		}


		int currentSecurityVersion = 1;
		int previousSecurityVersion = getSecurityVersion();
		DebugLog.log("currentSecurityVersion:" + currentSecurityVersion);
		DebugLog.log("previousSecurityVersion:" + previousSecurityVersion);
		if (currentSecurityVersion > previousSecurityVersion) { // security version upgrade
			securityStatus = 1;
			isOK = onUpgradeSecurityVersion();
			DebugLog.log("init() - security version upgrade");
		} else if (currentSecurityVersion < previousSecurityVersion) { // security version downgrade
			securityStatus = 2;
			isOK = onDowngradeSecurityVersion();
			DebugLog.log("init() - security version downgrade");
		} else {
			securityStatus = 0;
			DebugLog.log("init() - security version is the same");
		}

		int currentDatabaseVersion = 5;
		int previousDatabaseVersion = getDatabaseVersion();
		DebugLog.log("currentDatabaseVersion:" + currentDatabaseVersion);
		DebugLog.log("previousDatabaseVersion:" + previousDatabaseVersion);
		if (usingDatabase) {
			if (currentDatabaseVersion > previousDatabaseVersion) { // database version upgrade
				databaseStatus = 1;
				isOK = onUpgradeDatabaseVersion();
				DebugLog.log("init() - database version upgrade");
			} else if (currentDatabaseVersion < previousDatabaseVersion) { // database version downgrade
				databaseStatus = 2;
				isOK = onDowngradeDatabaseVersion();
				DebugLog.log("init() - database version downgrade");
			} else {
				databaseStatus = 0;
				DebugLog.log("init() - database version is the same");
			}

		} else {
			if (currentDatabaseVersion > previousDatabaseVersion) { // database version upgrade
				databaseStatus = 1;
				isOK = onUpgradeDatabaseVersionForXML();
				DebugLog.log("init() - database version upgrade");
			} else if (currentDatabaseVersion < previousDatabaseVersion) { // database version downgrade
				databaseStatus = 2;
				isOK = onDowngradeDatabaseVersionForXML();
				DebugLog.log("init() - database version downgrade");
			} else {
				databaseStatus = 0;
				DebugLog.log("init() - database version is the same");
			}
		}

		// Qfile only: copies the XML server list and upload targets into the DB, but only when the
		// DB holds no servers. The XML files are deleted afterwards either way, so this copy can
		// happen at most once.
		if (HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qfile")) {
			DebugLog.log("init() start transfer");
			int dbServerSize = getSeverListCountFromDB();
			if (dbServerSize == 0) {
				initXMLTable(); // init xml and connect database, to make sure table server list have data

				ArrayList<Server> qFileServerInfoList = getServerListFromXML();
				if (qFileServerInfoList != null) {
					if (qFileServerInfoList.size() > 0) {
						// Walks the list backwards, so the last XML entry is inserted into the DB
						// first.
						for(int i = qFileServerInfoList.size() -1 ; i >= 0 ; i--)
						{
							Server server = qFileServerInfoList.get(i);
							// The unique ID is overwritten with the XML ID before insert, so DB
							// rows are keyed by the old XML ID.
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
				// Null or empty IDs mean no target was set, so nothing is written for them.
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
			// These deletes run on every Qfile start, including when the DB already had servers
			// and nothing was copied.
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

		// Transfer status is checked only for these three packages. For any other app,
		// transferStatus keeps whatever value it already had.
		if (HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qmusic") || HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qvideo") || HelperUtil.getVlinkAppPackageName(context).equalsIgnoreCase("com.zendavel.qphoto")) {

			int currentTransferStatusVersion = 1;
			int previousTransferStatusVersion = getTransferStatusVersion();
			DebugLog.log("currentTransferStatusVersion:" + currentTransferStatusVersion);
			DebugLog.log("previousTransferStatusVersion:" + previousTransferStatusVersion);
			if (currentTransferStatusVersion > previousTransferStatusVersion) { // transfer status version upgrade
				transferStatus = 1;
				isOK = onUpgradeTransferStatusVersion();
				DebugLog.log("init() - transfer status version upgrade");
			} else if (currentTransferStatusVersion < previousTransferStatusVersion) { // transfer status version downgrade
				transferStatus = 2;
				isOK = onDowngradeTransferStatusVersion();
				DebugLog.log("init() - transfer status version downgrade");
			} else {
				transferStatus = 0;
				DebugLog.log("init() - transfer status version is the same");
			}
		}

		int currentOfflineFileInfoDBVersion = 1;
		int previousOfflineFileInfoDBVersion = getOfflineFileInfoDBVersion();
		DebugLog.log("currentOfflineFileInfoDBVersion:" + currentOfflineFileInfoDBVersion);
		DebugLog.log("previousOfflineFileInfoDBVersion:" + previousOfflineFileInfoDBVersion);

		if (currentDatabaseVersion > previousDatabaseVersion) { // compared by database version
			offlineFileInfoStatus = 1;
			isOK = onUpgradeOfflineFileInfoDatabaseVersion();
			DebugLog.log("init() - offline file info db version upgrade");
		} else if (currentDatabaseVersion < previousDatabaseVersion) { // database version downgrade
			offlineFileInfoStatus = 2;
			isOK = onDowngradeOfflineFileInfoDatabaseVersion();
			DebugLog.log("init() - offline file info db version downgrade");
		} else {
			offlineFileInfoStatus = 0;
			DebugLog.log("init() - offline file info db version is the same");
		}
		// Set even when a handler returned false.
		inited = true;
		initing = false;
		return isOK;
	}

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
	 * Rebuilds the server rows through the before/after upgrade pair only when rows exist. The
	 * security version is stamped 1 even with zero rows. Both managers are closed after the try,
	 * whether or not it failed.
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
				// afterUpgradeVersion runs only if beforeUpgradeVersion reports success, and takes
				// the rows it collected into arrayServerData.
				if (serverListDatabase.beforeUpgradeVersion(db, arrayServerData)) {
					serverListDatabase.afterUpgradeVersion(db,arrayServerData);
				}
			}

			if (dbManager != null) {
				dbManager.updateSecurityVersion(1);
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
	 * Writes the new version before rewriting servers. Each server is deleted and then added back.
	 * A failed delete is only logged and leaves that entry as it was, and the method still returns
	 * true.
	 */
	private boolean onUpgradeSecurityVersionForXML() {
		boolean isOK = false;
		try {
			int currentSecurityVersion = 1;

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
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return isOK;
	}

	/**
	 * Writes the version as text inside versionNum, under securityVersion, in gloable.xml. For
	 * example, "1" gives <securityVersion><versionNum>1</versionNum></securityVersion>. An empty
	 * file is recreated with a gloableValue root. Returns the write result, or false on any
	 * exception.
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

				// Existing securityVersion nodes are removed before the new one is appended.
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
	 * A downgrade still stamps the current version 1, so the next init() sees the same version. It
	 * then tells the user that existing connections cannot be used.
	 */
	private boolean onDowngradeSecurityVersionForDB() {
		DebugLog.log( "onDowngradeSecurityVersion()");
		boolean isOK = false;
		GlobalValueDatabaseManager dbManager = new GlobalValueDatabaseManager(context, databaseName, null, databaseVersion);
		try {
			if (dbManager != null) {
				dbManager.updateSecurityVersion(1);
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
	 * Same rewrite as the XML upgrade, followed by the same user message as the DB downgrade.
	 */
	private boolean onDowngradeSecurityVersionForXML() {
		boolean isOK = false;
		int currentSecurityVersion = 1;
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
	 * Same row migration as the security upgrade, but stamps database version 5. Here the writable
	 * db is also closed directly, before the manager is closed.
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
				dbManager.updateDatabaseVersion(5);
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
	 * Only stamps version 5. Server entries in the XML are not touched.
	 */
	private boolean onUpgradeDatabaseVersionForXML() {
		boolean isOK = false;
		int currentDatabaseVersion = 5;
		try {
			setDatabaseVersion(Integer.toString(currentDatabaseVersion));
			isOK = true;
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return isOK;
	}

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
	 * Stamps the current version 5 on downgrade and shows the same message as the security
	 * downgrade.
	 */
	private boolean onDowngradeDatabaseVersionForDB() {
		DebugLog.log( "onDowngradeDatabaseVersion()");
		boolean isOK = false;
		GlobalValueDatabaseManager dbManager = new GlobalValueDatabaseManager(context, databaseName, null, databaseVersion);
		try {
			if (dbManager != null) {
				dbManager.updateDatabaseVersion(5);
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

}
