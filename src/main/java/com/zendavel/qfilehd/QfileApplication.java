/*
 * Process-wide setup that runs before any activity. onCreate turns internal debug mode on when the
 * package is debuggable or the alpha-site check passes, and enables debug logging and toasts to
 * match. It then installs a default uncaught exception handler, reads the version name and
 * initializes shared resources. getCastManager creates the cast manager on first use with
 * APPLICATION_ID, and every later call reuses it with the caller's context.
 */
package com.zendavel.qfilehd;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.debugtools.DebugToast;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.CloudLinkInfoManager;
import com.zendavel.tutkcontroller.VlinkController;

/**
 * Qfile application
 */
public class QfileApplication extends Application {
    /**
     * Stays "1.0.0" if the package lookup fails.
     */
    private static String mVersion = "1.0.0";
    private static String APPLICATION_ID;
    private static ChromeCastManager mCastMgr = null;
    @Override
    public void onCreate() {
        // Runs before any other code, including all activities, is run
        super.onCreate();
        try {
            // Set before any activity runs; the splash screen reads this flag to decide on crash
            // reporting and debug toasts.
            SystemConfig.ENABLE_INTERNAL_DEBUG_MODE = ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) || VlinkController.useAlphaSite();
            DebugLog.setEnable(getApplicationContext(), SystemConfig.ENABLE_INTERNAL_DEBUG_MODE);
            DebugToast.setEnable(SystemConfig.ENABLE_INTERNAL_DEBUG_MODE);
            // Logs; an exception of the main thread is then passed on to the previous default
            // handler, while one of another thread is only logged.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable ex) {
                    System.out.println("You crashed thread " + t.getName());
                    System.out.println("Exception was: " + ex.toString());
                    DebugLog.log(ex);
                    ex.printStackTrace();
                    if (previousHandler != null && t == Looper.getMainLooper().getThread()) {
                        previousHandler.uncaughtException(t, ex);
                    }
                }
            });

            // If this lookup throws NameNotFoundException, the rest of the try block is skipped,
            // including cloud link and image loader setup, but CommonResource.init below still
            // runs.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersion = packageInfo.versionName;
            APPLICATION_ID = "YOUR_CAST_APP_ID";
            DebugLog.log("Qfile version name: " + mVersion);
            DebugLog.log("Qfile version code: " + packageInfo.versionCode);
            // Turns off HTTP keep-alive for the process, so each request opens a new connection.
            System.setProperty("http.keepAlive", "false");
            CloudLinkInfoManager.getInstance().init(getApplicationContext());
            CommonResource.getImageLoaderInstance(this);
        } catch(PackageManager.NameNotFoundException e) {
            DebugLog.log(e);
        }

        DebugLog.log("init CommonResource");
        CommonResource.init();


    }

    // accessor to current version
    public static String getVersion() {
        return mVersion;
    }
    /**
     * @brief: Helper to get manager
     * @return ChromeCast object
     */
    public static ChromeCastManager getCastManager(Context context) {
        // The first call creates the manager; later calls reuse it and switch it to the latest
        // caller's context.
        if(null == mCastMgr) {
            mCastMgr = ChromeCastManager.initialize(context, APPLICATION_ID);
        }
        mCastMgr.setContext(context);
        return mCastMgr;
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
