/*
 * Detects whether the app runs on a TAS box and describes the local server it hosts. isTASDevice
 * checks the build model and manufacturer once and switches the static server type to TAS on a
 * match. getTASServer reads port, user name, password and model name from system properties by
 * reflection, builds a BoxServerInfo for localhost and caches it. isSameBoxServer compares another
 * server's credentials with that cached one. getTASLocalPath reads the storage folder the same way
 * and strips a trailing slash.
 */
package com.zendavel.common.boxremotesercer;

import com.zendavel.debugtools.DebugLog;

import java.lang.reflect.Method;

public class BoxServerHelper {

    public final static String TAS_MDEIAPLAYER_PACKAGE_NAME = "com.android.gallery3d";
    public final static String TAS_MDEIAPLAYER_PACKAGE_ACTIVITY = "com.android.gallery3d.app.MovieActivity";
    public static int BOX_SERVER_TYPE_NAS = 0;
    public static int BOX_SERVER_TYPE_TAS = 1;
    /**
     * Starts as NAS and becomes TAS only inside initTASInfo, so getBoxServerType returns NAS until
     * isTASDevice has been called at least once.
     */
    public static int boxServerType = BOX_SERVER_TYPE_NAS;
    private static boolean isTASDevice = false;
    //***********TAS System Keys*********************************
    public static String TAS_SYSTEMKEY_PORT = "rtk.tas.web.http.port";
    public static String TAS_SYSTEMKEY_USERNAME = "rtk.tas.api.username";
    public static String TAS_SYSTEMKEY_PASSWORD = "rtk.tas.api.password";
    public static String TAS_SYSTEMKEY_MODELNAME = "rtk.tas.api.modelname";
    public static String TAS_SYSTEMKEY_PRODUCT_MODELNAME = "ro.product.model";
    public static String TAS_SYSTEMKEY_QTSFOLDER = "persist.android.qtsfolder";
    public static String TAS_LOCAL_PATH = "/storage/QTS/";
    public static String QTS_HOST = "localhost";
    public static String QTS_HOSTIP = "127.0.0.1";
    //***********TAS Default Keys*********************************
    public static String TAS_DEFAULT_PORT = "8080";
    public static String TAS_DEFAULT_USER = "admin";
    public static String TAS_DEFAULT_PASSWORD= "admin";
    public static String TAS_DEFAULT_MODULENAME= "TAS-X68";


    //*************TAS Private Data**********************************
    private static BoxServerInfo QTAS_SERVER = null;
    private static boolean inited = false;
    /**
     * Guards the cache in getTASServer; set only after getRemoteDataFromSystem has built a server.
     */
    private static boolean alreadyGetTASServer = false;
    /**
     * Empty string means not yet read; getTASLocalPath fills it lazily.
     */
    private static String strTASLocalPath = "";
    public static boolean isTASDevice(){
        // The device check runs on first use; if it threw, inited stays false and the check runs
        // again on the next call.
        if(!inited){
            initTASInfo();
        }
        return isTASDevice;
    }

    public static BoxServerInfo getTASServer() {
        // The first call reads the system properties, and later calls return the same cached
        // object.
        if(!alreadyGetTASServer) {
            QTAS_SERVER = getRemoteDataFromSystem();
        }
        return QTAS_SERVER;
    }

    /**
     * Returns true only when a server has already been cached and serverNew is non-null with equal
     * password and user name; address and port are not compared.
     */
    public static boolean isSameBoxServer(BoxServerInfo serverNew){
        boolean flag =false;
        if(QTAS_SERVER!=null && serverNew!=null) {
            flag=true;
            if (!QTAS_SERVER.getPassword().equals(serverNew.getPassword()) ||
                    !QTAS_SERVER.getUsername().equals(serverNew.getUsername())) {
                flag = false;
            }
        }
        return flag;
    }



    public static String transferHostNameToIP(String inputHost){
        String outputHost = inputHost;
        if(inputHost != null && !inputHost.isEmpty()) {
            if(inputHost.equals(QTS_HOST)){
                outputHost=QTS_HOSTIP;
            }
        }
        return outputHost;
    }

    /**
     * Inverse of transferHostNameToIP; the input must be non-null because equals is called on it.
     */
    public static String transferIPToHost(String inputHost){
        String outputHost = inputHost;
        if(inputHost.equals(QTS_HOSTIP)){
            outputHost=QTS_HOST;
        }
        return outputHost;
    }


    public static int getBoxServerType(){
        return boxServerType;
    }

    private static void setTASServer(BoxServerInfo server) {
        QTAS_SERVER = server;
    }

    private static void initTASInfo(){
        try {
            String manufacturer = android.os.Build.MANUFACTURER;
            String modelname = android.os.Build.MODEL;
            // Both conditions ignore case, so a model such as "TAS-168" matches the "tas-" prefix.
            if (modelname != null && modelname.toLowerCase().startsWith("tas-") &&
                    manufacturer != null && manufacturer.toLowerCase().equalsIgnoreCase("qnap")) {
                isTASDevice = true;
                boxServerType = BOX_SERVER_TYPE_TAS;
            }
            // Reached only when no exception was thrown, so a failed check is retried later.
            inited = true;
        }
        catch(Exception exc){
            DebugLog.log("Exception: " + exc.toString());
        }
    }


    /**
     * 获取系统属性
     */
    private static String getSystemProp(String key, String defaultValue) {
        // Returned when reflection fails, so callers get an empty string, not the default value,
        // after an error.
        String result = "";
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            // The two-argument get is used when a default is given; an empty or null default
            // selects the one-argument get.
            if (defaultValue != null && defaultValue.length() != 0) {
                Method declaredMethodGet = spClz.getDeclaredMethod("get",
                        String.class, String.class);
                result = (String) declaredMethodGet.invoke(spClz, key,
                        defaultValue);
            } else {
                Method declaredMethodGet = spClz.getDeclaredMethod("get",
                        String.class);
                result = (String) declaredMethodGet.invoke(spClz, key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    private static BoxServerInfo getRemoteDataFromSystem(){
        BoxServerInfo qTASServerNew = null;
        String modelName="";

        // The cache is cleared first, so while the properties are read, any reader of QTAS_SERVER
        // sees null instead of the old server.
        setTASServer(qTASServerNew);
        // The model name falls back from the TAS key to the product model property and then to
        // Build.MODEL, taking the first non-empty value.
        modelName = getSystemProp(TAS_SYSTEMKEY_MODELNAME, "");
        if(modelName == null || modelName.isEmpty()){
            modelName = getSystemProp(TAS_SYSTEMKEY_PRODUCT_MODELNAME, "");
         }
        if(modelName == null || modelName.isEmpty()){
            modelName = android.os.Build.MODEL;
         }

        // Each of these keys falls back to its TAS default constant when the property is unset.
        String port = getSystemProp(TAS_SYSTEMKEY_PORT, TAS_DEFAULT_PORT);
        String user = getSystemProp(TAS_SYSTEMKEY_USERNAME, TAS_DEFAULT_USER);
        String pwd = getSystemProp(TAS_SYSTEMKEY_PASSWORD, TAS_DEFAULT_PASSWORD);

        qTASServerNew = new BoxServerInfo(user, pwd);
        // The address is the host name, not the IP; transferHostNameToIP converts it where an IP
        // is needed.
        qTASServerNew.setAddress(QTS_HOST);
        qTASServerNew.setPort(port);
        qTASServerNew.setModelName(modelName);
        setTASServer(qTASServerNew);
        alreadyGetTASServer = true;
        return qTASServerNew;
    }


    public static String getTASLocalPath(){
        // Reread while the cached path is empty, which also covers a previous read that failed and
        // returned "".
        if(strTASLocalPath == null || strTASLocalPath.isEmpty()){
            strTASLocalPath = getSystemProp(TAS_SYSTEMKEY_QTSFOLDER, TAS_LOCAL_PATH);
        }
        if(strTASLocalPath != null){
            // Removes one trailing slash, so the default "/storage/QTS/" becomes "/storage/QTS";
            // once stored, later calls find no slash to strip.
            if(strTASLocalPath != null && strTASLocalPath.endsWith("/")){
                strTASLocalPath = strTASLocalPath.substring(0, strTASLocalPath.length()-1);
            }
        }
        return strTASLocalPath;
    }
}
