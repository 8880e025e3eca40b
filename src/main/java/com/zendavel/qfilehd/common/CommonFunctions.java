/*
 * Parses one XML text into a DOM document at construction and answers tag lookups on it by name,
 * index and count. It also offers static helpers for file names and for returning to the login
 * screen.
 */
package com.zendavel.qfilehd.common;

import android.app.Activity;
import android.content.Intent;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;
import com.zendavel.qfilehd.common.component.Server;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads one XML answer of the NAS. The text is parsed once, in the constructor; a text that does
 * not parse leaves the document null, and every getter then answers as for a missing tag.
 */
public class CommonFunctions {
	private Document doc = null;

	public CommonFunctions(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource inStream = new InputSource();
			inStream.setCharacterStream(new StringReader(xml));
			// Any failure here, including a null or malformed text, is caught below, so the
			// constructor never throws.
			doc = db.parse(inStream);
		} catch (Exception e) {
			DebugLog.log(e);
			doc = null;
		}
	}

	public Document getDoc() {
		return doc;
	}

	/**
	 * Text of the first element with this tag name, anywhere in the document (CDATA included).
	 * Returns "" when there is no such element.
	 */
	public String getTagValue(String tag) {
		return getTagValueByIndex(tag, 0);
	}

	/**
	 * Text of the i-th element (0-based, document order) with this tag name, or "" when there are
	 * not that many.
	 */
	public String getTagValueByIndex(String tag, int i) {
		if (doc == null)
			return "";
		NodeList nodeList = doc.getElementsByTagName(tag);
		// An index at or past the count gives "": with two <name> elements, index 1 returns the
		// second one and index 2 returns "".
		if (i >= nodeList.getLength())
			return "";
		Node node = nodeList.item(i);
		// getTextContent joins the text of all descendants, so for <a>x<b>y</b></a> the value is
		// "xy".
		return node.getTextContent();
	}

	/**
	 * Number of elements with this tag name, anywhere in the document.
	 */
	public int getXMLNodeCount(String tag) {
		if (doc == null)
			return 0;
		// Counts matches at any depth, so nested elements with the tag are included.
		return doc.getElementsByTagName(tag).getLength();
	}

	/**
	 * A file or folder name is accepted when it holds more than blanks.
	 */
	public static boolean validateFileName(String name) {
		// "  " gives false and " a " gives true; this check and getRefinedFileName below trim the
		// same way.
		return name.trim().length() > 0;
	}

	/**
	 * The name as it is sent to the NAS: without leading and trailing blanks.
	 */
	public static String getRefinedFileName(String name) {
		return name.trim();
	}

	/**
	 * Returns to the login page (the login page on top, with the screens above it closed) with the
	 * server of the screen, and closes the screen.
	 */
	public static void backToLogin(Activity activity, Server server) {
		Intent intent = QFileLogin.createIntent(activity);
		intent.putExtra("server", server);
		activity.startActivity(intent);
		activity.finish();
	}
}
