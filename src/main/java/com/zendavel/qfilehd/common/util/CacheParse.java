/*
 * Turns JSON listings from the NAS into lists of FileItem, and clears local cache folders. parse
 * reads a folder page object with total, datas and optional rtt_support fields, builds one item
 * per entry, and passes the total and the entry count to NasFileListFragment as side effects.
 * parseRoot reads a bare array of tree nodes, keeps only folders, and gives each one a get_tree
 * request URL. The delete helpers remove a single file, or whole cache trees recursively and depth
 * first.
 */
package com.zendavel.qfilehd.common.util;

import android.content.Context;
import android.os.Environment;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.activity.nasfilelist.NasFileListFragment;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.controller.ListController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheParse {

    /**
     * If showHiddenItems is 1, entries whose names begin with a dot are kept, and any other value
     * drops them. On any exception the partly built list is cleared and returned empty, though the
     * total and cache count may already have been set.
     */
    public static ArrayList<FileItem> parse(String xml, Session user, int showHiddenItems) {
        ArrayList<FileItem> list = new ArrayList<FileItem>();
        try {
            JSONObject datasJSON = new JSONObject(xml);
            // The total comes from the server's total field, which can differ from the number of
            // entries in datas, so the entry count is stored separately below.
            NasFileListFragment.setTotal(Integer.valueOf(datasJSON.getString("total")));
            JSONArray dataJSON = new JSONArray(datasJSON.getString("datas").toString());

            String name;            //file name
            String extention;       //extention of file or type of file (example jpg,txt,mp3.....)
            String image;           //icon of file or folder (blank when we need to load image blank from server)
            String path;            //download path if isFolder=false.
            String originalPath;
            String lastModifyDate;  //last modifyDate of file or folder
            String size;            //file Size
            boolean isDir;            //if isFolder= true then it Folder else file
            String type;            //type of file
            String album = "";      //reserve for music tag album
            String artist = "";     //reserve for music tag artist
            String title = "";      //reserve for music tag title
            String number = ""; //reserve for music tag number
            HashMap<String,String> videoInfo = null;
            String tmp = "";
            String rttSupport = "0";
            // The page-wide rtt_support flag is read once and copied into each entry's video map.
            // It stays "0" when the firmware check fails or the field is absent.
            if(ErrorCode.validNASFWversion("4.0.0", user.getFirmwareVersion())) {
                if(datasJSON.has("rtt_support"))
                    rttSupport = datasJSON.getString("rtt_support");
            }

            NasFileListFragment.setCacheCount(dataJSON.length());
            for (int index = 0; index < dataJSON.length(); index++) {

                JSONObject data = dataJSON.getJSONObject(index);
                name = data.getString("filename");
                if(ErrorCode.validNASFWversion("4.0.0", user.getFirmwareVersion())) {
                    // A fresh map for each entry keeps entries from sharing video data. If the
                    // firmware check never passes, the map stays null for every item.
                    videoInfo = new HashMap<String, String>();
                    videoInfo.put("rtt_support", rttSupport);
                    // Each key is read only when this entry has it.
                    if(data.has("mp4_240")){
                        tmp = data.getString("mp4_240");
                        videoInfo.put("mp4_240", tmp);
                    }
                    if(data.has("mp4_360")){
                        tmp = data.getString("mp4_360");
                        videoInfo.put("mp4_360", tmp);
                    }
                    if(data.has("mp4_720")){
                        tmp = data.getString("mp4_720");
                        videoInfo.put("mp4_720", tmp);
                    }
                    if(data.has("flv_720")){
                        tmp = data.getString("flv_720");
                        videoInfo.put("flv_720", tmp);
                    }
                }

                // Both branches build items the same way and differ only in whether dot-prefixed
                // names are skipped.
                if(showHiddenItems == 1){
                    if (data.getString("isfolder").equals("1")) {
                        // Folders carry no extension, icon or download path, and their type is
                        // fixed as Folder.
                        extention = "";
                        image = "";
                        path = "";
                        originalPath = "";
                        lastModifyDate = data.getString("mt");
                        isDir = true;
                        type = "Folder";
                        size = data.getString("filesize");

                        list.add(new FileItem(name, extention, image, path, originalPath, lastModifyDate, isDir, type, album, artist, title, number, size, videoInfo));
                    }
                    else {
                        // The extension is everything after the last dot, so "song.MP3" gives
                        // "MP3". A name without a dot, such as "README", gives the whole name,
                        // because lastIndexOf returns -1.
                        extention = name.substring(name.lastIndexOf(".") + 1);
                        image = extention;
                        originalPath = "";
                        // The download path joins the current folder from CommonResource with the
                        // file name through ListController.DownloadPath, rather than using a path
                        // read from the entry.
                        path = ListController.DownloadPath(user, CommonResource.getCurrentFolderPath(), name);

                        lastModifyDate = data.getString("mt");
                        isDir = false;
                        type = extention ;              //we should filter type here
                        // The raw extension is kept for the extension and icon fields, while type
                        // is the lower-cased extension mapped through ListController.filterType,
                        // so "MP3" is looked up as "mp3".
                        type = ListController.filterType(type.toLowerCase());
                        size = data.getString("filesize");

                        list.add(new FileItem(name, extention, image, path, originalPath, lastModifyDate, isDir, type, album, artist, title , number , size, videoInfo));
                    }
                }else{
                    // Hidden names such as ".profile" are skipped before their isfolder field is
                    // read.
                    if(!name.startsWith(".")){
                        if (data.getString("isfolder").equals("1")) {
                            extention = "";
                            image = "";
                            path = "";
                            originalPath = "";
                            lastModifyDate = data.getString("mt");
                            isDir = true;
                            type = "Folder";
                            size = data.getString("filesize");

                            list.add(new FileItem(name, extention, image, path, originalPath, lastModifyDate, isDir, type, album, artist, title, number, size, videoInfo));
                        }
                        else {
                            extention = name.substring(name.lastIndexOf(".") + 1);
                            image = extention;
                            originalPath = "";
                            path = ListController.DownloadPath(user, CommonResource.getCurrentFolderPath(), name);

                            lastModifyDate = data.getString("mt");
                            isDir = false;
                            type = extention ;              //we should filter type here
                            type = ListController.filterType(type.toLowerCase());
                            size = data.getString("filesize");

                            list.add(new FileItem(name, extention, image, path, originalPath, lastModifyDate, isDir, type, album, artist, title , number , size, videoInfo));
                        }
                    }
                }

            }

        } catch (Exception e) {
            DebugLog.log(e);
            list.clear();
        }
        return list;
    }

    /**
     * Expects a JSON array of tree nodes with text, iconCls and id fields. Only a JSONException is
     * caught here, and unlike in parse, the entries added before the error are kept.
     */
    public static ArrayList<FileItem> parseRoot(String xml,Session user){
        ArrayList<FileItem> list=new ArrayList<FileItem>();
        try{
            JSONArray dataJSON= new JSONArray(xml);
            
            String name,isFolder;         //file name
            String extention;       //extention of file or type of file (example jpg,txt,mp3.....)
            String image;           //icon of file or folder (blank when we need to load image blank from server)
            String path;            //tree request url of the folder
            String originalPath;            //node id of the folder
            String lastModifyDate;  //last modifyDate of file or folder
            boolean isDir;            //if isFolder= true then it Folder else file
            String type;            //type of file
            String album="";      //reserve for music tag album
            String artist="";     //reserve for music tag artist
            String title="";      //reserve for music tag title
            String number=""; //reserve for music tag number

            for(int index=0;index<dataJSON.length();index++){

                JSONObject data=dataJSON.getJSONObject(index);
                // The total is the full array length, so it also counts the non-folder nodes that
                // are never added to the list. The same value is set again on each iteration.
                NasFileListFragment.setTotal(dataJSON.length());
                name       = data.getString("text");
                isFolder   = data.getString("iconCls");
                // A node counts as a folder only when iconCls is exactly "folder".
                isDir = (isFolder.equals("folder")? true:false);

                // only folders are listed at the root
                if(isDir)
                {
                    extention="";
                    image="";
                    originalPath=data.getString("id");
                    // The node id is stored as originalPath and also sent as the node parameter of
                    // the get_tree request. The SSL prefix, host, port and session id all come
                    // from the Session.
                    path=user.getSSL()+user.getServerHost()+user.getPort()+"/cgi-bin/filemanager/utilRequest.cgi?func=get_tree&sid="+user.getSid()+"&is_iso=0&node="+originalPath;
                    lastModifyDate="";
                    type="Folder";

                    list.add(new FileItem(name, extention, image, path, originalPath, lastModifyDate, isDir, type, album, artist, title , number));
                }
            }
        }catch (JSONException e){
            DebugLog.log(e);
        }
        return list;
    }

    /**
     * Replaces every plus sign with %20, so "a+b" becomes "a%20b". A string with no plus is
     * returned unchanged.
     */
    private static String replaceBlank(String src){
        String result=src;
        if(src.contains("+"))
            result= src.replace("+","%20");
        return result;
    }

    /**
     * Returns true when the file existed and delete was called, whatever delete itself returned.
     * Returns false for a missing path or an exception.
     */
    public static boolean deleteCache(String fileName){
        boolean success=false;
        try{
            File file=new File(fileName);
            if(file.exists()){
                file.delete();
                success=true;
            }
        }catch(Exception e){
            success=false;
        }
        return success;
    }

    /**
     * Clears the internal cache, then the external cache, then the QfileHD/tmp folder on external
     * storage, and deleteDir also removes each root folder itself. Any exception silently skips
     * the remaining steps.
     */
    public static void deleteCache(Context ctx){
        try{
            File cache=ctx.getCacheDir();
            if(cache!=null && cache.isDirectory()){
                deleteDir(cache);
            }
            cache = ctx.getExternalCacheDir();
            if(cache!=null && cache.exists()){
                deleteDir(cache);
            }
            cache = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/QfileHD/tmp/");
            if(cache!=null && cache.exists()){
                deleteDir(cache);
            }
        }catch(Exception e){
        }
    }

    /**
     * Deletes children depth first, because File.delete removes only empty directories. It stops
     * at the first child that cannot be deleted and returns false, leaving the rest in place. A
     * plain file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir){
        if (dir!=null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
