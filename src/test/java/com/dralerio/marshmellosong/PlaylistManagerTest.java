/*
 * Checks how each screen gets its track list by opening the screens on fresh AppHosts and reading
 * the row titles. Audio586510 lists its tracks at once and starts no playlist manager. Audio586611
 * fills its list through Audio586611_PlaylistManager, saves it to Audio586611_playlist.json and
 * reads it back on the next start. A damaged file, or one two days old, is replaced by a new
 * expansion. A refresh rebuilds the list, and a cancel queued ahead of the expansion is reported
 * alone.
 */
package com.dralerio.marshmellosong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist jobs of both screens, from the screen's start: build at once, expand and save,
 * load a saved list, refresh, and fall back to expansion from a damaged or stale file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The radio titles an expansion must produce, in row order.
     */
    private static final List<String> RADIO = Arrays.asList("Station Intro", "Remote Track", "Live Radio");

    @Test
    public void songsListsItsTracksAtOnce() {
        AppHost host = new AppHost();
        Activity activity = Robolectric.buildActivity(Audio586510.class).setup().get();
        // Checked right after setup with no settle, so the list must exist without any background
        // work.
        assertEquals(Arrays.asList("Morning Theme", "Evening Walk", "Soft Rain"), titles(activity));
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        // No started service may be a PlaylistManager, judged by the end of its class name.
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            assertFalse(started.getComponent().getClassName().endsWith("PlaylistManager"));
        }
    }

    /** A PLAY that waits for the radio list (as download-and-play sends it) gets the expanded list. */
    @Test
    public void radioExpandsSavesAndListsItsTracks() throws Exception {
        AppHost host = new AppHost();
        // A PLAY for track 0 of Audio586611/playlist_1 is sent before any screen exists, and the
        // service is settled with it pending.
        host.app.startService(new Intent("com.dralerio.marshmellosong.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.dralerio.marshmellosong.extra.PLAYLIST_ID", "Audio586611/playlist_1")
                .putExtra("com.dralerio.marshmellosong.extra.TRACK_INDEX", 0));
        host.settle();
        Activity activity = Robolectric.buildActivity(Audio586611.class).setup().get();
        // Empty right after setup; the list appears only after settle lets the expansion run.
        assertTrue(titles(activity).isEmpty());
        host.settle();
        assertEquals(RADIO, titles(activity));
        assertTrue(read(savedFile(host)).contains("Remote Track"));
        // Track index 0 of the expanded list is played.
        assertEquals("Station Intro", host.audioService().currentItem().title);
    }

    @Test
    public void radioReopenedWithinADayLoadsTheSavedList() throws Exception {
        AppHost host = new AppHost();
        openAndClose(host);
        File saved = savedFile(host);
        // A marker title is written into the saved list; seeing Saved Track later proves the new
        // screen read the file rather than expanding again.
        write(saved, read(saved).replace("Remote Track", "Saved Track"));

        host = new AppHost();
        Activity activity = Robolectric.buildActivity(Audio586611.class).setup().get();
        host.settle();
        assertEquals(Arrays.asList("Station Intro", "Saved Track", "Live Radio"), titles(activity));
    }

    @Test
    public void refreshRebuildsTheListWithProgressUntilExpanded() throws Exception {
        AppHost host = new AppHost();
        Activity activity = Robolectric.buildActivity(Audio586611.class).setup().get();
        host.settle();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item's action view shows progress: it is expanded while the rebuild runs and
        // collapsed once it is done.
        assertFalse(refresh.isActionViewExpanded());
        File saved = savedFile(host);
        // Deleting the saved file lets the later read prove that the refresh wrote it anew.
        assertTrue(saved.delete());

        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(read(saved).contains("Remote Track"));
        assertEquals(RADIO, titles(activity));
    }

    @Test
    public void damagedOrStaleFileFallsBackToExpansion() throws Exception {
        // Pass false leaves truncated JSON; pass true keeps valid JSON with a marker title but
        // dates the file two days back. Both must give way to a fresh expansion.
        for (boolean stale : new boolean[] {false, true}) {
            AppHost host = new AppHost();
            openAndClose(host);
            File saved = savedFile(host);
            if (stale) {
                write(saved, read(saved).replace("Remote Track", "Old Track"));
                assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
            } else {
                write(saved, "{\"items\": [");
            }

            host = new AppHost();
            Activity activity = Robolectric.buildActivity(Audio586611.class).setup().get();
            host.settle();
            // RADIO, not Old Track, must show, and the file must hold the expanded list again.
            assertEquals(RADIO, titles(activity));
            assertTrue(read(saved).contains("Remote Track"));
        }
    }

    /** A cancel that reaches the manager before its queued expansion runs is the only outcome told. */
    @Test
    public void cancelBeforeTheExpansionRunsEndsItCancelledOnly() {
        AppHost host = new AppHost();
        List<String> told = new ArrayList<>();
        // Listens for the manager's error broadcast and records each EXTRA_STATUS.
        IntentFilter filter = new IntentFilter(Audio586611_PlaylistManager.ACTION_PREFIX + Audio586611_PlaylistManager.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getStringExtra(Audio586611_PlaylistManager.EXTRA_STATUS));
            }
        }, filter);
        Robolectric.buildActivity(Audio586611.class).setup();
        Intent expand;
        // Delivers each started intent in order until the EXPAND one, which is held back
        // undelivered.
        while (!Audio586611_PlaylistManager.ACTION_EXPAND.equals((expand = shadowOf(host.app).getNextStartedService()).getAction())) {
            host.deliver(expand);
            AppHost.idleMain();
        }
        // CANCEL reaches the manager first, then the held EXPAND; only CANCELLED_EXPANDING may be
        // broadcast and stored.
        host.deliver(new Intent(Audio586611_PlaylistManager.ACTION_CANCEL, null, host.app, Audio586611_PlaylistManager.class));
        host.deliver(expand);
        host.settle();
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), told);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio586611_PlaylistManager.readStatus(host.app));
    }

    /** Opens the radio screen until its list is saved, then leaves it. */
    private static void openAndClose(AppHost host) {
        ActivityController<Audio586611> screen = Robolectric.buildActivity(Audio586611.class).setup();
        host.settle();
        // The full pause, stop and destroy sequence, settled, so the screen's saved list is on
        // disk before the next host opens it.
        screen.pause().stop().destroy();
        host.settle();
    }

    private static File savedFile(AppHost host) {
        File file = host.app.getFileStreamPath("Audio586611_playlist.json");
        // Fails the calling test when no list was saved.
        assertTrue(file.exists());
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Row titles in on-screen order, read from each row's row_title view.
     */
    private static List<String> titles(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (View row : StartExample.rows((RecyclerView) activity.findViewById(R.id.recycler))) {
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
