/*
 * Walks an XML pull parser once and fills a MimeTypes table from its type elements.
 */
package org.talraren.filemanager.util;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the mime table of res/xml/mimetypes.xml: a MimeTypes element holding
 * &lt;type extension=".mp3" mimetype="audio/mpeg" /&gt; elements.
 */
public class MimeTypeParser {

	public static final String TAG_TYPE = "type";
	public static final String ATTR_EXTENSION = "extension";
	public static final String ATTR_MIMETYPE = "mimetype";

	public MimeTypeParser() {
	}

	/**
	 * Every type element with both attributes is added; a later element for the same extension
	 * replaces the earlier one.
	 */
	public MimeTypes fromXmlResource(XmlResourceParser in) throws XmlPullParserException, IOException {
		MimeTypes mimeTypes = new MimeTypes();
		// Starts from the parser's current event, so the parser must be at the document start for
		// every element to be seen.
		int eventType = in.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// Any element named type counts, at any depth; the element name must match in exact
			// case.
			if (eventType == XmlPullParser.START_TAG && TAG_TYPE.equals(in.getName())) {
				String extension = in.getAttributeValue(null, ATTR_EXTENSION);
				String mimetype = in.getAttributeValue(null, ATTR_MIMETYPE);
				if (extension != null && mimetype != null) {
					mimeTypes.put(extension, mimetype);
				}
			}
			eventType = in.next();
		}
		return mimeTypes;
	}
}
