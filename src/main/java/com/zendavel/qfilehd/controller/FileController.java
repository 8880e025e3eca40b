/*
 * Collects static helpers for three storage areas: external storage, with paths given relative to
 * its root; the cache directory; and the app's private files through Context. The cache read and
 * write put files in a subfolder named by the SHA-256 hex of the server ID and fall back to the
 * cache root when that folder can't be made, so both must be given the same server to reach the
 * same file. The private-file read and write form a pair that stores text as bytes and decodes it
 * as UTF-8. xmltoStr turns a DOM tree into an XML string by walking it with dealNode.
 */
package com.zendavel.qfilehd.controller;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import com.zendavel.common.util.HashUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.component.Server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLEncoder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class FileController
{
	/**
	 * True only when the state equals MEDIA_MOUNTED; a read-only mount is a separate state and
	 * counts as not mounted.
	 */
	public static boolean checkExternalStorageMount() {
		boolean result = true;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			result = false;
		}
		return result;
	}

	/**
	 * Writes a UTF-8 standalone declaration and then the tree from the document element; only
	 * exceptions raised outside dealNode reach the RuntimeException, because dealNode logs its
	 * own.
	 */
	public static String xmltoStr(Document doc) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			Element root = doc.getDocumentElement();
			FileController.dealNode(root, serializer);
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes one node recursively: a text node as text, and any other node as a tag carrying its
	 * value, attributes and children.
	 */
	private static void dealNode(Node node, XmlSerializer serializer) {
		try {
			if (node.getNodeType() == Node.TEXT_NODE) {
				serializer.text(node.getNodeValue());
			} else {
				serializer.startTag("", node.getNodeName());
				String text = node.getNodeValue();
				if (text != null)
					serializer.text(text);
				// DOM gives elements a non-null attribute map, so for them the attributes, then
				// the children, then the end tag are written; attributes must come first because
				// XmlSerializer accepts attribute() only right after startTag.
				NamedNodeMap map = node.getAttributes();
				if (map != null) {
					int attrSize = map.getLength();
					for (int i = 0; i < attrSize; i++) {
						Node attributeNode = map.item(i);
						String name = attributeNode.getNodeName();
						String value = attributeNode.getNodeValue();
						serializer.attribute("", name, value);
					}
					NodeList childs = node.getChildNodes();
					int nodeSize = childs.getLength();
					for (int i = 0; i < nodeSize; i++) {
						Node childNode = childs.item(i);
						FileController.dealNode(childNode, serializer);
					}
					serializer.endTag("", node.getNodeName());
				}
			}
		} catch (IllegalArgumentException e) {
			// The error is logged and this node is abandoned, while the caller goes on with the
			// remaining siblings.
			DebugLog.log(e);
		} catch (IllegalStateException e) {
			DebugLog.log(e);
		} catch (IOException e) {
			DebugLog.log(e);
		}
	}

	/**
	 * filePath is resolved against the external storage root; isPathFileExist uses a path as
	 * given.
	 */
	public static boolean isFileExist(String filePath) {
		File root = Environment.getExternalStorageDirectory();
		File file = new File(root, filePath);
		return file.exists();
	}

	public static boolean isPathFileExist(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}

	/**
	 * Creates one level only, because mkdir does not make parents; false comes back only when an
	 * exception is thrown, since mkdir's own result is not checked.
	 */
	public static boolean mkdir(String dirname) {
		boolean created = true;
		File root = Environment.getExternalStorageDirectory();
		File file = new File(root, dirname);
		try {
			if (file.exists() == false) {
				file.mkdir();
			}
		} catch (Exception e) {
			DebugLog.log(e);
			created = false;
		}
		return created;
	}

	public static String getTempDirectory() {
		// Same folder that createTempDirectory makes.
		return Environment.getExternalStorageDirectory().getPath() + "/QfileHD/tmp";
	}

	/**
	 * A single-level mkdir succeeds only if QfileHD already exists under external storage.
	 */
	public static boolean createTempDirectory() {
		String tempDirectoryPath = "QfileHD/tmp/";
		File root = Environment.getExternalStorageDirectory();
		File file = new File(root, tempDirectoryPath);
		if (file.exists()) {
			return true;
		} else {
			File mkdirs = new File(root, tempDirectoryPath);
			return mkdirs.mkdir();
		}
	}

	/**
	 * destPath is relative to the external storage root while sourceFile is used as given; an
	 * existing destination is overwritten.
	 */
	public static boolean copyFile(String destPath, File sourceFile) {
		File root = Environment.getExternalStorageDirectory();
		try {
			File destFile = new File(root, destPath);

			InputStream in = new FileInputStream(sourceFile);
			OutputStream out = new FileOutputStream(destFile);
			// Transfer bytes from in to out
			byte[] buf = new byte[8192];
			int len;
			// read returns -1 at the end of the stream, which ends the loop; each pass writes only
			// the len bytes actually read.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return true;
		}

		catch (FileNotFoundException ex) {
			DebugLog.log("File Not Found Exception: " + ex.toString());
		} catch (IOException e) {
			DebugLog.log("IO Exception: " + e.toString());
		}

		return false;
	}

	/**
	 * Returns true if anything already exists under that name; otherwise it tries a single-level
	 * mkdir and returns its result.
	 */
	public static boolean checkDirectory(File root, String folderName) {
		File file = new File(root, folderName);
		if (file.exists()) {
			return true;
		} else {
			File mkdirs = new File(root, folderName);
			return mkdirs.mkdir();
		}
	}

	public static String read(Server server, String filename, Context context) {
		// URLEncoder turns spaces into +, which is then replaced so that a space becomes %20; for
		// example, "a b/c" becomes "a%20b%2Fc".
		String name = URLEncoder.encode(filename).replace("+", "%20");

		File root = context.getCacheDir();

		String nasFolderName = "";
		if (server != null && !server.getID().isEmpty()) {
			String newFolderName = HashUtil.computeSha256HexString(server.getID());
			nasFolderName = "/" + newFolderName;
			// If the per-server folder can't be created, the file is looked up directly under the
			// cache root.
			if (!FileController.checkDirectory(root, newFolderName + "/")) {
				nasFolderName = "";
			}
		}

		File file = new File(root.getAbsolutePath() + nasFolderName + "/" + name);

		// A missing file or a directory with that name yields "", the same as a read error.
		if (file.isDirectory() || !file.exists())
			return "";

		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			while ((line = br.readLine()) != null) {
				// Every line, including the last, is followed by the system line separator.
				sb.append(line).append(System.getProperty("line.separator"));
			}
		} catch (FileNotFoundException fileNotFoundException) {
			DebugLog.log(fileNotFoundException);
			return "";
		} catch (IOException ioe) {
			DebugLog.log(ioe);
			return "";
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				DebugLog.log(e);
			}
		}
		return sb.toString();
	}

	public static boolean write(Server server, String filename, String message, Context context) {
		File root = context.getCacheDir();
		// Slashes become dashes so the name stays within one folder; for example, "a/b.xml" is
		// written as "a-b.xml".
		filename = filename.replace("/", "-");

		String nasFolderName = "";
		if (server != null && !server.getID().isEmpty()) {
			String newFolderName = HashUtil.computeSha256HexString(server.getID());
			nasFolderName = newFolderName + "/";
			if (!FileController.checkDirectory(root, newFolderName + "/")) {
				nasFolderName = "";
			}
		}

		// When the cache directory is not writable, nothing is written and the final check returns
		// false.
		if (root.canWrite()) {
			try {
				File file = new File(root, nasFolderName + filename);
				DebugLog.log("file path: " + file.getAbsolutePath());
				FileWriter fileWriter = new FileWriter(file);
				BufferedWriter out = new BufferedWriter(fileWriter);
				out.write(message);
				out.flush();
				out.close();
			} catch (IOException e) {
				DebugLog.log(e);
				return false;
			}
		}

		return root.canWrite();
	}

	public static boolean isFileExist(Context context, String filename) {
		boolean value = true;
		try {
			// Opening the file is the existence test, and FileNotFoundException means the file is
			// absent.
			context.openFileInput(filename);
		} catch (FileNotFoundException e) {
			DebugLog.log(e);
			value = false;
		}
		return value;
	}

	public static String read(Context context, String filename) {
		FileInputStream inStream = null;
		try {
			inStream = context.openFileInput(filename);
		} catch (FileNotFoundException e) {
			DebugLog.log(e);
			return "";
		}
		StringBuffer sb = new StringBuffer();
		int c = -1;
		try {
			// Bytes are collected one char each, then re-decoded as UTF-8
			while ((c = inStream.read()) != -1) {
				sb.append((char) c);
			}
			inStream.close();
			String strValue = sb.toString();
			// ISO-8859-1 maps each char from 0 to 255 back to the same byte, so stored bytes C3 A9
			// become chars U+00C3 U+00A9, then bytes C3 A9 again, which UTF-8 decodes to é.
			return new String(strValue.getBytes("ISO-8859-1"), "UTF-8");
		} catch (FileNotFoundException e) {
			DebugLog.log(e);
			return "";
		} catch (IOException e) {
			DebugLog.log(e);
			return "";
		}
	}

	public static boolean write(Context context, String filename, String xmlstr) {
		boolean result = false;
		try {
			// MODE_PRIVATE replaces any existing content of the file.
			FileOutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE);
			// getBytes() uses the platform default charset, which is UTF-8 on Android and matches
			// what read decodes.
			os.write(xmlstr.getBytes());
			os.flush();
			os.close();
			result = true;
		} catch (FileNotFoundException e) {
			return result;
		} catch (IOException e) {
			return result;
		}
		return result;
	}

	/**
	 * Deletes a file of the app's private storage (the one read and written above).
	 */
	public static boolean deleteFile(Context context, String filename) {
		// Returns true only when the file was actually deleted.
		return context.deleteFile(filename);
	}

}
