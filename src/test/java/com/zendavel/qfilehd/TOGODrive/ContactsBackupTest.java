/*
 * Runs the contacts backup against a TOGODrive stub and a NAS stub that share one temporary root
 * folder and one loopback address. The fake contacts provider is registered first, then the device
 * starts, then the NAS, which needs the device's port. Each test logs in through AppDriver, opens
 * the phonebook screen from the qgenie popup and taps "back up now". It then checks the result on
 * disk under the root, or checks for the failure dialog. The root, device and NAS fields are set
 * in logIn and released in stop.
 */
package com.zendavel.qfilehd.TOGODrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import com.zendavel.qfilehd.AppDriver;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.phonebook.ContactsBackupSetting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import nasstub.NasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import togostub.TogoDevice;

/** Logged in as a TOGODrive, "back up now" on the contacts backup screen puts the phone's contacts as a .vcf on the device. */
@RunWith(RobolectricTestRunner.class)
public class ContactsBackupTest {
    /**
     * The first test looks for this exact text inside the uploaded file, so the CRLF line ends are
     * part of what must match.
     */
    static final String CARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Example;Ada;;;\r\nFN:Ada Example\r\nTEL;TYPE=CELL:+15550100\r\nEND:VCARD\r\n";

    /**
     * Test scaffolding for the device: the phone's contacts store (authority com.android.contacts),
     * which Robolectric lacks. It holds one contact and answers the two calls the backup makes.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets the same one-row cursor, whatever the uri, projection or selection.
            // Its lookup key "ada" is the one openAssetFile accepts.
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME});
            c.addRow(new Object[] {1L, "ada", "Ada Example"});
            return c;
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            // Only the vCard uri ending in the lookup key "ada" is served. Any other uri fails, so
            // a change to the key in query must be made here as well.
            if (!uri.toString().equals(ContactsContract.Contacts.CONTENT_VCARD_URI + "/ada")) {
                throw new FileNotFoundException(uri.toString());
            }
            try {
                // ParcelFileDescriptor.open takes a File, so the card is written to a temporary
                // file. The descriptor then spans its whole length.
                File card = File.createTempFile("contact", ".vcf");
                Files.write(card.toPath(), CARD.getBytes(StandardCharsets.UTF_8));
                return new AssetFileDescriptor(ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY), 0, card.length());
            } catch (IOException e) {
                // openAssetFile may only throw FileNotFoundException, so the IOException is
                // wrapped in one.
                throw new FileNotFoundException(e.toString());
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private TogoDevice device;
    private NasServer nas;
    private File root;

    @Before
    public void logIn() throws Exception {
        // This is registered before login, so the app finds a contacts store once the backup runs.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        root = Files.createTempDirectory("togo").toFile();
        new File(root, "Public").mkdirs();
        TogoDevice.Settings settings = new TogoDevice.Settings();
        // An address of its own, so that no other NAS replacement on this machine answers the LAN search.
        settings.host = "127.0.0.5";
        // Port 0 asks for a free port; the port actually used is read back with getPort.
        settings.port = 0;
        settings.ssid = "QGenie-Office";
        settings.usb = new File(root, "USBDisk1");
        settings.card = new File(root, "SDCard");
        // Internal storage is root/Qsync; backups() looks in its Phonebook folder for the uploaded
        // card.
        settings.internal = new File(root, "Qsync");
        settings.internal.mkdirs();
        device = new TogoDevice(settings);
        device.start();
        NasServer.Settings nasSettings = new NasServer.Settings();
        nasSettings.root = root;
        nasSettings.host = settings.host;
        nasSettings.model = "tgb-103N";
        // This is read after start(), because the settings asked for port 0.
        nasSettings.aWebPort = device.getPort();
        // The firmware check is pointed at the device stub; stop() clears the property so it does
        // not carry over into other tests.
        System.setProperty("qfile.firmware.url", "http://" + settings.host + ":" + device.getPort() + "/FirmwareRelease.xml");
        nas = AppDriver.startNas(nasSettings);
    }

    @After
    public void stop() {
        // The app's screens and services are closed before the servers are stopped.
        AppDriver.close();
        nas.stop();
        device.stop();
        System.clearProperty("qfile.firmware.url");
    }

    private File[] backups() {
        // listFiles gives null when the folder is missing or is a plain file, as in the second
        // test. The empty array keeps the length check in waitFor from throwing.
        File[] found = new File(root, "Qsync/Phonebook").listFiles((dir, name) -> name.endsWith(".vcf"));
        return found == null ? new File[0] : found;
    }

    @Test
    public void backUpNowUploadsTheContactsAsVcf() throws Exception {
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        AppDriver.clickPopupItem(files.findViewById(R.id.qgenie), R.id.qgenie_phonebook);
        Activity backup = AppDriver.follow(files);
        assertEquals(ContactsBackupSetting.class, backup.getClass());

        backup.findViewById(R.id.btnBackupNow).performClick();
        // This waits up to 20 s of real time, letting the app run in 200 ms steps until exactly
        // one card exists.
        assertTrue(AppDriver.waitFor(() -> backups().length == 1, 20000));
        String text = new String(Files.readAllBytes(backups()[0].toPath()), StandardCharsets.UTF_8);
        // The file's text is the failure message. contains lets the file hold more than this one
        // card.
        assertTrue(text, text.contains(CARD));
    }

    @Test
    public void backupThatTheDeviceDoesNotStoreIsShownAsFailed() throws Exception {
        Activity files = AppDriver.addNasAndLogIn("admin", "admin");
        // A file where the Phonebook folder should be: the device answers the upload with a failed status.
        Files.write(new File(root, "Qsync/Phonebook").toPath(), new byte[0]);
        AppDriver.clickPopupItem(files.findViewById(R.id.qgenie), R.id.qgenie_phonebook);
        Activity backup = AppDriver.follow(files);

        backup.findViewById(R.id.btnBackupNow).performClick();
        // Success here means the failure dialog is showing with the contacts backup failed text.
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialog() != null
                && AppDriver.describe(AppDriver.dialog()).contains(backup.getString(R.string.contacts_backup_failed)), 20000));
    }
}
