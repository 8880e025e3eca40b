/*
 * Splash screen that prepares global settings and then hands off to the tutorial or the login
 * screen. onCreate starts a background thread that builds the server controller, stores display
 * size, density and saved transfer rules in SystemConfig statics, creates the local folders and
 * loads certificates, then calls loadInitImage. loadInitImage schedules a 3000 ms timer task that
 * posts its work to the main thread. That work reads the auto-login and display preferences and,
 * unless back or home set mCancel, starts the tutorial on first launch or the sync service plus
 * login, then closes. mServerController is shared between the background thread and the timed
 * task, and it may still be null when the task runs.
 */
package com.zendavel.qfilehd;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.zendavel.cerificate.CertificateHelper;
import com.zendavel.common.util.HelperUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.media.SubTitleFontUtils;
import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;
import com.zendavel.qfilehd.activity.welcomepage.TutorialActivity;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.controller.FileController;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.qfilehd.qsync.QsyncService;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class QFile extends CommonActivity{
    /**
     * Set by back or home before the timer fires; the posted task still calls finish() but starts
     * no activity or service.
     */
    private boolean mCancel = false;
    /**
     * Created in loadInitImage and cancelled on back or home, so the pending 3000 ms task never
     * runs after the user leaves.
     */
    private Timer mTaskScheduler = null;
    private ServerController mServerController = null;
    /**
     * Locale string taken at creation, such as "en_US"; in this class it is only logged.
     */
    private String preLanguage = null;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When this callback is delivered the activity is not recreated, so the splash layout is
        // inflated again to pick up resources for the new orientation or size.
        setContentView(R.layout.initial);
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launcher MAIN intent that arrives while the app's task already has other activities
        // closes this extra instance at once, instead of running the splash flow again on top of
        // them.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        setContentView(R.layout.initial);
        // Crash reporting starts only when internal debug mode, which the application class sets
        // before any activity, is off.
        if(!SystemConfig.ENABLE_INTERNAL_DEBUG_MODE) {
            Crashlytics.start(this);
        }
        /******  Create controller to initialize gateway server list ******/
        new Thread(new Runnable() {
            public void run() {
                mServerController = new ServerController(QFile.this);
                mServerController.init();
            }
        }).start();
        WindowManager w = getWindowManager();
        Display d = w.getDefaultDisplay();
        // These are pixel sizes for the current orientation, stored globally.
        SystemConfig.WINDOW_WIDTH = d.getWidth();
        SystemConfig.WINDOW_HEIGHT = d.getHeight();
        DebugLog.log("width: " + SystemConfig.WINDOW_WIDTH + ", height: " + SystemConfig.WINDOW_HEIGHT);
        d.getMetrics(SystemConfig.DISPLAY_METRICS);
        SystemConfig.DENSITY_DPI = SystemConfig.DISPLAY_METRICS.densityDpi;
        DebugLog.log("QFile::onCreatecom.qnap.qfilehd.common.SystemConfig.DENSITY_DPI = " + SystemConfig.DENSITY_DPI);
        // Each saved rule defaults to 0 when it has never been written.
        SystemConfig.MOVE_WRITE_RULE = getSharedPreferences("qfile_preferences", MODE_PRIVATE).getInt("upload_rule", 0);
        SystemConfig.DOWNLOAD_WRITE_RULE = getSharedPreferences("qfile_preferences", MODE_PRIVATE).getInt("download_rule", 0);
        SystemConfig.VIEW_PHOTO_RULE = getSharedPreferences("qfile_preferences", MODE_PRIVATE).getInt("view_photo_rule", 0);
        // The upload rule is the inverse of the move rule: a stored upload_rule of 0 gives 1, and
        // any other value, for example 2, gives 0.
        SystemConfig.UPLOAD_WRITE_RULE = (SystemConfig.MOVE_WRITE_RULE == 0 ? 1 : 0);
        DebugLog.log("ScreenSize" + SystemConfig.WINDOW_WIDTH + " " + SystemConfig.WINDOW_HEIGHT);
        FileController.mkdir("QfileHD");
        FileController.mkdir("QfileHD/localfolder");
        DebugLog.log("createTMP" + FileController.createTempDirectory());
        // The mount state is cached once here as a global flag; this class never refreshes it if
        // the storage is mounted or removed later.
        if(FileController.checkExternalStorageMount()){
            SystemConfig.IS_EXTERNAL_STORAGE_WRITEABLE=true;
        }else{
            SystemConfig.IS_EXTERNAL_STORAGE_WRITEABLE=false;
        }
        Locale localeNow=getResources().getConfiguration().locale;
        preLanguage = localeNow.toString();
        DebugLog.log("Fri-OnCreate"+preLanguage);
        HelperUtil.getScreenLayoutSize(this);
        SubTitleFontUtils.getInstance(this).initialize();
        CertificateHelper.setContext(getApplicationContext());
        CertificateHelper.loadCertificateFromDB(this);
        /*set CommonResource SystemConfig*/
        SystemConfig.SHOW_SSL_CERTIFICATE_AUTO_UPLOAD = true;

        // Starts the 3000 ms splash delay; the rest of the flow happens when the timer task fires.
        loadInitImage();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugLog.log("keyCode: " + keyCode);
        // Back and Home both cancel the pending hand-off and close the splash; returning true
        // consumes the key.
        if((keyCode == KeyEvent.KEYCODE_BACK) ||(keyCode == KeyEvent.KEYCODE_HOME)){
            mCancel = true;
            if(mTaskScheduler != null) {
                mTaskScheduler.cancel();
            }
            finish();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        DebugLog.log("keyCode: " + keyCode);
        return super.onKeyUp(keyCode, event);
    }

    private void loadInitImage(){
        mTaskScheduler = new Timer();
        // The Handler is created on the thread running onCreate, the main thread, so the Runnable
        // posted from the timer thread can start activities and finish this one.
        final Handler	handler = new Handler();
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        // auto_login defaults to 1, so auto login stays on unless the preference
                        // was set to another value.
                        if(getSharedPreferences("qfile_preferences", MODE_PRIVATE).getInt("auto_login", 1)==1)
                            QFileLogin.useAutoLogin=true;
                        else
                            QFileLogin.useAutoLogin=false;
                        // This applies only if the background thread has already created the
                        // controller; otherwise auto login keeps the preference value.
                        if(mServerController != null) {
                            // status 2: no network connection available
                            if(mServerController.getStatus() == 2){
                                QFileLogin.useAutoLogin=false;
                            }
                        }
                        /**reset webdav mount set**/
                        SystemConfig.WEBDAV_TURNON = 0;
                        // Debug toasts follow the saved preference only in internal debug mode and
                        // are forced to 0 otherwise.
                        if(SystemConfig.ENABLE_INTERNAL_DEBUG_MODE) {
                            SystemConfig.ENABLE_DEBUG_TOAST = getSharedPreferences("qfile_preferences", MODE_PRIVATE).getInt("debug_toast", 0);
                        }else{
                            SystemConfig.ENABLE_DEBUG_TOAST = 0;
                        }
                        SystemConfig.DISPLAY_PHOTO_THUMB = getSharedPreferences("qfile_preferences", MODE_PRIVATE).getInt("display_photo_thumb_on_listing", 1);

                        if(!mCancel) {
                            Intent intent=new Intent();
                            // SelServer, from the base activity, is passed to the next screen.
                            intent.putExtra("server", SelServer);
                            int secondLaunch = getSharedPreferences("qfile_preferences", MODE_PRIVATE).getInt("second_launch", 0);
                            // A second_launch of 0, the default, means a first run and shows the
                            // tutorial; any other value starts the sync service and goes to login.
                            if(secondLaunch==0){
                                intent.setAction("welcomepage");
                                intent.setClass(QFile.this, TutorialActivity.class);
                            }else{
                                // Starting Qsync service
                                Intent intentQsyncService = new Intent();
                                intentQsyncService.putExtra("server", SelServer);
                                intentQsyncService.setClass(QFile.this, QsyncService.class);
                                startService(intentQsyncService);
                                intent.setClass(QFile.this, QFileLogin.class);
                            }
                            QFile.this.startActivity(intent);
                        }
                        // The splash always closes here, whether or not a next screen was started.
                        finish();

                    }
                });
            }
        };

        if(mTaskScheduler!=null) {
            // replace initial picture with application
            mTaskScheduler.schedule(timerTask,3000);
        }

    }

}
