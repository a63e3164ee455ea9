package com.dralerio.marshmellosong;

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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as the row-selection and row-context-menu listener for PlaylistAdapter and as the click
 * listener for every playback control button, so taps on rows and buttons all come back into this
 * activity.
 */
public class Audio586510 extends AndromoActivity implements PlaylistAdapter.RowSelectListener,
        PlaylistAdapter.RowContextMenuListener, View.OnClickListener {
    /**
     * Shared by all instances; only isParentReachable uses it.
     */
    private static AndromoActivity.Helper sharedHelper = new AndromoActivity.Helper();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered with the local broadcast manager in onStart for the state, now-playing, position,
     * track-changed and error actions, and unregistered in onStop, so it sees no broadcasts while
     * the activity is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The service broadcasts about whatever playlist it is playing. When that is not this
            // screen's playlist, every broadcast is dropped so the controls keep the idle state
            // that refreshPlaybackControls set.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dralerio.marshmellosong.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dralerio.marshmellosong.extra.STATE");

                intent.getIntExtra("com.dralerio.marshmellosong.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the STATE extra is
                // missing.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        // refreshPlaybackControls reloads the duration, the position and the title
                        // and starts progressUpdater, so the seek bar starts moving once playback
                        // starts.
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlinking();

                        break;

                    case Paused:
                        // Pausing shows the play button and makes the current time blink until the
                        // next Playing, Stopped or Preparing state.
                        updatePlayPauseButtons(false);
                        startTimeBlinking();

                        break;

                    case Stopped:
                        // A stopped track clears the title, unless the title already shows the
                        // no_track placeholder, which is then kept as it is.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlinking();

                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }

                        break;

                    case Preparing:
                        // While the next track buffers, the title is set to the service's current
                        // title, the pause button is shown and the position is reset to 0:00
                        // before any POSITION_CHANGED arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so that row indicators follow the new state;
                // recyclerView is set in onCreate and is not null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dralerio.marshmellosong.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar maximum
                    // (audioService.duration()) and as TimeFormatter.format, so it can be applied
                    // to both without conversion.
                    int seekPosition = intent.getIntExtra("com.dralerio.marshmellosong.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dralerio.marshmellosong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.dralerio.marshmellosong.extra.NOW_PLAYING_TEXT");

                // A null or empty title becomes the no_track placeholder. A real title is blanked
                // when the service is stopped and the label is not the placeholder. For example,
                // with the service stopped, statusText "Song A" and newTitle "Song B", the label
                // becomes "".
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        statusText.equals(getString(R.string.no_track)) == false) {
                    newTitle = "";
                }

                setTrackTitle(newTitle);
            } else if (!"com.dralerio.marshmellosong.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.dralerio.marshmellosong.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.dralerio.marshmellosong.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions; neither outcome changes
     * anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dralerio.marshmellosong.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dralerio.marshmellosong.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the replies to the load, expand and save requests this activity sends to
     * Audio586510_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dralerio.marshmellosong.Audio586510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The match must be computed before playlist is replaced, because it compares the
                // service's playlist with the old one. A service with no playlist counts as a
                // match, so it takes the new playlist.
                boolean playlistMatches = audioService != null &&
                        (audioService.currentPlaylist() == null ||
                        audioService.currentPlaylist().matches(playlist));
                // The user's shuffle and repeat modes are read before the swap and written onto
                // the loaded playlist, so loading a stored file never changes the modes on screen.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the loaded playlist through its static current-playlist
                // slot, not through the broadcast; a null slot leaves the screen unchanged.
                Playlist newPlaylist = Audio586510_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track position over into the new object and,
                    // when the lists match, hands it to the service.
                    syncPlaylistIndexToService(playlist);

                    refreshAdapter();
                    updateModeIcons();
                    // A loaded playlist is written back at once; the EXPANDED branch skips this
                    // because expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        // Throughout this class every setPlaylist call is followed by retryCount =
                        // 0.
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackControls();

                    // refreshPlaybackControls never starts the blinking, so a paused player on
                    // this playlist needs it restarted after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlinking();
                    }
                }
            } else if ("com.dralerio.marshmellosong.Audio586510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is rebuilt from the resource arrays
                // by expansion, which later answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.dralerio.marshmellosong.Audio586510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, without the save and the control refresh; the
                // refresh spinner is hidden even when the manager slot is empty.
                boolean playlistMatches = audioService != null &&
                        (audioService.currentPlaylist() == null ||
                        audioService.currentPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio586510_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistIndexToService(playlist);

                    refreshAdapter();
                    updateModeIcons();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Ends the spinner that expandPlaylist started with showRefreshAction.
                hideRefreshAction();
            } else if ("com.dralerio.marshmellosong.Audio586510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dralerio.marshmellosong.Audio586510.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dralerio.marshmellosong.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // PlaylistStatus.valueOf throws for a status name that is not a PlaylistStatus
                    // constant; only ERROR_EXPANDING has any effect, hiding the refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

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
     * Brings the cache state of every playlist item in line with the files on disk
     * and with what the AudioService is playing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be assigned before execute; doInBackground reads the activity's playlist and
         * service fields through it without a null check.
         */
        Audio586510 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // When canCache is false, no file counts as present, so every pinned item is
                // unpinned and every downloaded item is reset to NONE.
                boolean canCache = NetworkState.isAvailable();
                boolean canDownload = NetworkState.allowsDownload();

                if (activity.audioService != null) {
                    // Only when both sides hold the same playlist is the service's current item
                    // used; otherwise AudioItem.empty() is compared against, and the PLAYING and
                    // STREAMING statuses are cleared from the tracked items.
                    boolean playlistMatches = activity.playlist.matches(activity.audioService.currentPlaylist());
                    AudioItem currentItem = playlistMatches ?
                            activity.audioService.currentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // A pinned item stays pinned only while its cached file still
                                // exists; otherwise the pin is removed and the change is counted.
                                if (cacheItem.pinned) {
                                    if ((canCache && activity.isCachedFilePresent(cacheItem.fileName)) == false) {
                                        // The pinned file is gone.
                                        activity.cacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (canCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // Queued items start downloading only when downloads are allowed,
                                // and never for live streams or items that are not downloadable.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && item.stream.isLive() == false) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (playlistMatches == false || isCurrentItem == false)) {
                                    // Only the current item may be shown as playing or streaming.
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's status is taken from the player: STREAMING or
                            // PLAYING while it plays, and PAUSED while it is paused. When it is
                            // neither, the item is skipped and keeps the status set in the steps
                            // above.
                            if (playlistMatches && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url,
                                                CacheItem.Status.PLAYING);
                                    }
                                } else {
                                    if (activity.audioService.isPaused() == false) {
                                        continue;
                                    }

                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.Status.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an AudioService only the pinned and downloaded states are checked.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null) {
                            String url = item.url;

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                if (cacheItem.pinned) {
                                    // An intact pinned file needs no change and is not counted.
                                    if (canCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemPinned(url, false);
                                } else {
                                    // Only DOWNLOADED items are checked in this branch; other
                                    // unpinned states stay as they are.
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if (canCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                }

                                // Reached only after a pin was removed, a pin was added or the
                                // status was reset to NONE.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws only when the task ran to the end and changed something, so a cancelled sync
            // does not touch the list.
            if (isCancelled() == false && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean reuseState = true;
    private int toolbarColor;
    /**
     * The text last passed to setTrackTitle, even when no view was found. Comparing it with the
     * no_track string decides whether a new title may overwrite it, and it is saved and restored
     * with the instance state.
     */
    private String statusText;
    /**
     * Set in onServiceConnected; only onDestroy sets it back to null, so it can still refer to the
     * service after onStop has unbound it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The values for the track info dialog are filled by fillTrackInfo, shown by onPrepareDialog
     * and saved in onSaveInstanceState, so an open dialog comes back after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched. It is set before the progress dialog is shown
     * and cleared when the fetch ends or is cancelled; being saved as a parcelable, it restarts
     * the fetch after recreation.
     */
    AudioItem pendingItem;
    MetadataLoader runningTask;
    /**
     * URL of the last stream whose metadata could not be loaded; isNewBadHtml returns false for
     * it, so the next request shows plain info without fetching again. It is volatile because
     * listener callbacks also write it.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; it is null until onCreateOptionsMenu runs and stays null when no
     * refresh action is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner requested while refreshMenuItem was still null, so onCreateOptionsMenu
     * can start it later.
     */
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistBinding cacheLoader;

    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog use.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * ringtone flow.
     */
    private static final int RC_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context menu group ids. Each one selects an action, and the first three also serve as
     * permission request codes; the menu item id holds the row index.
     */
    private static final int MENUITEM_GROUP_RINGTONE = 1;
    private static final int MENUITEM_GROUP_NOTIFICATION = 2;
    private static final int MENUITEM_GROUP_ALARM = 3;
    private static final int MENUITEM_GROUP_SHARE = 4;
    private static final int MENUITEM_GROUP_TRACKINFO = 6;
    private static final int MENUITEM_GROUP_DOWNLOAD = 11;
    private static final int MENUITEM_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int MENUITEM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENUITEM_GROUP_PLAY = 14;
    private static final int MENUITEM_GROUP_STREAM = 15;
    private static final int MENUITEM_GROUP_PAUSE = 16;
    private static final int MENUITEM_GROUP_STOP = 17;
    private static final int MENUITEM_GROUP_RESTART = 18;
    private static final int MENUITEM_GROUP_DELETE_CACHE = 19;

    /**
     * Keys in the player preferences; the shuffle and repeat values are stored as enum constant
     * names.
     */
    private static final String PREFERENCE_TRACK = "currentTrack";
    private static final String PREFERENCE_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Key for the first fully visible row, stored in the activity's own preferences.
     */
    private static final String BUNDLE_LIST_INDEX = "listIndex";

    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_STATUS_TEXT = "StatusText";
    /**
     * Saves refreshInProgress, so a spinner that was pending at recreation is shown again.
     */
    private final static String STATE_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private final static String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet computed; onCreate fills it with AppUtils.defaultColor.
     */
    int defaultColor = -1;
    /**
     * The pending ringtone request and row. -1 means none is pending, and every path that ends the
     * permission flow resets both fields to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRowIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints that applyToolbarColors keeps when the theme defines no toolbar theme and no
     * text color is given.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before the
     * connection arrives; onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOnToolbar = true;
    /**
     * The visibility the blinker applies next; it flips on every blink.
     */
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to play once the service is connected, taken from the launching intent's "AutoPlayTrack"
     * extra; -1 means none, and it is reset to -1 after one use.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceReference and may be null; the following
            // steps check for that before use.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Controls are refreshed at once so that an already running track shows its position
            // and title as soon as the screen binds.
            refreshPlaybackControls();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.currentPlaylist();

                // When the service already holds a matching, non-empty playlist, the activity
                // adopts that very object, so the index changes the service makes are seen by the
                // adapter. A non-matching playlist in the service is left playing as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStop(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty service takes this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStop(false);
                }

                // A pending autoplay runs only once the service is known, and is then marked as
                // used.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);

                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }

            // Reads the modes again, because getRepeatMode and getShuffleMode may now fall back to
            // the service's values.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // Sets the cache service's shared data file first and then passes this screen's own
            // cache file to loadAndMerge, in that order.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio586510_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the cache loader together with the lost connection.
            cacheLoader = null;
        }
    };

    // Toggles the current time on and off while playback is paused.
    private Blinker timeBlinker = new Blinker(
            new Runnable() {
                @Override
                public final void run() {
                    // Each run flips the current time between visible and invisible; timeVisible
                    // holds the state to apply on the next run.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            }
    );

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                // A position of -1 means the service has none yet; the bar is set to -1, which the
                // platform ProgressBar clamps to its minimum, and the text shows 0:00.
                int seekPosition = audioService.position();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // Reschedules itself once a second only while audio plays, so the loop ends by
                // itself when playback stops or pauses.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private static String getBroadcastEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlsLayout =
                    findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Gives the service a freshly loaded playlist while keeping its place in it. If the service's
     * playlist is neither equal to the old playlist nor matching the new one, the method returns
     * and the service is untouched. Otherwise the current index comes from the service's playlist,
     * or, if that index is -1 or points at another item, from looking up the service's current
     * item in the new list by identity and then by URL. For example, service index -1 with current
     * item "b.mp3" at row 5 of the new list gives index 5.
     */
    private void syncPlaylistIndexToService(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.currentPlaylist();

        if (servicePlaylist != null) {
            Playlist.resetLoadState();

            if (servicePlaylist.isEqualTo(this.playlist) == false) {
                if (servicePlaylist.matches(newPlaylist) == false) {
                    return;
                }

                // A new copy of the service's playlist was loaded, so find the current track in it.
                int index = servicePlaylist.currentIndex();

                if (index == -1 ||
                        AudioItem.sameItem(servicePlaylist.itemAt(index),
                        audioService.currentItem()) == false) {
                    AudioItem item = audioService.currentItem();

                    if (item != null) {
                        index = newPlaylist.indexOf(item);

                        if (index == -1) {
                            index = newPlaylist.indexOfUrl(item.url);
                        }
                    } else {
                        index = -1;
                    }
                }

                // An index not found in the new list (-1) leaves the new list's own current index
                // unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The player state is copied so that saveListPosition stores the state actually shown.
            newPlaylist.playerState = audioService.getState();
        }

        // Also reached when the service has no playlist yet, so an idle service gets the new one.
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Applies the mode to the service, to the playlist and to the icon, and then stores it; a null
     * or empty toastText shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences stateSettings = getPlayerPreferences();

        if (stateSettings != null) {
            SharedPreferences.Editor editor = stateSettings.edit();

            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so the next getSavedRepeatMode read already sees
                // the new value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores the request code and row because the permission result comes back with only the
     * request code. Without external storage write permission it asks for it (first showing a
     * rationale dialog when the platform suggests one) and returns, and setRingtone later runs
     * from onRequestPermissionsResult. With the permission held, setRingtone runs at once and the
     * stored values are cleared.
     */
    private void requestRingtonePermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionRowIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestCode still holds requestCode here,
                                        // since the dialog only clears it on the negative path and
                                        // on cancel.
                                        ActivityCompat.requestPermissions(Audio586510.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRowIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionRowIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            return;
        }

        switch (requestCode) {
            // onContextItemSelected passes the menu group constants in as request codes.
            case MENUITEM_GROUP_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENUITEM_GROUP_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENUITEM_GROUP_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        permissionRequestCode = -1;
        permissionRowIndex = -1;
    }

    /**
     * Asks the user to allow writing system settings and opens the platform screen for this
     * package. When that screen returns, onActivityResult checks the permission again and then
     * goes on to the storage check in requestRingtonePermission with the stored code and row.
     * Declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionRowIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.dralerio.marshmellosong"));
                                startActivityForResult(intent, RC_WRITE_SETTINGS_PERMISSION);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRowIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRowIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            // The request codes are the same group constants. The row index is read from
            // permissionRowIndex, because the permission result carries no index of its own.
            case MENUITEM_GROUP_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRowIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case MENUITEM_GROUP_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRowIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case MENUITEM_GROUP_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                                android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRowIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        // Cleared in every case, including the unhandled codes passed to super, so a finished
        // request never leaves a stale row behind.
        permissionRequestCode = -1;
        permissionRowIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_WRITE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRowIndex != -1) {
                        requestRingtonePermission(permissionRequestCode, permissionRowIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRowIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getRingtoneTypeLabel(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                // Only the three RingtoneManager types are valid; any other type throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(stringId);
    }

    /**
     * Refuses with a toast when external storage is not mounted, when there is no playlist, when
     * the row is out of range or empty, when the item is a live stream, or when a ringtone is
     * requested on a device without telephony. Otherwise SetRingtoneService is started with the
     * item, the playlist's asset folder and the type, and its outcome comes back as the
     * SetRingtoneService broadcasts.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted() == false) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(index) ? playlist.itemAt(index) : null);

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.stream.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without telephony; only the ringtone type is
        // blocked.
        if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.dralerio.marshmellosong.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dralerio.marshmellosong.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dralerio.marshmellosong.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button constant it
        // receives; back or outside touch goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * One Toast is kept and its text replaced, so quick mode changes update a single toast instead
     * of creating a new one each time; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Asks the playlist manager to build the playlist again from the resource arrays. The expander
     * carries the name, modes and owner but no track resources; the resource ids travel in the
     * intent instead. The manager saves to the JSON file after expanding and answers with
     * PLAYLIST_EXPANDED or ERROR, which hide the refresh spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dralerio.marshmellosong.Audio586510.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio586510_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio586510/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();

        // The expander's result must be in the manager's static slot before the service starts,
        // since the intent carries no playlist.
        Audio586510_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio586510_track_files);
        intent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio586510_track_titles);
        intent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio586510_track_descriptions);
        intent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio586510_track_types);
        intent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.FILENAME",
                "Audio586510_playlist.json");
        intent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private boolean isNewBadHtml(String url) {
        // A null URL is never new; any other URL is new unless it equals the last failed one.
        return url != null && url.equals(lastBadHtml) == false;
    }

    private boolean isCachedFilePresent(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise the file
        // is looked up at the path the cache service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds the "listening to" share text. With a title, any of artist, album and genre follow in
     * parentheses, separated by commas, and the URL is appended when the item is shareable. For
     * example, title "Song", artist "A", no album and genre "Rock" give "Song (A, Rock)". Without
     * a title only the URL is used, and a null item gives an empty description inside the format
     * string.
     */
    private String buildTrackLabel(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;

            if (hasTitle) {
                String artist = item.artist;
                String album = item.album;
                String genre = item.genre;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasFeatures = (hasArtist || hasAlbum || hasGenre);

                if (hasFeatures) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasGenre) {
                        title += genre;
                    }

                    title += ")";
                }

                description = title;

                if (item.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.url;
                }
            } else {
                String url = item.url;

                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * With real metadata, the title gets the stream's own title after two line breaks, and the
     * stream section holds five lines: online status, current and unique listeners, peak, maximum
     * and bitrate. Without metadata only the item's title and description are kept. The artist,
     * album and year sections are emptied in both cases, so onPrepareDialog hides them.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String description;

        // The comparison with TrackMetadata.empty() is by reference.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String sep = System.getProperty("line.separator");

            if (metadata.getTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + metadata.getTitle();
            } else {
                trackInfoTitle = item.title;
            }

            description = getString(metadata.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    sep;

            description += getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) +
                    sep;

            description += getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) +
                    sep;

            description += getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) +
                    sep;

            description += getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            description = "";
        }

        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a loading task's callback, so the dialog work is posted to the handler,
     * whose looper is the one of the thread that built the activity. The fetch state is cleared at
     * once, so a late cancel of the progress dialog finds no task.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        runningTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, metadata);

                    // A new info dialog starts scrolled to the top; only a restored dialog reuses
                    // a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Handles the result of a live stream's metadata fetch started in onPrepareDialog.
     */
    private class LiveTrackInfoListener implements ItemLoadDelegate {
        private Audio586510 activity;
        private AudioItem item;

        LiveTrackInfoListener(Audio586510 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            runningTask = null;

            // A failed fetch closes the progress dialog without showing info, and records the URL
            // so the next request for the same stream skips fetching.
            if (metadata == TrackMetadata.empty()) {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                activity.pendingItem = null;
                activity.lastBadHtml = item.url;
                return;
            }

            // Any other result, including an empty but distinct object, is shown in the info
            // dialog.
            showTrackInfo(item, metadata);
        }
    }

    /**
     * Handles the result of a local or remote track info task started in onPrepareDialog.
     */
    private class TrackInfoLoadListener implements ItemLoadDelegate {
        private Audio586510 activity;
        private AudioItem item;

        TrackInfoLoadListener(Audio586510 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            runningTask = null;

            // Null means the load failed: the progress dialog closes and the fields are filled
            // from the item alone, but the info dialog is not opened.
            if (metadata == null) {
                activity.pendingItem = null;
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                fillTrackInfo(item, TrackMetadata.empty());
            } else {
                showTrackInfo(item, metadata);
            }
        }
    }

    /**
     * Closes the progress dialog and tells the user that no track info could be loaded.
     */
    private class TrackInfoUnavailableRunnable implements Runnable {
        private Audio586510 activity;

        TrackInfoUnavailableRunnable(Audio586510 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Runs through the handler when the progress dialog was shown with no pendingItem.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.pendingItem = null;
            activity.runningTask = null;
            activity.showToast(activity.getString(R.string.could_not_load_track_info_message));
        }
    }

    /**
     * Shows the item's own info when its file could not be opened.
     */
    private class TrackInfoRunnable implements Runnable {
        private Audio586510 activity;
        private AudioItem item;

        TrackInfoRunnable(Audio586510 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.fillTrackInfo(item, TrackMetadata.empty());
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
            // The item's URL is recorded as failed, so for a live stream the next request skips
            // fetching.
            activity.lastBadHtml = item.url;
        }
    }

    @Override
    public final void onListSelection(int index) {
        // Negative rows, such as the -1 a list reports for no position, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getBroadcastEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index, then plays the adapter's item at that row. The service
     * gets the playlist and a play command with the index; if audioService is null only the index
     * changes. A row with no item in the adapter stops before anything is sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStop(false);

            Intent intent = new Intent(audioService.playAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.dralerio.marshmellosong.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look up the title view again.
            trackTitleView = null;

            // After a lost connection, binding again with the same play intent brings back
            // onServiceConnected; otherwise the controls are refreshed at once.
            if (serviceBound == false) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE
        // counts as none.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check for writing settings, so it counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Each item's id is the row, so onContextItemSelected gets the row back from getItemId and the
     * action from the group. Only track info, ringtone, notification, alarm and share are added
     * here; the other groups handled in onContextItemSelected are not offered by this menu.
     * Invalid rows get no menu.
     */
    @Override
    public final void onContextMenu(ContextMenu menu, int row) {
        if (playlist != null && playlist.isValidIndex(row)) {
            AudioItem item = playlist.itemAt(row);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENUITEM_GROUP_TRACKINFO, row, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the refusal in setRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENUITEM_GROUP_RINGTONE, row, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENUITEM_GROUP_NOTIFICATION, row, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENUITEM_GROUP_ALARM, row, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENUITEM_GROUP_SHARE, row, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio586510_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Row items carry the row as their id; -1 means the item does not come from this list's
        // menu.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case MENUITEM_GROUP_TRACKINFO: {
                if (this.playlist != null) {
                    AudioItem contextItem = this.playlist.itemAt(index);

                    if (contextItem != null) {
                        // showDialog calls onPrepareDialog, which reads pendingItem and starts the
                        // fetch.
                        pendingItem = contextItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            case MENUITEM_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // The ringtone flow checks write-settings permission first and storage
                    // permission second; setRingtone runs only after both.
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENUITEM_GROUP_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(MENUITEM_GROUP_RINGTONE, index);
                    }
                }

                break;

            case MENUITEM_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENUITEM_GROUP_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(MENUITEM_GROUP_NOTIFICATION, index);
                    }
                }

                break;

            case MENUITEM_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MENUITEM_GROUP_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(MENUITEM_GROUP_ALARM, index);
                    }
                }

                break;

            case MENUITEM_GROUP_SHARE: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem contextItem = this.playlist.itemAt(index);

                        if (contextItem != null) {
                            String title = buildTrackLabel(contextItem);
                            // Falls back to the app name when the label is empty.
                            String chooserTitle = title.length() == 0 ?
                                    getString(R.string.listening_to,
                                            AppUtils.appName(this, defaultColor)) :
                                    title;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, chooserTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            // Downloads the row and plays it afterwards. A play intent for AudioService is wrapped
            // in a PendingIntent, together with a second PendingIntent that reloads this screen's
            // playlist file, and the cache service fires it when the download completes. Live
            // streams and items that are not downloadable are skipped.
            case MENUITEM_GROUP_DOWNLOAD: {
                if (this.playlist != null) {
                    AudioItem contextItem = this.playlist.itemAt(index);

                    if (contextItem != null && contextItem.isDownloadable() &&
                            contextItem.stream.isLive() == false) {
                        // Each PendingIntent gets a fresh request code from PendingIntentIds, so
                        // one built for an earlier row is not reused.
                        int requestCode = PendingIntentIds.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = contextItem.title;
                        Intent playIntent = new Intent("com.dralerio.marshmellosong.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.dralerio.marshmellosong.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dralerio.marshmellosong.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dralerio.marshmellosong.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("com.dralerio.marshmellosong.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio586510_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dralerio.marshmellosong.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio586510_PlaylistManager.createLoadIntent(this,
                                "Audio586510_playlist.json");

                        playIntent.putExtra("com.dralerio.marshmellosong.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, PendingIntentIds.nextId(), loadIntent, 0));

                        PendingIntent pending =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pending != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent that carries the
                            // same autoplay PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.download(contextItem.url, false, true, pending);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.dralerio.marshmellosong.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.dralerio.marshmellosong.extra.FROM_URI",
                                        contextItem.url);
                                cacheIntent.putExtra("com.dralerio.marshmellosong.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dralerio.marshmellosong.extra.AUTOPLAY_INTENT",
                                        pending);
                                startService(cacheIntent);
                            }

                            getBroadcastEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Same download without autoplay, either directly or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case MENUITEM_GROUP_QUEUE_DOWNLOAD: {
                if (this.playlist != null) {
                    AudioItem contextItem = this.playlist.itemAt(index);

                    if (contextItem != null && contextItem.isDownloadable() &&
                            contextItem.stream.isLive() == false) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.dralerio.marshmellosong.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.dralerio.marshmellosong.extra.FROM_URI",
                                    contextItem.url);
                            cacheIntent.putExtra("com.dralerio.marshmellosong.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        } else {
                            cacheService.downloadFile(contextItem.url);
                        }
                    }
                }

                break;
            }

            case MENUITEM_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs a bound cache service; with none, the choice has no effect.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem contextItem = this.playlist.itemAt(index);

                    if (contextItem != null) {
                        this.cacheService.cancelDownload(contextItem.url);
                    }
                }

                break;
            }

            case MENUITEM_GROUP_PLAY:
            case MENUITEM_GROUP_STREAM:
                playTrackAt(index);
                getBroadcastEventName();
                getActivityTitleForAnalytics();

                break;

            case MENUITEM_GROUP_PAUSE:
                // Pause and stop act only when the chosen row is the service's current track in
                // this same playlist.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.currentPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStop(false);
                    startService(new Intent(audioService.pauseAction(), null,
                            this, audioService.getClass()));
                }

                break;

            case MENUITEM_GROUP_STOP:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.currentPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStop(false);
                    startService(new Intent(audioService.stopAction(), null,
                            this, audioService.getClass()));
                }

                break;

            // On the row being played, the service seeks to 0 and the row's saved progress is
            // reset. On any other row only the saved progress is reset, which needs a bound cache
            // service. The list is redrawn only when something was reset.
            case MENUITEM_GROUP_RESTART:
                if (audioService != null && playlist != null) {
                    boolean restarted = false;

                    if (playlist.matches(audioService.currentPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStop(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.urlAt(index), 0);
                        }

                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.urlAt(index), 0);

                        restarted = true;
                    }

                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Deletes the row's cached file, directly when the cache service is bound and
            // otherwise through a DELETE intent.
            case MENUITEM_GROUP_DELETE_CACHE: {
                if (this.playlist != null) {
                    AudioItem contextItem = this.playlist.itemAt(index);

                    if (contextItem != null) {
                        if (this.cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.dralerio.marshmellosong.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.dralerio.marshmellosong.extra.FROM_URI",
                                    contextItem.url);
                            startService(cacheIntent);
                        } else {
                            this.cacheService.deleteCache(contextItem.url);
                        }
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and the list, restores the saved dialog and title state, then either
     * asks the playlist manager for the playlist or builds it from resources at once. The services
     * and receivers come later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio586510_activity_title);

        ViewStub controlStub = findViewById(R.id.music_controls);

        // The stub may be absent, as when it was already inflated; then the controls are looked up
        // directly.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id. onToolbarSwatchReady finds
            // R.id.music_controls again and takes it as a LinearLayout.
            controlStub.setInflatedId(View.NO_ID);

            View inflated = controlStub.inflate();

            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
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

        // The layout must contain the recycler; later code uses recyclerView without null checks.
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppUtils.defaultColor(this);
        }

        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            // The saved state brings back the info dialog flag, the last failed stream URL, any
            // pending fetch, the dialog texts, the title and the refresh flags.
            restoringTrackInfo =
                    savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml =
                    savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem =
                    savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            // A fetch in progress also counts as restoring track info, which sets maxAge to 0
            // below.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(STATE_REFRESH_IN_PROGRESS);

            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // "AutoPlayTrack" names the row to play once the service connects; -1 means no
            // autoplay.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved JSON file and
        // arrives later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Otherwise the playlist is
        // built from the resource arrays and shown right away.
        if (Audio586510_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio586510_track_types,
                    R.array.Audio586510_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // A saved playlist may be at most one day old. 0 is passed instead while the track
                // info dialog is showing or being restored.
                long maxAge =
                        (!showingTrackInfo && !restoringTrackInfo ?
                        DateUtils.DAY_IN_MILLIS :
                        0L);

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio586510/playlist_0";
                expander = expander.withResources(this,
                        R.array.Audio586510_track_files,
                        R.array.Audio586510_track_titles,
                        R.array.Audio586510_track_descriptions,
                        R.array.Audio586510_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // The manager is already busy from an earlier instance; its reply reaches the receiver
            // registered in onStart. Without saved state the expandable flag is computed again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio586510_track_types,
                        R.array.Audio586510_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio586510_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ContentAds.show(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme-based tints are applied until onToolbarSwatchReady supplies the swatch's text
        // color.
        applyToolbarColors(-1);
    }

    /**
     * With color -1 the active tint is the contrast color of the toolbar theme; any other value
     * becomes the active tint as given. The inactive tint blends the toolbar theme with the active
     * tint. Play, pause, previous, next and the time and title texts use the active tint; the
     * shuffle and repeat indicators start inactive until their update methods tint them by mode.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme =
                    ThemeHelper.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                color = ThemeHelper.contrastColor(ThemeHelper.resolveTheme(this, toolbarTheme));
                activeTint = color;
            }
        } else {
            activeTint = color;
        }

        inactiveTint = activeTint;

        int toolbarTheme =
                ThemeHelper.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveTint = ThemeHelper.blendColors(ThemeHelper.resolveTheme(this, toolbarTheme),
                    activeTint);
        }

        ImageView button = findViewById(R.id.play);

        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.pause);

        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView text = findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(activeTint);
        }

        text = findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(activeTint);
        }

        button = findViewById(R.id.prev);

        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.next);

        if (button != null) {
            button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        text = findViewById(R.id.time_total);

        if (text != null) {
            text.setTextColor(activeTint);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter the first time, with this activity as all three listener arguments, and
     * later only swaps its playlist. It then restores the saved scroll row and runs any pending
     * autoplay.
     */
    protected void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    Audio586510.this,
                    Audio586510.this,
                    Audio586510.this,
                    this.playlist,
                    R.layout.audio_list_row_audio586510));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A requested autoplay is consumed even when it does not run. It runs only while the
            // service is stopped, or is paused on another playlist.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.currentPlaylist());

                // Example: with autoPlayIndex 2 and the service paused on this same playlist,
                // nothing plays, but the index is still reset to -1.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && samePlaylist == false)) {
                    playTrackAt(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else {
                if (autoPlayPending == false) {
                    return;
                }

                boolean samePlaylist = playlist.matches(audioService.currentPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && samePlaylist == false)) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shared by every audio screen under one fixed name, so the modes carry over between them.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.dralerio.marshmellosong.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode falls back to OFF whenever the preferences exist, so the playlist,
     * service and OFF fallbacks below are reached only when getPlayerPreferences returns null. For
     * example, with nothing stored the result is OFF even if the playlist is set to ALL_TRACKS.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Works like getRepeatMode; with nothing stored the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences stateSettings = getPlayerPreferences();

        // valueOf throws if the stored string is not a RepeatMode constant name.
        return stateSettings != null ?
                Playlist.RepeatMode.valueOf(stateSettings.getString(PREFERENCE_REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name())) :
                null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences stateSettings = getPlayerPreferences();

        return stateSettings != null ?
                Playlist.ShuffleMode.valueOf(stateSettings.getString(PREFERENCE_SHUFFLE_MODE,
                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Leaves the time visible after blinking stops, so it is never stuck hidden; nothing happens
     * until the time view has been found.
     */
    private void stopTimeBlinking() {
        if (timeBlinker != null &&
                currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlinking() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Looks the seek bar up again if needed, because onStop drops the cached view.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds a playlist matching this one, whether it is playing,
        // paused or stopped.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.currentPlaylist());
    }

    /**
     * Exactly one of the play and pause buttons is visible: pause only when playing is true and
     * the service holds this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        // Play passes the playlist's current index, or 0 when there is no playlist; the service
        // decides what that index means.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.playAction(), null,
                        this, audioService.getClass());

                intent.putExtra("com.dralerio.marshmellosong.extra.TRACK_INDEX",
                        (playlist != null ? playlist.currentIndex() : 0));
                intent.putExtra("com.dralerio.marshmellosong.extra.PLAYER_TYPE", 0);
                startService(intent);
                getBroadcastEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.pauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.stopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service is on this playlist, previous and next go to the service. Otherwise
            // only the local current index moves and the list is redrawn, so the highlighted row
            // changes without any playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.prevAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.nextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each step with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL gets the inactive tint and SHUFFLE the active tint; any other mode gets the plain
     * icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int tintColor;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveTint;
                    break;
                case SHUFFLE:
                    tintColor = activeTint;
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    return;
            }

            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reorders the local playlist when shuffle is turned on. The service's playlist is reshuffled
     * only when it does not contain every item of this one, or when there is no local playlist.
     * The mode is then shown, stored and, if text is given, announced.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist =
                (audioService != null ? audioService.currentPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ?
                    servicePlaylist.containsAll(playlist) == false :
                    true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences stateSettings = getPlayerPreferences();

        if (stateSettings != null) {
            SharedPreferences.Editor editor = stateSettings.edit();

            if (editor != null) {
                editor.putString(PREFERENCE_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain icon with the inactive tint, ONE_TRACK the repeat-one icon, and
     * ALL_TRACKS the plain icon. Both repeating modes end with the active tint, because the filter
     * at the end of the method replaces the one set in the ALL_TRACKS case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = findViewById(R.id.indicator_repeat);

        if (button != null) {
            int tintColor = activeTint;

            switch (mode) {
                case OFF:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveTint;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeHelper.resolveColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

                    return;
            }

            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so a later save keeps the
        // text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String string) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    private void setTotalTimeText(String string) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }

    /**
     * The platform creates each managed dialog once and calls onPrepareDialog before every show;
     * the contents and the loading are handled there.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and clears the fetch state; with no running
                // task, the dialog is just dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (runningTask != null) {
                            runningTask.cancel(true);
                            runningTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            case DIALOG_TRACK_INFO:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel keeps a closed dialog from
                                // coming back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Fills the info dialog from the stored track info fields, hiding the heading, divider and
     * text of every empty section. For the progress dialog, this is where loading starts, so each
     * show, including one restored after recreation, starts a new fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            // A dialog prepared without showingTrackInfo or before its view exists keeps its
            // previous contents.
            if (showingTrackInfo == false || trackInfoView == null) {
                return;
            }

            TextView textView;

            textView = trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                boolean hasTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0);

                textView.setText(hasTitle ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);

            textView = trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);

            textView = trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);

            textView = trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);

            textView = trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);

            textView = trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scroll =
                            trackInfoView.findViewById(R.id.scrollview);

                    if (scroll != null) {
                        // The saved offset is applied after layout, when the scroll view knows its
                        // content height.
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0,
                                        trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;

            // With no item to load, the progress dialog closes and a "could not load" toast is
            // shown.
            if (item == null) {
                if (handler != null) {
                    handler.post(new TrackInfoUnavailableRunnable(this));
                }

                return;
            }

            // A live stream fetches stream metadata unless its URL last failed, in which case
            // plain info is shown without a request.
            if (item.stream.isLive()) {
                if (isNewBadHtml(item.url)) {
                    pendingItem = item;
                    LiveTrackInfoListener listener = new LiveTrackInfoListener(this, item);
                    MetadataFetchTask task = new MetadataFetchTask(listener);

                    runningTask = task;
                    task.execute(new String[]{ item.url });
                } else {
                    showTrackInfo(item, TrackMetadata.empty());
                }
            } else {
                pendingItem = item;

                TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);

                // Local items are read from the app's assets, under the playlist's folder when it
                // is set. For example, folder "audio" and URL "a.mp3" give "audio/a.mp3".
                if (item.isLocal()) {
                    TrackInfoTask task = new TrackInfoTask(listener);

                    runningTask = task;

                    try {
                        String assetName = item.url;
                        String audioFolder = playlist != null ? playlist.folder : null;

                        if (audioFolder != null && "".equals(audioFolder) == false) {
                            assetName = audioFolder + "/" + assetName;
                        }

                        task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetName) });
                    } catch (IOException e) {
                        e.printStackTrace();

                        runningTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new TrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    // Any other item is loaded from its URL by RemoteMetadataTask.
                    RemoteMetadataTask task = new RemoteMetadataTask(listener);

                    runningTask = task;
                    task.execute(new String[]{ item.url });
                }
            }
        }
    }

    /**
     * The share action is shown on the toolbar with its icon when shareOnToolbar is set, and
     * removed otherwise. The refresh action is kept only when a refresh is needed, and a spinner
     * requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnToolbar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        ContentAds.show(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenu != null) {
            SubMenu submenu = shuffleModeMenu.getSubMenu();

            if (submenu != null) {
                int menuItemId =
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                MenuItem menuItem = submenu.findItem(menuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenu != null) {
            SubMenu submenu = repeatModeMenu.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = submenu.findItem(menuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handled cases set handled, so super is skipped; the shuffle cases and the repeat cases
        // with no playlist leave it false, and super also sees them.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null,
                            this, audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so
                // refreshAdapter can return to it.
                saveListPosition();
                expandPlaylist();
                getBroadcastEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                // The service must hold this playlist and have a track; scrolling then goes to the
                // local playlist's current row.
                if (isPlayingCurrentPlaylist() && audioService.hasTrack()) {
                    layoutManager.scrollToPosition(playlist.currentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.share:
                String title = "";

                // The share text is built from the service's track title (unless it is the
                // placeholder), followed by the URL of a shareable item. Without a service track
                // the local current item's label is used, and an empty text falls back to the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getCurrentTitle();

                    if (currentTitle != null && currentTitle.length() > 0 &&
                            currentTitle.equals(getString(R.string.no_track)) == false) {
                        title = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.currentItem();

                    if (currentItem != null && currentItem.isShareable()) {
                        if (title.length() > 0) {
                            title += " ";
                        }

                        title += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.currentIndex() != -1) {
                        title = buildTrackLabel(playlist.currentItem());
                    }
                }

                String chooserTitle = title;

                if (chooserTitle.length() == 0) {
                    String appName = AppUtils.appName(this, defaultColor);

                    chooserTitle = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, chooserTitle);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;
        }

        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot and must be set
     * before the service starts; the intent carries only the file name.
     */
    protected void savePlaylist() {
        Intent intent = new Intent("com.dralerio.marshmellosong.Audio586510.PlaylistManager.action.SAVE",
                null, this, Audio586510_PlaylistManager.class);

        intent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.FILENAME",
                "Audio586510_playlist.json");
        Audio586510_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * After the activity returns from being stopped, an expandable playlist is expanded again if
     * the manager last reported EXPANDED, or loaded from its file (at most one day old) if it
     * reported SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            ContentAds.refresh();

            PlaylistStatus status = Audio586510_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the player and cache services and registers the three receivers, each only if not
     * already done, then refreshes the controls. Until onServiceConnected runs, that refresh uses
     * whatever audioService still holds, possibly the instance from before the last stop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBindRequested == false) {
            serviceBindRequested = true;

            Intent startAudioServiceIntent = new Intent("com.dralerio.marshmellosong.audio.action.START",
                    null, this, AudioService.class);

            // The start intent is only used for binding; BIND_AUTO_CREATE creates the service if
            // it is not running.
            startAudioServiceIntent.putExtra("com.dralerio.marshmellosong.extra.PLAYER_TYPE", 0);
            bindService(startAudioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dralerio.marshmellosong.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.dralerio.marshmellosong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dralerio.marshmellosong.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dralerio.marshmellosong.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dralerio.marshmellosong.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter =
                    new IntentFilter("com.dralerio.marshmellosong.SetRingtoneService.RINGTONE_SET");

            receiverFilter.addAction("com.dralerio.marshmellosong.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter receiverFilter =
                    new IntentFilter("com.dralerio.marshmellosong.Audio586510.PlaylistManager.broadcast.PLAYLIST_LOADED");

            receiverFilter.addAction("com.dralerio.marshmellosong.Audio586510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.dralerio.marshmellosong.Audio586510.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.dralerio.marshmellosong.Audio586510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.dralerio.marshmellosong.Audio586510.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }

        refreshPlaybackControls();
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Updates the playback controls to reflect the state of the current track in the
     * AudioService.
     */
    private void refreshPlaybackControls() {
        // Looked up again on every call, because onStop drops the cached seek bar.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.duration());

                    // An existing title is kept unless it is missing or the no_track placeholder.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int seekPosition = audioService.position();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.duration();

                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress loop; it only keeps running while the
                    // service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on this playlist; the time text
                        // follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another playlist playing, the controls show an idle player:
                // bar disabled at 0, both times 0:00, no_track title and play button visible.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, and unregisters all three receivers. The cached title
     * view and seek bar are dropped so that the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                Audio586510_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBindRequested covers a bind whose connection has not arrived yet; unbinding then
        // too keeps the binding from leaking.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);

            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);

            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callback does not reach a destroyed activity.
        if (runningTask != null) {
            runningTask.cancel(true);
            runningTask = null;
        }

        pendingItem = null;
        audioService = null;
        timeBlinker.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read only while the info dialog is open; otherwise any earlier
        // offset is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_REFRESH_IN_PROGRESS, refreshInProgress);
        outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE,
                playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The saved row comes from this activity's own preferences (getPreferences), not from the
     * shared player preferences; with none saved, the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt(BUNDLE_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none) stored as 0, and, when a playlist exists,
     * its player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(BUNDLE_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFERENCE_TRACK, playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager rejects a saved file older than maxAge; onCreate passes 0 while the info dialog
     * is shown or restored. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dralerio.marshmellosong.Audio586510.PlaylistManager.action.LOAD",
                null, this, Audio586510_PlaylistManager.class);

        intent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.FILENAME",
                "Audio586510_playlist.json");
        intent.putExtra("com.dralerio.marshmellosong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * With no menu item yet, refreshInProgress stays true so that onCreateOptionsMenu starts the
     * spinner later; once it is started, the flag is cleared.
     */
    private void showRefreshAction() {
        refreshInProgress = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            refreshInProgress = false;
        }
    }

    /**
     * Clears the pending flag even when there is no menu item to collapse, so a later menu does
     * not start the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }
}
