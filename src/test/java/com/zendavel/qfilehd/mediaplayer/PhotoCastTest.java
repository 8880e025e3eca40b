/*
 * Starts a NAS stub holding two JPEGs and acquires a session directly, without going through the
 * UI. It puts a two-photo list with the second photo chosen into PhotoPlayer's static state, then
 * starts PhotoPlayer with the server and session as intent extras. It finds the cast button,
 * selects the "Living Room" route and polls until the cast manager has remote media. It then
 * checks that the content id names b.jpg and not a.jpg; the finally block resets the route, clears
 * the property and stops the stub even when an assert fails.
 */
package com.zendavel.qfilehd.mediaplayer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;

import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.qfilehd.QfileApplication;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;

import nasstub.NasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import javax.imageio.ImageIO;

/**
 * The cast device shows up behind the photo player's cast button; choosing it casts the photo
 * that the user opened from the file list.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCastTest {

    @Test
    public void chosenPhotoIsCastToTheSelectedRoute() throws Exception {
        File root = Files.createTempDirectory("nas").toFile();
        new File(root, "Public").mkdirs();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "Public/a.jpg"));
        // The two photos are written as separate files of different sizes, so either one could be
        // served, and the names in the content id tell which was cast.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "Public/b.jpg"));
        NasServer.Settings settings = new NasServer.Settings();
        settings.root = root;
        // Port 0 lets the stub pick a free port; the server's port is read back from
        // settings.port.
        settings.port = 0;
        NasServer nas = NasServer.start(settings);
        // The device is named before the player is built, so its route is there when the cast
        // button is opened.
        System.setProperty(MediaRouter.CAST_DEVICES_PROPERTY, "Living Room");
        try {
            // SessionManager gets the application as its context before a session is acquired.
            SessionManager.setActivityContext(RuntimeEnvironment.getApplication());
            Server server = new Server("office", "127.0.0.2");
            server.setPort("" + settings.port);
            server.setSSL("0");
            server.setUsername("admin");
            server.setPassword("admin");
            Session session = SessionManager.acquireSingletonObject().acquireSession(server, new ErrorHandlingContext());
            // The FileItems carry empty paths, so /Public is given only through the current folder
            // path in CommonResource.
            CommonResource.setCurrentFolderPath(new LinkedList<>(Collections.singletonList("/Public")));
            // two photos of the listed folder; the user taps the second
            ArrayList<FileItem> files = new ArrayList<FileItem>();
            files.add(new FileItem("a.jpg", "jpg", CommonResource.PHOTO_TYPE, "", ""));
            files.add(new FileItem("b.jpg", "jpg", CommonResource.PHOTO_TYPE, "", ""));
            FileItem chosen = files.get(1);
            // The list and the chosen photo are static state, so they are set before
            // buildActivity; the intent carries only the server and the session.
            PhotoPlayer.setPhotoList(files, chosen);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPlayer.class);
            intent.putExtra("server", server);
            intent.putExtra("session", session);
            PhotoPlayer player = Robolectric.buildActivity(PhotoPlayer.class, intent).setup().get();
            // Running the main looper's pending work after setup lets the screen finish building
            // before the cast button is looked for.
            shadowOf(Looper.getMainLooper()).idle();

            MediaRouteButton castButton = find(player.getWindow().getDecorView());
            assertNotNull("cast button", castButton);
            castButton.performClick();
            AlertDialog routes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The first route must be "Living Room"; the failure message shows the item that was
            // listed instead.
            assertTrue(routes.getListView().getAdapter().getItem(0).toString(), "Living Room".equals(routes.getListView().getAdapter().getItem(0)));
            shadowOf(routes).clickOnItem(0);
            // The loop waits at most 100 × 50 ms = 5 s, and idles the main looper each time so the
            // cast callbacks can run.
            for (int i = 0; i < 100 && QfileApplication.getCastManager(player).getRemoteMediaInformation() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            String cast = QfileApplication.getCastManager(player).getRemoteMediaInformation().getContentId();
            // Checking for b.jpg and against a.jpg shows the photo that was tapped was cast, not
            // the first one in the list.
            assertTrue(cast, cast.contains("b.jpg") && !cast.contains("a.jpg"));
        } finally {
            // disconnect, as the cast button's dialog does, so that later players play locally
            MediaRouter router = MediaRouter.getInstance(RuntimeEnvironment.getApplication());
            router.selectRoute(router.getDefaultRoute());
            // Idling after the route change lets the disconnect run before the property is cleared
            // and the stub stopped.
            shadowOf(Looper.getMainLooper()).idle();
            System.clearProperty(MediaRouter.CAST_DEVICES_PROPERTY);
            nas.stop();
        }
    }

    /**
     * Searches depth first in child order and returns the first MediaRouteButton it finds, or null
     * if the tree has none.
     */
    private static MediaRouteButton find(View view) {
        if (view instanceof MediaRouteButton)
            return (MediaRouteButton) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MediaRouteButton found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
