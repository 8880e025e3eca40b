package com.zendavel.qfilehd.common;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import com.zendavel.TransferHttpServer.Service.TransferHttpServer;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.util.HelperUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.TOGODrive.utils.Device;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qfilehd.controller.AuthController;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.qfilehd.mediaplayer.component.AudioPlayerService;
import com.zendavel.qfilehd.mediaplayer.component.OutputDeviceInfo;
import com.zendavel.qfilehd.qsync.OnAutoPhotoUploadListener;
import com.zendavel.qfilehd.qsync.OnAutoPhotoUploadTransferListener;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.OnDownloadListener;
import com.zendavel.qfilehd.service.OnUploadListener;
import com.zendavel.qfilehd.service.UploadService;
import com.zendavel.util.HttpRequestSSLUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class CommonResource {
    private static ArrayList<FileItem> advancedSearchPathList = new ArrayList<FileItem>();
    private static boolean advanced_search_qsirch = false;
    private static String advanced_search_keyword = "";
    private static String advanced_search_location = "";
    private static String advanced_search_fileType = "";
    private static String advanced_search_fileTypeInput = "";
    private static String advanced_search_fileSizeType = "";
    private static String advanced_search_fileSize = "";
    private static String advanced_search_fileSizeUnit = "";
    private static String advanced_search_modifydatetype = "";
    private static String advanced_search_modifydate1 = "";
    private static String advanced_search_modifydate2 = "";
    private static String advanced_search_ownerType = "";
    private static String advanced_search_owner = "";

    private static boolean isInAdvancedSearchMode = false;

    private static DownloadService sDownloadService = null;
    private static UploadService sUploadService = null;
    private static AudioPlayerService sAudioPlayerService = null;
    public static String AUDIO_TYPE = "audio";
    public static String MUSIC_TYPE = "music";

    private static List<OnDownloadListener> mOnDownloadListenerList;
    private static List<OnUploadListener> mOnUploadListenerList;
    private static List<OnAutoPhotoUploadListener> mOnAutoPhotoUploadListenerList;
    private static List<OnAutoPhotoUploadTransferListener> mOnAutoPhotoUploadTransferListenerList;

    protected static OutputDeviceInfo mOutputDeviceInfo = null;
    private static int mOutputMode = 0;

    private static Server mActiveServer = null;
    private static TransferHttpServer mTransferHttpServer = null;

    private static int transferVideoResolutionDefineToReal(int defineResolution)
    {
        int realResolution = 240;

        switch (defineResolution) {
            case 1:
                realResolution = 240;
                break;
            case 2:
                realResolution = 360;
                break;
            case 3:
                realResolution = 480;
                break;
            case 4:
                realResolution = 720;
                break;
            case 5:
                realResolution = 1080;
                break;
        }

        return realResolution;
    }

    private static int getVideoResolutionRTTCaseCheck1(Session session, HashMap<Integer, Integer> offlineVideoMap, FileItem currentFile)
    {
        boolean supportMultiResolutionRTT = true;
        int resolution = 0;

        if (offlineVideoMap.get(1) != null) {
            resolution = 1;
        }
        else if (offlineVideoMap.get(2) != null) {
            resolution = 2;
        }
        else if (offlineVideoMap.get(3) != null) {
            resolution = 3;
        }
        else if (offlineVideoMap.get(4) != null) {
            resolution = 4;
        }
        else if (offlineVideoMap.get(5) != null) {
            resolution = 5;
        }
        else {
            if (HelperUtil.compareNASFWversion("4.1.1", session.getFirmwareVersion()) < 0) {
                supportMultiResolutionRTT = false;
            }

            if (supportMultiResolutionRTT) {
                resolution = getVideoResolutionRTTCaseCheck2(session, currentFile);
            }
            else {
                resolution = 0;
            }
        }
        return resolution;
    }

    private static int getVideoResolutionRTTCaseCheck2(Session session, FileItem currentFile)
    {
        boolean rttHWSupport = false;
        boolean isAdminUser = false;

        int resolution = 0;

        if (currentFile.getSupportRealTimeTranscoding().equals("1")) {
            rttHWSupport = true;
        }
        else {
            rttHWSupport = false;
        }

        isAdminUser = session.isAdmin();

        if (rttHWSupport && isAdminUser) {
            resolution = 1;
        }
        else {
            resolution = 0;
        }
        return resolution;
    }

    public static void setActiveServer(Server server){
        mActiveServer = server;
    }

    public static Server getActiveServer(){
        return mActiveServer;
    }

    public static void setOnDownloadListener(OnDownloadListener onDownloadListener, boolean isSet){
        if (!isSet){
            mOnDownloadListenerList.remove(onDownloadListener);
        }else if (!mOnDownloadListenerList.contains(onDownloadListener)){
            mOnDownloadListenerList.add(onDownloadListener);
        }
    }

    public static void setOnUploadListener(OnUploadListener onUploadListener, boolean isSet){
        if (!isSet){
            mOnUploadListenerList.remove(onUploadListener);
        }else if (!mOnUploadListenerList.contains(onUploadListener)){
            mOnUploadListenerList.add(onUploadListener);
        }
    }

    public static void setOnAutoPhotoUploadListener(OnAutoPhotoUploadListener onAutoPhotoUploadListener, boolean isSet){
        if (!isSet){
            mOnAutoPhotoUploadListenerList.remove(onAutoPhotoUploadListener);
        }else if (!mOnAutoPhotoUploadListenerList.contains(onAutoPhotoUploadListener)){
            mOnAutoPhotoUploadListenerList.add(onAutoPhotoUploadListener);
        }
    }

    public static void setOnAutoPhotoUploadTransferListener(OnAutoPhotoUploadTransferListener onAutoPhotoUploadTransferListener, boolean isSet){
        if (!isSet){
            mOnAutoPhotoUploadTransferListenerList.remove(onAutoPhotoUploadTransferListener);
        }else if (!mOnAutoPhotoUploadTransferListenerList.contains(onAutoPhotoUploadTransferListener)){
            mOnAutoPhotoUploadTransferListenerList.add(onAutoPhotoUploadTransferListener);
        }
    }

    public static boolean isAudioType(String type){
        return type.equals(AUDIO_TYPE) || type.equals(MUSIC_TYPE);
    }

    public static void setRenderDeviceOutputMode(int type){
        mOutputMode = type;
    }

    public static int getRenderDeviceOutputMode(){
        return mOutputMode;
    }

    public static void setOutputDeviceInfo(OutputDeviceInfo info){
        mOutputDeviceInfo = info;
    }

    public static OutputDeviceInfo getOutputDeviceInfo(){
        return mOutputDeviceInfo;
    }

    public static boolean isCloudlinkConnection(Session session) {
        if (session != null && session.getServerHost().equals("127.0.0.1"))
            return true;
        else
            return false;
    }


    public static void localStreamingPlaybackAndChromecastSwitch(boolean isChromecastMode) {
        if (getAudioService().getQueue() != null && getAudioService().getQueue().size() > 0) {
            int currentPlayNowPlayingListIdx = getAudioService().getCurrentAudioIndex();
            if (currentPlayNowPlayingListIdx < 0 || currentPlayNowPlayingListIdx >= getAudioService().getQueue().size() )
            {
                currentPlayNowPlayingListIdx = 0;
            }

            ArrayList<FileItem> currentNowPlayingList = new  ArrayList<FileItem>();
            currentNowPlayingList.addAll(getAudioService().getQueue());


            int currentPosition = getAudioService().getCurrentPosition();
            if (currentPosition < 0 || currentPosition > getAudioService().getDuration())
            {
                currentPosition = 0;
            }


            getAudioService().reset();
            if (!isChromecastMode)
                getAudioService().switchOutputMode(0, null);
            else
                getAudioService().switchOutputMode(4, null);

            getAudioService().reset();
            getAudioService().enqueue(currentNowPlayingList, 2);

            getAudioService().play(currentNowPlayingList.get(currentPlayNowPlayingListIdx), currentPosition);
        }
        else // nothing queued: only switch the output mode
        {
            if (!isChromecastMode)
                getAudioService().switchOutputMode(0, null);
            else
                getAudioService().switchOutputMode(4, null);
        }
    }

    public static String getLocalFileUrl(FileItem fileItem, boolean localFile) {
        String realFilePath = "";

        if (fileItem != null)
        {
            if (localFile)
            {
                realFilePath = "file:/" + fileItem.getPath() + "/" + fileItem.getName();
            }
            else
            {
                realFilePath = fileItem.getPath() + "/" + fileItem.getName();
            }
        }
        return realFilePath;
    }

    public static String removeFileUrl(String fileUrl)
    {
        String new_filePath = fileUrl;
        if (fileUrl != null && !fileUrl.isEmpty() && fileUrl.startsWith("file:/")) {
            int idx = fileUrl.indexOf("/");
            new_filePath = fileUrl.substring(idx+1, fileUrl.length());
        }
        return new_filePath;
    }

    public static boolean isLocalFile(String filePath) {
        boolean localFile = false;
        if (filePath == null || filePath.contains("http:") || filePath.contains("https:"))
            localFile = false;
        else
            localFile = true;
        return localFile;
    }


    public static boolean isSupportQgenieThumbnail(Session session) {
        boolean result = true;

        if (session != null && session.isToGoBox()) {
            if (session.getFirmwareVersion() != null && session.getFirmwareVersion().compareToIgnoreCase("3.1.1-A11") < 0) {
                result = false;
            }

        }
        return result;
    }

    public static boolean canEnableChromecastFunction(Session session) {
        boolean isSupport = true;
        if (session != null)
            isSupport = true;
        else
            isSupport = true;
        return isSupport;
    }

    public static void checkChromecastVideoFormat(Activity activity, Session session, FileItem fileItem, VideoInfo videoInfo){

        final Activity a = activity;
        final Session s = session;
        final FileItem f = fileItem;
        final VideoInfo vinfo = videoInfo;

        activity.runOnUiThread(new CheckChromecastVideoFormatTask(a, s, f , vinfo));
    }

    private static class AudioServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;

        AudioServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       android.os.IBinder service) {
            sAudioPlayerService = ((AudioPlayerService.ServiceBinder) service)
                    .getService();
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            if(sAudioPlayerService != null){
                sAudioPlayerService.stop();
            }
            sAudioPlayerService = null;
        }
    }

    // Keeps the context the audio service was bound with.
    public static class AudioServiceToken {
        ContextWrapper mWrappedContext;

        AudioServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }

    private static class DownloadServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;

        DownloadServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       android.os.IBinder service) {
            sDownloadService = ((DownloadService.DownloadServiceBinder) service)
                    .getService();
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            sDownloadService = null;
        }
    }

    // Keeps the context the download service was bound with.
    public static class DownloadServiceToken {
        ContextWrapper mWrappedContext;

        DownloadServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }


    private static class UploadServiceBinder implements ServiceConnection {
        ServiceConnection mCallback;

        UploadServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       android.os.IBinder service) {
            sUploadService = ((UploadService.UploadServiceBinder) service)
                    .getService();
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            sUploadService = null;
        }
    }

    // Keeps the context the upload service was bound with.
    public static class UploadServiceToken {
        ContextWrapper mWrappedContext;

        UploadServiceToken(ContextWrapper context) {
            mWrappedContext = context;
        }
    }






    public static class updateServerList implements Runnable{
        Context context = null;
        Server server = null;
        Server selServer = null;
        Session session = null;
        String ServerID = null;
        String[] domains = null;
        public updateServerList(Context ct, Server updateServer, Server oldServer, Session updateSession, String updateServerID, String[] updateDomains) {
            context = ct;
            server = updateServer;
            session = updateSession;
            ServerID = updateServerID;
            domains = updateDomains;
            selServer = oldServer;
        }
        public void run() {

            ServerController sController = ServerRuntimeDataManager.getServerController();
            if(sController != null){
                ErrorHandlingContext errorContext = new ErrorHandlingContext();
                String appVersion = AuthController.getFileStationAppVersion( session, errorContext );

                if(domains[0]!=null){
                    HashMap<String, String> ips = new HashMap<String, String>();
                    String[] iplist = domains[0].split(",");
                    for(int i=0;i<iplist.length;i++){
                        ips.put(iplist[i], iplist[i]);
                    }
                    server.setLocalIP(ips);
                }
                if(domains[1]!=null&&!domains[1].isEmpty()){
                    server.setMycloudnas(domains[1]);
                }
                if(domains[2]!=null){
                    server.setDDNS(domains[2]);
                }

                if(domains[3]!=null){
                    server.setExternalIP(domains[3]);
                }

                server.setUnknownDomainIP(false);
                server.setVlinkId(selServer.getVlinkId());
                server.setMappedLocalPort(selServer.getMappedLocalPort());
                if(appVersion!=null && appVersion.length()>0)
                    server.setFileStationAppVersion(appVersion);

                if( session!=null )
                    server.setPassword( session.getPassword ());
                server.updateModifiedTime();   // update modified time
                server.setSameNasConfirmSuccess(true);
                sController.setAutoLoginServerByServerID(ServerID);
                sController.updateServer(ServerID, server);



                if( server.isQGenie() )
                    Device.setDate( server.getHost(), server.getWebPort(), server.getMAC0() );

                SystemConfig.UPDATE_SERVERLIST = true;
            }

        }
    }



    private static ArrayList<FileItem> fileList = null;


    public static void setSearchPathList(ArrayList<FileItem> list) {
        advancedSearchPathList.clear();
        for(int i=0;i<list.size();i++){
            FileItem item = new FileItem(list.get(i));
            advancedSearchPathList.add(item);

        }
    }

    public static ArrayList<FileItem> getAdvancedSearchPathList(){
        return advancedSearchPathList;
    }

    public static String getAdvancedSearchKeyword(){
        return advanced_search_keyword;
    }
    public static void setAdvancedSearchKeyword(String keyword){
        advanced_search_keyword = keyword;
    }

    public static String getAdvancedSearchLocation(){
        return advanced_search_location;
    }
    public static void setAdvancedSearchLocation(String location){
        advanced_search_location = location;
    }

    public static String getAdvancedSearchFileType(){
        return advanced_search_fileType;
    }
    public static void setAdvancedSearchFileType(String type){
        advanced_search_fileType = type;
    }

    public static String getAdvancedSearchFileTypeInput(){
        return advanced_search_fileTypeInput;
    }
    public static void setAdvancedSearchFileTypeInput(String typeInput){
        advanced_search_fileTypeInput = typeInput;
    }

    public static String getAdvancedSearchFileSizeType(){
        return advanced_search_fileSizeType;
    }
    public static void setAdvancedSearchFileSizeType(String advanced_search_fileSizeType) {
        CommonResource.advanced_search_fileSizeType = advanced_search_fileSizeType;
    }


    public static String getAdvancedSearchFileSize() {
        return advanced_search_fileSize;
    }
    public static void setAdvancedSearchFileSize(String advanced_search_fileSize) {
        CommonResource.advanced_search_fileSize = advanced_search_fileSize;
    }


    public static String getAdvancedSearchFileSizeUnit() {
        return advanced_search_fileSizeUnit;
    }
    public static void setAdvancedSearchFileSizeUnit(String advanced_search_fileSizeUnit) {
        CommonResource.advanced_search_fileSizeUnit = advanced_search_fileSizeUnit;
    }
    public static String getAdvancedSearchModifydatetype() {
        return advanced_search_modifydatetype;
    }
    public static void setAdvancedSearchModifydatetype(
            String advanced_search_modifydatetype) {
        CommonResource.advanced_search_modifydatetype = advanced_search_modifydatetype;
    }


    public static String getAdvancedSearchModifydate1() {
        return advanced_search_modifydate1;
    }
    public static void setAdvancedSearchModifydate1(String advanced_search_modifydate1) {
        CommonResource.advanced_search_modifydate1 = advanced_search_modifydate1;
    }


    public static String getAdvancedSearchModifydate2() {
        return advanced_search_modifydate2;
    }
    public static void setAdvancedSearchModifydate2(String advanced_search_modifydate2) {
        CommonResource.advanced_search_modifydate2 = advanced_search_modifydate2;
    }

    public static String getAdvancedSearchQwnerType() {
        return advanced_search_ownerType;
    }
    public static void setAdvancedSearchQwnerType(String advanced_search_ownerType) {
        CommonResource.advanced_search_ownerType = advanced_search_ownerType;
    }

    public static String getAdvancedSearchOwner() {
        return advanced_search_owner;
    }
    public static void setAdvancedSearchOwner(String advanced_search_owner) {
        CommonResource.advanced_search_owner = advanced_search_owner;
    }

    public static void cleanAdvancedSearchInfo(){
        setQsirchAdvancedSearch(false);
        advanced_search_keyword = "";
        advanced_search_location= "";
        advanced_search_fileType= "";
        advanced_search_fileTypeInput= "";
        advanced_search_fileSizeType= "";
        advanced_search_fileSize= "0";
        advanced_search_fileSizeUnit= "";
        advanced_search_modifydatetype= "";
        advanced_search_modifydate1 = "";
        advanced_search_modifydate2 = "";
        advanced_search_ownerType= "";
        advanced_search_owner= "";
    }

    public static void setConnectionInfo(HttpsURLConnection conn, String serverId, boolean is_certification, Context mContext){
        try {
            HttpRequestSSLUtil httpRequestSSLUtil = new HttpRequestSSLUtil(mContext, serverId, is_certification);
            httpRequestSSLUtil.setConnectionInfo(conn);
        }
        catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public static void setConnectionPass(HttpsURLConnection conn, Context mContext){
        try {
            HttpRequestSSLUtil httpRequestSSLUtil = new HttpRequestSSLUtil(mContext, "", true);
            httpRequestSSLUtil.setVerifierState(0);
            httpRequestSSLUtil.setConnectionInfo(conn);
        }
        catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public static String getFolderPath(String filePath){
        String folderPath = filePath;
        int idx = filePath.lastIndexOf("/");
        if(idx > 0){
            folderPath = filePath.substring(0, idx+1);
        }
        return folderPath;
    }

    public static String getExtention(String filePath){
        String fileExt = filePath;
        int idx = filePath.lastIndexOf(".");
        if(idx > 0){
            fileExt = filePath.substring(idx+1, filePath.length());
        }
        return fileExt;
    }

    public static boolean isTransferHttpServerStarted(){
        return (mTransferHttpServer != null && mTransferHttpServer.isHttpServerListening());
    }

    public static boolean startTransferHttpServer(Context context, boolean isStart, String serverId) {
        boolean result = true;
        if(isStart) {
            if(mTransferHttpServer == null) {
                mTransferHttpServer = new TransferHttpServer(context);
            }

            if(!mTransferHttpServer.startHttpServer(serverId)) {
                mTransferHttpServer = null;
                result = false;
            }
        }
        else {
            if(mTransferHttpServer != null) {
                mTransferHttpServer.stopHttpServer();
            }
            mTransferHttpServer = null;
        }

        return result;
    }

    public static String getUrlFromTransferHttpServer(Context context, String oriUrl, String serverId) {
        String result = oriUrl;

        if(oriUrl != null) {
            DebugLog.log("0226  getUrlFromTransferHttpServer -> serverId:"+serverId);
            startTransferHttpServer(context, true, serverId);

            if(mTransferHttpServer != null) {
                String temp = mTransferHttpServer.getTransferUrl(oriUrl);
                if(temp != null) {
                    result = temp;
                }
            }
        }

        return result;
    }

    public static boolean isQsirchAdvancedSearch() {
        return advanced_search_qsirch;
    }

    public static void setQsirchAdvancedSearch(boolean is_qsirch) {
        advanced_search_qsirch = is_qsirch;
    }


    public static boolean isInAdvancedSearchMode() {
        return isInAdvancedSearchMode;
    }

    public static void setInAdvancedSearchMode(boolean isInAdvancedSearchMode) {
        CommonResource.isInAdvancedSearchMode = isInAdvancedSearchMode;
    }
}
