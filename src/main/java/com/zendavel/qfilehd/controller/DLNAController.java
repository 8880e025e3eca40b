/*
 * Builds GET requests to the server's utilRequest.cgi with func=qdmc, a different op value per
 * action, and the session's sid, host and port, sends them through HttpRequestHelper, and reads
 * the XML reply with CommonFunctions. getDeviceList turns the reply into DeviceContext entries.
 * play, stop and setTransportURL each reduce the reply to a boolean. All methods are static and
 * share no state; the device id passed to the action methods is sent as uuid, and play and
 * setTransportURL find the file through getFilePath and the item's name. Every failure, including
 * exceptions, is logged rather than thrown.
 */
package com.zendavel.qfilehd.controller;

import com.zendavel.common.util.EncodeStringHelper;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.CommonFunctions;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.util.HttpRequestHelper;
import com.zendavel.qfilehd.controller.common.DeviceContext;

import java.util.ArrayList;

public class DLNAController {

    /**
     * Used as the type of every DeviceContext built by getDeviceList.
     */
    public static final String DEVICE_TYPE_DLNA = "DLNA";
    
    /**
     * Compared case-insensitively with the reply's Status tag; any other Status value counts as
     * success.
     */
    private static final String STATUS_FAIL = "Fail"; 
    private static final String STATUS_SUCCESS = "Success"; 
    
    /**
     * Internal result codes that each action method maps to its boolean return at the end.
     */
    private static final int RETURN_FALSE = 0; 
    private static final int RETURN_SUCCESS = 1;
    
    /**
     * Returns an empty list, never null, when the request fails, the reply is empty or the reply
     * reports only a status.
     */
    public static ArrayList<DeviceContext> getDeviceList(Session user){
        ArrayList<DeviceContext> deviceList = new ArrayList<DeviceContext>();
        
        try {
            // Host and port are joined with nothing between them, so any separator has to be part
            // of getPort().
            String destUrl = "http://" + user.getServerHost() + user.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?sid=" + user.getSid() + "&func=qdmc&op=1";
            DebugLog.log("destUrl: " + destUrl);
            
            String response = HttpRequestHelper.get(destUrl, user, false);
            DebugLog.log("response: " + response);
            if (response != null && response.length() > 0) {
                CommonFunctions cf = new CommonFunctions(response.toString());
                // A reply containing root is read as a device list; one with only Status is logged
                // and leaves the list empty.
                if (response.contains("root")) {
                    
                    int deviceCount = cf.getXMLNodeCount("device");
                    // Pairs the i-th deviceId with the i-th deviceName, so both tags must occur
                    // once per device node in the same order; with two device nodes, indexes 0 and
                    // 1 give two entries.
                    for (int i = 0; i < deviceCount; i++) {
                        String deviceID = cf.getTagValueByIndex("deviceId", i);
                        String deviceName = cf.getTagValueByIndex("deviceName", i);
                        // Only id, name and type are known here, so the other three fields are
                        // left as empty strings.
                        DeviceContext context = new DeviceContext(deviceID, deviceName, "", "", "", DEVICE_TYPE_DLNA);
                        
                        deviceList.add(context);
                    }
                }else if (response.contains("Status")) {
                    String status = cf.getTagValue("Status");
                    DebugLog.log("status: " + status);
                }
            }
        }catch (Exception e) {
            // An exception in the middle of the loop keeps the devices added so far, so the
            // returned list may be partial.
            DebugLog.log(e);
        }
        
        return deviceList;
    }

    /**
     * Returns false when the reply is empty, lacks root, carries a Status equal to Fail in any
     * letter case, or when an exception occurs; a root reply without Status counts as success.
     */
    public static boolean play(Session user, String deviceId, FileItem fileItem){
        
        // ret starts as success and each failure path lowers it, so a null fileItem sends no
        // request and returns true.
        int ret = RETURN_SUCCESS;
        try {
            if (fileItem != null) {
                String path = getFilePath(fileItem);
                String fileName = fileItem.getName();
                // Only the file name is URL-encoded; the path from getFilePath is appended exactly
                // as extracted.
                String encodedFileName = EncodeStringHelper.urlEncode(fileName);
                String destUrl = "http://" + user.getServerHost() + user.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?sid=" + user.getSid() + "&func=qdmc&op=20&uuid=" + deviceId + "&path=" + path + "&filename=" + encodedFileName;
                DebugLog.log("destUrl: " + destUrl);
                
                String response = HttpRequestHelper.get(destUrl, user, false);
                DebugLog.log("response: " + response);
                // The root and Status tests are plain substring checks on the raw reply, not XML
                // lookups.
                if (response != null && response.length() > 0 && response.contains("root")) {
                    CommonFunctions cf = new CommonFunctions(response.toString());
                    if (response.contains("Status")) {
                        String status = cf.getTagValue("Status");
                        DebugLog.log("status: " + status);
                        // compareToIgnoreCase returns 0 on equality, so "fail" and "FAIL" also
                        // count as failure.
                        if(status.compareToIgnoreCase(STATUS_FAIL) == 0){
                            ret = RETURN_FALSE;
                        }
                    } 
                } else {
                    ret = RETURN_FALSE;
                }
            }
        }catch (Exception e) {
            DebugLog.log(e);
            ret = RETURN_FALSE;
        }
        
        if(ret == RETURN_SUCCESS){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Uses the same success rules as play but needs only the device id, which is sent as uuid.
     */
    public static boolean stop(Session user, String deviceId){
        
        int ret = RETURN_SUCCESS;
        try {
            String destUrl = "http://" + user.getServerHost() + user.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?sid=" + user.getSid() + "&func=qdmc&op=22&uuid=" + deviceId;
            DebugLog.log("destUrl: " + destUrl);
            
            String response = HttpRequestHelper.get(destUrl, user, false);
            DebugLog.log("response: " + response);
            if (response != null && response.length() > 0 && response.contains("root")) {
                CommonFunctions cf = new CommonFunctions(response.toString());
                if (response.contains("Status")) {
                    String status = cf.getTagValue("Status");
                    DebugLog.log("status: " + status);
                    if(status.compareToIgnoreCase(STATUS_FAIL) == 0){
                        ret = RETURN_FALSE;
                    }
                } 
            } else {
                ret = RETURN_FALSE;
            }
        }catch (Exception e) {
            DebugLog.log(e);
            ret = RETURN_FALSE;
        }
        
        if(ret == RETURN_SUCCESS){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Sends the same path and filename parameters as play under a different op, with the same
     * success rules and the same result when fileItem is null.
     */
    public static boolean setTransportURL(Session user, String deviceId, FileItem fileItem){
        
        int ret = RETURN_SUCCESS;
        try {
            if (fileItem != null) {
                String path = getFilePath(fileItem);
                String fileName = fileItem.getName();
                String encodedFileName = EncodeStringHelper.urlEncode(fileName);
                String destUrl = "http://" + user.getServerHost() + user.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?sid=" + user.getSid() + "&func=qdmc&op=24&uuid=" + deviceId + "&path=" + path + "&filename=" + encodedFileName;
                DebugLog.log("destUrl: " + destUrl);
                
                String response = HttpRequestHelper.get(destUrl, user, false);
                DebugLog.log("response: " + response);
                if (response != null && response.length() > 0 && response.contains("root")) {
                    CommonFunctions cf = new CommonFunctions(response.toString());
                    if (response.contains("Status")) {
                        String status = cf.getTagValue("Status");
                        DebugLog.log("status: " + status);
                        if(status.compareToIgnoreCase(STATUS_FAIL) == 0){
                            ret = RETURN_FALSE;
                        }
                    } 
                } else {
                    ret = RETURN_FALSE;
                }
            }
        }catch (Exception e) {
            DebugLog.log(e);
            ret = RETURN_FALSE;
        }
        
        if(ret == RETURN_SUCCESS){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Treats the item's path as an &-separated query string and returns the source_path value; for
     * example, "func=list&source_path=/Public/Movies&x=1" gives "/Public/Movies". Returns "" when
     * no segment matches.
     */
    private static String getFilePath(FileItem fileItem) {
        String filePath = "";
        if (fileItem != null) {
            String path = fileItem.getPath();
            String[] array = path.split("&");
            for (int i = 0; i < array.length; i++) {
                if (array[i].contains("source_path=")) {
                    // Cuts at the first =, so a value that itself contains = is kept whole.
                    filePath = array[i].substring(array[i].indexOf("=") + 1);
                    break;
                }
            }
        }
        return filePath;
    }      
}
