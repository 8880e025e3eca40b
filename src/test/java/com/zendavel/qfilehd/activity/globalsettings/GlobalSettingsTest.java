/*
 * Checks that choosing Size as the sort key in settings orders the local folder by file size.
 * After launch, three files of 300, 100 and 200 bytes are written to the app's download path.
 * Settings are then opened from the server list, entry 2 of the sort dialog is chosen, and the
 * choice is saved with SettingButton. Finally the local folder's list adapter is read back in
 * order. closeApp ends the app after the test.
 */
package com.zendavel.qfilehd.activity.globalsettings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The sort key chosen in Settings, opened from the server list, orders the local folder's files. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsTest {

    @After
    public void closeApp() {
        AppDriver.close();
    }

    @Test
    public void sortBySizeOrdersTheLocalFolder() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE)
                .edit().putInt("second_launch", 1).putInt("no_support_msg", 0).commit();
        Activity login = AppDriver.launch();
        // The download path needs a context, so it is read from the launched activity.
        File folder = new File(SystemConfig.getDownloadPath(login));
        folder.mkdirs();
        Files.write(new File(folder, "a.txt").toPath(), new byte[300]);
        Files.write(new File(folder, "b.txt").toPath(), new byte[100]);
        Files.write(new File(folder, "c.txt").toPath(), new byte[200]);

        Activity settings = AppDriver.tap(login, R.id.setting);
        settings.findViewById(R.id.file_sort_by).performClick();
        AppDriver.idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        AppDriver.idle(100);
        assertEquals("Size", ((TextView) settings.findViewById(R.id.file_sort_by_text)).getText().toString());
        settings.findViewById(R.id.SettingButton).performClick();

        Activity local = AppDriver.tap(login, R.id.localfolder);
        AppDriver.idle(500);
        ListView list = (ListView) local.findViewById(R.id.MediaCenterListView);
        String order = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each name is followed by a space. Ascending by size gives b (100 bytes), c (200) and
            // a (300), so the string is b.txt c.txt a.txt with a trailing space.
            order += ((FileItem) list.getAdapter().getItem(i)).getName() + " ";
        }
        assertEquals("b.txt c.txt a.txt ", order);
    }
}
