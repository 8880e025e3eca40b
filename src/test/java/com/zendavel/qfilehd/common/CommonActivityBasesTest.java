/*
 * Starts two screens in Robolectric, each from an intent that carries a Server under the "server"
 * extra, and checks what each screen shows from it. The zip settings screen is checked for its
 * support action bar title, the server's name and the zip file name taken from its own extra. The
 * folder detail screen gets its folder from static state rather than from the intent, so
 * FolderDetail.setFileItem and the current folder path must be set before that screen is built.
 */
package com.zendavel.qfilehd.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.folderdetail.FolderDetail;
import com.zendavel.qfilehd.activity.zipsettings.ZipSettingsActivity;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;

import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Both screen bases take the server from the "server" extra; the action-bar base also gives the
 * screen the support action bar.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonActivityBasesTest {

    /**
     * Both screens get the same server, so "Office NAS" is the name asserted through getServer()
     * on one screen and through the server_name view on the other.
     */
    private static Intent intentWithServer(Class<?> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("server", new Server("Office NAS", "127.0.0.2"));
        return intent;
    }

    @Test
    public void screensStartWithTheServerOfTheIntent() {
        Intent zip = intentWithServer(ZipSettingsActivity.class);
        zip.putExtra(ZipSettingsActivity.KEY_BUNDLE_ZIP_FILE_NAME, "photos.zip");
        // setup() takes the activity through create, start and resume, so the views and the action
        // bar exist before the asserts read them.
        ZipSettingsActivity zipScreen = Robolectric.buildActivity(ZipSettingsActivity.class, zip).setup().get();
        ActionBar actionBar = zipScreen.getSupportActionBar();
        assertNotNull(actionBar);
        // getTitle returns a CharSequence, so it is turned into a String before it is compared
        // with the string resource.
        assertEquals(zipScreen.getString(R.string.str_zip_settings), actionBar.getTitle().toString());
        assertEquals("Office NAS", zipScreen.getServer().getName());
        assertEquals("photos.zip", ((TextView) zipScreen.findViewById(R.id.CompressFilenameEditText)).getText().toString());

        FileItem folder = new FileItem("Music", "", "folder", "/Public/Music", "/Public/Music");
        folder.setTime("2026/12/01 10:00:00");
        // The screen reads this static state when it is created, so it must be set before
        // buildActivity; both the item's path and the joined path "/Public" + "/Music" give the
        // "/Public/Music" that is asserted.
        FolderDetail.setFileItem(folder);
        CommonResource.setCurrentFolderPath(new LinkedList<String>(Arrays.asList("/Public", "/Music")));
        FolderDetail folderScreen = Robolectric.buildActivity(FolderDetail.class, intentWithServer(FolderDetail.class)).setup().get();
        assertEquals("Office NAS", ((TextView) folderScreen.findViewById(R.id.server_name)).getText().toString());
        assertEquals("Music", ((TextView) folderScreen.findViewById(R.id.file_name_text)).getText().toString());
        assertEquals("/Public/Music", ((TextView) folderScreen.findViewById(R.id.textView_Path)).getText().toString());
    }
}
