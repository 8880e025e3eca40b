/*
 * Parcelable value object for video playback settings. Its copy constructor copies it field by
 * field, and it is written to and read from a Parcel in a fixed order.
 */
package com.zendavel.qfilehd.common.videoplaybackprocess;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How a video is played: the resolution (0 = the original file, 1 to 5 = the transcoded 240p,
 * 360p, 480p, 720p and 1080p), whether it is transcoded in real time, and the media URL and MIME
 * type that the streaming process fills in. Travels as the "videoInfo" extra.
 */
public class VideoInfo implements Parcelable {
	private int resolution = 0;
	private boolean realTimeTranscode = false;
	private String mediaURL = "";
	private String mimeType = "";

	public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {
		@Override
		public VideoInfo createFromParcel(Parcel in) {
			return new VideoInfo(in);
		}

		@Override
		public VideoInfo[] newArray(int size) {
			return new VideoInfo[size];
		}
	};

	public VideoInfo() {
	}

	/**
	 * The strings are shared, which is harmless because Java strings are immutable.
	 */
	public VideoInfo(VideoInfo videoInfo) {
		this.resolution = videoInfo.resolution;
		this.realTimeTranscode = videoInfo.realTimeTranscode;
		this.mediaURL = videoInfo.mediaURL;
		this.mimeType = videoInfo.mimeType;
	}

	/**
	 * mediaURL and mimeType stay "" until they are set.
	 */
	public VideoInfo(int resolution, boolean realTimeTranscode) {
		this.resolution = resolution;
		this.realTimeTranscode = realTimeTranscode;
	}

	/**
	 * Reads in the same order writeToParcel writes: resolution, flag, URL, MIME type. Changing one
	 * side alone breaks unparcelling.
	 */
	private VideoInfo(Parcel in) {
		this.resolution = in.readInt();
		// The flag travels as an int: 1 means true, and anything else means false.
		this.realTimeTranscode = (in.readInt() == 1);
		this.mediaURL = in.readString();
		this.mimeType = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.resolution);
		// true is written as 1 and false as 0, to match the reader above.
		dest.writeInt(this.realTimeTranscode ? 1 : 0);
		dest.writeString(this.mediaURL);
		dest.writeString(this.mimeType);
	}

	public int getResolution() {
		return resolution;
	}

	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	public boolean isRealTimeTranscode() {
		return realTimeTranscode;
	}

	public String getMediaURL() {
		return mediaURL;
	}

	public void setMediaURL(String mediaURL) {
		this.mediaURL = mediaURL;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
