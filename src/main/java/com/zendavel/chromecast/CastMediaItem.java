/*
 * Value holder for what a cast session plays. Fields start as "", so buildMediaInfo gets no null
 * unless a setter stores one. Setters take values as given, without checks.
 */
package com.zendavel.chromecast;

/**
 * What is sent to the cast device: the media URL, its MIME type, its title and a cover image.
 * CastUtils.buildMediaInfo turns it into a MediaInfo. All values default to "", as buildMediaInfo
 * parses the image URLs and puts every text into the metadata.
 */
public class CastMediaItem {
	private String mFileUrl  = "";
	private String mImageUrl = "";
	private String mTitle    = "";
	/**
	 * No setter exists for this or mStudio, so getSubTitle and getStudio always return "".
	 */
	private String mSubTitle = "";
	private String mStudio   = "";
	private String mMimeType = "";

	public String getFileUrl() {
		return mFileUrl;
	}

	public void setFileUrl(String fileUrl) {
		mFileUrl = fileUrl;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	/**
	 * The large cover is the same picture as the small one; the receiver scales it.
	 */
	public String getBigImageUrl() {
		return mImageUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getSubTitle() {
		return mSubTitle;
	}

	public String getStudio() {
		return mStudio;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public void setMimeaType(String mimeType) {
		mMimeType = mimeType;
	}
}
