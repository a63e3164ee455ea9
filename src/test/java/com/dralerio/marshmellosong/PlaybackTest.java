/*
 * Plays tracks through AudioService by clicking both screens' rows, buttons and menu items, then
 * checks the service state and the controls. open makes a fresh AppHost with cleared preferences
 * and records state broadcasts. reopen builds the screen again on the same host, so the service
 * and saved modes carry over. host.settle and runFor advance the work and the main-looper clock
 * between clicks and checks.
 */
package com.dralerio.marshmellosong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback through AudioService and the controls of both screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Most tests run their steps once per screen, with a fresh host for each pass.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio586510.class, Audio586611.class);

    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /**
     * EXTRA_STATE values in arrival order, reset by open.
     */
    private final List<String> states = new ArrayList<>();

    /** Opens the screen with a fresh system and records the service's state broadcasts. */
    private void open(Class<? extends Activity> screen) {
        host = new AppHost();
        // Clears the AudioActivity preferences so that modes saved by an earlier pass do not leak
        // into this one.
        host.app.getSharedPreferences("com.dralerio.marshmellosong.AudioActivity", Context.MODE_PRIVATE)
                .edit().clear().commit();
        states.clear();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
        reopen(screen);
    }

    private void reopen(Class<? extends Activity> screen) {
        // Uses the current host, so the service and its track outlive any earlier activity.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        host.settle();
    }

    private View row(int i) {
        return StartExample.rows((RecyclerView) activity.findViewById(R.id.recycler)).get(i);
    }

    /** The row shown as the current one (bold title), -1 for none. */
    private int boldRow() {
        // Only three rows are checked, the length of each screen's list.
        for (int i = 0; i < 3; i++) {
            Typeface face = ((TextView) row(i).findViewById(R.id.row_title)).getTypeface();
            if (face != null && face.getStyle() == Typeface.BOLD) {
                return i;
            }
        }
        return -1;
    }

    private void assertBlinks() {
        List<Integer> seen = new ArrayList<>();
        // Four samples 500 ms apart cover 2 seconds of main-looper time; a blinking label must be
        // seen both VISIBLE and INVISIBLE, and a steady one fails.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        assertTrue(seen.toString(), seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void tap(int i) {
        row(i).performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void runFor(long ms) {
        // Moves the main looper's clock by ms so that timed updates and the track's end fire, then
        // settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private String playing() {
        // State and title in one string, such as "Paused Morning Theme"; callers split on the
        // first space to read the state alone.
        return host.audioService().getState() + " " + host.audioService().getCurrentTitle();
    }

    private int icon(int id) {
        // The resource id the button's drawable came from, matched against drawable ids to read
        // the repeat mode.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String firstTitle() {
        return activity instanceof Audio586510 ? "Morning Theme" : "Station Intro";
    }

    @Test
    public void tappedRowPlays() {
        for (Class<? extends Activity> screen : SCREENS) {
            open(screen);
            tap(0);
            // One tap from a stopped service gives exactly two state broadcasts, in this order.
            assertEquals(Arrays.asList("Preparing", "Playing"), states);
            assertEquals(firstTitle(), text(R.id.track_title));
            // The length of AppHost.TRACK_MILLIS is shown as 0:03, and the seek bar's maximum is
            // that length in milliseconds.
            assertEquals("0:03", text(R.id.time_total));
            assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
            assertEquals(0, boldRow());
            assertTrue(shown(R.id.pause) && !shown(R.id.play));
        }
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        for (Class<? extends Activity> screen : SCREENS) {
            open(screen);
            tap(0);
            click(R.id.pause);
            assertEquals("Paused " + firstTitle(), playing());
            assertTrue(shown(R.id.play) && !shown(R.id.pause));
            assertBlinks();
            // A screen opened again on the paused track shows it paused.
            controller.pause().stop().destroy();
            reopen(screen);
            assertEquals(firstTitle(), text(R.id.track_title));
            assertTrue(shown(R.id.play) && !shown(R.id.pause));
            assertBlinks();
            click(R.id.play);
            assertEquals("Playing " + firstTitle(), playing());
            assertTrue(shown(R.id.time_current) && shown(R.id.pause));
        }
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        for (Class<? extends Activity> screen : SCREENS) {
            open(screen);
            tap(0);
            click(R.id.next);
            // Row 1's title is read from the screen, so the check holds on both screens.
            String second = ((TextView) row(1).findViewById(R.id.row_title)).getText().toString();
            assertEquals("Playing " + second, playing());
            assertEquals(second, text(R.id.track_title));
            assertEquals(1, boldRow());
            click(R.id.prev);
            assertEquals("Playing " + firstTitle(), playing());
            assertEquals(0, boldRow());
        }
    }

    @Test
    public void nextAndPreviousOutsidePlaybackOnlyMoveTheCursor() {
        for (Class<? extends Activity> screen : SCREENS) {
            open(screen);
            int start = boldRow();
            click(R.id.next);
            // The cursor wraps over three rows, so next gives (start + 1) % 3.
            assertEquals((start + 1) % 3, boldRow());
            click(R.id.prev);
            click(R.id.prev);
            // From start 0: next gives 1, and the two prevs give 0 and then 2, which is (0 + 2) %
            // 3.
            assertEquals((start + 2) % 3, boldRow());
            assertEquals(AudioService.PlaybackState.Stopped, host.audioService().getState());
            // Moving the cursor alone must not start playback or change the shown title.
            assertTrue(states.toString(), !states.contains("Playing") && !states.contains("Preparing"));
            assertEquals("No track", text(R.id.track_title));
        }
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        for (Class<? extends Activity> screen : SCREENS) {
            open(screen);
            tap(0);
            SeekBar bar = activity.findViewById(R.id.seekbar);
            // Calls the listener with fromUser true, as a drag does; the service must seek to 2000
            // ms, shown as 0:02.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
            host.settle();
            assertEquals(2000, host.audioService().position());
            assertEquals("0:02", text(R.id.time_current));
            // The screen's own moves of the bar do not seek.
            bar.setProgress(500);
            assertEquals(2000, host.audioService().position());
        }
    }

    @Test
    public void stopFromTheMenuResetsTheControls() {
        for (Class<? extends Activity> screen : SCREENS) {
            open(screen);
            tap(0);
            // After 1500 ms of playback the label shows whole seconds, 0:01, and the bar's
            // progress is at least 1000 ms.
            runFor(1500);
            assertEquals("0:01", text(R.id.time_current));
            assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 1000);
            // Stopping from the options menu must end in Stopped and return the bar, label and
            // buttons to their start.
            shadowOf(activity).clickMenuItem(R.id.stop);
            host.settle();
            assertEquals("Stopped", states.get(states.size() - 1));
            assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
            assertEquals("0:00", text(R.id.time_current));
            assertTrue(shown(R.id.play) && !shown(R.id.pause));
        }
    }

    @Test
    public void modesChangeIconsShowToastsAndPersist() {
        for (Class<? extends Activity> screen : SCREENS) {
            open(screen);
            ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
            // The shuffle button's filter in sequential mode, the baseline for every later tint
            // check.
            Object sequentialTint = shuffle.getColorFilter();
            // The repeat button cycles: the first click gives single (repeat_one icon), the second
            // gives all (repeat icon).
            click(R.id.indicator_repeat);
            assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
            click(R.id.indicator_repeat);
            assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
            click(R.id.indicator_shuffle);
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            assertNotEquals(sequentialTint, shuffle.getColorFilter());
            // Set to single through the menu; after reopening, both single and shuffle on must
            // still show, so both modes were stored.
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
            controller.pause().stop().destroy();
            reopen(screen);
            assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
            assertNotEquals(sequentialTint, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
            assertEquals(sequentialTint, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        }
    }

    @Test
    public void modesDriveWhatPlaysAtTheEndOfATrack() {
        for (Class<? extends Activity> screen : SCREENS) {
            open(screen);
            String last = ((TextView) row(2).findViewById(R.id.row_title)).getText().toString();
            // Row 2 is the last track, and 3500 ms runs past its end, so with repeat off playback
            // stops.
            tap(2);
            runFor(3500);
            assertEquals("Stopped", playing().split(" ")[0]);
            assertTrue(shown(R.id.play));
            // Repeat all wraps from the last row to the first.
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
            tap(2);
            runFor(3500);
            assertEquals("Playing " + firstTitle(), playing());
            // Repeat single keeps the first track after its end.
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
            runFor(3500);
            assertEquals("Playing " + firstTitle(), playing());
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
            tap(2);
            // With shuffle on and repeat off, a track still plays past the end, and it is not the
            // last row's track.
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
            runFor(3500);
            assertEquals("Playing", playing().split(" ")[0]);
            assertNotEquals(last, host.audioService().getCurrentTitle());
        }
    }

    @Test
    public void aTrackThatCannotPlayShowsTheError() {
        for (Class<? extends Activity> screen : SCREENS) {
            open(screen);
            // No media info for any source, so the tap must end in the error title and the play
            // button.
            ShadowMediaPlayer.setMediaInfoProvider(source -> null);
            tap(0);
            assertEquals("Unable to play " + firstTitle(), text(R.id.track_title));
            assertTrue(shown(R.id.play));
            // One failed try is retried and the track plays.
            int[] tries = {0};
            ShadowMediaPlayer.setMediaInfoProvider(source -> tries[0]++ == 0 ? null
                    : new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0));
            tap(0);
            assertEquals("Playing " + firstTitle(), playing());
            assertEquals(firstTitle(), text(R.id.track_title));
        }
    }

    @Test
    public void theScreensShareTheServiceAndTheModes() {
        open(Audio586510.class);
        click(R.id.indicator_repeat);
        tap(0);
        // Opened on the same host, so Morning Theme keeps playing and the repeat mode set on the
        // first screen shows here too.
        reopen(Audio586611.class);
        // The other screen's track plays on; this screen shows no track and keeps its own cursor.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        int start = boldRow();
        click(R.id.next);
        assertEquals((start + 1) % 3, boldRow());
        assertEquals("Playing Morning Theme", playing());
        // A tap here replaces the other screen's track with this list's first.
        tap(0);
        assertEquals("Playing Station Intro", playing());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void timeFormat() {
        // Minutes are unpadded: 187000 ms is 187 s, or 3 min 7 s, giving "3:07"; 3723999 ms drops
        // the 999 ms to 3723 s, or 1 h 2 min 3 s, giving "1:02:03".
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("3:07", TimeFormatter.format(187_000));
        assertEquals("1:02:03", TimeFormatter.format(3_723_999));
    }
}
