/*
 * Tests the music app offer shown at startup. MainActivity sends a HEAD request to the store page,
 * shows a wait dialog while it runs, and then shows an offer only when the page answers 200. A
 * local HttpServer plays the store: status sets its answer, and path records the request. An https
 * stream handler sends requests to that server instead. Choosing Cancel turns the offer off in
 * TetheringPrefs for later starts.
 */
package com.peltanex.tethering.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.peltanex.tethering.R;
import com.peltanex.tethering.util.TetheringPrefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The store page that the music offer checks is a server this machine lacks: here a server on
 * 127.0.0.1 answers it, and https addresses are sent there.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicOfferTest {

    private static HttpServer store;
    /**
     * volatile because the server thread reads status and writes path while the test thread does
     * the opposite.
     */
    private static volatile int status;
    private static volatile String path;

    @BeforeClass
    public static void startStore() throws IOException {
        // Port 0 lets the system choose a free port, which is read back in the stream handler.
        store = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        store.createContext("/", exchange -> {
            path = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            // A length of -1 sends the status with no body, which is all a HEAD check needs.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        store.start();
        // The JVM accepts only one factory, and a second call throws an Error, so this runs once
        // per class. Returning null leaves every other protocol on its default handler.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // url.getFile() keeps the path and query, so only the host and scheme change.
                return new URL("http", "127.0.0.1", store.getAddress().getPort(), url.getFile()).openConnection();
            }
        });
    }

    @AfterClass
    public static void stopStore() {
        store.stop(0);
    }

    private ActivityController<MainActivity> controller;

    @After
    public void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Starts MainActivity, waits for the store check to end and gives back the dialog shown last. */
    private Dialog checked() throws InterruptedException {
        finish();
        // Counting shown dialogs before setup means index shown is the first dialog of this start,
        // the wait dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog wait = ShadowDialog.getShownDialogs().get(shown);
        assertEquals(text(R.string.wait), ((MaterialDialog) wait).getContentView().getText().toString());
        // Waits for the wait dialog to close, which marks the end of the check.
        MainActivityTest.idleUntil(() -> !wait.isShowing());
        assertFalse(wait.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return controller.get().getString(id);
    }

    @Test
    public void offerShowsWhenTheStoreAnswersAndCancelEndsItForGood() throws Exception {
        status = 200;
        MaterialDialog offer = (MaterialDialog) checked();
        // The recorded request confirms that the check is a HEAD to the store details page of the
        // offered app.
        assertEquals("HEAD /store/apps/details?id=com.mp3.music.downloader.free.archive", path);
        assertEquals(text(R.string.music_download), offer.getTitleView().getText().toString());
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=com.mp3.music.downloader.free.archive",
            shadowOf(controller.get()).getNextStartedActivity().getDataString());

        ((MaterialDialog) checked()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(TetheringPrefs.getDownloadStartUp(controller.get()));

        // With the offer off, the last dialog of a new start is the wait dialog again, so no offer
        // followed.
        MaterialDialog last = (MaterialDialog) checked();
        assertEquals(text(R.string.wait), last.getContentView().getText().toString());
    }

    @Test
    public void noOfferWhenTheStorePageIsMissing() throws Exception {
        status = 404;
        // A 404 means no offer, leaving the wait dialog as the last one shown.
        MaterialDialog last = (MaterialDialog) checked();
        assertEquals(text(R.string.wait), last.getContentView().getText().toString());
    }

    @Test
    public void noDialogIsLeftOrShownWhenTheScreenIsGoneBeforeTheCheckEnds() throws Exception {
        status = 200;
        PausedExecutorService check = new PausedExecutorService();
        // The paused executor holds the check back until runAll, so the activity can be destroyed
        // first.
        ShadowPausedAsyncTask.overrideExecutor(check);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        int shown = ShadowDialog.getShownDialogs().size();
        Dialog wait = ShadowDialog.getLatestDialog();
        // Destroying the activity must dismiss the wait dialog while the check is still pending.
        finish();
        assertFalse(wait.isShowing());

        // The check finishes after destroy, and the unchanged count proves that no offer dialog
        // appeared.
        check.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
