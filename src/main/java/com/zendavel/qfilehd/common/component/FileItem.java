/*
 * Holds one file entry for the app's lists and transfer queue. An entry carries its names, its
 * paths on the device and the server, its media tags, convert and transcode info, its transfer
 * state and a cached thumbnail. Every constructor that takes a path derives webDavPath from it,
 * and the static factories build items from local files by looking the extension up in the
 * CommonResource type tables. Items pass between Android components as a Parcelable, so
 * writeToParcel and the Parcel constructor must keep the same field order. The transcode map
 * crosses the Parcel as a flat "key,value;" string.
 */
package com.zendavel.qfilehd.common.component;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.controller.ListController;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileItem implements Parcelable
{
	
	/**
	 * Transfer states as int codes. mTransferStatus starts at 0, which is the WAITING value.
	 */
	public static final int WAITING = 0;
	public static final int UPLOADING = 1;
	public static final int DONE_SUCCESS = 2;
	public static final int DONE_FAILED = 3;
	public static final int DOWNLOADING = 4;
	public static final int STOPPED = 5;
	public static final int SKIPPED = 6;  
	public static final int DONE_FAILED_WIFI_ONLY = 7;
	public static final int DONE_FAILED_PERMISSION_DENIED = 8;
	public static final int DONE_FAILED_AUTHENTICATION_FAILURE = 9;
	public static final int DONE_FAILED_SSLCERTIFICATE_FAILURE = 10;
	
	/**
	 * Row kinds for listType: a real task row or one of two section header rows. The copy
	 * constructor forces LIST_TYPE_TASK.
	 */
	public static final int LIST_TYPE_TASK              = 0;
	public static final int LIST_TYPE_INCOMPLETE_HEADER = 1;
	public static final int LIST_TYPE_COMPLETED_HEADER  = 2;
	
	/**
	 * 此名稱為檔名
	 */
	private String name = null;
	/**
	 * 此為副檔名
	 * 檔名+副檔名=name
	 */
	private String extention = null;
	private String image = null;
	private String path = null;
	/**
	 * Set by converFileManagerPathToWebDavPath in the path-taking constructors. It is "" when the
	 * path is null, empty or has no ':', and null only after the no-argument constructor.
	 */
	private String webDavPath = null;
	private String httpPath = null;
	private String time = null;
	private String insertTime = null;
	private String completeTime = null;
	private boolean hasSubFolder = false;
	private String type = null;
	private String searchPath = null;
	private String destName = null;
	private String album = null;
	private String artist = null;
	private String title = null;
	private String trackNumber = null;
	private String did = null;
	private String audioPlaytime = null;
	private String size = null;
	private String convertStatus = null;
	private boolean convertFileExist = false;
	private boolean videoSupport = false;
	private String length = null;
	private boolean isAlbumReady = false;
	private boolean isReady = false;
	private boolean isLocalFile = false;
	private int height = 0;
	private int width = 0;
	private String description = null;
	private String originalPath = null;
	private String mTargetPath = null;
	/**
	 * Public and written straight into the Parcel as an int, so any value set from outside
	 * survives parcelling unchanged.
	 */
	public int mTransferStatus = 0;
	/**
	 * Starts as "" rather than null, unlike most of the other string fields.
	 */
	private String mDownloadDestPath = "";
	/**
	 * Maps keys such as "mp4_360" or "rtt_support" to the values read by the transcode getters
	 * below. The getters treat a null map as if every key were missing.
	 */
	private HashMap<String,String> videoSupportInfo = null;
	private int listType = LIST_TYPE_TASK;
	
	private String airplayPath = null;
	/**
	 * These media fields start as "" rather than null.
	 */
	private String duration = "";
	private String bitrate = "";
	private String videoCodec = "";
	private String audioCodec = "";
	private String rotate = "";
	private String folderPath = "";
	
	/**
	 * The bitmap itself is written into the Parcel, so a thumbnail adds its pixel data to the
	 * parcel's size. The copy constructor leaves it null.
	 */
	private Bitmap thumbnail = null;
	private boolean downloadThumbFail = false;
	/**
	 * Only grows, through addThumbRetryCount; nothing in this class resets it.
	 */
	private int thumbRetryCount = 0;
    
	
	
	/**
	 * Required by Parcelable; createFromParcel hands the Parcel to the Parcel constructor.
	 */
	public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>() {
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };
    
    /**
     * Reads the fields in exactly the order writeToParcel writes them. If a field is added,
     * removed or moved on one side, the other must change too, or every later read lands on the
     * wrong value. Booleans come back from the 1/0 ints.
     */
    public FileItem(Parcel in) {
    	name = in.readString() ;   	
    	extention = in.readString();
    	image = in.readString();
    	path = in.readString();
    	webDavPath = in.readString();
    	httpPath = in.readString();
    	time = in.readString();
    	insertTime = in.readString();
    	completeTime = in.readString();
    	hasSubFolder = (in.readInt()==1)?true:false;
    	type = in.readString();
    	searchPath = in.readString();
    	destName = in.readString();
		album = in.readString();
		artist = in.readString();
		title = in.readString();
		trackNumber = in.readString();
		did = in.readString();
		audioPlaytime = in.readString();
		size = in.readString();
		convertStatus = in.readString();
		convertFileExist = (in.readInt()==1)?true:false;
		videoSupport = (in.readInt()==1)?true:false;
		length = in.readString();
		isAlbumReady = (in.readInt()==1)?true:false;
		isReady = (in.readInt()==1)?true:false;
		isLocalFile = (in.readInt()==1)?true:false;
		height = in.readInt();
		width = in.readInt();
		description = in.readString();
		originalPath = in.readString();
		mTargetPath = in.readString();
		mTransferStatus = in.readInt();
		mDownloadDestPath = in.readString();
		
		// An empty string, which is what a null map is written as, comes back as an empty HashMap
		// rather than null.
		videoSupportInfo = ConverStringToHashMap(in.readString());
		listType = in.readInt();
		
		airplayPath = in.readString();
		duration = in.readString();
		bitrate = in.readString();
		videoCodec = in.readString();
		audioCodec = in.readString();
		rotate = in.readString();
		folderPath = in.readString();
		
		// Needs Bitmap's class loader to rebuild the thumbnail; a null thumbnail reads back as
		// null.
		thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
		downloadThumbFail = (in.readInt()==1)?true:false;
		thumbRetryCount = in.readInt();
    }

	
	@Override
	public int describeContents() {
		return 0;
	}

	
	/**
	 * Booleans go out as 1 or 0, to match the readInt()==1 tests on the reading side.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(extention);
		dest.writeString(image);
		dest.writeString(path);
		dest.writeString(webDavPath);
		dest.writeString(httpPath);
		dest.writeString(time);
		dest.writeString(insertTime);
		dest.writeString(completeTime);
		dest.writeInt(hasSubFolder?1:0);
		dest.writeString(type);
		dest.writeString(searchPath);
		dest.writeString(destName);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(title);
		dest.writeString(trackNumber);
		dest.writeString(did);
		dest.writeString(audioPlaytime);
		dest.writeString(size);
		dest.writeString(convertStatus);
		dest.writeInt(convertFileExist?1:0);
		dest.writeInt(videoSupport?1:0);
		dest.writeString(length);
		dest.writeInt(isAlbumReady?1:0);
		dest.writeInt(isReady?1:0);
		dest.writeInt(isLocalFile?1:0);
		dest.writeInt(height);
		dest.writeInt(width);
		dest.writeString(description);
		dest.writeString(originalPath);
		dest.writeString(mTargetPath);
		dest.writeInt(mTransferStatus);
		dest.writeString(mDownloadDestPath);
		
		// Sent as a flat string, e.g. a map holding mp4_360=u is written as "mp4_360,u;".
		dest.writeString(ConverHashMapToString(videoSupportInfo));
		dest.writeInt(listType);
		
		dest.writeString(airplayPath);
		dest.writeString(duration);
		dest.writeString(bitrate);
		dest.writeString(videoCodec);
		dest.writeString(audioCodec);
		dest.writeString(rotate);
		dest.writeString(folderPath);
		
		dest.writeParcelable(thumbnail, flags);
		dest.writeInt(downloadThumbFail?1:0);
		dest.writeInt(thumbRetryCount);
	}
	
	
	/**
	 * Leaves every field at its declared default, so webDavPath stays null and isLocalFile false.
	 */
	public FileItem()
	{

	}
	
	/**
	 * Copies field by field. videoSupportInfo gets its own HashMap, so changing the copy's map
	 * leaves the source's alone. The thumbnail is not copied, and listType is reset to a task row,
	 * so a header row copied this way becomes a task row.
	 */
	public FileItem(FileItem item){
		name = item.name;
    	extention = item.extention;
    	image = item.image;
    	path = item.path;
    	webDavPath = item.webDavPath;
    	httpPath = item.httpPath;
    	time = item.time;
    	insertTime = item.insertTime;
    	completeTime = item.completeTime;
    	hasSubFolder = item.hasSubFolder;
    	type = item.type;
    	searchPath = item.searchPath;
    	destName = item.destName;
		album = item.album;
		artist = item.artist;
		title = item.title;
		trackNumber = item.trackNumber;
		did = item.did;
		audioPlaytime = item.audioPlaytime;
		size = item.size;
		convertStatus = item.convertStatus;
		convertFileExist = item.convertFileExist;
		videoSupport = item.videoSupport;
		length = item.length;
		isAlbumReady = item.isAlbumReady;
		isReady = item.isReady;
		isLocalFile = item.isLocalFile;
		height = item.height;
		width = item.width;
		description = item.description;
		originalPath = item.originalPath;
		mTargetPath = item.mTargetPath;
		mTransferStatus = item.mTransferStatus;
		mDownloadDestPath = item.mDownloadDestPath;
		if(item.videoSupportInfo!=null){
			videoSupportInfo = new HashMap<String,String>();
			videoSupportInfo.putAll(item.videoSupportInfo);
		}
		listType = FileItem.LIST_TYPE_TASK;
		
		airplayPath = item.airplayPath;
		duration = item.duration;
		bitrate = item.bitrate;
		videoCodec = item.videoCodec;
		audioCodec = item.audioCodec;
		rotate = item.rotate;
		folderPath = item.folderPath;
		
		downloadThumbFail = item.downloadThumbFail;
		thumbRetryCount = item.thumbRetryCount;
	}
	/**
	 * Constructor for a file on the device; it is the only constructor that sets isLocalFile to
	 * true. webDavPath is still computed and comes out as "" for a plain path such as
	 * "/sdcard/a.jpg", because that path has no ':'.
	 */
	public FileItem(String name, String extention, String type, String path, String originalPath)
	{
		this.name = name;
		this.extention = extention;
		this.type = type;
		this.path = path;
		this.originalPath = originalPath;
		this.isLocalFile = true;
		this.webDavPath = converFileManagerPathToWebDavPath(path);
	}
	
	/**
	 * Builds an entry from a did, a name, a path and track tags; extention, type and image stay
	 * null.
	 */
	public FileItem(String did, String name, String path, String originalPath, String time,
			String audioPlaytime, String album, String artist,
			String title, String trackNumber) {
		
		setDid(did);
		this.name = name;
		this.path = path;
		this.time = time;
		setAudioPlaytime(audioPlaytime);		
		this.album = album;
		this.artist = artist;
		this.title = title;
		this.trackNumber = trackNumber;
		this.originalPath = originalPath;
		this.webDavPath = converFileManagerPathToWebDavPath(path);
	}
	

	/**
	 * This overload and the next both take searchPath first; the next one only adds size.
	 */
	public FileItem(String searchPath, String name, String extention,
			String image, String path, String originalPath, String time, boolean hasSubFolder,
			String type, String album, String artist, String title,
			String trackNumber) {
		this.name = name;
		this.extention = extention;
		this.image = image;
		this.path = path;
		this.time = time;
		this.hasSubFolder = hasSubFolder;
		this.type = type;
		this.album = album;
		this.artist = artist;
		this.title = title;
		this.trackNumber = trackNumber;
		this.originalPath = originalPath;
		this.searchPath = searchPath;
		this.webDavPath = converFileManagerPathToWebDavPath(path);
	}
	
	
	public FileItem(String searchPath, String name, String extention,
			String image, String path, String originalPath, String time, boolean hasSubFolder,
			String type, String album, String artist, String title,
			String trackNumber, String size) {
		this.name = name;
		this.extention = extention;
		this.image = image;
		this.path = path;
		this.time = time;
		this.hasSubFolder = hasSubFolder;
		this.type = type;
		this.album = album;
		this.artist = artist;
		this.title = title;
		this.trackNumber = trackNumber;
		this.originalPath = originalPath;
		this.size = size;
		this.searchPath = searchPath;
		this.webDavPath = converFileManagerPathToWebDavPath(path);
	}
	
	
	/**
	 * Same as the searchPath variant above, but searchPath stays null.
	 */
	public FileItem(String name, String extention,
			String image, String path, String originalPath, String time, boolean hasSubFolder,
			String type, String album, String artist, String title,
			String trackNumber) {
		this.name = name;
		this.extention = extention;
		this.image = image;
		this.path = path;
		this.time = time;
		this.hasSubFolder = hasSubFolder;
		this.type = type;
		this.album = album;
		this.artist = artist;
		this.title = title;
		this.trackNumber = trackNumber;
		this.originalPath = originalPath;
		this.webDavPath = converFileManagerPathToWebDavPath(path);
	}
	
	
	/**
	 * Keeps the caller's videoSupportInfo map itself, not a copy, so later changes the caller
	 * makes to it show through the getters.
	 */
	public FileItem(String name, String extention,
			String image, String path, String originalPath, String time, boolean hasSubFolder,
			String type, String album, String artist, String title,
			String trackNumber, String size, HashMap<String,String> videoSupportInfo) {
		this.name = name;
		this.extention = extention;
		this.image = image;
		this.path = path;
		this.time = time;
		this.hasSubFolder = hasSubFolder;
		this.type = type;
		this.album = album;
		this.artist = artist;
		this.title = title;
		this.trackNumber = trackNumber;
		this.originalPath = originalPath;
		this.size = size;
		this.webDavPath = converFileManagerPathToWebDavPath(path);
		this.videoSupportInfo = videoSupportInfo;
	}
	
	
	/**
	 * Minimal variant: no tags, and originalPath stays null.
	 */
	public FileItem(String name, String extention,
			String image, String path, String time, boolean hasSubFolder,
			String type) {
		this.name = name;
		this.extention = extention;
		this.image = image;
		this.path = path;
		this.time = time;
		this.hasSubFolder = hasSubFolder;
		this.type = type;
		this.webDavPath = converFileManagerPathToWebDavPath(path);
	}

	
	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getExtention() {
		return extention;
	}


	public void setExtention(String extention) {
		this.extention = extention;
	}


	public String getImage() {
		return image;
	}


	public void setImage(String image) {
		this.image = image;
	}


	public String getPath() {
		return path;
	}


	public void setPath(String path) {
		this.path = path;
	}
	
	public String getHttpPath() {
		return httpPath;
	}


	public void setHttpPath(String httpPath) {
		this.httpPath = httpPath;
	}


	public String getTime() {
		return time;
	}


	public void setTime(String time) {
		this.time = time;
	}
	
	public String getInsertTime() {
		return insertTime;
	}
	
	public void setInsertTime(String time){
		this.insertTime = time;
	}
	
	public String getCompleteTime() {
		return completeTime;
	}
	
	public void setCompleteTime(String time){
		this.completeTime = time;
	}
	
	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}
	
	public String getSearchPath() {
		return searchPath;
	}
	
	public void setSearchPath(String path){
		this.searchPath = path;
	}
	
	public void setHasSubFolder(boolean child){
		this.hasSubFolder = child;
	}
	
	public boolean hasSubFolder(){
		return this.hasSubFolder;
	}
	
	public void setReady(boolean ready){
		this.isReady = ready;
	}
	
	public boolean isReady(){
		return this.isReady;
	}
	
	public String getAlbum() {
		return album;
	}
	
	
	public void setAlbum(String album) {
		this.album = album;
	}
	
	
	public String getArtist() {
		return artist;
	}
	
	
	public void setArtist(String artist) {
		this.artist = artist;
	}
	
	
	public String getTitle() {
		return title;
	}
	
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	
	public String getTrackNumber() {
		return trackNumber;
	}
	
	
	public void setTrackNumber(String trackNumber) {
		this.trackNumber = trackNumber;
	}
	
	public void setDid(String id) {
		this.did = id;
	}
	
	public String getDid() {
		return did;
	}
	
	
	public void setAudioPlaytime(String audioPlaytime) {
		this.audioPlaytime = audioPlaytime;
	}
	
	
	public String getAudioPlaytime() {
		return audioPlaytime;
	}

	public void setLocalFile(boolean isLocalFile){
		this.isLocalFile = isLocalFile;
	}
	
	public boolean isLocalFile(){
		return isLocalFile;
	}
	
	public void setSize(String size){
		this.size = size;
	}
	
	public String getSize(){
		return size;
	}
	
	public void setConvertStatus(String status){
		this.convertStatus = status;
	}
	
	public String getConvertStatus(){
		return convertStatus;
	}

	/**
	 * Asks the NAS for this file's media state in the folder (the stat request) and stores what it
	 * answers in this item.
	 */
	public void getState(Session session, String folderPath, Activity activity){
		ListController.getMediaFileStat(session, folderPath, activity, null, this);
	}

	/**
	 * The file's convert status; null until one is set.
	 */
	public String getStatus(){
		return getConvertStatus();
	}
	
	public void setLength(String len){
		this.length = len;
	}
	
	public String getLength(){
		return length;
	}
	
	public void setConvertFileExist(boolean exist){
		this.convertFileExist = exist;
	}
	
	public boolean isConvertFileExist(){
		return convertFileExist;
	}
	
	public void setVideoSupport(boolean support){
		this.videoSupport = support;
	}
	
	public boolean isVideoSupport(){
		return videoSupport;
	}
	
	
	public void setHeight(int height){
		this.height = height;
	}
	
	public int getHeight(){
		return height;
	}

	
	public void setWidth(int width){
		this.width = width;
	}
	
	public int getWidth(){
		return width;
	}
	
	public void setDescription(String des){
		this.description = des;
	}
	
	public String getDescription(){
		return description;
	}

	public void setAlbumReady(boolean ready){
		this.isAlbumReady = ready;
	}
	
	public boolean isAlbumReady(){
		return isAlbumReady;
	}
	
	public void setOriginalPath(String path){
		this.originalPath = path;
	}
	
	public String getOriginalPath(){
		return originalPath;
	}
	
	public void setWebDavPath(String path){
		this.webDavPath = path;
	}
	
	public String getWebDavPath(){
		return webDavPath;
	}

	/**
	 * Compares identity only, and hashCode is inherited too. Collection lookups such as contains
	 * or remove therefore match only this exact instance, never a copy made by the copy
	 * constructor or rebuilt from a Parcel.
	 */
	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}
	
	public void setDownloadDestPath(String path)
	{
		mDownloadDestPath = path;
	}
	
	public String getDownloadDestPath()
	{
		return mDownloadDestPath;
	}
	
	public void setTargetPath(String path)
	{
		mTargetPath = path;
	}
	
	public String getTargetPath()
	{
		return mTargetPath;
	}
	
	/**
	 * Rewrites each "/home/.Qsync" in the target path for display, e.g. "/home/.Qsync/docs"
	 * becomes "/Qsync/docs". The target path must be set first.
	 */
	public String getDisplayTargetPath()
	{
		return mTargetPath.replace("/home/.Qsync", "/Qsync");
	}
	/**
	 * Returns the "rtt_support" value, or "" when the map is null or the key is missing or empty,
	 * so callers can test with isEmpty() without a null check.
	 */
	public String getSupportRealTimeTranscoding()
	{
		String RTT="";

		if(videoSupportInfo!=null){
			RTT = videoSupportInfo.get("rtt_support");
			if(RTT==null||RTT.isEmpty()){
		    	RTT = "";
		    }  
		}
	   
		return RTT;
	}
	
	/**
	 * Same lookup pattern with the key "mp4_240". The getters below use "mp4_360", "mp4_480",
	 * "mp4_720", "flv_720" and "mp4_1080" the same way.
	 */
	public String getVideoTranscoded240P()
	{
		String url="";
		if(videoSupportInfo!=null){
			url = videoSupportInfo.get("mp4_240");
			if(url == null || url.isEmpty()){
		    		url = "";
		    }
		}
	   
		return url;
	}
	
	public String getVideoTranscoded360P()
	{
		String url="";
		if(videoSupportInfo!=null){
			url = videoSupportInfo.get("mp4_360");
			if(url == null || url.isEmpty()){
		    		url = "";
		    }
		}
		
		return url;
	}
	
	public String getVideoTranscoded480P()
	{
		String url="";
		if(videoSupportInfo!=null){
			url = videoSupportInfo.get("mp4_480");
		    if(url == null || url.isEmpty()){
		    		url = "";
		    }
		}
	    
		return url;
	}
	
	public String getVideoTranscoded720P()
	{
		String url="";
		if(videoSupportInfo!=null){
			url = videoSupportInfo.get("mp4_720");
		    if(url == null || url.isEmpty()){
		    		url = "";
		    }
		}
	  
		return url;
	}
	
	public String getVideoTranscodedFLV720P()
	{
		String url="";
		if(videoSupportInfo!=null){
			url = videoSupportInfo.get("flv_720");
		    if(url == null || url.isEmpty()){
		    		url = "";
		    }
		}
	    
		return url;
	}
	
	public String getVideoTranscoded1080P()
	{
		String url="";
		if(videoSupportInfo!=null){
			url = videoSupportInfo.get("mp4_1080");
	    	 if(url == null || url.isEmpty()){
		    		url = "";
		    }
		}
	    
		return url;
	}
	
	/**
	 * Stores the caller's map by reference, and null is allowed.
	 */
	public void setVideoSupportInfo(HashMap<String,String> info){
		videoSupportInfo = info;
	}
	
	public void setDestFileName(String name)
	{
		destName = name;
	}
	
	public String getDestFileName()
	{
		return destName;
	}
	
	/**
	 * Joins the entries as "key,value;" in HashMap iteration order, so {a=1, b=2} may give
	 * "a,1;b,2;" or "b,2;a,1;". A null map gives "". Keys and values must not contain ',' or ';',
	 * or ConverStringToHashMap will not rebuild the same pairs.
	 */
	private String ConverHashMapToString(HashMap<String,String> hashmap){
		String convertString = "";
		if(hashmap == null){
			return convertString;
		}
		Iterator diffIterator = hashmap.entrySet().iterator();
		while (diffIterator.hasNext()) {
			Map.Entry pairs = (Map.Entry)diffIterator.next();
			convertString += pairs.getKey()+","+pairs.getValue()+";";
		}
		return convertString;
	}
	
	/**
	 * Reverses ConverHashMapToString. split(";") drops the trailing empty piece, and split(",",
	 * -1) keeps an empty value, so "a,;" gives {a=""}. An empty string gives an empty map.
	 */
	private HashMap<String,String> ConverStringToHashMap(String string){
		HashMap<String,String> hashmap = new HashMap<String,String>();
		if(!string.isEmpty()){
			String[] stringlist = string.split(";");
			for(int x = 0;x< stringlist.length;x++){
				String[] keyvalue = stringlist[x].split(",", -1);
				hashmap.put(keyvalue[0],keyvalue[1]);
			}
			// Reached only when the split yields no pieces, as for ";;", where all pieces are
			// empty and dropped. The whole string is then stored as both key and value.
			if(hashmap.size()==0){
				hashmap.put(string, string);
			}
		}

		return hashmap;
	}

	public void setListType(int type)
	{
		listType = type;
	}
	
	public int getListType()
	{
		return listType;
	}

	public String getAirplayPath() {
		return airplayPath;
	}

	public void setAirplayPath(String airplayPath) {
		this.airplayPath = airplayPath;
	}
	
	/**
	 * Builds a local item for a photo or video file. Directories give null, and so does a file
	 * whose extension is in neither table, since item is never assigned. The photo table is
	 * checked before the video table, and type takes the table's value for the extension rather
	 * than a category word.
	 */
	public static FileItem convertToMediaFileItem(String pathName){
		File  tmpfile = new File(pathName);
  		FileItem  item = null;
  		String name, extention = "", type = "";

   		if(!tmpfile.isDirectory())
   		{
   			name = tmpfile.getName();
			// The dot must be neither the first nor the last character: "a.JPG" gives "jpg", while
			// ".nomedia" and "a." keep an empty extention.
			int i = name.lastIndexOf('.');
			
			if(i>0 && i<name.length()-1)
			{				
				extention = name.substring(i+1).toLowerCase();
				DebugLog.log("local media file extention: " + extention);
			}
				
			if(CommonResource.PHOTO_TYPE_LIST.get(extention) != null)
			{
				DebugLog.log("local photo file type: " + type);
				type = CommonResource.PHOTO_TYPE_LIST.get(extention);
				item = new FileItem(name, extention, type, tmpfile.getAbsolutePath(), tmpfile.getParent());
			}
			else if(CommonResource.VIDEO_TYPE_LIST.get(extention) != null)
			{
				DebugLog.log("local video file type: " + type);
				type = CommonResource.VIDEO_TYPE_LIST.get(extention);
				item = new FileItem(name,extention,  type, tmpfile.getAbsolutePath(), tmpfile.getParent());
			}
   		}else
   			return null;
   		
		return item;
	}
	
	/**
	 * Returns null for a path that does not exist, and accepts directories. The extension is
	 * everything after the last '.', or the whole name when there is no dot (lastIndexOf gives -1,
	 * plus 1 is 0), so "README" yields "README". Unlike convertToMediaFileItem, the extension is
	 * not lowercased.
	 */
	public static FileItem valueOf(File file){
		
		FileItem localFile;
		if(file.exists()){
			String type = filterType(file.getName().substring(file.getName().lastIndexOf(".")+1));
			
			localFile = new FileItem(file.getName(),
					file.getName().substring(file.getName().lastIndexOf(".")+1),type , 
					file.getAbsolutePath(),
					file.getParent());
		}else
			localFile = null;
		
		return localFile;
	}
    
    /**
     * Checks the tables in the order audio, video, photo, document, and the first table holding
     * the key decides the word. No match gives "".
     */
    private static String filterType(String extention){
        		
		if(CommonResource.AUDIO_TYPE_LIST.get(extention)!=null)
		{
			return "audio";
		}else if(CommonResource.VIDEO_TYPE_LIST.get(extention)!=null)
		{
			return "video";
		}else if(CommonResource.PHOTO_TYPE_LIST.get(extention)!=null)
		{
			return "image";
		}else if(CommonResource.DOCUMENT_TYPE_LIST.get(extention)!=null)
		{
			return "document";
		}else
			return "";
    }
    
    private String converFileManagerPathToWebDavPath(String path){
    	
    	String webDavPath= "";
    	if(path!=null && !path.equals("")){
    		
    		String[] array = path.split(":");
    		String[] stringArray = path.split("&");
    		
    		String source_path = "";
    		String source_file= "";
    		for(int i = 0;i< stringArray.length;i++){
    			// Uses contains, not startsWith, so a piece is taken if the name appears anywhere
    			// in it. substring(12) skips the 12 characters of "source_path=" or
    			// "source_file=". Only %2F is decoded in the folder, and the file name is kept as
    			// given.
    			if(stringArray[i].contains("source_path"))
    				source_path= stringArray[i].substring(12).replace("%2F", "/");
    			if(stringArray[i].contains("source_file"))
    				source_file = stringArray[i].substring(12);
    		}
    		
    		// Needs at least one ':'. If a query value is missing, its part stays "", and the
    		// result then ends in "/" or carries no folder.
    		if(array.length>1){
    			webDavPath = array[0]+":"+array[1]+":"+ SystemConfig.WEBDAV_PORT+source_path+"/"+source_file;
    		}
    	}
    	DebugLog.log("webDavPath: "+webDavPath);
    	return webDavPath;
    }
    
    public String getDuration()
	{
    	return this.duration;
	}

	public void setDuration(String duration)
	{
    	this.duration = duration;
	}

	public String getBitrate()
	{
    	return this.bitrate;
	}

	public void setBitrate(String bitrate)
	{
    	this.bitrate = bitrate;
	}

	public String getVideoCodec()
	{
    	return this.videoCodec;
	}

	public void setVideoCodec(String videoCodec)
	{
    	this.videoCodec = videoCodec;
	}
	
	public String getAudioCodec()
	{
    	return this.audioCodec;
	}

	public void setAudioCodec(String audioCodec)
	{
    	this.audioCodec = audioCodec;
	}

	public String getRotate()
	{
    	return this.rotate;
	}

	public void setRotate(String rotate)
	{
    	this.rotate = rotate;
	}

	public String getFolderPath()
	{
    	return this.folderPath;
	}

	public void setFolderPath(String folderPath)
	{
    	this.folderPath = folderPath;
	}
	
	public Bitmap getThumbnail()
	{
		return this.thumbnail;
	}
	
	public void setThumbnail(Bitmap thumbnail)
	{
		this.thumbnail = thumbnail;
	}
	
	public boolean getDownloadThumbnailFail()
	{
		return this.downloadThumbFail;
	}
	
	/**
	 * Takes a boxed Boolean that is unboxed on assignment, so passing null throws a
	 * NullPointerException.
	 */
	public void setDownloadThumbnailFail(Boolean downloadFail)
	{
		this.downloadThumbFail = downloadFail;
	}
	
	public int getThumbRetryCount(){
		return this.thumbRetryCount;
	}
	
	/**
	 * Counts one more thumbnail attempt. No upper bound is applied here.
	 */
	public void addThumbRetryCount(){
		this.thumbRetryCount++;
	}

}
