/*
 * Gives every screen the same start-up sequence. onCreate lets the subclass set its layout and
 * installs R.id.toolbar as the action bar when isToolbarEnabled says so. It shows the Up arrow
 * according to isParentReachable and schedules onDelayedAdLoad on the main looper one second
 * later. onPostCreate runs after the subclass's own onCreate; it resolves colorPrimary and its
 * contrast colour through ThemeHelper and passes both to onToolbarSwatchReady. onDestroy removes
 * the pending ad callback, and Helper caches whether any name from getParentClassNamesArray
 * resolves to a declared activity.
 */
package com.dralerio.marshmellosong;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout, its toolbar as action bar and the Up arrow,
 * hands the toolbar's colours to the screen and loads the ads once the screen has settled.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Delay between the screen's creation and onDelayedAdLoad. */
    private static final long AD_LOAD_DELAY_MS = 1000L;

    /**
     * Tells whether one of the parent screens that an activity names exists in this app. The
     * answer does not change while the app runs, so it is looked up once.
     */
    public static class Helper {
        /**
         * Null until the first call, then holds the answer. Later calls skip the PackageManager
         * lookups, even when a different activity is passed in.
         */
        private Boolean reachable;

        /**
         * theme is the look the screen was made for; every screen of this app is "material", so it
         * does not change the answer.
         */
        public boolean isParentReachable(AndromoActivity activity, String theme) {
            if (reachable == null) {
                boolean found = false;
                PackageManager packageManager = activity.getPackageManager();

                // The first name that resolves ends the search. If no name resolves, or the array
                // is empty, the cached answer is false.
                for (String className : activity.getParentClassNamesArray()) {
                    try {
                        // Flag 0 asks for no extra metadata, because only whether the component is
                        // declared matters. NameNotFoundException signals that it is not.
                        packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                        found = true;
                        break;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not a screen of this app; try the next name.
                    }
                }

                reachable = found;
            }

            return reachable;
        }
    }

    /**
     * Bound to the main looper, so onDelayedAdLoad runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept in one field so that onDestroy removes exactly the callback that onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** Whether the layout's R.id.toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether a parent screen exists that the Up arrow leads to. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens that may be this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    /*
     * Hooks of the screen generator's analytics and window styling, which this app does not
     * rebuild: each screen answers them, nothing here asks.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the screen is created, with the toolbar's background colour and the text colour
     * that reads on it, so the screen's controls can take them.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /**
     * Called a moment after the screen is created, to load ads without slowing its start.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before findViewById, which finds nothing until the layout is set.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);

            // A layout without R.id.toolbar leaves the action bar alone instead of failing.
            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    // isParentReachable is asked only here, at creation, so a later change in its
                    // answer does not update the arrow.
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }

        // Every onCreate posts a fresh load, including the one that follows a configuration
        // change.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /**
     * The screen's onCreate has built its controls by now, so they can take the toolbar's
     * colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Same test as in onCreate, so screens without the toolbar never receive
        // onToolbarSwatchReady.
        if (isToolbarEnabled()) {
            int toolbarColor = ThemeHelper.resolveColor(this, R.attr.colorPrimary);

            onToolbarSwatchReady(toolbarColor, ThemeHelper.contrastColor(toolbarColor));
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the callback before super.onDestroy means a load still waiting when the screen
        // closes never runs.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Finishes the options menu that the screen has inflated into menu with inflater and tells
     * whether it is shown: always when showWhenEmpty, else only when it has a visible item.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showWhenEmpty) {
        // The superclass answers first; if it returns false, the menu stays hidden whatever
        // showWhenEmpty says. inflater is not used here.
        return super.onCreateOptionsMenu(menu) && (showWhenEmpty || menu.hasVisibleItems());
    }
}
