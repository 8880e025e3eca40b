/*
 * Runs a device command off the UI thread and keeps the outcome in return_str, which reads "busy"
 * until onPostExecute stores the result. task_st moves through started, running and finished as
 * AsyncTask calls its three hooks in order.
 */
package com.zendavel.qfilehd.TOGODrive.utils;

import android.os.AsyncTask;

public class DevTask extends AsyncTask<String, Void, String>
{
    final int TASK_IDLE = 0;
    final int TASK_STARTED = 1;
    final int TASK_RUNNING = 2;
    final int TASK_FINISHED = 3;
    int task_st = TASK_IDLE;
    String return_str = "busy";
    
    protected void onProgressUpdate()
    {
        super.onProgressUpdate();
    }
    
    protected void onPreExecute()
    {
        super.onPreExecute();
        task_st = TASK_STARTED;
    }
    
    protected void onPostExecute(String res)
    {
        super.onPostExecute(res);
        task_st = TASK_FINISHED;
        return_str = res;
    }
    
    /**
     * Both args are read first, so callers must pass two. Only "eject" with a non-null device
     * reaches Device.ejectDevice; anything else returns "busy".
     */
    @Override
    protected String doInBackground(String... args) {
        String commandline = args[0];
        String target_device = args[1];
        String retval = "busy";
        task_st = TASK_RUNNING;
        if (commandline != null) {
            if (commandline.equals("eject")) {
                if (target_device != null) {
                    retval = Device.ejectDevice(target_device);
                }
            }
        }
        return retval;
    }
    
}
