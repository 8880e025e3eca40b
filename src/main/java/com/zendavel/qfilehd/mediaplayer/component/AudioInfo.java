/*
 * String keys for an audio item's attributes: where its file lives, tag fields such as title and
 * artist, and flags.
 */
package com.zendavel.qfilehd.mediaplayer.component;

public interface AudioInfo {
    public String IS_LOCAL = "IsLocal";
    public String IS_FROM_CACHE = "IsFromCache";
    public String IMAGE_PATH = "ImagePath";
    public String IS_DIRECTORY = "IsDirectory";
    public String FILE_NAME = "FileName";
    public String FILE_TYPE = "FileType";
    public String EXTENSION = "Extension";
    public String ROOT_PATH = "RootPath";
    public String PATH = "Path";
    public String LINK_ID = "LinkID";
    /**
     * The stored value is spelled "Tracknumber", with a lowercase n.
     */
    public String TRACK_NUMBER = "Tracknumber";
    public String YEAR = "Year";
    public String TITLE = "Title";
    public String GENRE = "Genre";
    public String ARTIST = "Artist";
    public String ALBUM = "Album";
    public String SONG_ID = "SongID";
    /**
     * These last two values are lowercase, unlike the keys above, and Java string comparison is
     * case-sensitive.
     */
    public String AUDIO_PLAYTIME = "audio_playtime";
    public String FAVORITE = "favorite";
}
