/*
 * Asks the package manager for this app's launcher activities and opens each with a launcher
 * intent. It prints each screen's title, row texts and visible controls to standard output.
 * Exactly two launcher screens with three rows each are expected. rows and texts are shared with
 * ScreenTest: rows lays a RecyclerView out at a fixed size so its children exist, and texts
 * gathers the text under a view.
 */
package com.dralerio.marshmellosong;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The app's start: opens each launcher screen as the launcher would and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void opensEachLauncherScreen() throws Exception {
        AppHost host = new AppHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // setPackage limits the query to this app's own activities.
        List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(2, screens.size());
        for (ResolveInfo screen : screens) {
            // Copies the launcher intent and points it at the found class.
            Intent intent = new Intent(launcher).setClassName(host.app, screen.activityInfo.name);
            // The class is loaded by its manifest name; asSubclass throws if it is not an
            // Activity.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(screen.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            host.settle();
            System.out.println("== " + activity.getTitle() + " (" + screen.activityInfo.name + ")");
            RecyclerView list = activity.findViewById(R.id.recycler);
            List<View> rows = rows(list);
            assertEquals(3, rows.size());
            for (View row : rows) {
                System.out.println("  row: " + texts(row));
            }
            StringBuilder controls = new StringBuilder();
            // Only visible buttons are listed, by resource entry name, so the output shows, for
            // example, which of play and pause is showing.
            for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
                ImageButton button = activity.findViewById(id);
                if (button.getVisibility() == View.VISIBLE) {
                    controls.append(activity.getResources().getResourceEntryName(id)).append(' ');
                }
            }
            System.out.println("  controls: " + controls + "| " + texts(activity.findViewById(R.id.music_controls)));
        }
    }

    static List<View> rows(RecyclerView list) {
        // A RecyclerView creates children only on layout, so it is measured and laid out at 1080
        // by 1920 first. Only rows that fit that height come back, so a long list is cut short.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static String texts(View view) {
        // Depth-first: a TextView gives its text and a space, a ViewGroup joins its children's
        // texts in order, and any other view gives an empty string.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
