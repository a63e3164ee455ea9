/*
 * Shows one playlist of audio tracks, controls its playback through a bound playback service and
 * keeps offline-cache state for its tracks through a second bound cache service. onStart binds
 * both services and registers three local broadcast receivers, and onStop undoes all of it. The
 * playlist is either built at once from resource arrays or loaded or expanded by the playlist
 * manager service, which answers through PlaylistManagerReceiver; the loaded playlist is then
 * reconciled with the one the playback service already holds. Playback broadcasts drive the
 * play/pause buttons, seek bar, time labels and title, but only while the service is playing a
 * playlist that matches this one. Row taps, row context menus and the options menu lead to
 * playTrack, sharing, cache downloads, a track-info dialog, or setting a track as a system sound
 * once the required permissions are granted. Shuffle and repeat modes are kept in shared
 * preferences and applied to both this playlist and the service's.
 */
package com.dralerio.marshmellosong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dralerio.marshmellosong.Playlist.AdvanceReason;
import com.dralerio.marshmellosong.Playlist.ExpandMode;
import com.dralerio.marshmellosong.Playlist.PlaylistExpander;
import com.dralerio.marshmellosong.Playlist.ShuffleMode;
import com.dralerio.marshmellosong.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the row-select and row-context-menu
 * listener handed to the PlaylistAdapter in refreshList.
 */
public class Audio586611 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.RowSelectListener, PlaylistAdapter.RowContextMenuListener {

    /**
     * Swatch color from onToolbarSwatchReady, used as the music-controls background; it keeps its
     * default of 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Created in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so onCreate must run before either.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text given to setTrackTitle, saved and restored across recreation; several paths
     * compare it with the no_track string to decide whether a real title is showing.
     */
    private String statusText;

    /**
     * Background cache reconciliation task; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root view of the track-info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view, saved only while the dialog is showing and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog and kept across
     * recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose metadata is being fetched for dialog 3; saved as the parcelable
     * "GettingTrackInfo", so after recreation a non-null value marks a fetch as under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Metadata load currently running, if any; cancelling dialog 3 or destroying the activity
     * cancels it with interruption allowed.
     */
    MetadataLoader metadataTask;
    /**
     * URL of the last live stream whose metadata came back empty; hasNewHtml compares against it
     * so that URL is not fetched again. Written from listener callbacks, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources hold entries needing expansion, so the playlist comes from the
     * playlist manager service rather than being built directly.
     */
    private boolean playlistExpandable;
    private static boolean initialized = true;
    /**
     * Shared helper that answers isParentReachable for every instance.
     */
    private static AndromoActivity.Helper reachabilityChecker = new AndromoActivity.Helper();

    /**
     * Request to start track 0 once both the service and the playlist are available;
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean configurationRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null before the menu exists or when the item was
     * removed; showRefreshAction falls back to progressWhenReady when it is null.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * cacheBound and audioCacheService are set by cacheServiceConnection; the cache actions use
     * the bound service directly when present and otherwise start it with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private PlaylistBinding cacheBinding;

    /**
     * -1 means not yet chosen; onCreate replaces it with the app default color before it is used
     * for the app-name fallback in share texts.
     */
    int accentColor = -1;
    /**
     * Remembers that refresh progress was asked for before the menu item existed, so
     * onCreateOptionsMenu can show it once the item is created; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; its buttons clear it, and onPrepareDialog fills
     * the dialog only while it is true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm) and the row index while a
     * permission request is outstanding; -1 in both means none is pending. The type doubles as the
     * runtime permission request code.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from player preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast so each new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Starting tints for the control icons until applyToolbarColors derives them from the toolbar
     * theme or swatch text color; primary is used for active controls and secondary for inactive
     * indicators.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * serviceBinding marks a bindService call whose connection has not yet arrived, so onStart
     * does not bind twice; onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These flags decide which entries onContextMenu adds and which groups onContextItemSelected
     * acts on; shareMenuEnabled controls the toolbar share item instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Phase of the paused-time blink: whether the next blinker tick shows or hides the current
     * time.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread;
     * used to move dialog work out of task callbacks.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row to play once the service connects, read from the launching intent's "AutoPlayTrack"
     * extra; -1 means none, and it is cleared after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service; on connection it syncs the controls, then settles which
     * playlist object both sides use, then performs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Get a reference to the service
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through a reference whose get() may give null, so the
            // code below checks audioService before use.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs first so buttons and seek bar reflect the service's current state before the
            // playlist is reconciled.
            updateSeekBarAndControls();
            // A paused service on this playlist starts the blinking time display, as the Paused
            // broadcast would.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Both the playlist and the service are needed for reconciliation; if the playlist is
            // still loading, PlaylistManagerReceiver performs the same step later.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.currentPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service already plays an equivalent playlist, this activity adopts
                    // the service's instance so the current index and player state are shared and
                    // the adapter shows them. A non-empty service playlist that does not match is
                    // left in place.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStop(false);
                        // Replace the playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Initialize the service with the playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStop(false);
                }

                // An explicit autoplay row wins over the generic start-at-track-0 request; both
                // requests are cleared once one of them plays.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Refreshed last because getShuffleMode and getRepeatMode fall back to the playlist or
            // the service when no preference exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service; setCurrentFile must run before loadAndMerge so the merge of this
     * playlist's cache file goes into the named shared file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Get a reference to the service
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio586611_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Dropping cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Blink step: each tick flips the current-time label between visible and invisible, so on a
     * paused track the time alternates shown, hidden, shown. stopBlinking halts it and forces the
     * label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while playing and copies the position into the seek bar and
     * time label; a position of -1 means none is known, so the label reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.position();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Reschedules itself only while the service is playing, so the loop ends by itself
                // after a pause or stop, and updateSeekBarAndControls starts it again.
                if (audioService.isPlaying()) {
                    // Continue updating
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Turns playback broadcasts into UI updates; the state, position and text messages carry only
     * service-wide values, so they are ignored unless the service's playlist matches this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Only care about this playlist
                return;
            }

            // The STATE extra must be a PlaybackState name: Enum.valueOf throws for an unknown
            // name and for null.
            if ("com.dralerio.marshmellosong.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.dralerio.marshmellosong.extra.STATE");
                intent.getIntExtra("com.dralerio.marshmellosong.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(sState)) {
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    // updateSeekBarAndControls runs first so the seek range, time labels and
                    // progress poller are set up for the new track.
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While preparing, the pause button already shows and the position resets to
                    // the start, with the title taken from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped resets progress and blanks the title, unless the title already shows
                    // the no_track text, which is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's playing or paused marker
                // matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;

            } else if ("com.dralerio.marshmellosong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dralerio.marshmellosong.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

                return;

            } else if ("com.dralerio.marshmellosong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String sMsg = intent.getStringExtra("com.dralerio.marshmellosong.extra.NOW_PLAYING_TEXT");

                if ((sMsg == null) || (sMsg.length() == 0)) {
                    sMsg = getString(R.string.no_track);

                } else {
                    // Don't replace track title after playback stops
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            sMsg = "";
                        }
                    }
                }

                setTrackTitle(sMsg);
                return;

            } else if ("com.dralerio.marshmellosong.broadcast.TRACK_CHANGED".equals(action)) {
                return;

            } else if ("com.dralerio.marshmellosong.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dralerio.marshmellosong.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                    return;
                }

                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dralerio.marshmellosong.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dralerio.marshmellosong.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Row taps: negative positions, such as a row no longer bound to the adapter, are ignored;
     * otherwise that row is played through playTrack.
     */
    @Override
    public void onListSelection(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: the group id names the action and the item id carries the row position,
     * so onContextItemSelected reads the row back from getItemId. Positions outside the playlist
     * give no menu.
     */
    @Override
    public void onContextMenu(ContextMenu contextMenu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.itemAt(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with telephony; setSystemSound checks the
        // same again.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches row-menu choices by group id, with the item id as row position; an item id of -1
     * or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            default: {
                return super.onContextItemSelected(item);
            }

            // Track info: stores the row's item and opens dialog 3, whose onPrepareDialog starts
            // the metadata fetch for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            // Groups 1 to 3 need permission to change system settings; without it
            // requestWriteSettingsPermission asks the user, and onActivityResult (code 50) later
            // repeats the same call.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsRingtoneOrSound(1, position);

                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }

                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsRingtoneOrSound(2, position);

                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }

                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsRingtoneOrSound(3, position);

                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }

                break;

            // Share: builds the text from the row's item and falls back to the app name when that
            // text is empty, then hands it to any ACTION_SEND handler.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.appName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;

            // Play offline: for downloadable, non-live items, downloads the file and then starts
            // playback through a PendingIntent that the cache service fires after the download.
            case 11: {  // Play offline
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                        // Each PendingIntent takes a fresh request code because PendingIntents
                        // that differ only in extras would otherwise match and be reused.
                        int requestCode = PendingIntentIds.nextId();

                        // Create a play intent
                        String title = audioItem.title;
                        intent = new Intent("com.dralerio.marshmellosong.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.dralerio.marshmellosong.extra.TRACK_INDEX", position);
                        intent.putExtra("com.dralerio.marshmellosong.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.dralerio.marshmellosong.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent.putExtra("com.dralerio.marshmellosong.extra.PLAYLIST_MANAGER_PREFIX", Audio586611_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.dralerio.marshmellosong.extra.TITLE", title);
                        }

                        // Create a playlist load intent
                        Intent playlistIntent = Audio586611_PlaylistManager.createLoadIntent(this, "Audio586611_playlist.json");
                        // The playlist load request travels inside the play intent, so the
                        // playback service can be given a way to load this playlist from its saved
                        // JSON.
                        PendingIntent playlistLoadIntent = PendingIntent.getService(this, PendingIntentIds.nextId(), playlistIntent, 0);
                        intent.putExtra("com.dralerio.marshmellosong.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // Uses the bound cache service when available; otherwise the DOWNLOAD
                        // intent starts the service and carries the play PendingIntent as
                        // AUTOPLAY_INTENT.
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, playIntent);

                            } else {
                                intent = new Intent("com.dralerio.marshmellosong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dralerio.marshmellosong.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.dralerio.marshmellosong.extra.AUTOPLAY", true);

                                // We'll send the play intent after it downloads
                                intent.putExtra("com.dralerio.marshmellosong.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            } // if

                            getEventAction();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                    } // if
                } // if

                break;
            } // case 11

            // Available offline: the same download with no autoplay, again only for downloadable,
            // non-live items.
            case 12: // Available offline
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);

                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url);

                        } else {
                            intent = new Intent("com.dralerio.marshmellosong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dralerio.marshmellosong.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.dralerio.marshmellosong.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            // Cancel download works only while the cache service is bound; there is no intent
            // fallback.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }

                break;

            case 14:
            case 15:    // Play
                playTrack(position);
                getEventAction();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service is on this playlist and the chosen row is
            // its current track, so a menu on another row cannot pause an unrelated track.
            case 16: // Pause
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.currentPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStop(false);
                            intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }

                break;

            case 17: // Stop
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.currentPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStop(false);
                            intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }

                break;

            // Reset position: on the service's current track it seeks to 0 and clears the stored
            // progress; on other rows only the stored progress is cleared, which needs the bound
            // cache service. Rows are redrawn when anything changed.
            case 18: // Reset position
                if ((audioService != null) && (playlist != null)) {
                    boolean playlistChanged = false;

                    if (playlist.matches(audioService.currentPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStop(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.urlAt(position), 0);
                        }

                        playlistChanged = true;

                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.urlAt(position), 0);
                            playlistChanged = true;
                        }
                    }

                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Delete offline: direct call when the cache service is bound, otherwise a DELETE
            // intent starts it.
            case 19:    // Delete offline
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);

                        } else {
                            intent = new Intent("com.dralerio.marshmellosong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dralerio.marshmellosong.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }

                break;
        } // switch

        // Every recognised group reports the choice as handled, even when a guard skipped the
        // action.
        return true;
    }

    /**
     * Control buttons. Play gives the service this playlist and starts its current index, or 0
     * when there is no playlist. Prev and next go to the service when it plays this playlist;
     * otherwise they only move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Initialize the service with the playlist
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                // Play
                Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                intent.putExtra("com.dralerio.marshmellosong.extra.TRACK_INDEX", (playlist != null) ? playlist.currentIndex() : 0);
                intent.putExtra("com.dralerio.marshmellosong.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventAction();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.prevAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Cycle through the different shuffle modes.

            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycle through the different repeat modes.

            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Sets up views and list, restores saved state, then either builds the playlist directly or
     * asks the playlist manager to load it, unless the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio586611_activity_title);

        // Inflates the music controls into the stub; NO_ID keeps the inflated root's own id, and a
        // failed inflate hides the stub.
        ViewStub musicControlsLayout = findViewById(R.id.music_controls);

        if (musicControlsLayout != null) {
            musicControlsLayout.setLayoutResource(R.layout.music_controls);
            musicControlsLayout.setInflatedId(View.NO_ID);

            if (musicControlsLayout.inflate() == null) {
                musicControlsLayout.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Create a data adapter
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.defaultColor(this);
        }

        boolean configurationChanged = false;

        // configurationChanged marks a restore with the track-info dialog open or a metadata fetch
        // under way, which sets the playlist max age to 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            configurationChanged = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                configurationChanged = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once so the status survives recreation before the
                // service reconnects.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no autoplay row; onServiceConnected or refreshList consumes
            // it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is neither loading nor expanding, this activity starts a fresh load or
        // build; otherwise it waits for the manager's broadcast.
        if (!Audio586611_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio586611_track_types, R.array.Audio586611_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist up to one day old is accepted; restores with track
                // info open or loading pass 0.
                long maxLoadAgeMilliseconds = ((!showingTrackInfo) && (!configurationChanged)) ? DateUtils.DAY_IN_MILLIS : 0L;

                // The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
                // PlaylistManagerReceiver, and the latter starts an expansion.
                loadPlaylistWithMaxAge(maxLoadAgeMilliseconds);

            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved modes and shown at once.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                playlistExpander.name = "Audio586611/playlist_1";

                playlistExpander = playlistExpander.withResources(this,
                        R.array.Audio586611_track_files,
                        R.array.Audio586611_track_titles,
                        R.array.Audio586611_track_descriptions,
                        R.array.Audio586611_track_types);

                playlistExpander.expandMode = ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerName = getClass().getName();

                playlist = playlistExpander.build();
                refreshList();
            }

        } else {
            // On a fresh start during manager work, expandability is worked out here because no
            // saved flag exists; with saved state the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio586611_track_types, R.array.Audio586611_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows refresh progress now, or as soon as the menu exists.
            if (Audio586611_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = findViewById(R.id.contentAdLayout);
        ContentAds.show(this, adContentLayout);

        // Get access to window manager
        WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Get initial rotation state
        Display display = mgr.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the tints from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info, 3 shows progress while it loads; other ids go to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }

            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder bldr = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing paths clear showingTrackInfo, so onPrepareDialog stops
                            // filling the view and the saved state records the dialog as closed.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = bldr.create();
                break;

            case 3: // Getting track info
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog cancels the running fetch and removes dialog
                    // 3, so the next showDialog(3) creates it again; with no task running, cancel
                    // does nothing further.
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it copies the stored strings into the view;
     * for 3 it starts loading metadata for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View view;
        TextView textView;

        if (id == 2) {
            if (!showingTrackInfo || (trackInfoView == null)) {
                // The track info dialog is closed
                return;
            }

            // A blank title falls back to track_has_no_title; every other section hides its
            // heading, divider line and text entirely when its value is empty.
            textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            view = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }

            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }

            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }

            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }

            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }

            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            // Live streams: fetch metadata unless this URL returned empty metadata last time, in
            // which case basic info shows at once. Other items: local assets are read through a
            // file descriptor, remote URLs by a remote task.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.stream.isLive()) {
                    if (hasNewHtml(audioItem.url)) {
                        pendingTrackItem = audioItem;
                        ItemLoadListener listener = new ItemLoadListener(this, audioItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.url});

                    } else {
                        showTrackInfoOnUi(audioItem, TrackMetadata.empty());
                    }

                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoLoadListener listener = new TrackInfoLoadListener(this, audioItem);

                    if (audioItem.isLocal()) {
                        TrackInfoTask trackInfoTask = new TrackInfoTask(listener);
                        metadataTask = trackInfoTask;

                        try {
                            String filename = audioItem.url;
                            // Before the playlist is loaded again (after a rotation) there is no
                            // folder; the asset then fails to open and the fallback below runs.
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                // The asset path joins the playlist folder and the URL, so folder
                                // "tracks" and URL "a.mp3" open "tracks/a.mp3".
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            trackInfoTask.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException exc) {
                            exc.printStackTrace();

                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.url});
                    }
                }

            } else {
                // Failed somehow
                if (handler != null) {
                    // No pending item: the failure runnable closes dialog 3 and shows a toast.
                    handler.post(new TrackInfoFailureRunnable(this));
                }
            }
        }
    }

    /**
     * Returns handled, or the base result when not handled. The shuffle items leave handled false
     * so the base class also sees them, and the repeat items count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int menuItemId = item.getItemId();

        if (menuItemId == R.id.shuffle_mode_on) {
            handled = false;
            setPlaylistMode(ShuffleMode.SHUFFLE, null);

        } else if (menuItemId == R.id.shuffle_mode_off) {
            handled = false;
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);

        } else if (menuItemId == R.id.repeat_mode_off) {
            handled = false;
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }

        } else if (menuItemId == R.id.repeat_mode_all) {
            handled = false;
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

        } else if (menuItemId == R.id.repeat_mode_single) {
            handled = false;
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }

        } else if (menuItemId == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventAction();
            getActivityTitleForAnalytics();

        } else if (menuItemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (menuItemId == R.id.goto_current_track) {
            // Scrolls only when the service plays this playlist and has a track; otherwise a
            // toast.
            if (isPlayingThisPlaylist() && audioService.hasTrack()) {
                layoutManager.scrollToPosition(playlist.currentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

        } else if (menuItemId == R.id.share) {
            // Builds share text from the service's track when it has one: the listening_to format
            // around the title, then a space and the URL when the item is shareable. Otherwise it
            // uses the playlist's current item, and with nothing found the app name.
            String title = "";
            String message = title;

            if ((audioService != null) && audioService.hasTrack()) {
                title = audioService.getCurrentTitle();
                if ((title != null) && (title.length() > 0)) {
                    if (!title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                }

                AudioItem audioItem = audioService.currentItem();
                if ((audioItem != null) && audioItem.isShareable()) {
                    if (message.length() > 0) {
                        message += " ";
                    }

                    message += audioItem.url;
                }

            } else {
                if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    message = buildShareText(playlist.currentItem());
                }
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppUtils.appName(this, accentColor));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendIntent);

        } else {
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Ticks the submenu entries matching the current shuffle and repeat modes; repeat starts at
     * OFF, so only the other two modes need a case.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }

                item = subMenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, forces share into the toolbar or removes it, and keeps refresh only for
     * expandable playlists, replaying any progress request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Storage permission result; the request code is the sound type given by
     * setTrackAsRingtoneOrSound, so 1, 2 and 3 map to ringtone, notification and alarm for the
     * pending row. Pending state is cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the system write-settings screen; if permission is now granted the pending choice
     * is retried, which may still ask for storage permission, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {    // MANAGE_WRITE_SETTINGS
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setTrackAsRingtoneOrSound(pendingRequestCode, pendingTrackIndex);
                }

            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return reachabilityChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio586611_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows content ads again once delayed ad loading completes.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContentLayout = findViewById(R.id.contentAdLayout);
        ContentAds.show(this, adContentLayout);
    }

    /**
     * Cancels a running metadata load and stops the blinker before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, and refreshList restores it on the next
        // build.
        saveListPosition();

        configurationRetained = false;
    }

    /**
     * Returning to an expandable playlist re-reads the manager's status: an expanded one is
     * expanded again, a saved one is reloaded with a one-day age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ContentAds.refresh();
            PlaylistStatus playlistStatus = Audio586611_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records that a configuration instance is being retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, fetch, title and refresh state so onCreate can rebuild them; the scroll offset
     * is stored only while the track-info dialog is open and is otherwise read back as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers; each step is guarded so a second onStart
     * before onStop does not bind or register again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a playTrack during the wait does not bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.dralerio.marshmellosong.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dralerio.marshmellosong.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.marshmellosong.broadcast.STATE_CHANGED");
            filter.addAction("com.dralerio.marshmellosong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dralerio.marshmellosong.broadcast.POSITION_CHANGED");
            filter.addAction("com.dralerio.marshmellosong.broadcast.TRACK_CHANGED");
            filter.addAction("com.dralerio.marshmellosong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.marshmellosong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dralerio.marshmellosong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.marshmellosong.Audio586611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dralerio.marshmellosong.Audio586611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dralerio.marshmellosong.Audio586611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dralerio.marshmellosong.Audio586611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dralerio.marshmellosong.Audio586611.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the service connects this shows the disabled, no-track state.
        updateSeekBarAndControls();
    }

    /**
     * Undoes onStart and saves an expandable playlist unless the manager is already saving or
     * expanding it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio586611_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next lookup finds them again in the current layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls background alone; the text color is always applied as the
     * primary tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;

            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, then adds the URL for
     * shareable items; e.g. title "Song", artist "Band", no album, year "1999" gives "Song (Band,
     * 1999)". With no title it uses the URL alone, and the result is wrapped in the listening_to
     * string.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String sBand = audioItem.artist;
                String sAlbum = audioItem.album;
                String sYear = audioItem.year;
                boolean hasBand = (sBand != null) && (sBand.length() > 0);
                boolean hasAlbum = (sAlbum != null) && (sAlbum.length() > 0);
                boolean hasYear = (sYear != null) && (sYear.length() > 0);

                if (hasBand || hasAlbum || hasYear) {
                    title += " (";

                    if (hasBand) {
                        title += sBand;

                        if (hasAlbum) {
                            title += ", " + sAlbum;
                        }

                        if (hasYear) {
                            title += ", " + sYear;
                        }

                    } else if (hasAlbum) {
                        title += sAlbum;

                        if (hasYear) {
                            title += ", " + sYear;
                        }

                    } else if (hasYear) {
                        title += sYear;
                    }

                    title += ")";
                }

                if (audioItem.isShareable()) {
                    text = (title.length() > 0) ? title + " " : title;
                    text += audioItem.url;

                } else {
                    text = title;
                }

            } else {
                String url = audioItem.url;

                if ((url != null) && (url.length() > 0)) {
                    text = audioItem.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Records the pending choice, then needs WRITE_EXTERNAL_STORAGE: if refused before it explains
     * first, otherwise it asks at once with the sound type as request code. With permission
     * present it sets the sound immediately and clears the pending state.
     */
    private void setTrackAsRingtoneOrSound(int ringtoneType, int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = itemIndex;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestMessage = getString(R.string.file_save_permission_request);

                showConfirmDialog(requestMessage, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Both buttons share this listener; only OK goes on to the permission
                        // request, and any other choice drops the pending choice.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio586611.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }

        } else {
            switch (ringtoneType) {
                case 1:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load this screen's saved JSON playlist no older than the given
     * age; the result arrives as a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
        Intent playlistIntent = new Intent("com.dralerio.marshmellosong.Audio586611.PlaylistManager.action.LOAD", null, this, Audio586611_PlaylistManager.class);
        playlistIntent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.FILENAME", "Audio586611_playlist.json");
        playlistIntent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistIntent);
    }

    /**
     * Fills the track-info fields: the title, plus the metadata title after two line separators
     * when metadata has one, and a status block with one line each for online state, listeners,
     * peak, maximum and bitrate. Artist, album and year are always blank here, so those sections
     * stay hidden.
     */
    private void showTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String shoutcast;

        // TrackMetadata.empty() is compared by identity, so it must return the same instance each
        // time.
        if ((metadata == null) || (metadata == TrackMetadata.empty())) {
            trackInfoTitle = audioItem.title;
            shoutcast = "";

        } else {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = metadata.getTitle().length() > 0 ? audioItem.title + sep + sep + metadata.getTitle() : audioItem.title;
            shoutcast =
                    getString(metadata.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            sep +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                            sep +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            sep +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            sep +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to the handler so removeDialog
     * and showDialog run on the handler's thread.
     */
    private void showTrackInfoOnUi(final AudioItem audioItem, final TrackMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);  // Getting track info
                    showTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);    // Track info
                    hasNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Result of a live-stream metadata fetch; empty metadata means the page gave nothing usable.
     */
    private class ItemLoadListener implements ItemLoadDelegate {
        private Audio586611 activity;
        private AudioItem audioItem;

        ItemLoadListener(Audio586611 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            metadataTask = null;

            // On empty metadata the progress dialog closes, no info dialog opens, and the URL
            // becomes lastBadHtml so the next request shows basic info without fetching.
            if (metadata == TrackMetadata.empty()) {
                // Bad HTML
                removeDialog(3);
                activity.pendingTrackItem = null;
                activity.lastBadHtml = this.audioItem.url;
                return;
            }

            showTrackInfoOnUi(audioItem, metadata);
        }
    }

    /**
     * Result of a local or remote file metadata read; null means the read failed.
     */
    private class TrackInfoLoadListener implements ItemLoadDelegate {
        private AudioItem audioItem;
        private Audio586611 activity;

        TrackInfoLoadListener(Audio586611 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            metadataTask = null;

            // On failure the progress dialog closes and the fields are filled with basic info,
            // without opening dialog 2.
            if (metadata == null) {
                metadataTask = null;
                pendingTrackItem = null;
                removeDialog(3);
                showTrackInfo(audioItem, TrackMetadata.empty());

            } else {
                showTrackInfoOnUi(audioItem, metadata);
            }
        }
    }

    /**
     * Posted when dialog 3 has no item to load: closes the progress dialog, clears the fetch state
     * and shows a toast.
     */
    private class TrackInfoFailureRunnable implements Runnable {
        private Audio586611 activity;

        TrackInfoFailureRunnable(Audio586611 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);  // Getting track info
            activity.pendingTrackItem = null;
            activity.metadataTask = null;
            activity.showToast(activity.getString(R.string.could_not_load_track_info_message));
        }
    }

    /**
     * Posted when a local asset cannot be opened: shows the info dialog with basic fields and
     * marks the URL as bad.
     */
    private class TrackInfoRunnable implements Runnable {
        private AudioItem audioItem;
        private Audio586611 activity;

        TrackInfoRunnable(Audio586611 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            activity.removeDialog(3);

            // Show failure
            TrackMetadata metadata = TrackMetadata.empty();
            activity.showTrackInfo(audioItem, metadata);
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);    // Track info
            activity.lastBadHtml = audioItem.url;
        }
    }

    /**
     * SEQUENTIAL uses the plain shuffle icon in the secondary tint; SHUFFLE keeps the current icon
     * in the primary tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int col;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    col = secondaryTint;
                    break;

                case SHUFFLE:
                    col = primaryTint;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(col, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's, reshuffling this one when shuffling.
     * The service's copy is reshuffled only when containsAll reports false. The mode is committed
     * under PLAYLIST_MODE, and a toast shows only for a non-empty message, which the menu path
     * leaves null.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String sMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.currentPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean hasSameTracks = false;

                if (playlist != null) {
                    hasSameTracks = servicePlaylist.containsAll(playlist);
                }

                if (!hasSameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((sMsg != null) && (sMsg.length() > 0)) {
            showToast(sMsg);
        }
    }

    /**
     * OFF shows the plain icon in the secondary tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the plain icon, both in the primary tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int col;

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    col = secondaryTint;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    col = primaryTint;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    col = primaryTint;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(col, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, then this playlist, then the indicator, and commits it
     * under REPEAT_MODE; the toast follows the same rule as setPlaylistMode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String sMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((sMsg != null) && (sMsg.length() > 0)) {
            showToast(sMsg);
        }
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        // The same listener serves OK and Cancel, so callers tell them apart by the which
        // argument; dismissing without a button goes to cancelListener.
        Dialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        alertDialog.show();
    }

    /**
     * A request to show playing is downgraded when the service is on another playlist; in every
     * case exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) {
            // If we're not playing this playlist then show the play button
            isPlaying = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL or for the URL that last gave empty metadata.
     */
    private boolean hasNewHtml(String url) {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Opens the system write-settings screen for this package on OK with request code 50, which
     * onActivityResult handles; declining or cancelling drops the pending choice.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dralerio.marshmellosong"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Ignores null or empty messages; later calls reuse the same Toast with new text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The parameter is -1 to derive the primary tint from the toolbar theme's contrast color, or
     * is used as the primary tint itself, as with the swatch text color. The secondary tint blends
     * the theme with the primary, or equals it when the theme attribute is missing. Main controls
     * and labels take the primary tint, the shuffle and repeat indicators the secondary.
     */
    private void applyToolbarColors(int themeId) {
        if (themeId == -1) {
            themeId = ThemeHelper.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryTint = ThemeHelper.contrastColor(ThemeHelper.resolveTheme(this, themeId));
            }

        } else {
            primaryTint = themeId;
        }

        secondaryTint = primaryTint;
        themeId = ThemeHelper.resolveAttr(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            secondaryTint = ThemeHelper.blendColors(ThemeHelper.resolveTheme(this, themeId), primaryTint);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for ringtones, that the device has telephony, with a toast
     * for each failure. Then it hands item, folder and type to SetRingtoneService.
     */
    private void setSystemSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.itemAt(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.stream.isLive()) {
                        // Not supported
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // Not supported
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dralerio.marshmellosong.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dralerio.marshmellosong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dralerio.marshmellosong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local current index first, then, when both the row's item and the service exist,
     * gives the service this playlist and starts that row. Binding happens here too if the service
     * is not yet bound; otherwise the controls are refreshed at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null) {
            if (audioService != null) {
                // Initialize the service with the playlist
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoStop(false);

                // Play
                Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                intent.putExtra("com.dralerio.marshmellosong.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);

                } else {
                    updateSeekBarAndControls();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getEventAction() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager types to display names; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(id);
    }

    /**
     * The text is stored even when the view is missing, so it is still saved and can be reapplied.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the name, modes and owner, then passes the
     * resource ids and asks it to expand and save. Refresh progress shows until PLAYLIST_EXPANDED
     * or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dralerio.marshmellosong.Audio586611.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio586611_PlaylistManager.class);

        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.name = "Audio586611/playlist_1";
        playlistExpander.expandMode = ExpandMode.AUTOMATIC;

        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerName = getClass().getName();

        Audio586611_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandIntent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586611_track_files);
        expandIntent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586611_track_titles);
        expandIntent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio586611_track_descriptions);
        expandIntent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio586611_track_types);

        expandIntent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.FILENAME", "Audio586611_playlist.json");
        expandIntent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position. A pending autoplay starts only when the service is stopped, or paused on another
     * playlist, so a paused track of this playlist is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio586611));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.currentPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The explicit row is consumed whether or not it played.
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.currentPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request there is nothing more to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Fixed file name, not derived from this class, that holds the shuffle and repeat keys.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.dralerio.marshmellosong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode defaults to OFF whenever preferences exist, so the playlist and service
     * fallbacks apply only if no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            // If there is no saved mode, we'll get it from the playlist or the service.
            if (playlist != null) {
                repeatMode = playlist.repeatMode;

            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();

            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            // If there is no saved mode, we'll get it from the playlist or the service.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();

            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The stored value must be a RepeatMode name; Enum.valueOf throws for anything else.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            String sMode = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(sMode);
        }

        return repeatMode;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            String sMode = settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            // Stored values must be ShuffleMode names, as written by setPlaylistMode.
            shuffleMode = ShuffleMode.valueOf(sMode);
        }

        return shuffleMode;
    }

    /**
     * Activity.getPreferences uses a file named after this activity class; a missing value scrolls
     * to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current index. The playlist's playerState must be non-null, because name() is called on it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playerState;
                        editor.putString("playerState", playerState.name());

                        int currentIndex = playlist.currentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compared with matches, not identity, so a copy of this playlist held by the service still
        // counts.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.currentPlaylist());
    }

    /**
     * Before Android M no runtime grant is needed; from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;

        } else {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Expands the refresh item's action view when the item exists, otherwise records the request
     * in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startWhenReady = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

        } else {
            startWhenReady = true;
        }

        progressWhenReady = startWhenReady;
    }

    /**
     * Also clears any request recorded before the menu existed.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up lazily; the time label resets even when there is no seek bar.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    // Hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist differs from the current one, the new playlist is handed over
        // only when it matches the service's; it is then pointed at the service's track. Example:
        // the service plays URL U at row 3 of its copy and U sits at row 5 of the new list, so row
        // 5 becomes current.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.currentPlaylist();

            if (servicePlaylist != null) {
                Playlist.resetLoadState();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.currentIndex();
                    // The service's own index is trusted only if it points at the service's
                    // current item; otherwise the item is searched by identity and then by URL,
                    // and -1 leaves the new index unchanged.
                    if ((index == -1) || !AudioItem.sameItem(servicePlaylist.itemAt(index), audioService.currentItem())) {
                        AudioItem currentItem = audioService.currentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }

                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service has no playlist, or after the new one was aligned with it.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Re-reads the seek bar each time. When the service is missing or on another playlist, it
     * shows a disabled, zeroed, no-track state. Otherwise it sets range, position, times and title
     * from the service, starts polling if playing, and installs the drag listener.
     */
    private void updateSeekBarAndControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // The seek bar range is the duration, in the same units as position(), so
                // progress maps straight to a position.
                seekBar.setMax(audioService.duration());
                // The title is replaced only when no title view is cached or the title shows
                // no_track, so status texts from broadcasts are kept.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                String time;

                int position = audioService.position();
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);

                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }

                setCurrentTime(time);

                int duration = audioService.duration();
                time = (duration != -1) ? TimeFormatter.format(duration) : "0:00";

                setTotalTime(time);

                if (audioService.isPlaying()) {
                    // Continue updating
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A drag seeks the service only while it plays this playlist, but the time
                    // label always follows the drag.
                    if (fromUser && (audioService != null)) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist rather than the intent,
     * and is set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dralerio.marshmellosong.Audio586611.PlaylistManager.action.SAVE", null, this, Audio586611_PlaylistManager.class);
        saveIntent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.FILENAME", "Audio586611_playlist.json");

        Audio586611_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Leaves the time label visible whatever phase the blink was in.
     */
    private void stopBlinking() {
        if ((blinker == null) || (currentTimeView == null)) {
            return;
        }

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Takes over playlists produced by the manager. LOADED and EXPANDED both adopt the new
     * playlist with the saved modes and reconcile it with the service; NOT_LOADED starts an
     * expansion; only an expanding error is acted on.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dralerio.marshmellosong.Audio586611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, because it compares the service's
                // playlist with the old one; no service playlist counts as the same.
                boolean samePlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.currentPlaylist();
                    samePlaylist = (servicePlaylist == null) || servicePlaylist.matches(Audio586611.this.playlist);
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getShuffleMode();
                Playlist newPlaylist = Audio586611_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(newPlaylist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again right away; the expanded path below skips
                    // this because expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // samePlaylist can only be true when audioService exists, so this call runs
                    // only with a bound service.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBarAndControls();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

                return;
            }

            if ("com.dralerio.marshmellosong.Audio586611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.dralerio.marshmellosong.Audio586611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.currentPlaylist();
                    samePlaylist = (servicePlaylist == null) || servicePlaylist.matches(Audio586611.this.playlist);
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getShuffleMode();
                Playlist newPlaylist = Audio586611_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(newPlaylist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Progress is hidden even if no new playlist was available.
                hideRefreshAction();
                return;
            }

            if ("com.dralerio.marshmellosong.Audio586611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.dralerio.marshmellosong.Audio586611.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.dralerio.marshmellosong.PlaylistManager.extra.STATUS");

                if (sStatus != null) {
                    // The STATUS extra must be a PlaylistStatus name; Enum.valueOf throws for
                    // anything else.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(sStatus);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the main thread and reports through its
     * result whether any row needs redrawing. It reads activity fields directly, so activity must
     * be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio586611 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean needNotify = false;

            // Runs only when a playlist and the cache service exist; online state and prefetch
            // permission are read once for the whole pass.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean isOnline = NetworkState.isAvailable();
                boolean canPrefetch = NetworkState.allowsDownload();
                AudioItem audioItem = null;
                boolean isPlayingThis = false;

                if (activity.audioService != null) {
                    isPlayingThis = activity.playlist.matches(activity.audioService.currentPlaylist());
                    // When the service is on another playlist, isPlayingThis is false, so the
                    // current-track branches below never run and the placeholder item is only
                    // compared.
                    audioItem = isPlayingThis ? activity.audioService.currentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // The loop checks cancellation before every row, so a cancel in onStop ends it
                    // early.
                    for (int index = 0; (index < trackCount) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.itemAt(index);

                        if (item != null) {
                            String url = item.url;

                            boolean isCurrentTrack = item.matches(audioItem);

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.pinned) {
                                    // isOffline is true only when the network is available and the
                                    // cached file named by the entry exists; a pinned entry
                                    // failing either test is unpinned.
                                    boolean isOffline = isOnline &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!isOffline) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        needNotify = true;
                                    }

                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A downloaded entry whose file exists while online becomes
                                    // pinned; otherwise its status goes back to NONE. Either way
                                    // the rows need redrawing.
                                    boolean isOffline = isOnline &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (isOffline) {
                                        activity.audioCacheService.setItemPinned(url, true);

                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }

                                    needNotify = true;
                                }

                                CacheItem.Status cacheState = cacheItem.status;

                                // Queued entries start downloading only when the network allows it
                                // and the item is downloadable and not live.
                                if (canPrefetch && (cacheState == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }

                                } else if ((cacheState == CacheItem.Status.PLAYING) || (cacheState == CacheItem.Status.STREAMING)) {
                                    // A PLAYING or STREAMING mark left on any row other than the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    if (!isPlayingThis || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                        needNotify = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingThis && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    needNotify = true;

                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);

                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    needNotify = true;
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                                }
                            }
                        }
                    }

                } else {
                    // Without a playback service only the pinned and downloaded checks run; no
                    // download or playback status changes.
                    int trackCount = activity.playlist.size();

                    for (int index = 0; (index < trackCount) && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.itemAt(index);
                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.pinned) {
                                    boolean isOffline = isOnline &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!isOffline) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        needNotify = true;
                                    }

                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean isOffline = isOnline &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (isOffline) {
                                        activity.audioCacheService.setItemPinned(url, true);

                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }

                                    needNotify = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            } // if

            return Boolean.valueOf(needNotify);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needNotify = (Boolean) result;

            // Redraws only for a finished, uncancelled pass that changed something and while the
            // list still exists.
            if (!isCancelled() && needNotify && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    };
}
