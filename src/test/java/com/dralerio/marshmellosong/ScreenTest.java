/*
 * Opens each of the two screens under Robolectric and checks what their shared code shows and
 * does. The checks cover toolbar title and colours, one row per track from the screen's string
 * arrays, the long-press menu, share text for the current or pressed row, and scrolling to the
 * playing row. Resources are found by joining the screen's simple name with a suffix, so each
 * screen needs arrays such as Audio586510_track_titles. Every action is followed by settle or
 * idleMain before its results are read. The last test calls ThemeHelper.contrastColor and the
 * parent check directly.
 */
package com.dralerio.marshmellosong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screens' base class, list adapter, theme and helpers, seen from both screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private static final List<Class<? extends AppCompatActivity>> SCREENS =
            Arrays.asList(Audio586510.class, Audio586611.class);

    private AppHost host;

    private AppCompatActivity open(Class<? extends AppCompatActivity> screen) {
        // The host is replaced on each open, so each screen gets its own.
        host = new AppHost();
        AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
        host.settle();
        return activity;
    }

    private static String[] array(Activity activity, String name) {
        // getIdentifier returns 0 for an unknown name, and getStringArray then throws, so a
        // missing array fails the test.
        Resources res = activity.getResources();
        return res.getStringArray(res.getIdentifier(name, "array", activity.getPackageName()));
    }

    @Test
    public void opensWithTitleTintedControlsNoUpArrowAndOneRowPerTrack() {
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            AppCompatActivity activity = open(screen);
            String name = screen.getSimpleName();
            String title = activity.getString(activity.getResources().getIdentifier(
                    name + "_activity_title", "string", activity.getPackageName()));
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            assertEquals(title, toolbar.getTitle());
            // The controls bar must share the toolbar's colour, and the play button must be tinted
            // white with SRC_IN.
            assertEquals(((ColorDrawable) toolbar.getBackground()).getColor(),
                    ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
            assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
                    ((ImageButton) activity.findViewById(R.id.play)).getColorFilter());
            // The up-arrow bit must be clear in the action bar's display options.
            assertEquals(0, activity.getSupportActionBar().getDisplayOptions()
                    & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP);

            List<View> rows = StartExample.rows((RecyclerView) activity.findViewById(R.id.recycler));
            String[] titles = array(activity, name + "_track_titles");
            String[] descriptions = array(activity, name + "_track_descriptions");
            // One row per title, in array order, each with the description at the same index.
            assertEquals(titles.length, rows.size());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], rowTitle(rows.get(i)).getText().toString());
                assertEquals(descriptions[i],
                        ((TextView) rows.get(i).findViewById(R.id.row_description)).getText().toString());
            }
        }
    }

    private static TextView rowTitle(View row) {
        return row.findViewById(R.id.row_title);
    }

    private static boolean isBold(TextView text) {
        // Compares by reference with the shared bold default typeface.
        return text.getTypeface() == Typeface.defaultFromStyle(Typeface.BOLD);
    }

    /** Long-presses row and returns the header and entries of the context menu that shows. */
    private List<String> longPress(Activity activity, int row) {
        View view = StartExample.rows((RecyclerView) activity.findViewById(R.id.recycler)).get(row);
        // The long press opens the menu as a dialog, which appears only after the main looper has
        // run.
        assertTrue(view.performLongClick());
        AppHost.idleMain();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        List<String> shown = new ArrayList<>();
        // The header comes first in the returned list, then the entries in order.
        shown.add(shadowOf(dialog).getTitle().toString());
        ListAdapter entries = dialog.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            shown.add(entries.getItem(i).toString());
        }
        return shown;
    }

    @Test
    public void longPressOpensContextMenuWithRingtoneOnlyWithTelephony() {
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            AppCompatActivity activity = open(screen);
            String title = array(activity, screen.getSimpleName() + "_track_titles")[0];
            TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // With a GSM phone the ringtone entry appears. With no phone type it is dropped and
            // the other entries keep their order.
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            assertEquals(Arrays.asList(title, "Track info", "Set as ringtone", "Set as notification sound",
                    "Set as alarm sound", "Share"), longPress(activity, 0));
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertEquals(Arrays.asList(title, "Track info", "Set as notification sound",
                    "Set as alarm sound", "Share"), longPress(activity, 0));
        }
    }

    private static String sharedText(Activity activity) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(sent);
        // A chooser is unwrapped to its inner send intent before the checks.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The share text of track row: "Listening to", its title and, when remote, its URL. */
    private static String listeningTo(Activity activity, String screen, int row) {
        String file = array(activity, screen + "_track_files")[row];
        return "Listening to " + array(activity, screen + "_track_titles")[row]
                + (file.startsWith("http") ? " " + file : "");
    }

    @Test
    public void menuShareSendsTheCurrentTrackWithItsUrlWhenRemote() {
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            AppCompatActivity activity = open(screen);
            String name = screen.getSimpleName();
            assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
            assertEquals(listeningTo(activity, name, 0), sharedText(activity));

            // Tapping row 1 makes it the current track; its bold title confirms the move before
            // sharing again.
            StartExample.rows((RecyclerView) activity.findViewById(R.id.recycler)).get(1).performClick();
            host.settle();
            List<View> rows = StartExample.rows((RecyclerView) activity.findViewById(R.id.recycler));
            assertFalse(isBold(rowTitle(rows.get(0))));
            assertTrue(isBold(rowTitle(rows.get(1))));
            assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
            assertEquals(listeningTo(activity, name, 1), sharedText(activity));
        }
    }

    @Test
    public void contextMenuShareSendsTheRowsTrackWithItsUrlWhenRemote() {
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            AppCompatActivity activity = open(screen);
            List<String> menu = longPress(activity, 1);
            // The list index is one less than the position in menu, because menu starts with the
            // header.
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null,
                    menu.indexOf("Share") - 1, 0);
            AppHost.idleMain();
            assertEquals(listeningTo(activity, screen.getSimpleName(), 1), sharedText(activity));
        }
    }

    /** Lays the list out height pixels high and returns the first row shown. */
    private static int firstShownRow(RecyclerView list, int height) {
        // The width matches rows(), so each row keeps the height measured there.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Test
    public void gotoCurrentTrackShowsThePlayingRowElseItsToast() {
        for (Class<? extends AppCompatActivity> screen : SCREENS) {
            AppCompatActivity activity = open(screen);
            ShadowToast.reset();
            // With no track playing, the menu item only shows a toast.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
            assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

            RecyclerView list = activity.findViewById(R.id.recycler);
            List<View> rows = StartExample.rows(list);
            int last = rows.size() - 1;
            rows.get(last).performClick();
            host.settle();
            // A list exactly one row high shows one row, so the first shown row is the row
            // scrolled to.
            int rowHeight = rows.get(0).getHeight();
            list.scrollToPosition(0);
            assertEquals(0, firstShownRow(list, rowHeight));
            ShadowToast.reset();
            // Going to the current track must bring the last row to the top, with no toast.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
            assertEquals(last, firstShownRow(list, rowHeight));
            assertEquals(0, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void contrastColorReadsOnLightAndDarkAndNoParentIsReachable() {
        // Two fixed colours on each side of the cutoff: the first pair expects black, the second
        // pair white.
        assertEquals(Color.BLACK, ThemeHelper.contrastColor(Color.WHITE));
        assertEquals(Color.BLACK, ThemeHelper.contrastColor(0xFFFFEB3B));
        assertEquals(Color.WHITE, ThemeHelper.contrastColor(Color.BLACK));
        assertEquals(Color.WHITE, ThemeHelper.contrastColor(0xFF3F51B5));
        AppCompatActivity activity = open(Audio586510.class);
        // isParentReachable must be false for this screen and the name material.
        assertFalse(new AndromoActivity.Helper().isParentReachable((AndromoActivity) activity, "material"));
    }
}
