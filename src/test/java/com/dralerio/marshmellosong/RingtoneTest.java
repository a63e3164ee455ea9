/*
 * Drives the context menu's set-as entries on both screens under Robolectric and checks what each
 * one leaves behind. A successful entry leaves the row's audio copied into the matching public
 * folder and a MediaStore insert flagged for the right kind. It also leaves the system setting
 * pointing at the new row and a RINGTONE_SET broadcast. setUp puts the device in a fixed state
 * before each test. Each test then grants permissions, opens a screen, picks an entry by group and
 * row, settles the host, and checks the outcome with assertSet. Groups run 1 to 3 and index
 * SETTINGS and FOLDERS after subtracting one.
 */
package com.dralerio.marshmellosong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The context menu's ringtone, notification sound and alarm sound entries.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the local broadcast actions; the receiver set up in setUp records its RINGTONE_SET
     * and ERROR actions.
     */
    private static final String PREFIX = "com.dralerio.marshmellosong.SetRingtoneService.";
    /** Context menu groups 1, 2, 3 and what each one sets. */
    private static final String[] SETTINGS = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
    /**
     * Public folders in the same order as SETTINGS, so group 2 copies into the notifications
     * folder.
     */
    private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    /**
     * SCREENS and ASSETS are paired by index: row 0 of screen s plays ASSETS[s].
     */
    private static final Class<?>[] SCREENS = {Audio586510.class, Audio586611.class};
    /** The first row's asset of each screen. */
    private static final String[] ASSETS = {"audio/morning_theme.ogg", "audio/station_intro.ogg"};

    private AppHost host;
    /**
     * Each received action, in arrival order. Tests read the last one, or check that the list
     * stayed empty.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        // As on a fresh install: the WRITE_SETTINGS grant decides, and the storage is mounted.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Storage starts mounted; the refusal test unmounts it to reach its toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app targets SDK 28, so its media store is the legacy one that takes _data; Robolectric's
        // FakeMediaProvider plays a scoped-storage store, so the media rows are recorded instead.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Only these two actions are recorded, so other local broadcasts can't change the counts
        // or the last entry.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private Activity open(Class<?> screen) {
        // setup takes the activity through create, start and resume, so its menu and list exist
        // before any choice is made.
        Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
        host.settle();
        return activity;
    }

    private void grant(String... permissions) {
        // Grants last for the whole test. Loops that need a permission off again call
        // denyPermissions at the end of each screen.
        shadowOf(host.app).grantPermissions(permissions);
    }

    private static void choose(Activity activity, int group, int row) {
        // The row becomes the item id and the group picks the kind: 1 ringtone, 2 notification, 3
        // alarm, as in SETTINGS.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        // The entry must report itself handled even when it only shows a toast, a dialog or a
        // permission request.
        assertTrue(activity.onContextItemSelected(item));
    }

    private File publicFile(int group, String name) {
        // group is 1-based, so group 3 maps to FOLDERS[2], the alarms folder.
        return new File(Environment.getExternalStoragePublicDirectory(FOLDERS[group - 1]), name);
    }

    private String setting(int group) {
        return Settings.System.getString(host.app.getContentResolver(), SETTINGS[group - 1]);
    }

    /** Checks that the file holds the bytes and that the group's setting points at its MediaStore row. */
    private void assertSet(int group, File file, byte[] bytes) throws Exception {
        assertTrue(file + " missing", file.isFile());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // Only the latest insert is checked, because every earlier entry in the same test adds its
        // own.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        ContentValues values = insert.getContentValues();
        // The legacy store takes the file path in _data, and only the flag for this group's kind
        // may be true.
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(group == 1, values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(group == 2, values.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertEquals(group == 3, values.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        Uri uri = Uri.parse(setting(group));
        assertEquals(insert.getUri(), Uri.parse(uri.toString().substring(0, uri.toString().lastIndexOf('/'))));
        // The last broadcast must be the success action; an ERROR after the copy would fail here.
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(broadcasts.size() - 1));
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = host.app.getAssets().open(name)) {
            // available() is taken as the whole asset length, and a single read must fill the
            // array, or the assert fails.
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    /** Job: each entry makes the row's asset the default of its kind, on both screens. */
    @Test
    public void eachEntrySetsTheAssetAsDefaultOnBothScreens() throws Exception {
        grant(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int s = 0; s < SCREENS.length; s++) {
            Activity activity = open(SCREENS[s]);
            // Drops the folder: audio/morning_theme.ogg gives morning_theme.ogg, the name the copy
            // must have.
            String name = ASSETS[s].substring(ASSETS[s].indexOf('/') + 1);
            for (int group = 1; group <= 3; group++) {
                // Row 0 is chosen for each group in turn. Each group adds a new insert, so
                // assertSet's last-insert check follows along.
                choose(activity, group, 0);
                host.settle();
                assertSet(group, publicFile(group, name), asset(ASSETS[s]));
            }
        }
    }

    /** Job: the remote file of Audio586611 is downloaded from its server; an unreachable file sets nothing. */
    @Test
    public void remoteFileIsDownloadedAndSet() throws Exception {
        grant(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The body is read first so that the served file and the saved copy can be compared byte
        // for byte.
        byte[] body = asset("audio/soft_rain.ogg");
        Activity activity = open(Audio586611.class);
        try (LocalServer server = new LocalServer()) {
            // Row 1 is the remote track. No path is served yet, so the download fails: the first
            // broadcast is ERROR and the ringtone setting stays unset.
            choose(activity, 1, 1);
            host.settle();
            assertEquals(PREFIX + "ERROR", broadcasts.get(0));
            assertNull(setting(1));

            // Once the path is served, the alarm entry for the same row downloads the track and
            // saves it under the URL's last segment.
            server.serve("/remote_track.ogg", "audio/ogg", body);
            choose(activity, 3, 1);
            host.settle();
            assertSet(3, publicFile(3, "remote_track.ogg"), body);
        }
    }

    /** Job: without write-settings access the confirm dialog opens the system page; coming back with access goes on. */
    @Test
    public void writeSettingsPageThenTheFlowGoesOn() throws Exception {
        // Storage is granted but write settings is not, so each choice first shows the confirm
        // dialog.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int s = 0; s < SCREENS.length; s++) {
            Activity activity = open(SCREENS[s]);
            ShadowActivity shadow = shadowOf(activity);
            // In the first round the page returns without the grant and nothing is copied. In the
            // second round the grant is given before returning, and the flow finishes.
            for (boolean allowed : new boolean[] {false, true}) {
                choose(activity, 2, 0);
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                assertEquals(host.app.getString(R.string.write_settings_permission_request),
                        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                AppHost.idleMain();
                Intent page = shadow.peekNextStartedActivityForResult().intent;
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
                assertEquals(Uri.parse("package:com.dralerio.marshmellosong"), page.getData());
                if (allowed) {
                    grant(Manifest.permission.WRITE_SETTINGS);
                }
                // Both rounds return RESULT_CANCELED, so only the grant itself tells the two
                // rounds apart.
                shadow.receiveResult(page, Activity.RESULT_CANCELED, null);
                host.settle();
                // substring(6) drops the six-character audio/ prefix.
                assertEquals(allowed, publicFile(2, ASSETS[s].substring(6)).isFile());
            }
            assertSet(2, publicFile(2, ASSETS[s].substring(6)), asset(ASSETS[s]));
            // Revoking write settings puts the next screen back in the no-access state.
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_SETTINGS);
        }
    }

    /** Rule: without the storage permission the entry asks for it, and the grant goes on with the same kind and row. */
    @Test
    public void storagePermissionIsAskedThenTheFlowGoesOn() throws Exception {
        grant(Manifest.permission.WRITE_SETTINGS);
        for (int s = 0; s < SCREENS.length; s++) {
            Activity activity = open(SCREENS[s]);
            choose(activity, 3, 0);
            // The request must ask for exactly the storage permission and nothing else.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            // Nothing may be copied while the request is still unanswered.
            host.settle();
            assertFalse(publicFile(3, ASSETS[s].substring(6)).exists());
            grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The answer goes back with the same request code and permissions. After it, the alarm
            // copy of row 0 is expected.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            host.settle();
            assertSet(3, publicFile(3, ASSETS[s].substring(6)), asset(ASSETS[s]));
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /** Rules: a live stream, a device without telephony (ringtone only) and missing storage show their toast and set nothing. */
    @Test
    public void refusalsShowTheirToastAndSetNothing() throws Exception {
        grant(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity radio = open(Audio586611.class);
        // Row 2 of Audio586611 is the live stream, refused at once with a toast naming the alarm
        // kind.
        choose(radio, 3, 2);
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // With no phone type, only the ringtone entry is refused. The toast is reset per screen so
        // that each check reads its own toast.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (Class<?> screen : SCREENS) {
            ShadowToast.reset();
            choose(open(screen), 1, 0);
            assertEquals(host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        }

        // Unmounted storage refuses the notification entry, with a toast naming that kind.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        for (Class<?> screen : SCREENS) {
            ShadowToast.reset();
            choose(open(screen), 2, 0);
            assertEquals(host.app.getString(R.string.unable_to_set_no_external_storage, host.app.getString(R.string.notification_sound)),
                    ShadowToast.getTextOfLatestToast());
        }

        // After settling, no refusal may have broadcast anything or written any of the three
        // settings.
        host.settle();
        assertEquals(0, broadcasts.size());
        for (int group = 1; group <= 3; group++) {
            assertNull(setting(group));
        }
    }
}
