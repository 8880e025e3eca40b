/*
 * Generic AsyncTask that maps a command string in args[0] to a call on Device, turns the answer
 * into a String or HashMap, and returns it as TT. Results pass through onPostExecute. For tasks
 * built with a Handler.Callback, it wraps the value in a Bundle under "result" and posts it
 * through a new Handler on the UI thread. task_st tracks the lifecycle; rettype is set only by the
 * Class constructor and read back by getType.
 */
package com.zendavel.qfilehd.TOGODrive.utils;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

public class DevTaskTp<TT> extends AsyncTask<String, Void, TT>
{
    /**
     * Lifecycle markers for task_st: onPreExecute sets STARTED, doInBackground sets RUNNING on the
     * worker thread, and onPostExecute sets FINISHED.
     */
    final int TASK_IDLE = 0;
    final int TASK_STARTED = 1;
    final int TASK_RUNNING = 2;
    final int TASK_FINISHED = 3;
    int task_st = TASK_IDLE;
    /**
     * Set only by the DevTaskTp(Class) constructor; the other constructors leave it null, so
     * getType then returns null.
     */
    public Class<TT> rettype;
    /**
     * When null, onPostExecute posts nothing and the result is reachable only through the task's
     * get().
     */
    private Handler.Callback callback = null;
    
    public Class<TT> getType() {
        return rettype;
    }
    
    /**
     * Callback-based task; rettype stays null. The callback receives a Message whose data Bundle
     * holds the result.
     */
    public DevTaskTp(Handler.Callback cb) {
        super();
        this.callback = cb;
    }
    
    /**
     * Type-tagged task with no callback, so onPostExecute delivers the result nowhere.
     */
    public DevTaskTp(Class<TT> tp) {
        rettype = tp;
    }
    
    public DevTaskTp() {}
    
    protected void onProgressUpdate()
    {
        super.onProgressUpdate();
    }
    
    protected void onPreExecute()
    {
        super.onPreExecute();
        task_st = TASK_STARTED;
    }
    
    /**
     * Runs on the UI thread, so new Handler(callback) binds to the main looper and the callback
     * fires on a later loop pass, not inside this call.
     */
    protected void onPostExecute(TT res)
    {
        super.onPostExecute(res);
        task_st = TASK_FINISHED;
        if (callback != null)
        {
            Bundle bl = new Bundle();
            // The result sits under the key "result"; a null result leaves that entry null.
            bl.putString("result", (String) res);
            Message mesg = new Message();
            mesg.setData(bl);
            Handler hand = new Handler(callback);
            hand.sendMessage(mesg);
        }
    }
    
    /**
     * args[0] is always read, so at least one argument is required, and commands such as eject and
     * getstatus also read args[1]. A null commandline, or one matching no branch, leaves retval
     * null.
     */
    @Override
    protected TT doInBackground(String... args) {
        String commandline = null;
        String target_device = null;
        TT retval = null;
        task_st = TASK_RUNNING;
        commandline = args[0];
        if (commandline != null) {
            if (commandline.equals("eject")) {
                target_device = args[1];
                if (target_device != null) {
                    try {
                        // The cast to TT is unchecked under erasure, so the class-name test below
                        // decides the outcome: the value is kept only when its runtime class is
                        // String, otherwise retval becomes null.
                        retval = (TT) Device.ejectDevice(target_device);
                        if (retval.getClass().getName().equalsIgnoreCase("java.lang.String")) ;
                        else
                            retval = null;
                    } catch (ClassCastException cce) {
                        cce.printStackTrace();
                    }
                }
            } else if (commandline.equals("istogobox")) {
                // Boolean answers are returned as text, so true becomes "true" and false becomes
                // "false".
                boolean istgb = Device.isTOGOBox();
                String str = null;
                try {
                    str = String.valueOf(istgb);
                    retval = (TT) str;
                    if (retval.getClass().getName().equalsIgnoreCase("java.lang.String")) ;
                    else
                        retval = null;
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
            } else if (commandline.equals("rebootdevice")) {
                boolean st = Device.rebootDevice();
                String str = null;
                try {
                    str = String.valueOf(st);
                    retval = (TT) str;
                    if (retval.getClass().getName().equalsIgnoreCase("java.lang.String")) ;
                    else
                        retval = null;
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
            } else if (commandline.equals("factoryresetdevice")) {
                boolean st = Device.factoryResetDevice();
                String str = null;
                try {
                    str = String.valueOf(st);
                    retval = (TT) str;
                    if (retval.getClass().getName().equalsIgnoreCase("java.lang.String")) ;
                    else
                        retval = null;
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
            } else if (commandline.equals("ischarging")) {
                boolean st = Device.isCharging();
                String str = null;
                try {
                    str = String.valueOf(st);
                    retval = (TT) str;
                    if (retval.getClass().getName().equalsIgnoreCase("java.lang.String")) ;
                    else
                        retval = null;
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
            } else if (commandline.equals("isreadonly")) {
                String cardorusb = args[1];
                // Defaults to false when no target is given, so a null args[1] yields "false"
                // without calling Device.
                boolean st = false;
                if (cardorusb != null) {
                    st = Device.isReadOnly(cardorusb);
                }
                String str = null;
                try {
                    str = String.valueOf(st);
                    retval = (TT) str;
                    if (retval.getClass().getName().equalsIgnoreCase("java.lang.String")) ;
                    else
                        retval = null;
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
            } else if (commandline.equals("isdirectory")) {
                String cardorusb = args[1];
            }
            
            else if (commandline.equals("createfolder"))
            {
                
            }
            else if (commandline.equals("getbatterystatus")) {
                // The int status becomes decimal text, for example 75 gives "75"; this branch
                // returns directly instead of reaching the final return.
                int btst = Device.getBaterryStatus();
                String str = null;
                try {
                    str = String.valueOf(btst);
                    retval = (TT) str;
                    if (retval.getClass().getName().equalsIgnoreCase("java.lang.String")) ;
                    else
                        retval = null;
                    return retval;
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
            } else if (commandline.equals("getstatus")) {
                // With args[1] null, Device.getStatus is skipped and the task returns "-1".
                int btst = -1;
                String cardorusb = args[1];
                if (cardorusb != null)
                    btst = Device.getStatus(cardorusb);
                
                String str = null;
                try {
                    str = String.valueOf(btst);
                    retval = (TT) str;
                    if (retval.getClass().getName().equalsIgnoreCase("java.lang.String")) ;
                    else
                        retval = null;
                    return retval;
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
                
            }
            
            else if (commandline.equals("getwlaninfo")) {
                // Map results keep their type. The name check accepts exactly java.util.HashMap,
                // so a subclass instance would be replaced by null.
                HashMap<String, Object> hmap = Device.getWLANInfo();
                try {
                    retval = (TT) hmap;
                    if (retval.getClass().getName().equalsIgnoreCase("java.util.HashMap")) ;
                    else
                        retval = null;
                    return retval;
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
            }
            
            else if (commandline.equals("getlaninfo")) {
                HashMap<String, Object> hmap = Device.getLANInfo();
                try {
                    retval = (TT) hmap;
                    if (retval.getClass().getName().equalsIgnoreCase("java.util.HashMap")) ;
                    else
                        retval = null;
                    return retval;
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
            } else if (commandline.equals("getwaninfo")) {
                HashMap<String, Object> hmap = Device.getWANInfo();
                // Returns null at once when no WAN map comes back, so the class-name check never
                // runs on null.
                if (hmap == null) return null;
                try {
                    retval = (TT) hmap;
                    if (retval.getClass().getName().equalsIgnoreCase("java.util.HashMap")) ;
                    else
                        retval = null;
                    return retval;
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
            } else if (commandline.equals("getinternetconnectioninfo")) {
                // This map is typed String to String, yet it passes the same HashMap name check as
                // the others.
                HashMap<String, String> hmap = Device.getInternetConnectionInfo();
                try {
                    retval = (TT) hmap;
                    if (retval.getClass().getName().equalsIgnoreCase("java.util.HashMap")) ;
                    else
                        retval = null;
                    return retval;
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
            } else if (commandline.equals("getsubfiles")) {
                
            } else if (commandline.equals("getfirmwareversion")) {
                String subfs = Device.getFirmwareVersion();
                try {
                    retval = (TT) subfs;
                    if (retval.getClass().getName().equalsIgnoreCase("java.lang.String")) ;
                    else
                        retval = null;
                    return retval;
                } catch (ClassCastException cce) {
                    cce.printStackTrace();
                }
            }
            
            else if (commandline.equals("isSdAvailable")) {
                
            } else if (commandline.equals("isUsbAvailable")) {
                
            }
            
            else if (commandline.equals("getFreeSpace")) {
                String path = args[1];
                // From here on, results are cast to TT with no class-name check; the free-space
                // value is turned into text with String.valueOf.
                retval = (TT) String.valueOf(Device.getFreeSpace(path));
            } else if (commandline.equals("setAdminPassword")) {
                String pass = args[1];
                // The password goes to Device unchanged, and the call's result returns as its
                // String.valueOf text.
                retval = (TT) String.valueOf(Device.setAdminPassword(pass));
            } else if (commandline.equals("checkFirmwareVersion")) {
                // The result is cast to TT directly, without String.valueOf.
                retval = (TT) Device.checkFirmwareVersion();
            } else if (commandline.equals("upgradeFirmware")) {
                String path = args[1];
                retval = (TT) String.valueOf(Device.upgradeFirmware(path));
            }
            
        }
        // Reached by commands that did not return early, including every unmatched one, which
        // leaves retval null.
        return retval;
    }
    
}
