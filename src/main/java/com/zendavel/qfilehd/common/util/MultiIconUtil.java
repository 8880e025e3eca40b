/*
 * Maps a file extension, and for FileItem inputs also the item's type, to a file-type icon, either
 * as a drawable resource id or as a loaded Drawable. Each method tries fixed office, HTML and text
 * extensions first, then media categories, then subtitle, and otherwise falls back to the
 * undefined icon, so the first matching branch wins. The two Drawable-returning methods share
 * eleven static fields that act as a lazy cache: each icon is loaded from resources once, and the
 * same object is handed back on every later call from either method.
 */
package com.zendavel.qfilehd.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;

/**
 * 
 * Filter the file type and replace to the image icon.
 * 
 */
public class MultiIconUtil {

	/**
	 * Lazily filled icon cache, one field per category. Each stays null until the first lookup
	 * that lands in its category, then keeps the loaded Drawable; nothing shown here resets it.
	 */
	private static Drawable	mAudioDrawable		= null;
	private static Drawable	mPhotoDrawable		 = null;
	private static Drawable	mVideoDrawable		 = null;
	private static Drawable	mSubtitleDrawable	 = null;
	private static Drawable	mDocDrawable		  = null;
	private static Drawable	mPptDrawable		  = null;
	private static Drawable	mXlsDrawable		  = null;
	private static Drawable	mPdfDrawable		  = null;
	private static Drawable	mHtmlDrawable		 = null;
	private static Drawable	mTxtDrawable		  = null;
	private static Drawable	mUndefinedDrawable	= null;

	/**
	 * Picks the icon from the extension string alone. The lowercased extension is matched against
	 * fixed names, then looked up as a key in CommonResource's photo, audio, video and subtitle
	 * lists, where any non-null value counts as a hit. The context is used only to load a drawable
	 * the first time its category is hit. Example: "JPG" becomes "jpg"; if the photo list holds
	 * that key, ico_file_pic is loaded once into mPhotoDrawable and returned. A null extension
	 * throws at toLowerCase.
	 */
	public static Drawable iconfilter(String extention, Context ct) {
		Drawable mDrawable = null;
		if (extention.toLowerCase().equals("doc") || extention.toLowerCase().equals("docx")) {
			if (mDocDrawable == null) {
				mDocDrawable = ct.getResources().getDrawable(R.drawable.ico_file_doc);
			}
			mDrawable = mDocDrawable;
		} else if (extention.toLowerCase().equals("xls") || extention.toLowerCase().equals("xlsx")) {

			if (mXlsDrawable == null) {
				mXlsDrawable = ct.getResources().getDrawable(R.drawable.ico_file_xls);
			}
			mDrawable = mXlsDrawable;
		} else if (extention.toLowerCase().equals("htm") || extention.toLowerCase().equals("html")) {

			if (mHtmlDrawable == null) {
				mHtmlDrawable = ct.getResources().getDrawable(R.drawable.ico_file_html);
			}
			mDrawable = mHtmlDrawable;
		} else if (extention.toLowerCase().equals("pdf")) {

			if (mPdfDrawable == null) {
				mPdfDrawable = ct.getResources().getDrawable(R.drawable.ico_file_pdf);
			}
			mDrawable = mPdfDrawable;
		} else if (extention.toLowerCase().equals("ppt") || extention.toLowerCase().equals("pptx")) {

			if (mPptDrawable == null) {
				mPptDrawable = ct.getResources().getDrawable(R.drawable.ico_file_ppt);
			}
			mDrawable = mPptDrawable;
		} else if (extention.toLowerCase().equals("txt")) { // txt
			if (mTxtDrawable == null) {
				mTxtDrawable = ct.getResources().getDrawable(R.drawable.ico_file_txt);
			}
			mDrawable = mTxtDrawable;
		} else if (CommonResource.PHOTO_TYPE_LIST.get(extention.toLowerCase()) != null) {// picture
			if (mPhotoDrawable == null) {
				mPhotoDrawable = ct.getResources().getDrawable(R.drawable.ico_file_pic);
			}
			mDrawable = mPhotoDrawable;
		} else if (CommonResource.AUDIO_TYPE_LIST.get(extention.toLowerCase()) != null) {
			if (mAudioDrawable == null) {
				mAudioDrawable = ct.getResources().getDrawable(R.drawable.ico_file_music);
			}
			mDrawable = mAudioDrawable;
		} else if (CommonResource.VIDEO_TYPE_LIST.get(extention.toLowerCase()) != null) {
			if (mVideoDrawable == null) {
				mVideoDrawable = ct.getResources().getDrawable(R.drawable.ico_file_movie);
			}
			mDrawable = mVideoDrawable;
		} else if (CommonResource.SUBTITLE_TYPE_LIST.get(extention.toLowerCase()) != null) { // Subtitle
			if (mSubtitleDrawable == null) {
				mSubtitleDrawable = ct.getResources().getDrawable(R.drawable.ico_file_subtitle);
			}
			mDrawable = mSubtitleDrawable;
		} else { // others
			if (mUndefinedDrawable == null) {
				mUndefinedDrawable = ct.getResources().getDrawable(R.drawable.ico_file_undefined);
			}
			mDrawable = mUndefinedDrawable;
		}
		return mDrawable;
	}

	/**
	 * Returns a resource id instead of a Drawable, so nothing is loaded or cached. Fixed
	 * extensions are checked before the item's type, so a "docx" item gets the document icon
	 * whatever its type. Only after those does getType() select audio, photo, video or folder.
	 * Subtitle is still decided by the lowercased extension. Example: extension "Htm" becomes
	 * "htm" and yields ico_file_html.
	 */
	public static int iconLargefilter(FileItem FItem) {
		int id = 0;
		String extention = FItem.getExtention().toLowerCase();
		if (extention.toLowerCase().equals("doc") || extention.toLowerCase().equals("docx")) {
			id = R.drawable.ico_file_doc;
		} else if (extention.toLowerCase().equals("xls") || extention.toLowerCase().equals("xlsx")) {

			id = R.drawable.ico_file_xls;
		} else if (extention.toLowerCase().equals("pdf")) {

			id = R.drawable.ico_file_pdf;
		} else if (extention.toLowerCase().equals("ppt") || extention.toLowerCase().equals("pptx")) {

			id = R.drawable.ico_file_ppt;
		} else if (extention.toLowerCase().equals("html") || extention.toLowerCase().equals("htm")) {
			id = R.drawable.ico_file_html;
		} else if (extention.toLowerCase().equals("txt")) { // txt
			id = R.drawable.ico_file_txt;
		} else if (FItem.getType() == CommonResource.AUDIO_TYPE) { // music
			id = R.drawable.ico_file_music;
		} else if (FItem.getType() == CommonResource.PHOTO_TYPE) {// picture
			id = R.drawable.ico_file_pic;
		} else if (FItem.getType() == CommonResource.VIDEO_TYPE) {// video
			id = R.drawable.ico_file_movie;
		} else if (FItem.getType() == CommonResource.FOLDER_TYPE) {// folder
			id = R.drawable.ico_folder;
		} else if (CommonResource.SUBTITLE_TYPE_LIST.get(extention) != null) { // Subtitle
																				// file
			id = R.drawable.ico_file_subtitle;
		} else { // others
			id = R.drawable.ico_file_undefined;
		}
		return id;
	}

	/**
	 * Resource-id lookup for a FileItem with the same branch order as iconLargefilter, minus the
	 * folder case.
	 */
	public static int iconfilter(FileItem FItem) {
		int id = 0;
		String extention = FItem.getExtention().toLowerCase();
		if (extention.toLowerCase().equals("doc") || extention.toLowerCase().equals("docx")) {
			id = R.drawable.ico_file_doc;
		} else if (extention.toLowerCase().equals("xls") || extention.toLowerCase().equals("xlsx")) {

			id = R.drawable.ico_file_xls;
		} else if (extention.toLowerCase().equals("pdf")) {

			id = R.drawable.ico_file_pdf;
		} else if (extention.toLowerCase().equals("ppt") || extention.toLowerCase().equals("pptx")) {

			id = R.drawable.ico_file_ppt;
		} else if (extention.toLowerCase().equals("html") || extention.toLowerCase().equals("htm")) {
			id = R.drawable.ico_file_html;
		} else if (extention.toLowerCase().equals("txt")) { // txt
			id = R.drawable.ico_file_txt;
		} else if (FItem.getType() == CommonResource.AUDIO_TYPE) { // music
			id = R.drawable.ico_file_music;
		} else if (FItem.getType() == CommonResource.PHOTO_TYPE) {// picture
			id = R.drawable.ico_file_pic;
		} else if (FItem.getType() == CommonResource.VIDEO_TYPE) {// video
			id = R.drawable.ico_file_movie;
		} else if (CommonResource.SUBTITLE_TYPE_LIST.get(extention) != null) { // Subtitle
																				// file
			id = R.drawable.ico_file_subtitle;
		} else { // others
			id = R.drawable.ico_file_undefined;
		}
		return id;
	}

	/**
	 * FileItem counterpart of iconfilter(String, Context). The six fixed extension groups match
	 * the same way, but media icons come from getType() rather than the extension lists, checked
	 * photo, then audio, then video. It fills and reuses the same static cache, so a drawable
	 * first loaded here is the one the string-based overload returns later, and vice versa.
	 */
	public static Drawable getIconFilterDrawable(FileItem FItem, Context ct) {
		Drawable mDrawable = null;
		String extention = FItem.getExtention().toLowerCase();
		if (extention.toLowerCase().equals("doc") || extention.toLowerCase().equals("docx")) {
			if (mDocDrawable == null) {
				mDocDrawable = ct.getResources().getDrawable(R.drawable.ico_file_doc);
			}
			mDrawable = mDocDrawable;
		} else if (extention.toLowerCase().equals("xls") || extention.toLowerCase().equals("xlsx")) {

			if (mXlsDrawable == null) {
				mXlsDrawable = ct.getResources().getDrawable(R.drawable.ico_file_xls);
			}
			mDrawable = mXlsDrawable;
		} else if (extention.toLowerCase().equals("htm") || extention.toLowerCase().equals("html")) {

			if (mHtmlDrawable == null) {
				mHtmlDrawable = ct.getResources().getDrawable(R.drawable.ico_file_html);
			}
			mDrawable = mHtmlDrawable;
		} else if (extention.toLowerCase().equals("pdf")) {

			if (mPdfDrawable == null) {
				mPdfDrawable = ct.getResources().getDrawable(R.drawable.ico_file_pdf);
			}
			mDrawable = mPdfDrawable;
		} else if (extention.toLowerCase().equals("ppt") || extention.toLowerCase().equals("pptx")) {

			if (mPptDrawable == null) {
				mPptDrawable = ct.getResources().getDrawable(R.drawable.ico_file_ppt);
			}
			mDrawable = mPptDrawable;
		} else if (extention.toLowerCase().equals("txt")) { // txt
			if (mTxtDrawable == null) {
				mTxtDrawable = ct.getResources().getDrawable(R.drawable.ico_file_txt);
			}
			mDrawable = mTxtDrawable;
		} else if (FItem.getType() == CommonResource.PHOTO_TYPE) {// picture
			if (mPhotoDrawable == null) {
				mPhotoDrawable = ct.getResources().getDrawable(R.drawable.ico_file_pic);
			}
			mDrawable = mPhotoDrawable;
		} else if (FItem.getType() == CommonResource.AUDIO_TYPE) {// music
			if (mAudioDrawable == null) {
				mAudioDrawable = ct.getResources().getDrawable(R.drawable.ico_file_music);
			}
			mDrawable = mAudioDrawable;
		} else if (FItem.getType() == CommonResource.VIDEO_TYPE) {// video
			if (mVideoDrawable == null) {
				mVideoDrawable = ct.getResources().getDrawable(R.drawable.ico_file_movie);
			}
			mDrawable = mVideoDrawable;
		} else if (CommonResource.SUBTITLE_TYPE_LIST.get(extention.toLowerCase()) != null) { // Subtitle
			if (mSubtitleDrawable == null) {
				mSubtitleDrawable = ct.getResources().getDrawable(R.drawable.ico_file_subtitle);
			}
			mDrawable = mSubtitleDrawable;
		} else { // others
			if (mUndefinedDrawable == null) {
				mUndefinedDrawable = ct.getResources().getDrawable(R.drawable.ico_file_undefined);
			}
			mDrawable = mUndefinedDrawable;
		}
		return mDrawable;
	}

	/**
	 * Returns the id that getIconFilterDrawable would load, using the identical branch order; no
	 * Drawable is created or cached.
	 */
	public static int getIconFilterDrawableResId(FileItem FItem) {
		int resId = 0;
		String extention = FItem.getExtention().toLowerCase();
		if (extention.toLowerCase().equals("doc") || extention.toLowerCase().equals("docx")) {
			resId = R.drawable.ico_file_doc;
		} else if (extention.toLowerCase().equals("xls") || extention.toLowerCase().equals("xlsx")) {

			resId = R.drawable.ico_file_xls;
		} else if (extention.toLowerCase().equals("htm") || extention.toLowerCase().equals("html")) {

			resId = R.drawable.ico_file_html;
		} else if (extention.toLowerCase().equals("pdf")) {

			resId = R.drawable.ico_file_pdf;
		} else if (extention.toLowerCase().equals("ppt") || extention.toLowerCase().equals("pptx")) {

			resId = R.drawable.ico_file_ppt;
		} else if (extention.toLowerCase().equals("txt")) { // txt
			resId = R.drawable.ico_file_txt;
		} else if (FItem.getType() == CommonResource.PHOTO_TYPE) {// picture
			resId = R.drawable.ico_file_pic;
		} else if (FItem.getType() == CommonResource.AUDIO_TYPE) {// music
			resId = R.drawable.ico_file_music;
		} else if (FItem.getType() == CommonResource.VIDEO_TYPE) {// video
			resId = R.drawable.ico_file_movie;
		} else if (CommonResource.SUBTITLE_TYPE_LIST.get(extention.toLowerCase()) != null) { // Subtitle
			resId = R.drawable.ico_file_subtitle;
		} else { // others
			resId = R.drawable.ico_file_undefined;
		}
		return resId;
	}

	/**
	 * Works from a plain extension and a media-type string. After the fixed extensions, the
	 * category is found by a substring search for CommonResource's audio, photo and video
	 * constants inside mediatype, so a mediatype containing several of them resolves to audio
	 * first. Only "html" is matched here, so "htm" goes on to the media and subtitle checks. A
	 * null mediatype throws once none of the fixed extensions match.
	 */
	public static int iconfilter(String serverSupportExtention, String mediatype) {
		int id = 0;
		String extention = serverSupportExtention.toLowerCase();
		if (extention.toLowerCase().equals("doc") || extention.toLowerCase().equals("docx")) {
			id = R.drawable.ico_file_doc;
		} else if (extention.toLowerCase().equals("xls") || extention.equals("xlsx")) {
			id = R.drawable.ico_file_xls;
		} else if (extention.toLowerCase().equals("pdf")) {
			id = R.drawable.ico_file_pdf;
		} else if (extention.toLowerCase().equals("ppt") || extention.equals("pptx")) {
			id = R.drawable.ico_file_ppt;
		} else if (extention.toLowerCase().equals("html")) {
			id = R.drawable.ico_file_html;
		} else if (extention.toLowerCase().equals("txt")) { // txt
			id = R.drawable.ico_file_txt;
		} else if (mediatype.contains(CommonResource.AUDIO_TYPE)) { // music
			id = R.drawable.ico_file_music;
		} else if (mediatype.contains(CommonResource.PHOTO_TYPE)) {// picture
			id = R.drawable.ico_file_pic;
		} else if (mediatype.contains(CommonResource.VIDEO_TYPE)) {// video
			id = R.drawable.ico_file_movie;
		} else if (CommonResource.SUBTITLE_TYPE_LIST.get(extention) != null) { // Subtitle
																				// file
			id = R.drawable.ico_file_subtitle;
		} else { // others
			id = R.drawable.ico_file_undefined;
		}
		return id;
	}

}
