/*
 * Maps file extensions to MIME types without regard to case; MimeTypeParser fills it, and the
 * browser and scanner read it.
 */
package org.talraren.filemanager.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The extension to MIME type table read from res/xml/mimetypes.xml by MimeTypeParser.
 */
public class MimeTypes {

	/**
	 * Keys are lower-case extensions with their dot, e.g. ".mp3".
	 */
	private Map<String, String> mMimeTypes = new HashMap<String, String>();

	void put(String extension, String mimeType) {
		// Keys are lower-cased here and again at lookup, so case never matters. An extension
		// stored without its dot is never found, because lookups always include the dot.
		mMimeTypes.put(extension.toLowerCase(), mimeType);
	}

	/**
	 * The type for the extension of the file name, in any case: "Song.MP3" gives "audio/mpeg". A
	 * name whose extension is not in the table, or that has none, gives the wildcard type that any
	 * viewer accepts.
	 */
	public String getMimeType(String filename) {
		String extension = FileUtils.getExtension(filename);
		String mimetype = null;
		if (extension != null && extension.length() > 0) {
			mimetype = mMimeTypes.get(extension.toLowerCase());
		}
		if (mimetype == null) {
			mimetype = "*/*";
		}
		return mimetype;
	}
}
