package com.zendavel.common.qtshttpapi.loginmanager;

import com.zendavel.common.sqldatabase.util.DatabaseUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.shareserverinfo.ShareServerProfileCallback;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerController implements ShareServerProfileCallback {

/**
 * Builds a Server from a stored server XML node. Values missing from the node keep their defaults.
 */
private Server getServerInfoFromNode(Node serverNode) {
    // The defaults that are neither empty nor zero are WebDavPort "80", systemPort "8080",
    // systemSSLPort "443", webPort 80, webSSLPort 8081, both user input ports "-1", and
    // useAutoPort true.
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
    // enableQsync is never read from the node, so every Server built here gets false.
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

    // This records whether unknownDomainIP came from the node, so the fallback after the loop
    // applies only when it did not.
    boolean unknownDomainIP = false;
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
    // Any exception thrown while walking the children ends the loop at that element. One example
    // is a NumberFormatException from Integer.parseInt on "80a" or "3000000000". Elements already
    // read keep their values and the rest keep their defaults. A Server is still built and
    // returned below.
    try {
        // A node that is not an element skips parsing entirely and yields a Server with every
        // default.
        if (serverNode.getNodeType() == Node.ELEMENT_NODE) {
            NodeList nodeList = serverNode.getChildNodes();
            // Children are matched by exact, case-sensitive tag name and may come in any order.
            // Tags not listed are ignored. If a tag repeats, the last occurrence with non-empty
            // text wins.
            for (int j = 0; j < nodeList.getLength(); j++) {

                // Each branch reads only the first child's value, so the text must be a single
                // text node. An element whose value is empty leaves the default in place.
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
                            // The password is the only text value kept untrimmed, so leading or
                            // trailing spaces reach passwordDecode unchanged.
                            password = nodeList.item(j).getFirstChild().getNodeValue();
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("autoLogin")) {
                    // The "autoLogin" tag fills rememberPassword.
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
                    // The "localip" tag fills local_ips, which also decides unknownDomainIP after
                    // the loop when no unknownDomainIP tag is stored.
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
                            SongCacheNumberTemp = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                        if (SongCacheNumberTemp != null && !SongCacheNumberTemp.equals("")) {
                            // Integer.parseInt takes an optional sign but no spaces, which the
                            // trim above removes; " 20 " becomes 20.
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
                    // The tag is "AlreadyTryAddressList", which differs from the variable name.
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
                            HttpPortTemp = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                        if (HttpPortTemp != null && !HttpPortTemp.equals("")) {
                            LastConnectType = Integer.parseInt(HttpPortTemp);
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("RememberLoginFirstPriority")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            String isRemember = nodeList.item(j).getFirstChild().getNodeValue().trim();
                            if (isRemember != null && !isRemember.equals("")) {
                                // Only the exact string "1" means true. Any other non-empty value,
                                // such as "true" or "0", gives false.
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
                                // useAutoPort starts as true, so only a stored value other than
                                // "1" turns it off; a missing tag leaves it on.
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
                    // The "userInputPortMode" tag fills hostUseInputPortMode.
                    if (nodeList.item(j).hasChildNodes()) {
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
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
                            String unknownIP = nodeList.item(j).getFirstChild().getNodeValue().trim();
                            if (unknownIP != null && !unknownIP.equals("")) {
                                if (unknownIP.equals("1")) {
                                    unknownDomainIP = true;
                                } else {
                                    unknownDomainIP = false;
                                }
                                // Set for any non-empty value, "0" included, so a stored false is
                                // kept rather than recomputed from local_ips.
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
                    // This uses the same rule as the other text tags, folded into one condition: a
                    // missing or empty value leaves uniqueID as "".
                    if (nodeList.item(j).hasChildNodes() && nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                        uniqueID = nodeList.item(j).getFirstChild().getNodeValue().trim();
                    }
                } else if (nodeList.item(j).getNodeName().equals("webPort")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        // tempPortString starts empty for each webPort element, so an element with
                        // empty text keeps the default 80.
                        String tempPortString = "";
                        if (nodeList.item(j).getFirstChild().getNodeValue() != null && nodeList.item(j).getFirstChild().getNodeValue().length() != 0) {
                            tempPortString = nodeList.item(j).getFirstChild().getNodeValue().trim();
                        }
                        if (tempPortString != null && !tempPortString.equals("")) {
                            webPort = Integer.parseInt(tempPortString);
                        }
                    }
                } else if (nodeList.item(j).getNodeName().equals("webSSLPort")) {
                    if (nodeList.item(j).hasChildNodes()) {
                        // tempPortString starts empty for each webSSLPort element, so an element
                        // with empty text keeps the default 8081.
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
                    // The tag is "groupUID" with a lower-case g.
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
        // The error is only logged and not rethrown, so the caller gets a partly filled Server
        // rather than an exception.
        DebugLog.log(e);
    }

    // Arguments are positional, and songCacheNumber comes before loginRefresh here, unlike the
    // order the values are read. The password is decoded with the current security version even
    // when no password element was found and it is still empty.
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
    // The port is stored as the parsed int turned back into text, so leading zeros are dropped:
    // "0080" is stored as "80".
    newServer.setWebPort(String.valueOf(webPort));
    newServer.setWebSSLPort(String.valueOf(webSSLPort));
    newServer.setPairID(pairID);
    // macList is passed as the trimmed tag text, or "" when the tag is absent.
    newServer.setMacList(ConverStringToMacArrayList(macList));
    newServer.setGroupUID(GroupUID);
    // Without a stored flag, the domain IP counts as unknown when no local IPs are known
    if (hasUnknownDomainIpFlag == false) {
        // local_ips is empty when the localip tag is absent or had no text.
        if (local_ips.isEmpty()) {
            unknownDomainIP = true;
        } else {
            unknownDomainIP = false;
        }
    }
    // This runs after the fallback above, so it holds either the stored flag or the value derived
    // from local_ips.
    newServer.setUnknownDomainIP(unknownDomainIP);
    newServer.setOpeninUploadPath(openinUploadPath);
    newServer.setQtoken(qtoken);
    return newServer;
}
}
