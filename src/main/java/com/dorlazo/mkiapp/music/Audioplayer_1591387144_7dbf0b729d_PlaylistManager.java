/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist file and checks its age. EXPAND rebuilds the current playlist with tracks taken
 * from string-array resources. SAVE writes the current playlist to a file. Each outcome goes
 * through updateStatus, which also stores the status in shared preferences so other components can
 * poll it with readStatus and the is* helpers, and each is announced by a local broadcast carrying
 * the status, filename or playlist ID. A CANCEL intent is handled early in onStartCommand on the
 * main thread, where it flags the running work and stops the service.
 */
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

public class Audioplayer_1591387144_7dbf0b729d_PlaylistManager extends IntentService
{

    //region private property declarations
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are shared between the main thread (onStartCommand, onDestroy) and the worker
     * thread (onHandleIntent), so they are volatile and a cancel is seen while work is in
     * progress.
     */
    private volatile PlaylistStatus	status;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a single intent and service instance and is reached by
     * other classes through getCurrentPlaylist and setCurrentPlaylist. EXPAND fails with
     * ERROR_EXPANDING and SAVE fails with ERROR_SAVING while it is null.
     */
    private static Playlist currentPlaylist;
    //endregion private property declarations

    //region public property declarations
    static public final String PLAYLISTMANAGER_ACTION_PREFIX = "com.dorlazo.mkiapp.music.Audioplayer_1591387144_7dbf0b729d.PlaylistManager.";
    /**
     * Name of the private shared-preferences file where updateStatus stores the status under the
     * key STATUS.
     */
    private static final String PLAYLISTMANAGER_PREFERENCES_NAME = "com.dorlazo.mkiapp.music.Audioplayer_1591387144_7dbf0b729d.PlaylistManager";
    private static final String PLAYLISTMANAGER_EXTRA_PREFIX = "com.dorlazo.mkiapp.music.PlaylistManager.";
    //
    public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED     = PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Each outcome is sent with LocalBroadcastManager, so only receivers in this app's process see
     * these actions. ERROR covers bad input, cancellation and failed expand or save, while
     * NOT_LOADED covers a load that ran but produced no playlist.
     */
    public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED      = PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED   = PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLISTMANAGER_BROADCAST_ERROR               = PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.ERROR";
    //
    //endregion public property declarations

    //region Extra keys
    public static final String PLAYLISTMANAGER_ACTION_LOAD   = PLAYLISTMANAGER_ACTION_PREFIX + "action.LOAD";
    /**
     * An intent whose action is none of these four is ignored by onHandleIntent.
     */
    public static final String PLAYLISTMANAGER_ACTION_EXPAND = PLAYLISTMANAGER_ACTION_PREFIX + "action.EXPAND";
    public static final String PLAYLISTMANAGER_ACTION_SAVE   = PLAYLISTMANAGER_ACTION_PREFIX + "action.SAVE";
    public static final String PLAYLISTMANAGER_ACTION_CANCEL = PLAYLISTMANAGER_ACTION_PREFIX + "action.CANCEL";
    public static final String PLAYLISTMANAGER_EXTRA_FILENAME = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.FILENAME";
    public static final String PLAYLISTMANAGER_EXTRA_PLAYLIST_ID = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Maximum age in milliseconds of a saved playlist; a value of 0 or less turns the age check in
     * loadPlaylist off.
     */
    public static final String PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String PLAYLISTMANAGER_EXTRA_STATUS = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.STATUS";
    public static final String PLAYLISTMANAGER_EXTRA_FILES_RES_ID = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String PLAYLISTMANAGER_EXTRA_TITLES_RES_ID = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when FILENAME is the empty string; savePlaylist also rejects a null name.
     */
    public static final String PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLISTMANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    //endregion Extra keys


    //region Constructor
    public Audioplayer_1591387144_7dbf0b729d_PlaylistManager()
    {
        // The name given to the superclass becomes the worker thread's name. Status starts as
        // UNKNOWN in memory only, and nothing is stored until the first updateStatus call.
        super(Audioplayer_1591387144_7dbf0b729d_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }
    //endregion Constructor

    //region Service lifecycle functions
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread and handles intents one after another, so LOAD, EXPAND and
        // SAVE never overlap within this service.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (PLAYLISTMANAGER_ACTION_LOAD.equals(action))
            {
                // The status is stored first so that readStatus reports LOADING while the file is
                // read.
                updateStatus(PlaylistStatus.LOADING);

                // createLoadIntent always sends 0 for the max-age extra, which disables the age
                // check; the one-day default applies only when the extra is absent.
                final String filename       = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
                // default maximum age: one day
                final long   max_age_millis = intent.getLongExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails before any file access, and a null name is left
                // out of the error broadcast.
                if ((filename == null) || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Cancellation is checked before the result. A CANCEL handled in
                    // onStartCommand sets cancelled or marks playlistFile as CANCELLED, and either
                    // one wins over whatever loadPlaylist returned.
                    final Playlist playlist = loadPlaylist(filename, max_age_millis);

                    // broadcast that playlist load has failed
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if ((playlistFile != null) && playlistFile.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // broadcast that playlist has loaded
                        if (playlist != null)
                        {
                            // No status change is made here, because loadPlaylist already stored
                            // FRESH, the only status it sets when it returns a playlist.
                            // AudioService is told and currentPlaylist is replaced before the
                            // broadcast is sent, so receivers see the new playlist.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //
                            AudioService.onPlaylistLoaded(playlist);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                            //
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else // playlist == null
                    {
                        // broadcast that playlist load has failed
                        final Intent broadcastIntent = new Intent();
                        // The status extra tells why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING from loadPlaylist, or still LOADING when the reader
                        // reported failure without throwing.
                        broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (PLAYLISTMANAGER_ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Expansion works on the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist; without one it fails at once with ERROR_EXPANDING and no IDs
                // in the broadcast.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist == null)
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    final String playlistId = sourcePlaylist.id;
                    //
                    final int filesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_FILES_RES_ID, 0);
                    // All four array IDs must name string-array resources; a missing extra
                    // defaults to 0, which is not a valid resource ID.
                    final int titlesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PLAYLISTMANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
                    // Saving after expanding needs the flag and a non-empty filename. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(PLAYLISTMANAGER_EXTRA_SAVE_AFTER_EXPANDING, false));

                    // broadcast that playlist expansion has failed
                    if (cancelled)
                    {
                        // A cancel that arrived before expansion starts ends the intent here,
                        // without building an expander.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander is stored in the field before the build so that
                            // onStartCommand or onDestroy can call cancel() on it while addTracks
                            // runs.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] track_types = resources.getStringArray(trackTypesResId);
                                //
                                playlistExpander.title = sourcePlaylist.title;
                                playlistExpander.subtitle = sourcePlaylist.subtitle;
                                playlistExpander.description = sourcePlaylist.description;
                                // The expander takes the source's title, subtitle, description and
                                // image URL, while the tracks come from the four resource arrays.
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                //
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // broadcast that playlist expansion has failed
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        // A cancel during addTracks or build wins over any playlist they returned.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // notify AudioService that Playlist was expanded
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is called with the source playlist; currentPlaylist
                        // switches to the expanded one just below, before the EXPANDED broadcast
                        // is sent.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        // broadcast that playlist has expanded
                        if (expandedPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLISTMANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs on the same worker thread after the EXPANDED broadcast, so
                        // the status moves on to SAVING and then to SAVED or ERROR_SAVING, each
                        // with its own broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else // if expandedPlaylist == null
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (PLAYLISTMANAGER_ACTION_SAVE.equals(action))
            {
                // SAVE writes whatever currentPlaylist holds; savePlaylist sets SAVING again and
                // reports a null playlist, or a null or empty filename, as ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                final Playlist playlist = getCurrentPlaylist();
                final String filename   = intent.getStringExtra(PLAYLISTMANAGER_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for the worker,
     * so a CANCEL takes effect while another intent is still being handled. The cancel intent is
     * still passed on and queued, but its branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (PLAYLISTMANAGER_ACTION_CANCEL.equals(action))
            {
                // The flag stays set for this service instance, so any LOAD or EXPAND it still
                // handles ends as cancelled.
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Asks the service to stop; onDestroy then cancels any loader or expander that is
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper uses this manager, and the service lifecycle runs onCreate before
        // any intent reaches onStartCommand or onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, playlistFile holds the writer made by savePlaylist, so its
        // state is left alone; otherwise only a pending or running loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()))
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        // An unfinished expander is cancelled whatever the status is.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }
    //endregion Service lifecycle functions

    //region Action functions
    static Intent createLoadIntent(Context context, String filename)
    {
        // Max age 0 disables the staleness check, so any saved file that reads successfully is
        // loaded regardless of its timestamp.
        final Intent intent = new Intent(PLAYLISTMANAGER_ACTION_LOAD, null, context, Audioplayer_1591387144_7dbf0b729d_PlaylistManager.class);
        intent.putExtra(PLAYLISTMANAGER_EXTRA_FILENAME, filename);
        final long max_age_millis = 0L;
        intent.putExtra(PLAYLISTMANAGER_EXTRA_MAX_AGE_MILLISECS, max_age_millis);
        return intent;
    }

    /**
     * Returns a playlist only when the file was read, was neither cancelled nor failed, and is
     * fresh enough. Every other path returns null and leaves a status explaining why, or leaves
     * LOADING when the reader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long max_age_millis)
    {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // The clock is read before the file, so the time spent reading does not count
                // toward the age.
                final long playlistLoadTime = System.currentTimeMillis();
                playlistFile.read(this, filename); // throws FileNotFound, IO
                if (playlistFile.isCancelled())
                    ;
                else if (playlistFile.isFailed())
                    ;
                else
                {
                    // Example: with a max age of 86400000, a file timestamp 1000 ms before the
                    // load time gives ageMs 1000 and the status FRESH. A timestamp 90000000 ms
                    // old, or one later than the load time so that ageMs is negative, gives STALE.
                    final long ageMs = (playlistLoadTime - playlistFile.timestamp);
                    if ((max_age_millis > 0) && ((ageMs < 0) || (ageMs > max_age_millis)))
                        updateStatus(PlaylistStatus.STALE);
                    else
                    {
                        result = playlistFile.createPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status so that receivers can tell it apart from a
                // read error.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
				e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reports its own outcome: SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an
     * ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error;
        // Bad input skips both the write and the SAVING status and goes straight to ERROR_SAVING.
        if ((playlist == null) || (filename == null) || "".equals(filename))
            error = true;
        else
        {
            updateStatus(PlaylistStatus.SAVING);
            //
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
                return;
            try
            {
                playlistFile.write(this, filename);
                error = false;
            }
            catch (IOException e)
            {
				e.printStackTrace();
                error = true;
            }
        }
        if (error)
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
    }

    public static String getActionPrefix()
    {
        return PLAYLISTMANAGER_ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    //endregion Action functions

    //region Broadcast functions

    private void updateStatus(PlaylistStatus value)
    {
        // Every status change is written to shared preferences so that readStatus in other
        // components sees it.
        status = value;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences sharedPreferences = getSharedPreferences(
            PLAYLISTMANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE); // String name, int mode
        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously on the calling thread, so the stored status is
                // current once updateStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1591387144_7dbf0b729d_PlaylistManager.PLAYLISTMANAGER_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1591387144_7dbf0b729d_PlaylistManager.PLAYLISTMANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the status already held in the field, so callers must set it with updateStatus first.
     * A null filename or playlist ID is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1591387144_7dbf0b729d_PlaylistManager.PLAYLISTMANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1591387144_7dbf0b729d_PlaylistManager.PLAYLISTMANAGER_EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Audioplayer_1591387144_7dbf0b729d_PlaylistManager.PLAYLISTMANAGER_EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Audioplayer_1591387144_7dbf0b729d_PlaylistManager.PLAYLISTMANAGER_EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status stored by updateStatus from any context and gives UNKNOWN until one is
     * stored. The stored name must match a PlaylistStatus constant, because valueOf throws for any
     * other.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = cw.getSharedPreferences(
            PLAYLISTMANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE); // String name, int mode
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks see only the last stored status, so finished work leaves values such as FRESH,
     * EXPANDED or SAVED that match none of them.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        final PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        final PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    //endregion Broadcast functions

}
