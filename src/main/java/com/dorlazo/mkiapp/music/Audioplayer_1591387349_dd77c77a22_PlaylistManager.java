/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every status change goes to the status field and
 * to the SharedPreferences file named NAME under key "STATUS", so the static readers (readStatus,
 * isLoading, isSaving, isExpanding) can check progress from any ContextWrapper. The static
 * currentPlaylist is shared state: loads and expansions replace it, and expand and save read it,
 * so one of those, or setCurrentPlaylist, must run first. Cancellation comes through
 * onStartCommand on the main thread, which flags the running loader or expander while the worker
 * is busy.
 */
package com.dorlazo.mkiapp.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dorlazo.mkiapp.music.Playlist.PlaylistExpander;
import com.dorlazo.mkiapp.music.Playlist.PlaylistFile;
import com.dorlazo.mkiapp.music.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591387349_dd77c77a22_PlaylistManager extends IntentService {
	/**
	 * Prefixes every action and broadcast string and also names the preferences file that holds
	 * the status; getActionPrefix returns it with a trailing dot.
	 */
	private static final String NAME = "com.example.mkiapp.music.Audioplayer_1591387349_dd77c77a22.PlaylistManager";
	/**
	 * Extra keys use this prefix, not NAME, so receivers must build them from EXTRA_NAME.
	 */
	private static final String EXTRA_NAME = "com.example.mkiapp.music.PlaylistManager";
	
	/**
	 * Actions for Intents received by the Service
	 * intent.action
	 */
	public static final String ACTION_LOAD = NAME + ".action.LOAD";
	public static final String ACTION_SAVE = NAME + ".action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = NAME + ".action.EXPAND";
	public static final String ACTION_CANCEL_LOAD = NAME + ".action.CANCEL";
	/**
	 * Actions for Intents broadcast by the Service
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = NAME + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = NAME + ".broadcast.ERROR";
	/**
	 * Extras for broadcast Intents
	 * intent.extra
	 */
	public static final String EXTRA_STATUS = EXTRA_NAME + ".extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_NAME + ".extra.PLAYLIST_ID";
	/**
	 * Extras for Intents received by the Service
	 * intent.extra
	 */
	public static final String EXTRA_FILENAME = EXTRA_NAME + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE = EXTRA_NAME + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANSION = EXTRA_NAME + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES = EXTRA_NAME + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES = EXTRA_NAME + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES = EXTRA_NAME + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES = EXTRA_NAME + ".extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Static, so it outlives each service instance (an IntentService stops once its queue is
	 * empty) and stays readable through the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. Once true it
	 * stays true for this instance, so later load or expand intents on the same instance end as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Holds the in-progress reader or writer so onStartCommand and onDestroy can mark it cancelled
	 * from another thread.
	 */
	private volatile PlaylistFile storage;
	private volatile PlaylistExpander builder;
		
	/**
	 * A max age of 0 means no age limit in loadPlaylist. Without this extra onHandleIntent falls
	 * back to one day.
	 */
	static Intent createLoadIntent(Context parentContext, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, parentContext, Audioplayer_1591387349_dd77c77a22_PlaylistManager.class);		
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}

	/**
	 * Returns null when the read was cancelled, failed, stale, missing or hit an IOException.
	 * Example: maxAgeMillis 86,400,000 and a file stamped two hours ago give ageMillis 7,200,000,
	 * which is within the limit, so the playlist is built and the status becomes FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		PlaylistFile plf = new PlaylistFile();
		Playlist pl = null;
		if (plf != null) {
			storage = plf;
			PlaylistStatus failStatus;
			try {
				// The time is taken before reading, so the read's own duration does not count
				// toward the age.
				long nowMillis = System.currentTimeMillis();
				storage.read(this, filename);
				// On a cancelled or failed read no status is set here, so it stays at LOADING from
				// onHandleIntent.
				if (!storage.isCancelled() && !storage.isFailed()) {
					// the loader was not cancelled and something got read
					long ageMillis = nowMillis - storage.timestamp;
					// A positive limit also rejects a negative age, such as a timestamp later than
					// now, and the status becomes STALE.
					if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
						// the file is not too old
						pl = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else setStatus(PlaylistStatus.STALE);
				}
				// Returning inside the try skips the failStatus update, which only the catch
				// blocks reach.
				return pl;
			}
			catch (FileNotFoundException e) { failStatus = PlaylistStatus.NOT_FOUND; }
			catch (IOException e) { 
				e.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING; 
			}
			setStatus(failStatus);
		}
		return pl;
	}

	/**
	 * Gives UNKNOWN when the key is absent. Enum.valueOf needs the stored string to be an exact
	 * constant name, which setStatus guarantees.
	 */
	static PlaylistStatus readStatus(ContextWrapper auxFilesManager) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref =  
			auxFilesManager.getSharedPreferences(NAME, MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;		
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename reports ERROR_SAVING at once, and a null filename adds no
		// filename extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Setting SAVING before the write makes onDestroy leave storage alone, so a write in
		// progress is not cancelled.
		setStatus(PlaylistStatus.SAVING);
		storage = new PlaylistFile(playlist);
		if (storage == null) { 
			return;
		}
		try {
			storage.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e) { 
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING); 
			broadcastError(filename, null);
		}		
	}

	/**
	 * Each change goes to prefs at once, and broadcastError reads the field, so callers set the
	 * status before broadcasting.
	 */
	private void setStatus(PlaylistStatus st) { 
		status = st;
		saveStatusPref("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_PLAYLIST_SAVED);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(reply);		
	}

	private void saveStatusPref(String key, PlaylistStatus status) 
	{
		SharedPreferences pref =  getSharedPreferences(NAME, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor ed = pref.edit();
			if (ed != null) { 
				ed.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after sees the new value.
				ed.commit();
			}
		}		
	}

	private void broadcastError(String filename, String playlistId) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) reply.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(reply);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading and as saving in the two checks below, since an expansion may
	 * end with a save.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus st = readStatus(contextWrapper);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus st = readStatus(contextWrapper);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}
	
	public Audioplayer_1591387349_dd77c77a22_PlaylistManager() {
		super("Audioplayer_1591387349_dd77c77a22_PlaylistManager");
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast below can rely on
		// broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// During SAVING the writer is not cancelled, so a save finishes even while the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
			storage.state = LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the default is 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 1000L * 60L * 60L * 24L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING through BROADCAST_ERROR and never NOT_LOADED.
				if (cancelled || storage != null && storage.isCancelled() || builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist == null) {
					// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING after a failed read.
					Intent reply = new Intent();
					reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					reply.putExtra(EXTRA_STATUS, status.name());
					reply.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(reply);
				}
				else {
					// AudioService gets the playlist before broadcastLoaded makes it the current
					// playlist.
					AudioService.onPlaylistLoaded(playlist);
					broadcastLoaded(playlist, filename);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist the job ends in the ERROR_EXPANDING branch below.
				playlist = Audioplayer_1591387349_dd77c77a22_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				Playlist expanded = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each of the four array resource ids must be supplied; 0 is what an absent
					// extra yields.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylist = false;
					// A null filename still passes this check, and savePlaylist then rejects it
					// with ERROR_SAVING.
					if ( ! "".equals(filename)) {
						savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist == null) {}
					else {
						final Resources res = getResources();
						if (res != null) {
							builder = new PlaylistExpander(playlist.id, playlist.name);						
							if (builder != null) {
								final String filenames[] = res.getStringArray(filesId);
								final String titles[] = res.getStringArray(titlesId);
								final String descriptions[] = res.getStringArray(descriptionsId);
								final String trackTypes[] = res.getStringArray(trackTypesId);
							
								// Id and name go to the constructor and the other metadata is
								// copied, so the expanded playlist keeps the original's identity.
								builder.author = playlist.author;
								builder.version = playlist.version;
								builder.description = playlist.description;
								builder.created = playlist.created;
								
								expanded = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder wins over any result, so a partly built playlist is
					// never reported.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist; broadcastExpanded then
						// makes the expanded one current.
						AudioService.onPlaylistExpanded(playlist);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						broadcastExpanded(expanded);
					}
					// The save comes after the expanded broadcast, so the status goes EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					if (savePlaylist) {
						savePlaylist(expanded, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;				
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = Audioplayer_1591387349_dd77c77a22_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL_LOAD.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so this takes
			// effect while a job is still running. The intent is still passed on and later reaches
			// the empty branch in onHandleIntent.
			if (ACTION_CANCEL_LOAD.equals(action)) {
				cancelled = true;				
				if (storage != null) storage.state = LoaderState.CANCELLED;
				if (builder != null) builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastExpanded(
		Playlist expanded
	) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is replaced before its id is read, so the id sent is the expanded
		// playlist's.
		currentPlaylist = expanded;
		reply.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
		broadcaster.sendBroadcast(reply);		
	}
	
	private void broadcastLoaded(Playlist playlist, final String filename) 
	{
		Intent reply = new Intent();
		reply.setAction(BROADCAST_PLAYLIST_LOADED);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The loaded playlist becomes current here, after AudioService has been told.
		currentPlaylist = playlist;
		reply.putExtra(EXTRA_FILENAME, filename);
		reply.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
		broadcaster.sendBroadcast(reply);		
	}

}
