/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request acts at once from onStartCommand on the main thread. Each request moves a
 * status through setStatus, which keeps it in a volatile field and commits it to
 * SharedPreferences, so the static getters such as isLoading can read it from outside the service.
 * Results go out as local broadcasts carrying the filename, playlist id or status name. A loaded
 * or expanded playlist is stored in the static current-playlist slot before its broadcast, and
 * AudioService is told directly. Expand and save both read that slot, so it must be filled first
 * by a load, an expand or setCurrentPlaylist.
 */
package com.dorlazo.mkiapp.music;

import static com.dorlazo.mkiapp.music.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591387706_9a557d0055_PlaylistManager extends IntentService {

    private static final String ACTION_BASE = "com.exampledev.mkiapp.music.Audioplayer_1591387706_9a557d0055.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.exampledev.mkiapp.music.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.exampledev.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.exampledev.mkiapp.music.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.exampledev.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.exampledev.mkiapp.music.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_BASE = "com.exampledev.mkiapp.music.Audioplayer_1591387706_9a557d0055.PlaylistManager.broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String PREFS_NAME = "com.exampledev.mkiapp.music.Audioplayer_1591387706_9a557d0055.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives this service instance and is shared with every caller of
     * getCurrentPlaylist; it is set only by broadcastLoaded, broadcastExpanded and
     * setCurrentPlaylist.
     */
    private static Playlist sCurrentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by handleCancel on the main thread and read by the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread writes it and onDestroy and broadcastError read it;
     * broadcasts send its name, so it must be set before any broadcast that reports it.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Holds the most recent load or save job so handleCancel and onDestroy, on the main thread,
     * can mark it cancelled while the worker thread runs it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1591387706_9a557d0055_PlaylistManager() {
        super("Audioplayer_1591387706_9a557d0055_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    private static Intent createBaseIntent(Context context,String action) {
        return new Intent(action,null,context,Audioplayer_1591387706_9a557d0055_PlaylistManager.class);
    }

    static Intent createLoadIntent(Context context,String filename) {
        Intent result = createBaseIntent(context,ACTION_LOAD);
        result.putExtra(EXTRA_FILENAME,filename);
        // HOUR_IN_MILLIS * 0 is 0, and loadPlaylist checks age only when the limit is above 0, so
        // loads started from this intent never come back STALE.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.HOUR_IN_MILLIS * 0);
        return result;
    }

    /**
     * Returns a playlist only on the FRESH path; the caller hands it to AudioService unless the
     * load was cancelled. A cancelled, stale, missing or unreadable file returns null, and the
     * caller tells these cases apart by status.
     */
    private Playlist loadPlaylist(String filename,long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            PlaylistStatus newStatus = null;
            try {
                long before = System.currentTimeMillis();
                // After read returns, a job cancelled or failed inside the loader leaves the
                // status at LOADING, and the method returns null without a further status change.
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is measured from the moment before the read. For example, with the
                    // one-day default of 86400000 ms and a file stamped two days earlier, the age
                    // is 172800000, so the result is STALE and null; a negative age, from a
                    // timestamp later than the clock, is also STALE.
                    long playlistAgeMillis = before - loader.timestamp;
                    if (maxAgeMillisecs > 0
                        && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillisecs)) {
                        setStatus(STALE);
                    }
                    else {
                        result = loader.createPlaylist(this);
                        setStatus(FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // The status is only recorded here and set after the try block, so both exception
                // paths share the single setStatus call below.
                newStatus = NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                newStatus = ERROR_LOADING;
            }
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return result;
    }

    /**
     * Reads the last status committed by saveStatus, so it still answers after the service has
     * been destroyed; UNKNOWN if nothing was ever stored. Enum valueOf throws
     * IllegalArgumentException if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand request may
        // also save its result.
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == SAVING || status == EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        sCurrentPlaylist = pl;
    }

    private void savePlaylist(Playlist playlist,String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename,null);
        }
        else {
            // Setting SAVING first also stops onDestroy from marking this loader cancelled while
            // the write is under way.
            setStatus(SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The commit is synchronous, so the stored value is already updated when this returns and
        // any broadcast sent next matches what getStatus reads.
        saveStatus(PREFS_STATUS,status);
    }

    private void saveStatus(String key,PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key,status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here, before the intent is queued, because IntentService runs
            // queued intents one by one on its worker; waiting in that queue would let the running
            // load or expand finish first. The intent is still passed to super, and onHandleIntent
            // ignores it.
            if (ACTION_CANCEL.equals(action)) {
                handleCancel();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone; only a running or pending load, or expansion, is
        // marked cancelled when the service is destroyed.
        if (status != SAVING
            && loader != null
            && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null
            && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void handleCancel() {
        // The flag is checked by cancelled() after a load and before an expansion starts; marking
        // the loader and expander covers jobs already running.
        cancelled = true;
        if (loader != null) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
        stopSelf();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the limit is one day; createLoadIntent always supplies 0,
                // which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename,null);
                }
                else {
                    Playlist newPlaylist = loadPlaylist(filename,maxAgeMillisecs);
                    // cancelled() is checked before the null test, so a cancel reports
                    // CANCELLED_LOADING even when a playlist was read. The remaining null cases go
                    // to broadcastNotLoaded, whose status extra is then STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader reported cancel or failure itself.
                    if (cancelled(newPlaylist)) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if (newPlaylist != null) {
                        AudioService.onPlaylistLoaded(newPlaylist);
                        broadcastLoaded(filename,newPlaylist);
                    }
                    else {
                        broadcastNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    boolean savePlaylist = false;
                    String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, so the save flag is read;
                    // savePlaylist then turns a null name into ERROR_SAVING and an error broadcast
                    // after the expand succeeds. Only an empty name skips saving.
                    if (!"".equals(savedPlaylistFilename)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    }
                    // With the cancel flag already set, no expansion runs and cancelledPlaylist
                    // sets CANCELLED_EXPANDING and reports it, which the next check detects.
                    final Playlist newPlaylist = cancelled ? cancelledPlaylist(playlist) : playlist != null ? expandPlaylist(playlist,filesResId,titlesResId,descriptionsResId,trackTypesResId) : null;
                    if (status == CANCELLED_EXPANDING) {
                        // cancelledPlaylist has already reported the cancel.
                        return;
                    }
                    // Catches a cancel that handleCancel made while the expander was building,
                    // which can still leave a non-null result; the cancel wins over that result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService receives the playlist that was expanded, while
                        // broadcastExpanded makes the newly built one current.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(newPlaylist);
                        // Saving runs after the expanded broadcast, so the status goes from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        if (savePlaylist) {
                            savePlaylist(newPlaylist,savedPlaylistFilename);
                        }
                    }
                    else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
                else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING at once when there is no current
                // playlist or the filename is null or empty.
                setStatus(SAVING);
                Playlist playlist = getCurrentPlaylist();
                String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist,savedPlaylistFilename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastError(String filename,String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is taken from the field, so every caller sets the failing status before
        // calling this; the filename and playlist id are added only when non-null.
        broadcast.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before sending, so a receiver calling
            // getCurrentPlaylist sees the new playlist.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS,status.name());
        broadcast.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastLoaded(String filename,Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME,filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private Playlist cancelledPlaylist(Playlist playlist) {
        setStatus(CANCELLED_EXPANDING);
        broadcastError(null,playlist.id);
        return null;
    }

    private boolean cancelled(Playlist newPlaylist) {
        // True for any of three cancel sources: the service flag, the load job, or the expander,
        // which may be left over from an earlier expand request.
        return cancelled || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled());
    }


    private Playlist expandPlaylist(Playlist playlist,int filesResId,int titlesResId,int descriptionsResId,int trackTypesResId) {
        Playlist result = null;
        Resources res = getResources();
        if (res != null) {
            // The new playlist keeps the old id and name, copies description, album, artist and
            // genre, and takes its tracks from the four string-array resources.
            expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
            if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.description = playlist.description;
                expander.album = playlist.album;
                expander.artist = playlist.artist;
                expander.genre = playlist.genre;
                result = expander.addTracks(files,titles,descriptions,trackTypes).build();
            }
        }
        return result;
    }
}
