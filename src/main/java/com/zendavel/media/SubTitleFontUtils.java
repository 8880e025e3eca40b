/*
 * Copies a TrueType font bundled in the app's assets into a folder on external storage and keeps a
 * version.txt file beside it. getInstance hands out one shared instance bound to the Context from
 * its first call. initialize does its work on a new thread: it creates the folder, checks or
 * writes the version file, then copies the font if it is missing, or deletes and copies it again
 * when the version check asks for an upgrade. IO errors are logged or printed, never thrown to the
 * caller.
 */
package com.zendavel.media;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.zendavel.common.util.HelperUtil;
import com.zendavel.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SubTitleFontUtils {
    private static final String                TAG                       = "[SubTitleFontUtils] ";

    /**
     * Resolved against the external storage root captured in externalStoragePath.
     */
    private static final String                FONT_FOLDER_PATH          = "/Android/data/.com.zendavel";
    private static final String                FONT_STYLE_NAME           = "unifont-7.0.06.ttf";
    private static final String                FONT_VERION_NOTES_NAME    = "version.txt";
    private static final String                FONT_VERSION              = "1.0.0";
    private static final String                ASSETS_FONT_PATH          = "fonts/" + FONT_STYLE_NAME;

    private static SubTitleFontUtils           sInstance                 = null;
    
	private File 	 						   fontFolder;
	private File                               fontFile;
    private File                               versionFile;
    
    private Context                            context;
    private File                               externalStoragePath       = Environment.getExternalStorageDirectory();
    /**
     * Set only by initializeFontVersionFile and read through isUpgrade.
     */
    private boolean                               upgradeVersion            = false;
    
    /**
     * Synchronized so that concurrent first calls create a single instance; the context passed to
     * any later call is ignored.
     */
    public static synchronized SubTitleFontUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SubTitleFontUtils(context);
        }
        return sInstance;
    }
    
    private SubTitleFontUtils(Context context) {
        this.context = context;
    }
    
    /**
     * Returns at once and gives no signal when the copy finishes, so the font may not be on disk
     * yet after this call.
     */
    public void initialize() {
        DebugLog.log(TAG + "initialize");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The order matters: these calls set fontFolder, versionFile, fontFile and
                // upgradeVersion, and each later step reads fields set by an earlier one.
                initializeFontFolder();
                initializeFontVersionFile();
                if (!isSubTitleFileExisted()) {
                    setUpSubTitleFont();
                } else {
                    DebugLog.log(TAG + ", The font file had been existed!");
                    if (isUpgrade()) {
                        DebugLog.log(TAG + ", The font version should be upgraded");
                        if (fontFolder != null) {
                            fontFile.delete();
                        }
                        DebugLog.log(TAG + ", update new version font file.");
                        setUpSubTitleFont();
                    }
                }
            }
        }).start();
    }
    
    private void setUpSubTitleFont() {
        DebugLog.log(TAG + "setUpSubTitleFont");
        // A null stream means the asset could not be opened; getFontFromAsset has already printed
        // the exception.
        InputStream in = getFontFromAsset(context);
        if (in != null) {
            copyFileToStorage(in);
        } else {
            DebugLog.logE(TAG + " " + "Can't find the font file in project.");
        }
    }
    
    private InputStream getFontFromAsset(Context context) {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        try {
            in = assetManager.open(ASSETS_FONT_PATH);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return in;
    }
    
    /**
     * Overwrites any existing font file in 1 KB chunks and returns null if an IOException occurs.
     */
    private File copyFileToStorage(InputStream in) {
        File file = null;
        try {
            file = new File(fontFolder.getAbsolutePath() + "/" + FONT_STYLE_NAME);
            OutputStream out = new FileOutputStream(file);
            byte[] bytes = new byte[1024];
            int read;
            // The loop stops when read returns -1 at the end of the stream.
            while ((read = in.read(bytes)) > 0) {
                out.write(bytes, 0, read);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            file = null;
        }
        return file;
    }
    

    
    private boolean initializeFontFolder() {
        fontFolder = new File(externalStoragePath, FONT_FOLDER_PATH);
        return fontFolder.exists() ? true : fontFolder.mkdirs();
    }
    

    private boolean isSubTitleFileExisted() {
        // Also stores fontFile as a side effect, and the upgrade path later deletes that file.
        fontFile = new File(fontFolder.getAbsolutePath() + "/" + FONT_STYLE_NAME);
        return fontFile.exists();
    }

    private boolean isVersionFileExisted() {
        // Stores versionFile, which writeVersionToFile needs even when the file does not exist
        // yet.
        versionFile = new File(fontFolder.getAbsolutePath() + "/" + FONT_VERION_NOTES_NAME);
        return versionFile.exists();
    }

    /**
     * When no version file exists, one is written and upgradeVersion stays false, so a font that
     * is already present is kept rather than copied again.
     */
    private void initializeFontVersionFile() {
        if (isVersionFileExisted()) {
            upgradeVersion = isFontVersonUpdate(versionFile);
            DebugLog.log(TAG + ", upgradeVersion:" + upgradeVersion);
            if (upgradeVersion) {
                try {
                    writeVersionToFile(versionFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                writeVersionToFile(versionFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * If reading fails, the comparison runs on the empty initial string; an upgrade is flagged
     * only when compareNASFWversion returns a positive value.
     */
    private boolean isFontVersonUpdate(File f) {
        String readData = "";
        try {
            readData = readVersionFromFile(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return HelperUtil.compareNASFWversion(readData, FONT_VERSION) > 0;
    }
    
    private void writeVersionToFile(File f) throws IOException {
        // Passing false truncates the file, so it ends up holding just FONT_VERSION followed by a
        // line separator.
        FileWriter fw  = new FileWriter(f, false);
        BufferedWriter bw = new BufferedWriter(fw);
        bw.write(FONT_VERSION);
        bw.newLine();
        bw.close();
    }

    private String readVersionFromFile(File f) throws IOException  {
        FileReader fr = new FileReader(f);
        BufferedReader br = new BufferedReader(fr);
        // Only the first line is read, matching the single line that writeVersionToFile writes.
        String readData = br.readLine();
        DebugLog.log(TAG + "----readData:" + readData);
        br.close();
        return readData;
    }

    private boolean isUpgrade() {
        return upgradeVersion;
    }
}
