/*
 * Queries a NAS over its CGI interface for system settings and reads values out of the XML it
 * returns. getIsForceSsl builds a sys_setting request from the session's scheme, host, port and
 * sid, and fetches it. It checks the authPassed tag and only then hands the parsed document to
 * parseForceSsl. parseForceSsl and parseFirmwareVersion each walk a fixed element path, taking the
 * first match at every level, and fall back to false or an empty string when a step is absent.
 */
package com.zendavel.qfilehd.controller;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.CommonFunctions;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.util.HttpRequestHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SystemController {
	/**
	 * Returns true only when the server answers, reports authPassed as 1 and its SSLForce value is
	 * exactly "1". An empty or null response, failed authentication or any exception yields false.
	 * For example, authPassed "0" skips parsing, and authPassed "yes" makes parseInt throw, which
	 * the catch turns into false.
	 */
	public static boolean getIsForceSsl(Session suser)
    {
        boolean result = false;
        try
        {
            // The URL is plain concatenation with nothing inserted between the session parts, so
            // getSSL, getServerHost and getPort must already carry whatever separators the URL
            // needs.
            String medourl = suser.getSSL() + suser.getServerHost() +
                    suser.getPort() + "/cgi-bin/" +
                    "sys/sysRequest.cgi?subfunc=sys_setting&sid=" + suser.getSid();

            DebugLog.log("httpURL: " + medourl);

            String response = HttpRequestHelper.get(medourl, suser);

            if (response != null && response.length() > 0)
            {
                DebugLog.log("response: " + response);
                CommonFunctions cf = new CommonFunctions(response.toString());
                String authPassed = cf.getTagValue("authPassed");

                // Settings are read only from a reply that reports authPassed as 1; a missing tag
                // leaves the result false.
                if (authPassed != null && Integer.parseInt(authPassed) == 1)
                {
                    result = SystemController.parseForceSsl(cf.getDoc());
                }
            }
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }

        return result;
    }
	
	/**
	 * Returns the trimmed text of the first version element inside the first firmware element, or
	 * an empty string when the document, either element or its text is missing. For example, a
	 * version holding " 1.0 " gives "1.0".
	 */
	public static String parseFirmwareVersion(Document doc)
    {
        String result = "";

        if (doc != null)
        {
            // Normalizing merges adjacent text nodes, so the first child read below holds the
            // whole text rather than a fragment.
            doc.getDocumentElement().normalize();
            DebugLog.log("Xml document root: " + doc.getDocumentElement().getNodeName());
            NodeList firmwareNodeList = doc.getElementsByTagName("firmware");

            if (firmwareNodeList != null)
            {
                // getElementsByTagName searches all descendants, so the first firmware element
                // anywhere in the tree is used; item(0) gives null on an empty list, which the
                // check below catches.
                Element firmwareElement = (Element)firmwareNodeList.item(0);

                if (firmwareElement != null && firmwareElement.hasChildNodes() == true)
                {
                    NodeList firmwareVersionNodeList = firmwareElement.getElementsByTagName("version");

                    if (firmwareVersionNodeList != null)
                    {
                        Element firmwareVersionElement = (Element)firmwareVersionNodeList.item(0);

                        if (firmwareVersionElement != null)
                        {
                            NodeList firmwareVersion = firmwareVersionElement.getChildNodes();

                            if (firmwareVersion != null && firmwareVersion.item(0) != null)
                            {
                                // Only the first child node is read; if version begins with a
                                // child element rather than text, getNodeValue returns null and
                                // the result becomes empty.
                                result = firmwareVersion.item(0).getNodeValue();
                                DebugLog.log("Firmware Version: " + result);

                                if (result != null)
                                {
                                    result = result.trim();
                                }
                                else {
                                    result = "";
                                }
                            }
                            else
                            {
                                DebugLog.log("versionNodeList or versionNodeList.item(0) is null! wth!?");
                            }
                        }
                        else
                        {
                            DebugLog.log("versionNode is null! wth!?");
                        }
                    }
                    else
                    {
                        DebugLog.log("versionNodeList is null! wth!?");
                    }
                }
            }
        }
        else
        {
            DebugLog.log("doc is null! wth!?");
        }

        return result;
    }
	
	/**
	 * Follows func, ownContent, system and SSLForce, taking the first match of each at any depth
	 * below the previous one. Returns true only when SSLForce's first child has the exact value
	 * "1". The value isn't trimmed, so " 1" gives false, as does "true".
	 */
	public static boolean parseForceSsl(Document doc)
    {
        boolean result = false;

        if (doc != null)
        {
            doc.getDocumentElement().normalize();
            DebugLog.log("Xml document root: " + doc.getDocumentElement().getNodeName());
            NodeList funcNodeList = doc.getElementsByTagName("func");

            if (funcNodeList != null)
            {
                Element funcElement = (Element) funcNodeList.item(0);

                if (funcElement != null && funcElement.hasChildNodes() == true)
                {
                    NodeList ownContentNodeList = funcElement.getElementsByTagName("ownContent");

                    if (ownContentNodeList != null)
                    {
                        Element ownContentElement = (Element) ownContentNodeList.item(0);

                        if (ownContentElement != null && ownContentElement.hasChildNodes() == true)
                        {
                            NodeList systemNodeList = ownContentElement.getElementsByTagName("system");

                            if (systemNodeList != null)
                            {
                                Element systemElement = (Element) systemNodeList.item(0);

                                if (systemElement != null && systemElement.hasChildNodes() == true)
                                {
                                    NodeList SSLForceNodeList = systemElement.getElementsByTagName("SSLForce");

                                    if (SSLForceNodeList != null)
                                    {
                                        Element SSLForceElement = (Element) SSLForceNodeList.item(0);

                                        if (SSLForceElement != null)
                                        {
                                            NodeList sslForceNodeList = SSLForceElement.getChildNodes();

                                            if (sslForceNodeList != null && sslForceNodeList.item(0) != null)
                                            {
                                                String sslForce = sslForceNodeList.item(0).getNodeValue();

                                                if (sslForce != null)
                                                {
                                                    DebugLog.log("sslForce: " + sslForce);
                                                    // An exact comparison: only "1" enables forced SSL;
                                                    // "0", "" or any other text leaves the result false.
                                                    result = sslForce.equals(("1"));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else
                            {
                                DebugLog.log("systemNodeList or versionNodeList.item(0) is null! wth!?");
                            }
                        }
                        else
                        {
                            DebugLog.log("ownContentElement is null! wth!?");
                        }
                    }
                    else
                    {
                        DebugLog.log("ownContentNodeList is null! wth!?");
                    }
                }
            }
        }
        else
        {
            DebugLog.log("doc is null! wth!?");
        }

        return result;
    }
}
