package com.zendavel.qfilehd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import com.zendavel.qfilehd.mediaplayer.component.AudioPlayerService;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.UploadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the app as a user does under Robolectric: the launcher intent, the splash's timer, and each screen that
 * the previous one starts. Shared by the start test and the start command (AppRun).
 */
public class AppDriver {

    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

    /**
     * Plays the system's part for services, which Robolectric only records: a started service is created and
     * gets its start command, and a bound one hands its real binder to the connection.
     */
    public static Service service(Class<? extends Service> type, Intent intent) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type, intent).create().get();
            services.put(type, service);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setClass(RuntimeEnvironment.getApplication(), type),
                    new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(intent));
        }
        return service;
    }

    private static void runStartedServices() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                service(type, started).onStartCommand(started, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets real time pass (the app's timers and worker threads) while the main looper runs what they post. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts QFile through its launcher intent and lets the 3 s splash run; returns the screen that it opens. */
    public static Activity launch() {
        services.clear();
        for (Class<? extends Service> type : new Class[] {DownloadService.class, UploadService.class, AudioPlayerService.class}) {
            service(type, new Intent(RuntimeEnvironment.getApplication(), type));
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), QFile.class));
        Activity splash = Robolectric.buildActivity(QFile.class, launcher).setup().get();
        print(splash);
        idle(3500);
        return follow(splash);
    }

    /** Opens the activity that {@code from} started last, as the system would; null if it started none. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            idle(200);
            print(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the screen shows: its class, title and the text of its visible views. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"\n");
        texts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("  [").append(view.getClass().getSimpleName()).append("] ").append(((TextView) view).getText()).append('\n');
        } else if (view.getContentDescription() != null) {
            sb.append("  [").append(view.getClass().getSimpleName()).append("] ").append(view.getContentDescription()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), sb);
            }
        }
    }

    public static void print(Activity activity) {
        System.out.print(describe(activity));
        String dir = System.getProperty("qfile.screenshots");
        if (dir != null) {
            screenshot(activity, new File(dir, activity.getClass().getSimpleName() + ".png"));
        }
    }

    /** Draws the window into a PNG (Robolectric's native graphics draw the real pixels). */
    public static void screenshot(Activity activity, File file) {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            System.out.println("no screenshot: " + e);
        }
    }
}
