package com.dorlazo.mkiapp.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing a playlist.
 * <p/>
 * <p>Intents can ask the manager to load a playlist from a file, save the current playlist to a
 * file, or expand the current playlist from string array resources. The current playlist is made
 * available to other components of the app through the static {@link #getCurrentPlaylist()}.
 * <p/>
 * <p>Whenever the playlist is loaded, expanded, or saved, a local broadcast is sent. Errors are
 * broadcast too.
 * <p/>
 * <p>The manager also keeps track of its own state (see {@link PlaylistStatus}) in
 * SharedPreferences, so the status can be queried even if the service is not currently running.
 *
 * @see Playlist
 */
public class Audioplayer_1591387473_36a6fb68a6_PlaylistManager extends IntentService {
    /**
     * Shared by the intent actions and the broadcast actions, and returned by getActionPrefix() so
     * receivers can match them. The extra keys use a different prefix, so senders and receivers
     * must use these exact constants.
     */
    private static final String ACTION_PREFIX = "com.dorlazo.mkiapp.music.Audioplayer_1591387473_36a6fb68a6.PlaylistManager.";

    // Name of the SharedPreferences file holding the status.
    private static final String PREFS_NAME = "com.dorlazo.mkiapp.music.Audioplayer_1591387473_36a6fb68a6.PlaylistManager";

    // Intent actions.
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // Intent extras.
    private static final String EXTRA_FILENAME = "com.dorlazo.mkiapp.music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.dorlazo.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dorlazo.mkiapp.music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorlazo.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorlazo.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorlazo.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorlazo.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorlazo.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dorlazo.mkiapp.music.PlaylistManager.extra.STATUS";

    /**
     * Return the action prefix for intent actions handled by this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Preference key under which the status is stored.
     */
    private static final String PREF_KEY_SERVICE_STATUS = "STATUS";

    /**
     * Broadcast actions.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     * The status of this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set when a CANCEL intent arrives; work in progress stops as soon as possible.
     */
    private volatile boolean cancelled;

    // Loader used to read or write a playlist file, and the expander used by EXPAND.
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // The current playlist, if any, shared with other components of the app.
    private static Playlist currentPlaylist;

    // Sends the results to the app's components as local broadcasts.
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1591387473_36a6fb68a6_PlaylistManager() {
        super("Audioplayer_1591387473_36a6fb68a6_PlaylistManager");
    }

    /**
     * Factory method.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service. The max age is set to 0, so files loaded this way
        // are never rejected as stale. An intent without the extra gets the 24-hour default
        // instead.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1591387473_36a6fb68a6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * The latest status of the service, as stored in SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read the last observed status.
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != settings && settings.contains(PREF_KEY_SERVICE_STATUS)) {
            // Only setStatus() writes this key, and it always stores a constant's name(). Renaming
            // a PlaylistStatus constant would make valueOf() throw for a value stored earlier.
            // With no stored value, UNKNOWN is returned.
            status = PlaylistStatus.valueOf(settings.getString(PREF_KEY_SERVICE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The current, most-recently retrieved playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Sets the current playlist (or null).
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the last persisted status, not the running service. The answer holds even
     * when no instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcast methods use this manager, so they rely on onCreate() having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running load unless a save is in progress.
        if (((status != PlaylistStatus.SAVING) && (null != playlistLoader))) {
            // Skipped while SAVING, because savePlaylist() reuses the playlistLoader field for the
            // write.
            if ((playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        // Cancel a running expansion.
        if ((null != playlistExpander) && ((playlistExpander.isRunning() || playlistExpander.isPending()))) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the IntentService worker thread, one intent at a time. CANCEL is acted on
            // earlier in onStartCommand() on another thread, which is why the shared fields are
            // volatile.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Playlists older than this are treated as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60 * 60 * 1000);

                // A null or empty filename reports ERROR_LOADING. A null filename is left out of
                // the error broadcast.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation wins over a successful read. The status becomes CANCELLED_LOADING
                // and no LOADED broadcast is sent, even if loadPlaylist() already marked it FRESH.
                if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) ||
                        (null != playlistExpander && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A stale, missing or unreadable playlist comes back as null.
                if (playlist != null) {
                    // This also makes the loaded playlist the current one.
                    AudioService.onPlaylistLoaded(playlist);
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // The status set by loadPlaylist() (STALE, NOT_FOUND or ERROR_LOADING) goes
                    // out in EXTRA_STATUS.
                    broadcastPlaylistNotLoaded(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read the static field once, so the null check and later uses all see the same
                // playlist.
                final Playlist current = currentPlaylist;
                if (null == current) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = current.id;

                // Each id defaults to 0 when the extra is missing, and getStringArray(0) throws
                // Resources.NotFoundException. Callers must supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename is ruled out here. A null filename still lets a save
                // start, and savePlaylist() then ends it with ERROR_SAVING.
                final boolean shouldSaveAfter = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    if (null != current) {
                        final Resources res = getResources();

                        if (null != res) {
                            // Create a new expander with the current playlist's id and name.
                            playlistExpander = new Playlist.PlaylistExpander(current.id,
                                    current.name);

                            if (null != playlistExpander) {
                                final String[] selectionValues = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Carry the current playlist's metadata over to the expanded one.
                                playlistExpander.description = current.description;
                                playlistExpander.author = current.author;
                                playlistExpander.category = current.category;
                                playlistExpander.genre = current.genre;

                                playlist = playlistExpander.addTracks(selectionValues, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }

                // A cancel during expansion discards the result, even if addTracks() returned a
                // playlist.
                if ((null != playlistExpander) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the pre-expansion playlist. The broadcast below then
                    // replaces currentPlaylist with the expanded one.
                    AudioService.onPlaylistExpanded(current);

                    if (playlist != null) {
                        broadcastPlaylistExpanded(playlist);
                    }

                    // The save comes after the EXPANDED broadcast, so receivers see EXPANDED
                    // before SAVED or ERROR_SAVING.
                    if (shouldSaveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current. A null playlist, or a null or empty filename, ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand().
            }
        }
    }

    /**
     * Loads the playlist from the given file. Returns null if it is stale, missing, could not be
     * read, or loading was stopped.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Stays null unless the file passes the age check and is read.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistFile();

        if (null != playlistLoader) {
            // FileNotFoundException is caught before its superclass IOException. A missing file
            // therefore reports NOT_FOUND rather than ERROR_LOADING.
            try {
                final long startTime = System.currentTimeMillis();

                playlistLoader.read(this, filename);

                // Stop if loading was cancelled or failed.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    return playlist;
                }

                // Example: a start of 100,000,000 and a timestamp of 90,000,000 give 10,000,000
                // ms. That is under the 86,400,000 default, so the file is read. A negative age
                // (timestamp after start) counts as stale whenever a limit is set.
                final long ageMillis = startTime - playlistLoader.timestamp;

                // Only check age if we are given a limit greater than 0.
                if ((maxAgeMillisecs > 0l)
                        && ((ageMillis < 0) || (ageMillis > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Success returns early. Every other path, including rejected arguments, sets ERROR_SAVING and
     * broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field. onDestroy() checks SAVING so it does not cancel this
            // write.
            playlistLoader = new Playlist.PlaylistFile(playlist);

            if (null != playlistLoader) {
                try {
                    playlistLoader.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's broadcasts, and the preference serves readStatus()
        // callers. commit() writes synchronously, so the new value is visible once this returns.
        this.status = status;
        putStatus(PREF_KEY_SERVICE_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the outcome of a save request.
     *
     * @param filename The file the playlist was saved to.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast the outcome of a load request.
     *
     * @param filename The file the playlist was loaded from.
     * @param playlist The loaded playlist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // The playlist must be non-null because its id is read. Sending this also makes it the
        // current playlist.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The loaded playlist becomes the current one.
        currentPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);

        // Include the ID of the loaded playlist.
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include the service status in the intent, so receivers can tell why it was not loaded.
        intent.putExtra(EXTRA_STATUS, status.name());

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast the outcome of an expand request.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The expanded playlist becomes the current one.
        currentPlaylist = playlist;

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Include the service status in the intent, so receivers can tell what went wrong.
        intent.putExtra(EXTRA_STATUS, status.name());

        // Extras are added only when known, so receivers must handle their absence.
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles CANCEL right away, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand() runs when the intent is delivered, ahead of intents still queued for
        // the worker. The flag and states set here reach a load or expansion already in progress.
        // Nothing shown resets cancelled for this instance.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // Stop any running load or expansion.
            this.cancelled = true;

            if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if (null != playlistExpander) playlistExpander.cancel();

            stopSelf();
        }

        // CANCEL is still queued for onHandleIntent(), where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
