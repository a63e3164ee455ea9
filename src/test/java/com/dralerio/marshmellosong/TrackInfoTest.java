/*
 * Drives the Track info entry of the row context menu on both screens under Robolectric and checks
 * the dialogs it leaves showing. Background work is captured rather than run: the AsyncTask
 * executor only queues tasks, so a test can inspect the progress dialog first and then call
 * finishTasks to run the queue and see the result. The metadata retriever answers with one fixed
 * title for every asset, and live-stream status comes from a local HTTP server whose /7.html body
 * and request count the tests control. Each test follows the same order: open, trackInfo,
 * finishTasks, then assertions.
 */
package com.dralerio.marshmellosong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The context menu's Track info on both screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Tests that loop over this list run identical checks on each screen; the live-stream tests
     * use Audio586611 only.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio586510.class, Audio586611.class);
    /**
     * Expected multi-line texts are joined with this separator, with two in a row for a blank
     * line.
     */
    private static final String SEP = System.getProperty("line.separator");
    /**
     * Position of the row on Audio586611 whose Track info the tests expect to read the status
     * page; row 0 is an asset.
     */
    private static final int LIVE_ROW = 2;

    /** Android's managed dialogs, which an activity saves and restores; ShadowActivity keeps a plain map. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * Calls Activity's own showDialog through the reflector, so the dialog is kept among the
         * activity's managed dialogs and is restored by recreate in
         * dialogSurvivesRotationWithItsScrollPosition.
         */
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(RealDialogs.class, realActivity).showDialog(id, args);
        }

        /**
         * Goes to the real removeDialog so that a removed dialog is dropped from the same managed
         * set and does not come back after recreate.
         */
        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(RealDialogs.class, realActivity).removeDialog(id);
        }
    }

    /**
     * direct = true makes the reflector call the real Activity method rather than the shadowed
     * one; otherwise the call would re-enter ManagedDialogs and never reach Activity's code.
     */
    @ForType(value = Activity.class, direct = true)
    interface RealDialogs {
        boolean showDialog(int id, Bundle args);

        void removeDialog(int id);
    }

    /** The metadata tasks wait here until the test runs them, as their background thread would. */
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    /**
     * Counts requests to /7.html for the whole test and is never reset, so both iterations of the
     * failed-status test add to one total.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile byte[] page;
    /**
     * Stays null unless startServer ran, which tearDown checks before closing.
     */
    private LocalServer server;
    private AppHost host;

    @Before
    public void setUp() {
        // Tasks are only queued here, so none runs until finishTasks drains the queue on the test
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Every asset descriptor the screens open is one tagged file to the retriever.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Keyed by the same "asset" source the transform returns, so every asset the screens open
        // yields "Tagged Title".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    /** Serves /7.html with page, or 404 while page is null, and counts its requests. */
    private void startServer() throws Exception {
        server = new LocalServer();
        server.server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            byte[] body = page;
            // With 404 the length -1 tells HttpExchange to send no body; with 200 the exact body
            // length is declared before writing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
    }

    /**
     * A fresh AppHost for every screen opened, then setup() takes the activity through create,
     * start and resume before host.settle().
     */
    private ActivityController<? extends Activity> open(Class<? extends Activity> screen) {
        host = new AppHost();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        host.settle();
        return controller;
    }

    /** Builds the row's context menu and picks its Track info entry; returns the dialog then shown. */
    private static Dialog trackInfo(Activity activity, int row) {
        View rowView = StartExample.rows((RecyclerView) activity.findViewById(R.id.recycler)).get(row);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rowView.createContextMenu(menu);
        // Matches the entry by its string resource title, not by item id; if no entry matches,
        // nothing is selected and the returned dialog is whatever was shown last.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (activity.getString(R.string.audio_context_menu_track_info).equals(item.getTitle().toString())) {
                activity.onContextItemSelected(item);
            }
        }
        // Lets posted main-thread work run first; the dialog returned is the progress dialog while
        // the tasks are still queued.
        AppHost.idleMain();
        return ShadowDialog.getLatestDialog();
    }

    /** Lets the started tasks finish and returns the dialog shown last. */
    private Dialog finishTasks() {
        // Checks for emptiness after each run, so a task queued while another runs also completes.
        while (!tasks.isEmpty()) {
            tasks.poll().run();
        }
        // Runs what the finished tasks posted to the main thread, where the result dialog is
        // shown.
        AppHost.idleMain();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a hidden view, so a test can assert that a section is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Looks up the array by name, e.g. Audio586510 with "titles" gives Audio586510_track_titles; a
     * missing array gives id 0, and getStringArray then throws.
     */
    private static String[] array(Activity activity, Class<?> screen, String name) {
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen.getSimpleName() + "_track_" + name, "array", activity.getPackageName()));
    }

    @Test
    public void assetShowsTitleTagTitleAndDescription() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen).get();
            Dialog progress = trackInfo(activity, 0);
            Dialog dialog = finishTasks();
            assertNotSame(progress, dialog);
            assertFalse(progress.isShowing());
            assertTrue(dialog.isShowing());
            // The title is the row's list title, a blank line, then the tag title from the
            // retriever.
            assertEquals(array(activity, screen, "titles")[0] + SEP + SEP + "Tagged Title", text(dialog, R.id.title_text));
            assertEquals(array(activity, screen, "descriptions")[0], text(dialog, R.id.description_text));
        }
    }

    @Test
    public void liveStreamShowsStatusListenersPeakMaxBitrateAndSong() throws Exception {
        startServer();
        // Fields in order, as the assertions read them: 12 listeners, 1 for online, 30 peak, 100
        // max, 9 unique, 128 kbps, then the song title.
        page = "<html><body>12,1,30,100,9,128,Song Title</body></html>".getBytes();
        trackInfo(open(Audio586611.class).get(), LIVE_ROW);
        Dialog dialog = finishTasks();
        assertTrue(dialog.isShowing());
        assertEquals("Live Radio" + SEP + SEP + "Song Title", text(dialog, R.id.title_text));
        assertEquals("The stream is online" + SEP + "Listeners: 12 (9 unique)" + SEP + "Peak listeners: 30" + SEP
                + "Max listeners: 100" + SEP + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("The station's live broadcast.", text(dialog, R.id.description_text));
    }

    @Test
    public void failedStatusPageClosesProgressAndNextRequestShowsBasicInfoWithoutFetching() throws Exception {
        // First with no server at all, then with a server that has no status page (404).
        for (boolean serverUp : new boolean[] {false, true}) {
            if (serverUp) {
                startServer();
            }
            Activity activity = open(Audio586611.class).get();
            Dialog progress = trackInfo(activity, LIVE_ROW);
            assertTrue(progress.isShowing());
            // The progress dialog is still the latest one, so no result dialog appeared, and it is
            // closed.
            assertSame(progress, finishTasks());
            assertFalse(progress.isShowing());

            trackInfo(activity, LIVE_ROW);
            Dialog dialog = finishTasks();
            assertTrue(dialog.isShowing());
            assertEquals("Live Radio", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            assertEquals("The station's live broadcast.", text(dialog, R.id.description_text));
            // Without a server nothing is counted; with one, only the first request reached the
            // page, so the second showed basic info without fetching.
            assertEquals(serverUp ? 1 : 0, pageRequests.get());
        }
    }

    @Test
    public void statusPageTitleKeepsItsCommasAndAShortPageCountsAsFailed() throws Exception {
        startServer();
        // A status field of 0 shows as offline, and everything after the sixth comma stays the
        // title, commas included.
        page = "<html><body>3,0,5,50,2,64,Talk, News, More</body></html>".getBytes();
        Activity activity = open(Audio586611.class).get();
        trackInfo(activity, LIVE_ROW);
        Dialog dialog = finishTasks();
        assertEquals("Live Radio" + SEP + SEP + "Talk, News, More", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("The stream is offline" + SEP + "Listeners: 3 (2 unique)"));
        dialog.dismiss();

        // Three fields only, so the request ends like a failed one: the progress closes and no
        // info dialog follows.
        page = "<html><body>3,1,5</body></html>".getBytes();
        Dialog progress = trackInfo(activity, LIVE_ROW);
        assertSame(progress, finishTasks());
        assertFalse(progress.isShowing());
    }

    @Test
    public void cancellingTheProgressStopsTheTask() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen).get();
            Dialog progress = trackInfo(activity, 0);
            // Cancelled before any queued task runs; running the queue afterwards must show no new
            // dialog.
            progress.cancel();
            AppHost.idleMain();
            assertSame(progress, finishTasks());
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void dialogSurvivesRotationWithItsScrollPosition() {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = open(screen);
            trackInfo(controller.get(), 0);
            Dialog dialog = finishTasks();
            ((ScrollView) dialog.findViewById(R.id.scrollview)).scrollTo(0, 25);

            // The scroll offset of 25 set just before this has to come back on the restored
            // dialog.
            controller.recreate();
            host.settle();
            Dialog restored = ShadowDialog.getLatestDialog();
            assertNotSame(dialog, restored);
            assertFalse(dialog.isShowing());
            assertTrue(restored.isShowing());
            assertEquals(text(dialog, R.id.title_text), text(restored, R.id.title_text));
            assertEquals(text(dialog, R.id.description_text), text(restored, R.id.description_text));
            assertEquals(25, ((ScrollView) restored.findViewById(R.id.scrollview)).getScrollY());
        }
    }

    /** The radio list is loaded again in the background after a rotation; the asset's info still shows. */
    @Test
    public void rotationWhileAnAssetLoadsBeforeTheListIsBackShowsItsInfo() {
        ActivityController<? extends Activity> controller = open(Audio586611.class);
        trackInfo(controller.get(), 0);
        // Recreated while the asset task is still queued, so its result must reach the new
        // activity.
        controller.recreate();
        Dialog dialog = finishTasks();
        assertTrue(dialog.isShowing());
        // "Station Intro" is the title of row 0 on Audio586611; the tag title follows it.
        assertTrue(text(dialog, R.id.title_text).startsWith("Station Intro"));
    }
}
