/*
 * Builds the list of storage roots and display labels and publishes them through public static
 * fields, which callers read after calling determineStorageOptions. On KitKat or later the roots
 * come from the app's external cache dirs. On earlier versions the work is delegated to
 * StorageHelper and its results are copied over.
 */
package com.zendavel.qfilehd.common.util;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.zendavel.common.util.HelperUtil;
import com.zendavel.common.util.StorageHelper;

import java.io.File;
import java.util.ArrayList;

public class StorageHelperEx {

    /**
     * Reused across calls and cleared at the start of each KitKat-or-later pass, so paths do not
     * pile up.
     */
    private static ArrayList<String> mStoragePath = new ArrayList<String>();
    public static int count = 0;
    public static String mDefaultSdPath;
    public static String[] mLabels;
    public static String[] mPaths;

    public static void determineStorageOptions(Context context) {
        if (HelperUtil.isKitKatOrLater()) {
            mDefaultSdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            mStoragePath.clear();

            ArrayList<String> listItems = new ArrayList<String>();
            File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);
            String[] splitString;
            // The storage root is the part of each app cache dir before "/Android"
            for (int i = 0; i < externalCacheDirs.length; i++) {
                if (externalCacheDirs[i] == null)
                    continue;
                // Example: /storage/emulated/0/Android/data/<pkg>/cache splits to
                // /storage/emulated/0. A path with no "/Android" is kept whole.
                splitString = externalCacheDirs[i].getPath().split("/Android");
                if (splitString != null && splitString.length > 0)
                    mStoragePath.add(splitString[0]);
            }

            if (mStoragePath.size() > 0) {
                for (int i = 0; i < mStoragePath.size(); i++) {
                    // Labels follow positions in the collected list, not in the cache-dir array.
                    // So after a skipped null entry, the first surviving path is still labelled
                    // Internal Storage and the SD numbering has no gaps.
                    if (i == 0)
                        listItems.add("Internal Storage");
                    else
                        listItems.add("External SD Card " + i);
                }
            }
            mLabels = listItems.toArray(new String[listItems.size()]);
            mPaths = mStoragePath.toArray(new String[mStoragePath.size()]);
            count = mStoragePath.size();
            return;
        } else {
            StorageHelper.determineStorageOptions();
            mDefaultSdPath = StorageHelper.mDefaultSdPath;
            mLabels = StorageHelper.mLabels;
            mPaths = StorageHelper.mPaths;
            count = StorageHelper.count;
        }
    }
}
