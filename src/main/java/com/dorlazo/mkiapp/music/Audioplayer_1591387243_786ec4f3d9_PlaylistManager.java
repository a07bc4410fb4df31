/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each started by an intent carrying one of the ACTION_ strings. Each step records a
 * PlaylistStatus in the status field and in a private shared preference, so the static is...()
 * helpers can report progress to any component. Results go out as local broadcasts that carry the
 * status name, the filename or the playlist id. A successful load or expand publishes its playlist
 * in the static loadedPlaylist, which later expand and save requests read, so a load must succeed
 * before either of them can do anything. A CANCEL intent is handled at once in onStartCommand on
 * the main thread, by flagging the volatile fields that the worker checks after loading or
 * expanding.
 */
package com.dorlazo.mkiapp.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service for loading and saving playlists to internal storage and for expanding a
 * playlist from resource file.
 */
public class Audioplayer_1591387243_786ec4f3d9_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.example.mkiapp.music.Audioplayer_1591387243_786ec4f3d9.PlaylistManager.";
    private static final String CATEGORY = "android.intent.category.DEFAULT";

    /**
     * Name of the preference file; the STATUS key inside it holds the PlaylistStatus constant name
     * written by saveStatus and parsed back by readStatus.
     */
    private static final String SHARED_PREFS = "com.example.mkiapp.music.Audioplayer_1591387243_786ec4f3d9.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.example.mkiapp.music.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when a LOAD intent lacks the max-age extra;
     * createLoadIntent always puts 0, so its intents never fall back to this default.
     */
    private static final long MAX_AGE_MILLIS_DEFAULT = 1000L * 60 * 60 * 24; /* 24 hours */

    /**
     * Static so the published playlist outlives each service instance, which IntentService stops
     * once its queue is empty; written on the worker thread and read through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
     * read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL intent and never reset in this class; the LOAD and EXPAND branches
     * check it.
     */
    private volatile boolean cancelled;

    /**
     * Creates an empty background service for loading and saving playlists to internal storage
     * and for expanding a playlist from a predetermined list of resources.
     */
    public Audioplayer_1591387243_786ec4f3d9_PlaylistManager() {
        super("Audioplayer_1591387243_786ec4f3d9_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 makes loadPlaylist accept
     * the file whatever its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591387243_786ec4f3d9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * @return  The value of the prefix for intent types (i.e. actions)
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code seed the playlist that later EXPAND and SAVE requests will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; otherwise valueOf parses the
     * stored name and throws IllegalArgumentException if it does not match a PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.
                getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS)) {
            final String statusName = sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            retval = PlaylistStatus.valueOf(statusName);
        }
        return retval;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Like its neighbours, this reads the persisted status once, so it reflects the latest
     * setStatus call that was committed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent is delivered, so broadcaster is set before any broadcast
        // is sent.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so the write can finish; a loader that is
        // still pending or running is cancelled.
        if (PlaylistStatus.SAVING != status && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions and records the status of each in a shared
     * preference for UI components to inquire when needed. If a playlist is loaded or expanded
     * successfully then broadcast a message and publish a reference to the playlist for other UI
     * components to retrieve; otherwise broadcast a message.
     * @param intent  Reference to the intent to handle.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even a rejected request
                // passes through this status.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLIS_DEFAULT);

                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING;
                    // if the read is cancelled or fails without throwing, the status stays
                    // LOADING.
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after the load returns. An early return here means a cancelled load
                    // never replaces loadedPlaylist and never sends the loaded broadcast.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(CATEGORY);
                            // AudioService is told first, and loadedPlaylist is replaced before
                            // the broadcast, so receivers that call getLoadedPlaylist get the new
                            // playlist.
                            AudioService.onPlaylistLoaded(playlist);
                            loadedPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(CATEGORY);
                        // The status name tells receivers why nothing was loaded, for example
                        // STALE when the file is older than maxAgeMillis.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist that a load or setLoadedPlaylist has already
                // published.
                final Playlist playlist = getLoadedPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;

                    Playlist newPlaylist = null;

                    /* Extract the list of resources and their associations from the extras parameter
                       in the intent. */
                    int idRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is ignored only for an empty filename. A null filename still
                    // reads the flag, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }


                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resMgr = getResources();
                            if (resMgr != null) {
                                /* Extract the lists of resources and their associations from the
                                   arrays of resource identifiers. */
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = resMgr.getStringArray(idRes);
                                    String[] titles = resMgr.getStringArray(titleRes);
                                    String[] descriptions = resMgr.getStringArray(descriptionRes);
                                    String[] trackTypes = resMgr.getStringArray(trackTypeRes);
                                    // The expander gets only id and name, so the rest of the
                                    // metadata is copied over from the loaded playlist.
                                    expander.description = playlist.description;
                                    expander.genre = playlist.genre;
                                    expander.author = playlist.author;
                                    expander.coverArt = playlist.coverArt;
                                    newPlaylist = expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the null test, so a cancelled expansion
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (newPlaylist != null) {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(CATEGORY);
                                // The expanded playlist replaces loadedPlaylist before the
                                // broadcast, so a later SAVE writes the expanded version.
                                loadedPlaylist = newPlaylist;
                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(playlistExpandedIntent);
                            }
                            if (saveAfterExpanding) {
                                // savePlaylist moves the status from EXPANDED to SAVING and then
                                // to SAVED or ERROR_SAVING, and sends its own broadcast.
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently published; if none is, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread while the worker may be busy with another intent. super
            // still queues the CANCEL intent, which is why the matching branch in onHandleIntent
            // does nothing.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before the file is read, so the time the read takes does not
                // count toward the age.
                long l = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long lt = l - playlistFile.timestamp;
                    // Example: with a max age of 86,400,000 and a timestamp 7,200,000 ms old, lt
                    // is 7,200,000 and the playlist is FRESH. A timestamp in the future makes lt
                    // negative, which gives STALE unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (lt >= 0 && lt <= maxAgeMillis)) {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The writer replaces the field; onDestroy leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The in-memory copy feeds the broadcast extras, and the persisted copy feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String prefKey, PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(CATEGORY);
        // Receivers tell the failure case apart by this status name, such as ERROR_LOADING,
        // CANCELLED_EXPANDING or ERROR_SAVING.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(CATEGORY);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(playlistSavedIntent);
    }

}
