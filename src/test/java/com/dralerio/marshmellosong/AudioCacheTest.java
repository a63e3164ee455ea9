/*
 * Drives AudioCacheService through a screen's context actions, with downloads served by a
 * LocalServer on localhost. setUp builds a fresh AppHost and server, runs FileDeleteTask's
 * background work inline, and records every cache broadcast in heard. Each test serves a body,
 * opens the screen, picks actions, and settles. It then checks the newest broadcast of a kind
 * through last(), the files on disk, and isCached. tearDown closes the server so that the next
 * test can bind the same port again.
 */
package com.dralerio.marshmellosong;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The cache behind AudioCacheService, driven as the Radio screen (Audio586611) drives it: its
 * context actions 11 (download and play), 12 (available offline), 13 (cancel) and 19 (delete) on
 * the remote row, and its cache connection, which hands the bound service its cache files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every name the cache uses: broadcasts are P + "AudioCache.broadcast." + a name,
     * and extras are P + "extra." + a name.
     */
    static final String P = "com.dralerio.marshmellosong.";
    /**
     * Both URLs point at the LocalServer's port, but only paths a test registers answer, so OTHER
     * gets a 404 in the test that leaves it unserved.
     */
    static final String URL = "http://localhost:18611/remote_track.ogg";
    static final String OTHER = "http://localhost:18611/other.ogg";
    /**
     * The track body of 40000 bytes; stored files are compared byte for byte against it.
     */
    static final byte[] BODY = new byte[40000];

    AppHost host;
    LocalServer server;
    /**
     * Every cache broadcast in arrival order; tests clear it before a step so that last() sees
     * only that step's answers.
     */
    final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        server = new LocalServer();
        // FileDeleteTask's background part runs at once; its result comes on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Subscribes to all five cache broadcasts. CATEGORY_DEFAULT is added because IntentFilter
        // matching needs every category an intent carries to be in the filter.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stopping the server frees the fixed port for the next test's LocalServer.
        server.close();
    }

    @Test
    public void downloadStoresTheFileMarksItCachedAndPlaysIt() throws Exception {
        server.serve("/remote_track.ogg", "audio/ogg", BODY);
        Activity screen = openRadio();
        pick(screen, 11);
        // last gives the newest DOWNLOADED; its TO_PATH names the stored file that is read back
        // below.
        Intent done = last("DOWNLOADED");
        assertEquals(URL, done.getStringExtra(P + "extra.FROM_URI"));
        assertArrayEquals(BODY, Files.readAllBytes(new File(done.getStringExtra(P + "extra.TO_PATH")).toPath()));
        assertTrue(host.service(AudioCacheService.class).isCached(URL));
        // The autoplay PendingIntent's PLAY reached AudioService.
        assertEquals(URL, host.audioService().currentItem().url);
    }

    /** A cached URL is answered from the cache only while its file exists. */
    @Test
    public void secondDownloadAnswersAlreadyInCache() throws Exception {
        server.serve("/remote_track.ogg", "audio/ogg", BODY);
        Activity screen = openRadio();
        pick(screen, 12);
        // Cleared after the first download so that the second pick's answer is judged alone:
        // ALREADY_IN_CACHE and no DOWNLOADED.
        heard.clear();
        pick(screen, 12);
        Intent answer = last("ALREADY_IN_CACHE");
        assertEquals(URL, answer.getStringExtra(P + "extra.FROM_URI"));
        assertNull(last("DOWNLOADED"));

        File file = new File(answer.getStringExtra(P + "extra.TO_PATH"));
        // With the stored file gone the entry no longer counts, so the next pick must download
        // again and recreate the file at the same path.
        assertTrue(file.delete());
        heard.clear();
        pick(screen, 12);
        assertNull(last("ALREADY_IN_CACHE"));
        assertNotNull(last("DOWNLOADED"));
        assertTrue(file.exists());
    }

    /** An html page, and a page the server does not have, end in ERROR and store nothing. */
    @Test
    public void htmlPageIsRefusedWithError() throws Exception {
        // Sent with status 200, so the ERROR here can only come from the html content type.
        server.serve("/remote_track.ogg", "text/html; charset=utf-8", "<html>login</html>".getBytes(StandardCharsets.UTF_8));
        Activity screen = openRadio();
        pick(screen, 12);
        assertNotNull(last("ERROR"));
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertFalse(cache.isCached(URL));
        // getFilePath also gives a path for an uncached URL, and no file may exist there.
        assertFalse(new File(cache.getFilePath(URL)).exists());

        heard.clear();
        // Started directly, without the screen; OTHER has no context on the server, so HttpServer
        // answers 404 and the error message must carry that code.
        host.app.startService(downloadIntent(OTHER));
        host.settle();
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(cache.isCached(OTHER));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Counted down after the first flushed chunk, which tells the test the transfer is under
        // way.
        CountDownLatch sending = new CountDownLatch(1);
        server.server.createContext("/remote_track.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // Length 0 makes HttpServer send a chunked body of unknown length: 100 chunks of 1 KB,
            // 50 ms apart, about 5 seconds, long enough for the cancel to land mid-transfer.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    sending.countDown();
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        });
        Activity screen = openRadio();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Selected without settle, so nothing runs inline; the download's start intent is handed
        // to FileDownloader by hand on the next line.
        screen.onContextItemSelected(item(12));
        // The downloader starts on its worker thread; the test goes on meanwhile.
        host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Waits up to 5 seconds for the first chunk, so the cancel hits a running download rather
        // than a queued one.
        assertTrue(sending.await(5, SECONDS));
        pick(screen, 13);
        assertEquals("CANCELLED", last("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        assertNull(last("DOWNLOADED"));
        assertFalse(new File(cache.getFilePath(URL)).exists());
        // Neither the final file nor its ".part" companion may remain after the cancel.
        assertFalse(new File(cache.getFilePath(URL) + ".part").exists());
    }

    /** The machine's network, which goes down in the test that asks for it. */
    @Implements(NetworkState.class)
    public static class Network {
        /**
         * Returned by the shadowed NetworkState.isAvailable; it is static because the shadow
         * method is static, and the test flips it between steps.
         */
        static boolean up;

        @Implementation
        protected static boolean isAvailable() {
            return up;
        }
    }

    /** Deleting a cached file needs no network. */
    @Test
    @Config(shadows = Network.class, instrumentedPackages = "com.dralerio.marshmellosong.NetworkState")
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        server.serve("/remote_track.ogg", "audio/ogg", BODY);
        Network.up = true;
        Activity screen = openRadio();
        pick(screen, 12);
        File file = new File(last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The network goes down only after the download, so action 19 must succeed offline.
        Network.up = false;
        pick(screen, 19);
        assertFalse(file.exists());
        assertEquals(URL, last("DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(host.service(AudioCacheService.class).isCached(URL));
    }

    /** Also after a request that ended early (already in cache), the end of the downloads saves. */
    @Test
    public void cacheIsSavedWhenDownloadsEndAndLoadedByANewService() throws Exception {
        // serve returns the server itself, so both paths are registered in one chain.
        server.serve("/remote_track.ogg", "audio/ogg", BODY).serve("/other.ogg", "audio/ogg", BODY);
        Activity screen = openRadio();
        AudioCacheService cache = host.service(AudioCacheService.class);
        pick(screen, 12);
        // The second pick of the same URL ends early as ALREADY_IN_CACHE, before the OTHER
        // download runs and ends the downloads.
        pick(screen, 12);
        host.app.startService(downloadIntent(OTHER));
        host.settle();
        // audio_cache.dat is read as text, and the assertion message prints it on failure.
        String stored = new String(Files.readAllBytes(host.app.getFileStreamPath("audio_cache.dat").toPath()), StandardCharsets.UTF_8);
        assertTrue(stored, stored.contains("remote_track.ogg") && stored.contains("other.ogg"));

        cache.onDestroy();
        host.settle();
        // With the first service destroyed and the static cacheRegistry set to null, the fresh
        // service's answers must come from reading audio_cache.dat.
        AppHost.setStatic(AudioCacheService.class, "cacheRegistry", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // Points the fresh service at the saved file; after settle both URLs must be cached and
        // OTHER's stored file must still exist.
        fresh.setCurrentFile("audio_cache.dat");
        host.settle();
        assertTrue(fresh.isCached(URL) && fresh.isCached(OTHER));
        assertTrue(new File(fresh.getFilePath(OTHER)).exists());
    }

    @Test
    public void loadAndMergeMergesTheScreensCacheFileOnce() throws Exception {
        // Each pair is a screen class and the cache file name it merges on start.
        Object[][] screens = {{Audio586510.class, "Audio586510_cache.dat"}, {Audio586611.class, "Audio586611_cache.dat"}};
        for (Object[] s : screens) {
            host = new AppHost();
            File own = host.app.getFileStreamPath((String) s[1]);
            // The screen's own file holds a pinned DOWNLOADED entry for URL; opening the screen
            // must merge it into the service and delete the file.
            write(own, URL);
            Robolectric.buildActivity(((Class<?>) s[0]).asSubclass(Activity.class)).setup();
            host.settle();
            AudioCacheService cache = host.service(AudioCacheService.class);
            assertTrue(s[1] + " merged", cache.isCached(URL));
            assertFalse(own.exists());

            // The same file name is written again, with OTHER, and merged by hand; OTHER must not
            // be added, not even as tracked.
            write(own, OTHER);
            cache.loadAndMerge((String) s[1]);
            host.settle();
            assertFalse(s[1] + " merged again", cache.isTracked(OTHER));
        }
    }

    Activity openRadio() {
        // setup runs create, start and resume; settle then lets the work the screen started finish
        // before any action is picked.
        Activity screen = Robolectric.buildActivity(Audio586611.class).setup().get();
        host.settle();
        return screen;
    }

    /** The context action of the given group on the remote row (row 1). */
    static RoboMenuItem item(int group) {
        // Item id 1 carries the action as its group id.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(group);
        return item;
    }

    void pick(Activity screen, int group) {
        // The context action is delivered as a selected menu item; settle lets its broadcasts and
        // file work arrive before the caller checks them.
        screen.onContextItemSelected(item(group));
        host.settle();
    }

    /** Plays the system's part of binding: hands the screen's cache connection the service. */
    Intent downloadIntent(String url) {
        // Builds a start intent for AudioCacheService with the DOWNLOAD action and the URL as
        // FROM_URI.
        return new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    Intent last(String name) {
        // found is overwritten on each match, so the newest broadcast wins; it stays null when
        // none came, which the assertNull checks rely on.
        Intent found = null;
        for (Intent intent : heard) {
            if ((P + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    static void write(File file, String key) throws Exception {
        String json = "{\"" + key + "\":{\"fileName\":\"kept.ogg\",\"pinned\":true,\"status\":\"DOWNLOADED\",\"progress\":0}}";
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
