/*
 * Reads the text of a named child element from an already parsed DOM node list.
 */
package com.zendavel.common.util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLParsingUtil {
	// Text of the first element named tagName in nodeList, or "" when there is none.
	public static String getNodeValuebyName(NodeList nodeList, String tagName) {
		// Only the entries of nodeList itself are scanned, not their descendants.
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			// The name must match exactly, including case; text and comment nodes are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(tagName)) {
				String value = node.getTextContent();
				// getTextContent joins the text of every descendant of the element.
				return value == null ? "" : value;
			}
		}
		return "";
	}
}
