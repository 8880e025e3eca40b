/*
 * Keeps a persistent upload queue in SharedPreferences and builds FileItem objects for local
 * photos and videos on external storage. The queue is three parallel strings (original path, file
 * path, name), each holding entries that end in "--!--", so entry i in one string belongs with
 * entry i in the others. addUploadFile appends to all three, getUploadFileList splits them back
 * into FileItems, and the two deleteFromPreference overloads remove an entry by value or by
 * position. The queue methods are synchronized on this class, so their read-modify-write steps on
 * the three strings do not interleave with each other. Gallery methods classify files by
 * lower-cased extension against the photo and video tables in CommonResource.
 */
package com.zendavel.qfilehd.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class FileUploadController {
	/**
	 * Relative folders under the external storage root; each ends in "/" so getGalleryAllFileList
	 * can append child names directly. getGalleryPath hands out this same array.
	 */
	private static String[] defaultExternalPhotoPath = { "DCIM/", "Images/" };

	/**
	 * Appends one entry to each of the three strings and commits each edit separately; always
	 * returns true.
	 */
	public synchronized static boolean addUploadFile(FileItem item, Context ct) {
		SharedPreferences preferences = ct.getSharedPreferences("PreferencesUploadList", Context.MODE_PRIVATE);
		String path = preferences.getString("PreferencesUploadListPath", "");
		String content = preferences.getString("PreferencesUploadListContent", "");
		String name = preferences.getString("PreferencesUploadListName", "");

		// Entries are terminated, not separated, so "a--!--b--!--" splits into ["a","b"] because
		// split drops the trailing empty piece. A value must not contain "--!--", or split would
		// shift the three lists out of line.
		path = path + item.getOriginalPath() + "--!--";
		content = content + item.getPath() + "--!--";
		name = name + item.getName() + "--!--";
		preferences.edit().putString("PreferencesUploadListContent", content).commit();
		preferences.edit().putString("PreferencesUploadListPath", path).commit();
		preferences.edit().putString("PreferencesUploadListName", name).commit();

		return true;
	}

	/**
	 * Builds, but does not create, a ".jpg" File in QfileHD/tmp. Its name is the current time in
	 * "yyyy-MM-dd hh.mm.ss" form. Returns null unless the QfileHD folders could be made for this
	 * session.
	 */
	public static File getCameraUploadFile(Session session, Context ct) {
		File destFile = null;
		try {
			if (createDefaultUploadExternalSystemDictories(session)) {
				File root = new File(Environment.getExternalStorageDirectory() + "/QfileHD/tmp");
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh.mm.ss", Locale.TAIWAN);
				Date curDate = new Date();
				String destPath = formatter.format(curDate) + ".jpg";
				Log.e("destPath", destPath);
				destFile = new File(root, destPath);
				DebugLog.log("getCameraUploadFilephotoUploadFile.getAbsolutePath(): " + destFile.getAbsolutePath() + " photoUploadFile.getPath(): " + destFile.getPath());
			}
		} catch (Exception e) {
			DebugLog.log(e);
			destFile = null;
		}
		return destFile;
	}

	/**
	 * Same as getCameraUploadFile with an ".mp4" name, but without a catch, so exceptions reach
	 * the caller.
	 */
	public static File getVideoCameraUploadFile(Session session, Context ct) {
		File destFile = null;
		if (createDefaultUploadExternalSystemDictories(session)) {
			File root = new File(Environment.getExternalStorageDirectory() + "/QfileHD/tmp");
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh.mm.ss", Locale.TAIWAN);
			Date curDate = new Date();
			String destPath = formatter.format(curDate) + ".mp4";
			DebugLog.log("destPath: " + destPath);
			destFile = new File(root, destPath);
			DebugLog.log("getVideoCameraUploadFilephotoUploadFile.getAbsolutePath(): " + destFile.getAbsolutePath() + " photoUploadFile.getPath(): " + destFile.getPath());
		}
		return destFile;
	}

	/**
	 * True only when session is non-null, "QfileHD/" exists or is created, and
	 * FileController.mkdir reports success for "QfileHD/<serverName>/".
	 */
	public synchronized static boolean createDefaultUploadExternalSystemDictories(Session session) {
		boolean isDictoriesExist = false;
		if (session != null) {
			DebugLog.log("session host: " + session.getServerHost());
			if (FileController.isFileExist("QfileHD/") || FileController.mkdir("QfileHD/")) {
				if (FileController.mkdir("QfileHD/" + session.getServerName() + "/")) {
					isDictoriesExist = true;
				}
			}
		}
		return isDictoriesExist;
	}

	/**
	 * Returns null, not an empty list, when the content string is empty. Otherwise it pairs the
	 * pieces of the three strings by index. Extension and type stay empty, and the size comes from
	 * File.length(), which is 0 for a missing file.
	 */
	public synchronized static ArrayList<FileItem> getUploadFileList(Context ct) {
		int i;
		String[] content_temp_array, path_temp_array, name_temp_array;
		ArrayList<FileItem> uploadFileList = new ArrayList<FileItem>();
		SharedPreferences preferences = ct.getSharedPreferences("PreferencesUploadList", Context.MODE_PRIVATE);
		String content = preferences.getString("PreferencesUploadListContent", "");
		String path = preferences.getString("PreferencesUploadListPath", "");
		String name = preferences.getString("PreferencesUploadListName", "");

		if (content.equals("")) {
			return null;
		}

		content_temp_array = content.split("--!--");
		path_temp_array = path.split("--!--");
		name_temp_array = name.split("--!--");

		String extention = "";
		String type = "";
		int blankCount = 0;

		// Blank pieces are skipped. blankCount keeps i - blankCount equal to the index of the item
		// just added: with content ["", "x"], i=1 and blankCount=1, so setSize hits element 0.
		for (i = 0; i < content_temp_array.length; i++) {
			if (content_temp_array[i].equals("")) {
				blankCount++;
			} else {
				// The name and path arrays are indexed by the content index, so they need at least
				// as many pieces as content.
				uploadFileList.add(new FileItem(name_temp_array[i], extention, type, content_temp_array[i], path_temp_array[i]));
				uploadFileList.get(i - blankCount).setSize(String.valueOf(new File(content_temp_array[i]).length()));
			}
		}
		return uploadFileList;
	}

	public synchronized static String[] getGalleryPath() {
		return defaultExternalPhotoPath;
	}

	/**
	 * Callers pass paths relative to external storage, such as "DCIM/".
	 */
	public synchronized static boolean checkGalleryExternalSystemDictories(String path) {
		boolean isDictoriesExist = false;
		if (FileController.isFileExist(path)) {
			isDictoriesExist = true;
		}
		return isDictoriesExist;
	}

	/**
	 * Returns null for a directory or for an extension found in neither the photo nor the video
	 * table.
	 */
	public static FileItem convertToMediaFileItem(String absoluteFilePath) {
		FileItem fileItem = null;
		File mediaFile = new File(absoluteFilePath);
		String type = "";
		String extention = "";
		if (!mediaFile.isDirectory()) { // file
			String fileName = mediaFile.getName();

			// 處理附檔名
			int dot_position = fileName.lastIndexOf('.');
			// An extension is taken only when the dot is neither the first nor the last character.
			// ".hidden" and "a." get none; "IMG.JPG" gives "jpg".
			if ((dot_position > 0) && (dot_position < (fileName.length() - 1))) {
				extention = fileName.substring(dot_position + 1).toLowerCase();

				DebugLog.log("local media file extention: " + extention);
			}
			// The photo table is checked first, so an extension listed in both tables counts as a
			// photo.
			if (CommonResource.PHOTO_TYPE_LIST.get(extention) != null) {
				DebugLog.log("local photo file type: " + type);
				type = CommonResource.PHOTO_TYPE_LIST.get(extention);
				fileItem = new FileItem(fileName, extention, type, mediaFile.getAbsolutePath(), mediaFile.getParent());
			} else if (CommonResource.VIDEO_TYPE_LIST.get(extention) != null) {
				DebugLog.log("local video file type: " + type);
				type = CommonResource.VIDEO_TYPE_LIST.get(extention);
				fileItem = new FileItem(fileName, extention, type, mediaFile.getAbsolutePath(), mediaFile.getParent());
			}

		}
		return fileItem;
	}

	/**
	 * Walks the folder recursively, skipping ".thumbnails" folders. path is relative and ends in
	 * "/". Returns null when the folder does not exist.
	 */
	public static ArrayList<FileItem> getGalleryAllFileList(String path) {
		ArrayList<FileItem> photoFileList = new ArrayList<FileItem>();

		if (checkGalleryExternalSystemDictories(path)) {
			File file = Environment.getExternalStorageDirectory();
			File folder = new File(file, path);
			String fileName = "";
			String type = "";
			String extention = "";
			for (File photoFile : folder.listFiles()) {
				if (!photoFile.isDirectory()) { // file
					fileName = photoFile.getName();
					DebugLog.log("local photo file name: " + photoFile.getName());
				} else { // directory
					if (!photoFile.getName().equals(".thumbnails")) {
						DebugLog.log("local photo file name: " + photoFile.getName());
						DebugLog.log("local photo file type: " + type);
						// The child path is built as path + name + "/", so the recursive call
						// checks and resolves the same relative form.
						photoFileList.addAll(getGalleryAllFileList(path + photoFile.getName() + "/"));
					}
					continue;
				}

				// 處理附檔名
				int dot_position = fileName.lastIndexOf('.');
				if ((dot_position > 0) && (dot_position < (fileName.length() - 1))) {
					extention = fileName.substring(dot_position + 1).toLowerCase();

					DebugLog.log("local photo file extention: " + extention);
				}
				if (CommonResource.PHOTO_TYPE_LIST.get(extention) != null) {
					DebugLog.log("local photo file type:" + type);
					type = CommonResource.PHOTO_TYPE_LIST.get(extention);
					// Unlike convertToMediaFileItem, the parent path passed here ends in "/".
					photoFileList.add(new FileItem(fileName, extention, type, folder.getAbsolutePath() + "/" + fileName, folder.getAbsolutePath() + "/"));
					DebugLog.log("add local photo file: " + folder.getAbsolutePath() + "/" + fileName);
				} else if (CommonResource.VIDEO_TYPE_LIST.get(extention) != null) {
					DebugLog.log("local photo file type: " + type);
					type = CommonResource.VIDEO_TYPE_LIST.get(extention);
					photoFileList.add(new FileItem(fileName, extention, type, folder.getAbsolutePath() + "/" + fileName, folder.getAbsolutePath() + "/"));
					DebugLog.log("add local video file: " + folder.getAbsolutePath() + "/" + fileName);
				}

			}
		} else {
			return null;
		}

		return photoFileList;
	}

	/**
	 * Same classification as convertToMediaFileItem, done only when FileController.isPathFileExist
	 * accepts the path.
	 */
	public static FileItem getGalleryMediaFileItem(String path) {
		FileItem fileItem = null;
		if (FileController.isPathFileExist(path)) {
			// check file or folder
			File file;
			file = new File(path);
			String fileName = "";
			String type = "";
			String extention = "";
			if (!file.isDirectory()) { // file
				fileName = file.getName();
				DebugLog.log("local media file name: " + file.getName());

				// 處理附檔名
				int dot_position = fileName.lastIndexOf('.');
				if ((dot_position > 0) && (dot_position < (fileName.length() - 1))) {
					extention = fileName.substring(dot_position + 1).toLowerCase();
					DebugLog.log("local media file extention: " + extention);
				}
				if (CommonResource.PHOTO_TYPE_LIST.get(extention) != null) {
					type = CommonResource.PHOTO_TYPE_LIST.get(extention);
					fileItem = new FileItem(fileName, extention, type, file.getAbsolutePath(), file.getParent());
					DebugLog.log("local photo file type: " + type);
					DebugLog.log("add local photo file: " + file.getAbsolutePath());
				} else if (CommonResource.VIDEO_TYPE_LIST.get(extention) != null) {
					type = CommonResource.VIDEO_TYPE_LIST.get(extention);
					fileItem = new FileItem(fileName, extention, type, file.getAbsolutePath(), file.getParent());
					DebugLog.log("local video file type: " + type);
					DebugLog.log("add local video file: " + file.getAbsolutePath());
				}

			}
		}
		return fileItem;
	}

	/**
	 * Accepts any existing file and gives it a broad category. The extension is the text after the
	 * last dot, or the whole name when there is no dot (lastIndexOf gives -1, +1 gives 0). It is
	 * not lower-cased, so "song.MP3" is looked up as "MP3".
	 */
	public static FileItem getPickFile(File mFile) {
		FileItem item = null;
		String type = "";
		if (mFile.exists()) {
			DebugLog.log("local photo file type: " + type);
			type = filterType(mFile.getName().substring(mFile.getName().lastIndexOf(".") + 1));
			item = new FileItem(mFile.getName(), mFile.getName().substring(mFile.getName().lastIndexOf(".") + 1), type, mFile.getAbsolutePath(), mFile.getParent());
			DebugLog.log("add local photo file: " + mFile.getAbsolutePath() + "/" + mFile.getName());
		}
		return item;
	}

	/**
	 * Checks audio, then video, image and document; the first match wins, and "" means no match.
	 */
	private static String filterType(String extension) {
		String mFileType = "";
		if (CommonResource.AUDIO_TYPE_LIST.get(extension) != null) {
			mFileType = "audio";
		} else if (CommonResource.VIDEO_TYPE_LIST.get(extension) != null) {
			mFileType = "video";
		} else if (CommonResource.PHOTO_TYPE_LIST.get(extension) != null) {
			mFileType = "image";
		} else if (CommonResource.DOCUMENT_TYPE_LIST.get(extension) != null) {
			mFileType = "document";
		}
		return mFileType;
	}

	/**
	 * Removes the first match of each value plus separator from its own string, independently. The
	 * three values should come from the same entry, or the lists fall out of line.
	 */
	public synchronized static void deleteFromPreference(Context ct, String name, String content, String path) {
		String list_path, list_content, list_name;
		SharedPreferences preferences = ct.getSharedPreferences("PreferencesUploadList", Context.MODE_PRIVATE);
		list_path = preferences.getString("PreferencesUploadListPath", "");
		list_content = preferences.getString("PreferencesUploadListContent", "");
		list_name = preferences.getString("PreferencesUploadListName", "");

		// entries are matched literally, not as regular expressions
		list_path = list_path.replaceFirst(Pattern.quote(path + "--!--"), "");
		list_content = list_content.toString().replaceFirst(Pattern.quote(content.toString() + "--!--"), "");
		list_name = list_name.replaceFirst(Pattern.quote(name + "--!--"), "");

		preferences.edit().putString("PreferencesUploadListPath", list_path).commit();
		preferences.edit().putString("PreferencesUploadListContent", list_content).commit();
		preferences.edit().putString("PreferencesUploadListName", list_name).commit();

	}

	/**
	 * position counts entries after blank pieces are dropped. Example: "a--!--b--!--c--!--" with
	 * position 1 becomes "a--!--c--!--".
	 */
	public synchronized static void deleteFromPreference(Context ct, int position) {
		String list_path, list_content, list_name;
		SharedPreferences preferences = ct.getSharedPreferences("PreferencesUploadList", Context.MODE_PRIVATE);
		list_path = preferences.getString("PreferencesUploadListPath", "");
		list_content = preferences.getString("PreferencesUploadListContent", "");
		list_name = preferences.getString("PreferencesUploadListName", "");

		String[] path = list_path.split("--!--");
		String[] content = list_content.split("--!--");
		String[] name = list_name.split("--!--");
		list_path = "";
		list_content = "";
		list_name = "";

		// A blank path piece is removed at the same index from all three arrays, which keeps them
		// aligned.
		for (int i = 0; i < path.length; i++) {
			if (path[i].equals("")) {
				path = FileUploadController.removeString(path, i);
				content = FileUploadController.removeString(content, i);
				name = FileUploadController.removeString(name, i);
			}
		}
		// The shortest array bounds the rebuild. A position at or past it marks nothing, but the
		// strings are still rewritten.
		int min_length = Math.min(Math.min(path.length, content.length), name.length);
		if (position < min_length) {
			path[position] = "";
			content[position] = "";
			name[position] = "";
		}
		// The marked slot has an empty path, so it is left out. Every kept entry gets its
		// separator back.
		for (int i = 0; i < min_length; i++) {
			if (!path[i].equals("")) {
				list_path = list_path + path[i] + "--!--";
				list_content = list_content + content[i] + "--!--";
				list_name = list_name + name[i] + "--!--";
			}
		}
		preferences.edit().putString("PreferencesUploadListPath", list_path).commit();
		preferences.edit().putString("PreferencesUploadListContent", list_content).commit();
		preferences.edit().putString("PreferencesUploadListName", list_name).commit();

	}

	/**
	 * Returns a copy one element shorter without target[position]; for example ["a","b","c"] at 1
	 * gives ["a","c"]. position must be within 0..length-1, or writing past the shorter copy
	 * throws.
	 */
	private static String[] removeString(String[] target, int position) {
		int count = 0;
		String[] backString = new String[target.length - 1];
		for (int i = 0; i < target.length; i++) {
			if (position > i) {
				backString[count] = target[i];
				count++;
			} else if (position == i) {
				continue;
			} else {
				backString[count] = target[i];
				count++;
			}
		}
		return backString;
	}
}
