/*
 * Lists one folder on its own thread and hands the result to a Handler on the thread that owns it.
 * run sorts the entries into subfolders, files and the given SD card folder, sorts each list, and
 * posts them once as a DirectoryContents. It then walks the files again to swap image icons for
 * decoded thumbnails, posting each changed item. The same IconifiedText objects go out in both
 * messages, so a receiver that keeps them in its rows sees the new icon after a redraw. The public
 * cancel flag is checked between entries and before each post, and a caller replaces a scan by
 * setting it and starting a new scanner.
 */
package org.talraren.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.zendavel.common.util.FileSizeConvert;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.util.MultiIconUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypes;

/**
 * Lists one folder off the UI thread. The handler gets message 500 with the DirectoryContents,
 * then message 502 with an IconifiedText each time an image file's icon is replaced by its
 * thumbnail. Setting cancel stops the scan; nothing more is posted after that.
 */
public class DirectoryScanner extends Thread {

	/**
	 * Target for the shorter side of a thumbnail; decodeThumbnail halves the image only while the
	 * result stays at or above this size.
	 */
	private static final int THUMBNAIL_SIZE = 64;

	private File currentDirectory;
	private Context context;
	private Handler handler;
	private MimeTypes mMimeTypes;
	private String mSdCardPath;
	private boolean mWritableOnly;
	private boolean mDirectoriesOnly;

	/**
	 * Set from another thread to stop this scan; it is checked before each entry, before the
	 * listing is posted and before each thumbnail post.
	 */
	public boolean cancel;

	/**
	 * sdCardPath is the absolute path of a subfolder to list apart in listSdCard (may be empty).
	 * writableOnly leaves out folders that can't be written; directoriesOnly leaves out files.
	 */
	public DirectoryScanner(File directory, Context context, Handler handler, MimeTypes mimetypes, String sdCardPath, boolean writableOnly, boolean directoriesOnly) {
		super("Directory Scanner");
		currentDirectory = directory;
		this.context = context;
		this.handler = handler;
		mMimeTypes = mimetypes;
		mSdCardPath = sdCardPath;
		mWritableOnly = writableOnly;
		mDirectoriesOnly = directoriesOnly;
	}

	@Override
	public void run() {
		DebugLog.log("Scanning directory " + currentDirectory);
		// listFiles gives null for a folder that is missing or can't be read; it lists as empty.
		File[] files = currentDirectory == null ? null : currentDirectory.listFiles();

		List<IconifiedText> listDir = new ArrayList<IconifiedText>();
		List<IconifiedText> listFile = new ArrayList<IconifiedText>();
		List<IconifiedText> listSdCard = new ArrayList<IconifiedText>();
		boolean noMedia = false;

		Drawable folderIcon = context.getResources().getDrawable(R.drawable.ico_folder);

		if (files != null) {
			for (File file : files) {
				if (cancel) {
					DebugLog.log("Scan aborted");
					return;
				}
				String fileName = file.getName();
				if (file.isDirectory()) {
					// The writable filter applies to folders only; files are listed whatever their
					// permissions.
					if (mWritableOnly && !file.canWrite()) {
						continue;
					}
					IconifiedText item = new IconifiedText(fileName, "", folderIcon, new Date(file.lastModified()), true, file.getAbsolutePath());
					// The absolute path is compared to sdCardPath as an exact string, with no case
					// folding, so only that one folder goes to listSdCard.
					if (file.getAbsolutePath().equals(mSdCardPath)) {
						listSdCard.add(item);
					} else {
						listDir.add(item);
					}
				} else {
					// The .nomedia check comes before the directoriesOnly skip, so a folder-only
					// scan still reports noMedia.
					if (fileName.equalsIgnoreCase(".nomedia")) {
						noMedia = true;
					}
					if (mDirectoriesOnly) {
						continue;
					}
					String extension = FileUtils.getExtension(fileName);
					// getExtension keeps the dot, so "photo.JPG" passes "JPG" to iconfilter, and a
					// name with no dot passes "".
					Drawable icon = MultiIconUtil.iconfilter(extension.length() > 0 ? extension.substring(1) : "", context);
					String size = FileSizeConvert.convertToStringRepresentation(file.length());
					listFile.add(new IconifiedText(fileName, size, icon, new Date(file.lastModified()), false, file.getAbsolutePath()));
				}
			}
		}

		Collections.sort(listDir);
		Collections.sort(listFile);
		Collections.sort(listSdCard);

		// A scan cancelled while sorting posts nothing, so a newer listing the owner already shows
		// is not replaced by this one.
		if (cancel) {
			return;
		}
		DirectoryContents contents = new DirectoryContents();
		contents.listDir = listDir;
		contents.listFile = listFile;
		contents.listSdCard = listSdCard;
		contents.noMedia = noMedia;

		Message msg = handler.obtainMessage(500);
		msg.obj = contents;
		msg.sendToTarget();

		// Thumbnails for the images, after the list is shown. Folders marked .nomedia keep the
		// plain icons.
		if (noMedia) {
			return;
		}
		for (IconifiedText item : listFile) {
			if (cancel) {
				return;
			}
			String mimeType = mMimeTypes == null ? null : mMimeTypes.getMimeType(item.getText());
			if (mimeType == null || !mimeType.startsWith("image/")) {
				continue;
			}
			Bitmap thumbnail = decodeThumbnail(item.getAbsolutePath());
			// cancel is checked again after the slow decode, so a thumbnail that finishes after
			// cancellation is neither set nor posted.
			if (thumbnail != null && !cancel) {
				item.setIcon(new BitmapDrawable(context.getResources(), thumbnail));
				Message iconMsg = handler.obtainMessage(502);
				iconMsg.obj = item;
				iconMsg.sendToTarget();
			}
		}
	}

	/**
	 * Decodes the image at about THUMBNAIL_SIZE pixels on its shorter side; null when it isn't an
	 * image that can be decoded.
	 */
	private Bitmap decodeThumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// A file the decoder can't read leaves the sizes at zero or below, and the method ends
		// here without the full decode.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		// The sample size doubles while one more halving still keeps the shorter side at or above
		// 64. A 1000 by 600 image goes 1, 2, 4, 8 (600/8 = 75) and stops there, since 600/16 = 37.
		// An image under 128 on its shorter side is decoded at full size.
		while (Math.min(options.outWidth, options.outHeight) / (sampleSize * 2) >= THUMBNAIL_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
