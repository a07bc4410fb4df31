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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1591387433_2d15adccb7_PlaylistManager extends IntentService
{
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * setStatus also copies it to SharedPreferences so the static getters can read it without this
     * instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance. LOAD and EXPAND replace it, and SAVE and
     * EXPAND read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand, on the main thread, cancels this while onHandleIntent uses
     * it on the worker thread.
     */
    private volatile Playlist.PlaylistFile storage; // Handles playlist operations involving files
    private volatile Playlist.PlaylistExpander expander; // Handles playlist expansion
    /**
     * Only set to true, on CANCEL, and nothing here resets it. Every later LOAD or EXPAND handled
     * by this instance therefore reports as cancelled.
     */
    private volatile boolean cancelled;

    public Audioplayer_1591387433_2d15adccb7_PlaylistManager()
    {
        super("Audioplayer_1591387433_2d15adccb7_PlaylistManager");
    }


    //*** Static utility methods

    public static String getActionPrefix()
    {
        return "com.example.mkiapp.music.Audioplayer_1591387433_2d15adccb7.PlaylistManager.";
    }

    /**
     * The action string must match the LOAD test in onHandleIntent, or the intent is silently
     * ignored.
     */
    static Intent createLoadIntent(Context appContext, String filename)
    {
        // Create an intent to start the service associated with the playlist app
        Intent intent = new Intent("com.example.mkiapp.music.Audioplayer_1591387433_2d15adccb7.PlaylistManager.action.LOAD",
                null, appContext, Audioplayer_1591387433_2d15adccb7_PlaylistManager.class);
        // Add parameters specifying the (short) name of a file where the playlist is saved, and the maximum age in milliseconds for deciding if the saved playlist is too stale.
        // NOTE: max age for saved playlist file set to zero = infinite.
        intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        // Return the resulting intent
        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so this reflects the last status any instance wrote, even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status != null && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING))
            loadingOrExpanding = true;
        return loadingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        boolean savingOrExpanding = false;
        PlaylistStatus status = getStatus(contextWrapper);
        if (status != null && (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING))
            savingOrExpanding = true;
        return savingOrExpanding;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. The file name and the "STATUS" key must
     * match those written by setStatus and putStatusPreference.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.mkiapp.music.Audioplayer_1591387433_2d15adccb7.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }


    //*** Public instance methods

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this field, so nothing may broadcast before onCreate has
        // run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored and no status is written.
        if (intent != null)
        {
            final String action = intent.getAction();
            String filename;
            Playlist playlist;
            long maxAgeMillisecs;

            if ("com.example.mkiapp.music.Audioplayer_1591387433_2d15adccb7.PlaylistManager.action.LOAD".equals(action))
            {
                // Written first so isLoadingOrExpanding is true for the whole load, including the
                // file read.
                setStatus(PlaylistStatus.LOADING);

                // Get filename and maximum age of saved playlist (defaults to one day)
                filename = intent.getStringExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms (24 * 60 * 60 * 1000) applies only when the extra is
                // absent. createLoadIntent always passes 0.
                maxAgeMillisecs = intent.getLongExtra("com.example.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // Load the playlist
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so a playlist read just
                    // before a CANCEL is dropped and currentPlaylist is left unchanged. The
                    // expander may be one left over from an earlier EXPAND on this instance.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // Handle the case when a CANCEL intent has been received while LOADING or EXPANDING
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.mkiapp.music.Audioplayer_1591387433_2d15adccb7.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers that call getCurrentPlaylist
                            // see the new playlist. AudioService is notified first, and only
                            // for a load that was not cancelled.
                            AudioService.onPlaylistLoaded(playlist);
                            setCurrentPlaylist(playlist);

                            // Add parameters associated with the playlist
                            broadcastIntent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            // Broadcast that playlist has been loaded
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Broadcast that loading was unsuccessful
                        Intent broadcastIntent = new Intent();
                        // The STATUS extra carries whatever loadPlaylist left behind, such as
                        // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        broadcastIntent.setAction("com.example.mkiapp.music.Audioplayer_1591387433_2d15adccb7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Add parameters associated with the status of the operation
                        broadcastIntent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", filename);

                        // Broadcast that the saved playlist was not loaded
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Filename could not be determined - send error broadcast
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename may be null here; broadcastError then leaves out the FILENAME
                    // extra.
                    broadcastError(filename, null);
                }
            }
            else if ("com.example.mkiapp.music.Audioplayer_1591387433_2d15adccb7.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                int playListFilesResource, playListTitlesResource, playListDescriptionsResource;
                int playListTrackTypesResource;
                String[] playListFileNames, playListTitles, playListDescriptions, playListTrackTypes;
                String playlistId;
                Resources appResources;
                boolean saveAfterExpanding;
                // Read the static once, so the whole expansion works from the same playlist even
                // if setCurrentPlaylist is called meanwhile.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null)
                {
                    playlistId = sourcePlaylist.id;

                    // Create playlist from string resources
                    playListFilesResource = intent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.FILES_RES_ID", 0);
                    playListTitlesResource = intent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID", 0);
                    playListDescriptionsResource = intent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    playListTrackTypesResource = intent.getIntExtra("com.example.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a null filename still sets this flag.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.example.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before any resources are read, so a CANCEL received earlier skips
                    // the expansion work.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);

                        playlist = null;
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        appResources = getResources();
                        if (appResources != null)
                        {
                            // Stored in the field before the work starts, so onStartCommand and
                            // onDestroy can cancel it while addTracks and build run.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null)
                            {
                                playListFileNames = appResources.getStringArray(playListFilesResource);
                                playListTitles = appResources.getStringArray(playListTitlesResource);
                                playListDescriptions = appResources.getStringArray(playListDescriptionsResource);
                                playListTrackTypes = appResources.getStringArray(playListTrackTypesResource);
                                expander.folderPath = sourcePlaylist.folderPath;
                                expander.extension = sourcePlaylist.extension;
                                expander.displayName = sourcePlaylist.displayName;
                                expander.mimeType = sourcePlaylist.mimeType;

                                playlist = expander.addTracks(playListFileNames, playListTitles, playListDescriptions,
                                                              playListTrackTypes).build();
                            }
                            else
                                // The playlist could not be generated from the resources
                                playlist = null;
                        }
                        else
                            // The playlist could not be generated from the resources
                            playlist = null;
                    }
                    else
                    {
                        // The playlist could not be generated from the resources
                        playlist = null;
                    }

                    // An expander cancellation overrides a built playlist. The result is dropped
                    // and currentPlaylist keeps the source playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // AudioService receives the source playlist, and does so before
                        // setCurrentPlaylist replaces it with the expanded one.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null)
                        {
                            // Broadcast that the playlist has been expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.mkiapp.music.Audioplayer_1591387433_2d15adccb7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);

                            // Add parameters associated with the playlist
                            broadcastIntent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Check, if requested, if playlist is to be saved
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.example.mkiapp.music.Audioplayer_1591387433_2d15adccb7.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again. A null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.example.mkiapp.music.Audioplayer_1591387433_2d15adccb7.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy()
    {
        // Stop the storage task if the playlist is not currently being saved
        if (status != PlaylistStatus.SAVING)
        {
            // While the status is SAVING, the storage task is left running so the file write can
            // finish.
            if (storage != null && (storage.isPending() || storage.isRunning()))
                // Change the loader state to ensure storage task is stopped
                storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        // Unlike storage, an expansion is stopped whatever the current status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            // The expansion task has started -- force it to stop
            expander.cancel();
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent is queued. A CANCEL can therefore reach
        // tasks still running in onHandleIntent, rather than waiting until they finish.
        String action = null;
        if (intent != null)
            action = intent.getAction();

        if ("com.example.mkiapp.music.Audioplayer_1591387433_2d15adccb7.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancel loading or expanding tasks as soon as possible
            cancelled = true;
            if (storage != null)
                // Change the loader state to ensure storage task is stopped
                storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            if (expander != null)
                // Force the expansion task to stop
                expander.cancel();
            // Terminate this service
            stopSelf();
        }

        // The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


    //*** Private instance methods

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Returns null when the file is stale, missing, unreadable, failed or cancelled. The
        // status written here says which.
        Playlist playlist = null;

        // Create storage task and get playlist
        storage = new Playlist.PlaylistFile();
        // storage is assigned to the field before load so a CANCEL can reach the running task.
        if (storage != null)
        {
            try
            {
                // Taken before the load, so time spent loading does not add to the age.
                long currentMillisecs = System.currentTimeMillis();
                // Run the storage task
                storage.read(this, filename);
                if (!storage.isCancelled() && !storage.isFailed())
                {
                    // Example: now = 100,000,000 and timestamp = 10,000,000 gives an age of
                    // 90,000,000. With a max age of 86,400,000 that is STALE; with a max age of 0
                    // the playlist is read anyway.
                    long ageMillisecs = currentMillisecs - storage.timestamp;
                    // A negative age (file newer than the current time) also counts as stale
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                    {
                        // Saved playlist is out of date
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Saved playlist is current -- just load it
                        playlist = storage.createPlaylist(this);
                        // Set only after createPlaylist returns. If createPlaylist throws IOException,
                        // the status becomes ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the IOException catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename gives ERROR_SAVING without touching storage.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Run the storage task
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loading task in the field. onDestroy leaves it alone while the status
            // is SAVING.
            storage = new Playlist.PlaylistFile(playlist);

            if (storage != null)
            {
                try
                {
                    storage.write(this, filename);
                    // SAVED is written only when save returns without an exception.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the STATUS extra of broadcasts, and the preference feeds the static getters.
     * Both must stay in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Update preferences file with status
        putStatusPreference("STATUS", status);
    }

    private void putStatusPreference(String name, PlaylistStatus status)
    {
        // Get the SharedPreferences object for storing shared user preferences
        SharedPreferences preferences =
            this.getSharedPreferences("com.example.mkiapp.music.Audioplayer_1591387433_2d15adccb7.PlaylistManager", MODE_PRIVATE);
        if (preferences != null)
        {
            // Get the SharedPreferences editor to insert a key-value pair in the preferences file
            SharedPreferences.Editor editor = preferences.edit();
            // commit() writes synchronously and returns after the value is stored, so the status
            // is persisted before any broadcast that follows.
            if (editor != null)
            {
                // Insert the key-value pair in the SharedPreferences object
                editor.putString(name, status.name());
                // Save the SharedPreferences data
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        // Broadcast that the playlist has been saved
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.mkiapp.music.Audioplayer_1591387433_2d15adccb7.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add parameters associated with the playlist
        broadcastIntent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", filename);

        // Broadcast the results
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The STATUS extra comes from the field, so callers must call setStatus first, as every call
     * here does. Null arguments are left out of the extras.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast playlist error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.mkiapp.music.Audioplayer_1591387433_2d15adccb7.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add parameters associated with the error
        broadcastIntent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.STATUS", status.name());
        // Add filename and playlist id to any error broadcasts related to loading and saving
        if (filename != null)
            broadcastIntent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.example.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        // Broadcast the results
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
