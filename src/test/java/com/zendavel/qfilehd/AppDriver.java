package com.zendavel.qfilehd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.view.menu.ActionMenuItemView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.zendavel.qfilehd.mediaplayer.component.AudioPlayerService;
import com.zendavel.qfilehd.qsync.QsyncService;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.UploadService;

import nasstub.NasServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app as a user does under Robolectric: the launcher intent, the splash's timer, and each screen that
 * the previous one starts. Shared by the start test and the start command (AppRun).
 */
public class AppDriver {

    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
    private static final Map<Activity, Activity> openers = new HashMap<Activity, Activity>();

    /** Closes every screen that the driver opened and every service it ran, as the system does when the app ends. */
    public static void close() {
        for (ActivityController<? extends Activity> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                System.out.println("closing " + screen.get() + ": " + e);
            }
        }
        screens.clear();
        openers.clear();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    /** Opens the screen {@code type} with {@code intent}, as the system does for the launcher or another app. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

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

    /** Plays the system's part for the services that the app stopped: each is destroyed, so a later start creates it anew. */
    public static void stopStoppedServices() {
        Intent stopped;
        while ((stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            try {
                Service service = services.remove(Class.forName(stopped.getComponent().getClassName()));
                if (service != null) {
                    service.onDestroy();
                }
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
        close();
        // A new run is a new process: QsyncService's statics start afresh. Otherwise they keep an earlier test's
        // application context and handler threads (whose loopers Robolectric has reset), so INIT never runs.
        try {
            for (String name : new String[] {"mAppContext", "mHandlerThread", "mHandler", "mStatusHandlerThread", "mStatusHandler", "mCameraUploadManager"}) {
                java.lang.reflect.Field field = QsyncService.class.getDeclaredField(name);
                field.setAccessible(true);
                if (field.get(null) instanceof android.os.HandlerThread) {
                    ((android.os.HandlerThread) field.get(null)).quit();
                }
                field.set(null, null);
            }
            java.lang.reflect.Field inited = QsyncService.class.getDeclaredField("mIsInited");
            inited.setAccessible(true);
            inited.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        for (Class<? extends Service> type : new Class[] {DownloadService.class, UploadService.class, AudioPlayerService.class}) {
            service(type, new Intent(RuntimeEnvironment.getApplication(), type));
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), QFile.class));
        Activity splash = open(QFile.class, launcher);
        print(splash);
        idle(3500);
        return follow(splash);
    }

    /** Starts the NAS replacement on a free port of 127.0.0.2 over {@code root} (user admin, password admin). */
    public static NasServer startNas(File root) {
        System.setProperty("zendavel.udpsearch.host", "127.0.0.2");
        NasServer.Settings settings = new NasServer.Settings();
        settings.root = root;
        settings.port = 0;
        settings.sslPort = 0;
        try {
            return NasServer.start(settings);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the NAS replacement with the given settings (its host answers the LAN search) on a free port. */
    public static NasServer startNas(NasServer.Settings settings) {
        System.setProperty("zendavel.udpsearch.host", settings.host);
        settings.port = 0;
        settings.sslPort = 0;
        try {
            return NasServer.start(settings);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps a view that shows a popup menu, then the popup's item {@code itemId}. */
    public static void clickPopupItem(View anchor, int itemId) {
        // The app's popups are the support library's: a PopupWindow holding a list of the menu's items.
        anchor.performClick();
        idle(300);
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
            }
        }
        idle(200);
    }

    /** The first view of {@code type} in {@code view}'s tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A user's path on a later run: the server list's add button opens the LAN search, the NAS
     * replacement found there opens EditServer, the user types the user name and password and taps Done, and the
     * login opens the file list, which is returned.
     */
    public static Activity addNasAndLogIn(String user, String password) {
        return addNasAndLogIn(user, password, false);
    }

    /** As above; with {@code ssl} the user also ticks SSL and confirms the question whether to trust the NAS's certificate. */
    public static Activity addNasAndLogIn(String user, String password, boolean ssl) {
        RuntimeEnvironment.getApplication().getSharedPreferences("qfile_preferences", 0)
                .edit().putInt("second_launch", 1).commit();
        Activity login = launch();
        login.findViewById(R.id.addServer).performClick();
        idle(300);
        Activity search = follow(login);
        idle(3000);
        ((ListView) search.findViewById(R.id.AutoSearchedServerListView)).performItemClick(null, 0, 0);
        idle(300);
        android.app.AlertDialog account = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        if (account != null && account.isShowing() && shadowOf(search).peekNextStartedActivity() == null) {
            // A QGenie / TOGODrive asks which account logs in: the admin one.
            account.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
            idle(300);
        }
        Activity edit = follow(search);
        type(edit, R.id.user_name_edit, user);
        type(edit, R.id.user_password_edit, password);
        if (ssl) {
            edit.findViewById(R.id.safe_connection_checkbox).performClick();
        }
        edit.findViewById(R.id.doneButton).performClick();
        String question = String.format(edit.getString(R.string.cannot_confirm_address_is_secure_by_address), System.getProperty("zendavel.udpsearch.host"));
        for (int i = 0; i < 150 && shadowOf(edit).peekNextStartedActivity() == null; i++) {
            if (ssl && dialog() != null && describe(dialog()).contains(question)) {
                answer(null, android.content.DialogInterface.BUTTON_POSITIVE);
            }
            idle(200);
        }
        Activity next = follow(edit);
        idle(1000);
        return next;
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
            Activity activity = open(type, next);
            openers.put(activity, from);
            idle(200);
            print(activity);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The screen that the user is back at once the screens above it have finished: the newest open one, which
     * gets the results of the finished screens that it started for a result and is resumed again, as the system does.
     */
    public static Activity back() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (activity.isFinishing()) {
                continue;
            }
            for (int j = i + 1; j < screens.size(); j++) {
                Activity above = screens.get(j).get();
                if (above.isFinishing() && openers.get(above) == activity) {
                    openers.remove(above);
                    try {
                        shadowOf(activity).receiveResult(above.getIntent(), shadowOf(above).getResultCode(), shadowOf(above).getResultIntent());
                    } catch (RuntimeException notStartedForResult) {
                        // started without a result
                    }
                }
            }
            screens.get(i).pause().resume();
            idle(200);
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /** Taps a view of the screen and opens the screen that the tap starts; null if it starts none. */
    public static Activity tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(300);
        return follow(activity);
    }

    /** Types into a field as a user does: the field takes the focus, then the text. */
    public static void type(Activity activity, int id, String text) {
        TextView field = (TextView) activity.findViewById(id);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setText(text);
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

    /** The visible view showing {@code text} (its text or content description), or null. */
    public static View findText(View view, String text) {
        return findText(view, text, false);
    }

    private static View findText(View view, String text, boolean hidden) {
        if (!hidden && view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((view instanceof TextView && text.equals(((TextView) view).getText().toString()))
                || (view.getContentDescription() != null && text.equals(view.getContentDescription().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text, hidden);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row (a child of a ListView or GridView) that shows {@code text}. */
    public static View row(Activity activity, String text) {
        View row = findText(activity.getWindow().getDecorView(), text);
        if (row == null) {
            throw new IllegalStateException("no row \"" + text + "\" in\n" + describe(activity));
        }
        while (!(row.getParent() instanceof AbsListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps the list row that shows {@code text}. */
    public static void tapRow(Activity activity, String text) {
        tapRow(row(activity, text));
    }

    /** Taps the row that shows {@code text} in the list {@code listId}, though a closed drawer hides it. */
    public static void tapRow(Activity activity, int listId, String text) {
        AbsListView list = (AbsListView) activity.findViewById(listId);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (findText(row, text, true) != null) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                idle(300);
                return;
            }
        }
        throw new IllegalStateException("no row \"" + text + "\" in list " + activity.getResources().getResourceEntryName(listId));
    }

    private static void tapRow(View row) {
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(300);
    }

    /** Presses and holds the list row that shows {@code text}. */
    public static void holdRow(Activity activity, String text) {
        View row = row(activity, text);
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        idle(300);
    }

    /** Taps the visible view that shows {@code text} (its text or content description). */
    public static void tap(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new IllegalStateException("no \"" + text + "\" in\n" + describe(activity));
        }
        view.performClick();
        idle(300);
    }

    /** Taps the row or button that shows {@code text} in the dialog on top. */
    public static void tapInDialog(String text) {
        View view = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (view == null) {
            throw new IllegalStateException("no \"" + text + "\" in the dialog on top");
        }
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                idle(300);
                return;
            }
            if (v.getParent() instanceof AbsListView) {
                tapRow(v);
                return;
            }
        }
        throw new IllegalStateException("\"" + text + "\" cannot be tapped");
    }

    /** Taps the item {@code id} of the action bar or of the contextual action bar that is showing. */
    public static void tapAction(Activity activity, int id) {
        View item = findAction(activity.getWindow().getDecorView(), id);
        if (item == null) {
            throw new IllegalStateException("no action " + activity.getResources().getResourceEntryName(id) + " in\n" + describe(activity));
        }
        item.performClick();
        idle(300);
    }

    private static View findAction(View view, int id) {
        if (view instanceof ActionMenuItemView && view.isShown() && ((ActionMenuItemView) view).getItemData().getItemId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findAction(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits (letting time pass) until {@code from} starts an activity, then opens it; null after {@code millis}. */
    public static Activity awaitNext(Activity from, long millis) {
        for (long waited = 0; waited < millis && shadowOf(from).peekNextStartedActivity() == null
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; waited += 200) {
            idle(200);
        }
        return follow(from);
    }

    /** The row of {@code list} that shows {@code name}, waiting (up to 10 s) until the list shows it. */
    public static View row(ListView list, String name) {
        for (int t = 0; t < 50; t++) {
            list.requestLayout();
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder sb = new StringBuilder();
                texts(list.getChildAt(i), sb);
                if (sb.indexOf("] " + name + "\n") >= 0) {
                    return list.getChildAt(i);
                }
            }
            idle(200);
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the row of {@code list} that shows {@code name}. */
    public static void tapRow(ListView list, String name) {
        View row = row(list, name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(300);
    }

    /** The dialog shown last, if it still shows. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** What the dialog shows: the text of its visible views. */
    public static String describe(Dialog dialog) {
        StringBuilder sb = new StringBuilder("== " + dialog.getClass().getSimpleName() + "\n");
        texts(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /** Types {@code text} (unless null) into the text field of the dialog shown last and taps its button {@code which}. */
    public static void answer(String text, int which) {
        AlertDialog dialog = (AlertDialog) dialog();
        if (text != null) {
            find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        }
        dialog.getButton(which).performClick();
        idle(300);
    }

    /**
     * The file list's Transfer status and its row {@code summaryRow}: what that screen shows once the upload there has
     * ended as uploaded or failed, looked at again until then.
     */
    public static String uploadEnded(Activity files, int summaryRow) {
        files.findViewById(R.id.nas_list_drawer_container).findViewById(R.id.transferStatus).performClick();
        Activity summary = follow(files);
        summary.findViewById(summaryRow).performClick();
        Activity status = follow(summary);
        String uploaded = status.getString(R.string.uploaded);
        String failed = status.getString(R.string.str_upload_failed_waiting_for_retry);
        String shown = "";
        for (int i = 0; i < 100 && !shown.contains(uploaded) && !shown.contains(failed); i++) {
            idle(200);
            back();
            shown = describe(status);
        }
        return shown;
    }

    /** Lets time pass (up to {@code millis}) until {@code done} holds; returns whether it does. */
    public static boolean waitFor(BooleanSupplier done, long millis) {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle(200);
        }
        return done.getAsBoolean();
    }

    /** Opens the details drawer of the file list's row {@code name} and taps its command {@code buttonId}. */
    public static void fileCommand(Activity files, String name, int buttonId) {
        row((ListView) files.findViewById(R.id.MediaCenterListView), name).findViewById(R.id.ButtonLayout).performClick();
        idle(300);
        files.findViewById(buttonId).performClick();
        idle(300);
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
