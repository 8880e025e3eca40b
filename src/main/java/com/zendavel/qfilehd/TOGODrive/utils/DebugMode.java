/*
 * Wraps standard output and the android.util.Log levels so that each message is emitted only while
 * Utilities.debugMode is true. When the flag is false, every method returns without output. The
 * tag and message pass unchanged to the matching Log call.
 */
package com.zendavel.qfilehd.TOGODrive.utils;

import android.util.Log;

public class DebugMode {
    public static void System_out_print(String mess)
    {
        if (Utilities.debugMode)
        {
            System.out.println(mess);
        }
    }
    
    public static void Log_i_print(String tag, String mess)
    {
        if (Utilities.debugMode)
        {
            Log.i(tag, mess);
        }
    }
    
    public static void Log_d_print(String tag, String mess)
    {
        if (Utilities.debugMode)
        {
            Log.d(tag, mess);
        }
    }
    
    public static void Log_e_print(String tag, String mess)
    {
        if (Utilities.debugMode)
        {
            Log.e(tag, mess);
        }
    }
    
    public static void Log_w_print(String tag, String mess)
    {
        if (Utilities.debugMode)
        {
            Log.w(tag, mess);
        }
    }
}
