/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches by action: a load
 * reads a playlist file and may reject it as stale, an expand builds a new playlist from the
 * current one plus tracks from string-array resources and can then save it, and a save writes the
 * current playlist. The result is kept in the static currentPlaylist, which static accessors share
 * with other components. Each status change is held in a volatile field and also persisted to
 * shared preferences so the static query helpers can read it from any context. Cancel requests act
 * at once in onStartCommand by flagging the running loader or expander.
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

public class PlaylistManager extends IntentService {
   /**
    * Holds either the reader of the last load or the writer of the last save; volatile because
    * onStartCommand and onDestroy on the main thread mark it cancelled while the worker thread
    * uses it.
    */
   private volatile Playlist.PlaylistFile loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set by a cancel request and reset only when a new service instance is created, so later load
    * or expand requests handled by this instance are reported as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * In-memory copy of the last status, read by broadcastError and the NOT_LOADED broadcast;
    * setStatus keeps it in step with the stored preference.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so it outlives each service instance while the process lives; the expand and save
    * actions work on it and the static accessors expose it.
    */
   private static Playlist currentPlaylist;
   public final static String ACTION_LOAD;
   public final static String ACTION_EXPAND;
   public final static String ACTION_SAVE;
   public final static String ACTION_CANCEL;
   public final static String BROADCAST_PREFIX;
   public final static String BROADCAST_ERROR;
   public final static String BROADCAST_PLAYLIST_LOADED;
   public final static String BROADCAST_PLAYLIST_NOT_LOADED;
   public final static String BROADCAST_PLAYLIST_EXPANDED;
   public final static String BROADCAST_PLAYLIST_SAVED;
   public final static String EXTRA_FILENAME;
   public final static String EXTRA_PLAYLIST_ID;
   public final static String EXTRA_STATUS;
   public final static String EXTRA_FILES_RES_ID;
   public final static String EXTRA_TITLES_RES_ID;
   public final static String EXTRA_DESCRIPTIONS_RES_ID;
   public final static String EXTRA_TRACK_TYPES_RES_ID;
   public final static String EXTRA_SAVE_AFTER_EXPANDING;
   public final static String EXTRA_MAX_AGE_MILLISECS;
   private final static String PREFERENCES_NAME;
   private final static String PREFERENCE_STATUS;

   /**
    * The name passed to super names the worker thread; status starts as UNKNOWN but is not
    * persisted until the first setStatus call.
    */
   public PlaylistManager() {
      super("Audioplayer_1591387761_c7c9bdfd55_PlaylistManager");
      status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Builds an explicit load request for this service; a max age of 0 turns off the staleness
    * check in loadPlaylist, whereas an intent without this extra gets the one-day default.
    */
   static Intent createLoadIntent(Context ctx, String filename) {
      Intent i = new Intent(PlaylistManager.ACTION_LOAD, null, ctx, PlaylistManager.class);
      i.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
      i.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
      return i;
   }

   /**
    * Returns the parsed playlist, or null when the read was cancelled or failed, or the file is
    * stale, missing or unreadable; every null case except cancel and failure sets a matching
    * status first.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist result = null;
      PlaylistStatus status = null;
      loader = new Playlist.PlaylistFile();
      if (loader != null) {
         try {
            // The time is taken before reading, so age is measured from the start of the read.
            // Example: maxAge 86400000 and a timestamp 90000000 ms before now gives age 90000000 >
            // maxAge, so STALE; a timestamp later than now gives a negative age, also STALE.
            long now = System.currentTimeMillis();
            loader.read(this, filename);
            // Returns without changing status, which leaves LOADING in place for onHandleIntent to
            // act on.
            if (loader.isCancelled() || loader.isFailed()) {
               return result;
            }
            long age = now - loader.timestamp;
            if (maxAgeMillisecs > 0 &&
                  (age < 0 || age > maxAgeMillisecs)) {
               setStatus(PlaylistStatus.STALE);
               return result;
            }
            result = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            return result;
         } catch (FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
         }
         // Both catch blocks only record a status, so this single setStatus applies whichever one
         // was chosen.
         if (status != null) {
            setStatus(status);
         }
      }
      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is left running so its file write is not marked cancelled; any other
      // pending or running load is flagged CANCELLED. The expander is cancelled whatever the
      // status.
      if (status != null &&
            status != PlaylistStatus.SAVING) {
         if (loader != null &&
               (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
         }
      }
      if (expander != null) {
         if (expander.isRunning() || expander.isPending()) {
            expander.cancel();
         }
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent workIntent) {
      if (workIntent != null) {
         final String action = workIntent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            // Without this extra the maximum age defaults to 86400000 ms, which is one day.
            long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               // Cancellation is checked after the load returns, so a cancel that arrives mid-read
               // wins even when a playlist was still produced.
               if (cancelled || loader != null && loader.isCancelled() ||
                     expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  // Broadcast
                  broadcastError(filename, null);
               } else if (playlist != null) {
                  // Broadcast
                  if (playlist != null) {
                     Intent i = new Intent();
                     i.setAction(BROADCAST_PLAYLIST_LOADED);
                     i.addCategory(Intent.CATEGORY_DEFAULT);

                     // Store playlist
                     AudioService.onPlaylistLoaded(playlist);
                     // Stored before the broadcast is sent, so receivers calling
                     // getCurrentPlaylist already see the new playlist.
                     currentPlaylist = playlist;
                     i.putExtra(EXTRA_FILENAME, filename);
                     i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(i);
                  }
               } else {
                  Intent i = new Intent();
                  i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status extra carries whatever loadPlaylist last set: STALE, NOT_FOUND or
                  // ERROR_LOADING, or still LOADING when the loader reported failure.
                  i.putExtra(EXTRA_STATUS, status.name());
                  i.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(i);
               }
            } else {
               // A null or empty filename fails at once without creating a loader.
               setStatus(PlaylistStatus.ERROR_LOADING);
               // Broadcast
               broadcastError(filename, null);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist newPlaylist = null;
            // Expansion always starts from the static current playlist; with none loaded it ends
            // in ERROR_EXPANDING and a broadcast with neither filename nor id.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
               final String playlistId = playlist.id;
               // Each of the four resource ids defaults to 0, which names no resource, so
               // getStringArray throws unless the caller supplies all of them.
               final int filesRes = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesRes = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsRes = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesRes = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
               // Saving after expansion needs both the flag and a non-empty filename; savePlaylist
               // repeats the null and empty checks and reports ERROR_SAVING if they fail.
               final boolean save = !"".equals(filename) &&
                     workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  // Broadcast
                  broadcastError(null, playlist.id);
                  return;
               } else if (playlist != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                     if (expander != null) {
                        String[] files = resources.getStringArray(filesRes);
                        String[] titles = resources.getStringArray(titlesRes);
                        String[] descriptions = resources.getStringArray(descriptionsRes);
                        String[] trackTypes = resources.getStringArray(trackTypesRes);
                        // The expander copies these settings from the source playlist so the built
                        // playlist keeps them.
                        expander.loadCutoffTimestamp = playlist.loadCutoffTimestamp;
                        expander.isTest = playlist.isTest;
                        expander.timeZoneId = playlist.timeZoneId;
                        expander.isDebug = playlist.isDebug;
                        newPlaylist = expander
                              .addTracks(files, titles, descriptions, trackTypes)
                              .build();
                     }
                  }
               }
               // A cancel that reaches the expander during addTracks or build is reported as
               // cancelled even if a playlist was built.
               if (expander != null && expander.isCancelled()){
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  // Broadcast
                  broadcastError(null, playlistId);
               } else if (newPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the playlist from before expansion; currentPlaylist is
                  // replaced with the new one only afterwards.
                  AudioService.onPlaylistExpanded(playlist);
                  if (newPlaylist != null) {
                     Intent i = new Intent();
                     i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     i.addCategory(Intent.CATEGORY_DEFAULT);

                     // Store new playlist
                     currentPlaylist = newPlaylist;
                     i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     broadcastManager.sendBroadcast(i);
                  }
                  if (save) {
                     // Runs after the expanded broadcast, so receivers learn of the new playlist
                     // before its file is written; the save then sends its own SAVED or ERROR
                     // broadcast.
                     savePlaylist(newPlaylist, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  // Broadcast
                  broadcastError(null, playlistId);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               // Broadcast
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            // Saves the static current playlist; with none loaded or no filename, savePlaylist
            // ends in ERROR_SAVING.
            savePlaylist(playlist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Replaces loader with a writer for the given playlist, so a later cancel or onDestroy targets
    * this write, though onDestroy skips it while the status is SAVING. An invalid argument or an
    * IOException falls through to ERROR_SAVING and an error broadcast carrying the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistFile(playlist);
         if (loader == null) {
            return;
         }
         try {
            final String filePath = filename;
            loader.write(this, filePath);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      // Broadcast
      broadcastError(filename, null);
   }

   /**
    * The field is updated and persisted before any broadcast is sent, so the status extra always
    * matches the outcome being reported.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      saveStatus(PREFERENCE_STATUS, status);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent i = new Intent();
      i.setAction(BROADCAST_PLAYLIST_SAVED);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(i);
   }

   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so a getStatus call from another component after this
            // returns sees the new value.
            editor.commit();
         }
      }
   }

   /**
    * Carries the current status name plus the filename or playlist id when known; callers pass
    * null to leave either out.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent i = new Intent();
      i.setAction(BROADCAST_ERROR);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         i.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(i);
   }

   /**
    * Reads the persisted status rather than the field, so it works without a running service;
    * before any status has been stored it returns UNKNOWN.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
         result = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return result;
   }

   /**
    * Every broadcast action begins with this prefix, so a receiver can filter by it.
    */
   public static String getActionPrefix() {
      return BROADCAST_PREFIX + ".";
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * These helpers compare only the last persisted status, which stays in place until the next
    * setStatus call from any instance.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return  status == PlaylistStatus.LOADING ||
              status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if ("com.dorlazo.mkiapp.music.Audioplayer_1591387761_c7c9bdfd55.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   static {
      // The action and broadcast strings share one namespace, while the extras use a separate
      // package-based one.
      ACTION_LOAD = "com.dorlazo.mkiapp.music.Audioplayer_1591387761_c7c9bdfd55.PlaylistManager.action.LOAD";
      ACTION_EXPAND = "com.dorlazo.mkiapp.music.Audioplayer_1591387761_c7c9bdfd55.PlaylistManager.action.EXPAND";
      ACTION_SAVE = "com.dorlazo.mkiapp.music.Audioplayer_1591387761_c7c9bdfd55.PlaylistManager.action.SAVE";
      ACTION_CANCEL = "com.dorlazo.mkiapp.music.Audioplayer_1591387761_c7c9bdfd55.PlaylistManager.action.CANCEL";
      BROADCAST_PREFIX = "com.dorlazo.mkiapp.music.Audioplayer_1591387761_c7c9bdfd55.PlaylistManager";
      BROADCAST_ERROR = BROADCAST_PREFIX + ".broadcast.ERROR";
      BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_LOADED";
      BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
      BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
      BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_SAVED";
      EXTRA_FILENAME = "com.dorlazo.mkiapp.music.PlaylistManager.extra.FILENAME";
      EXTRA_PLAYLIST_ID = "com.dorlazo.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID";
      EXTRA_STATUS = "com.dorlazo.mkiapp.music.PlaylistManager.extra.STATUS";
      EXTRA_FILES_RES_ID = "com.dorlazo.mkiapp.music.PlaylistManager.extra.FILES_RES_ID";
      EXTRA_TITLES_RES_ID = "com.dorlazo.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID";
      EXTRA_DESCRIPTIONS_RES_ID = "com.dorlazo.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
      EXTRA_TRACK_TYPES_RES_ID = "com.dorlazo.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
      EXTRA_SAVE_AFTER_EXPANDING = "com.dorlazo.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
      EXTRA_MAX_AGE_MILLISECS = "com.dorlazo.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS";
      // The preferences file used by saveStatus and getStatus takes the broadcast prefix as its
      // name.
      PREFERENCES_NAME = BROADCAST_PREFIX;
      PREFERENCE_STATUS = "STATUS";
   }
}
