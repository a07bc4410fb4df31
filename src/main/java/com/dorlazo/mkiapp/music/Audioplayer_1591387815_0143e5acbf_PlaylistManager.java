/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, picking the job
 * from the intent action and reporting each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * readStatus helpers can check progress from other components. The current playlist is kept in a
 * static field: the loaded and expanded broadcasts set it, and the EXPAND and SAVE actions read
 * it, so one of those must come before them. CANCEL is caught in onStartCommand on the main
 * thread, which sets flags that the worker checks once a load or expansion returns.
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

public class Audioplayer_1591387815_0143e5acbf_PlaylistManager extends IntentService {

	/**
	 * Name of the preferences file written by saveStatus and read by the static readStatus; both
	 * must use the same name or the reported status stays UNKNOWN.
	 */
	private static final String SHARED_PREFS_NAME = "com.sampleartist.mkiapp.music.Audioplayer_1591387815_0143e5acbf.PlaylistManager";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * cancelled while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	// The status is also persisted in shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Cancellation flag
	private volatile boolean cancelled;

	// Holds the current playlist
	private static Playlist currentPlaylist;

	/**
	 * Reads the persisted status of the current playlist
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// With no stored STATUS key the result stays UNKNOWN; a stored string that is not a
		// constant name makes Enum.valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return "com.sampleartist.mkiapp.music.Audioplayer_1591387815_0143e5acbf.PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.sampleartist.mkiapp.music.Audioplayer_1591387815_0143e5acbf.PlaylistManager.action.LOAD",
				null, context, Audioplayer_1591387815_0143e5acbf_PlaylistManager.class);
		intent.putExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, which only runs when
		// maxAgeMillis > 0; an intent without this extra gets the one-day default instead.
		intent.putExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1591387815_0143e5acbf_PlaylistManager() {
		super("Audioplayer_1591387815_0143e5acbf_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader's state is left alone, so only a pending or running read is
		// marked cancelled on shutdown.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename fails at once with ERROR_SAVING; the error broadcast then has
		// no playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			// The status is set before broadcasting, so a receiver calling readStatus already sees
			// SAVED; the broadcast itself carries only the filename.
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here and not in onHandleIntent because intents are handled one at
			// a time, so a queued CANCEL would only be seen after the running job had finished.
			if ("com.sampleartist.mkiapp.music.Audioplayer_1591387815_0143e5acbf.PlaylistManager.action.CANCEL".equals(action)) {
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
		// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.sampleartist.mkiapp.music.Audioplayer_1591387815_0143e5acbf.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked only after the read returns; any one of the three flags
				// sends CANCELLED_LOADING instead of a result.
				if (cancelled || ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null playlist covers stale, missing and unreadable files; the not-loaded
				// broadcast sends whatever status loadPlaylist left, which is still LOADING after
				// a failed read because that path sets none.
				if (playlist != null) {
					// AudioService is told first; currentPlaylist is replaced only inside
					// broadcastPlaylistLoaded.
					AudioService.onPlaylistLoaded(playlist);
					broadcastPlaylistLoaded(playlist, filename);
				}
				else {
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if ("com.sampleartist.mkiapp.music.Audioplayer_1591387815_0143e5acbf.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the static playlist, so the whole expansion works on one object
				// even if the field changes.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;

				int trackFilesResId = intent.getIntExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.FILENAME");
				boolean saveAfter = false;
				// A null filename passes this test, because "".equals(null) is false, so a
				// requested save still runs and savePlaylist reports ERROR_SAVING.
				if (!"".equals(filename)
						&& intent.getBooleanExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
					saveAfter = true;
				}

				Playlist expandedPlaylist = null;
				// A cancel that arrived before expansion started ends the job here, without
				// reading any resources.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							String[] trackFiles = resources.getStringArray(trackFilesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypesStr = resources.getStringArray(trackTypesResId);

							expander.artist = playlist.artist;
							expander.genre = playlist.genre;
							expander.album = playlist.album;
							expander.artwork = playlist.artwork;
							// The four string arrays are passed in the order files, titles,
							// descriptions, types; build's result decides between EXPANDED and
							// ERROR_EXPANDING below.
							expandedPlaylist = expander.addTracks(trackFiles, titles, descriptions, trackTypesStr).build();
						}
					}
				}

				// Checked before the null result, so a run stopped by CANCEL or onDestroy reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);

				final Playlist finalExpandedPlaylist = expandedPlaylist;
				// AudioService gets the playlist as it was before expansion; the expanded one
				// becomes currentPlaylist in broadcastPlaylistExpanded.
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					broadcastPlaylistExpanded(expandedPlaylist);
				}
				// Saving replaces the EXPANDED status with SAVING and then SAVED or ERROR_SAVING.
				if (saveAfter) {
					savePlaylist(finalExpandedPlaylist, filename);
				}
			}
			else if ("com.sampleartist.mkiapp.music.Audioplayer_1591387815_0143e5acbf.PlaylistManager.action.SAVE".equals(action)) {
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.sampleartist.mkiapp.music.Audioplayer_1591387815_0143e5acbf.PlaylistManager.action.CANCEL".equals(action)) {
				; // cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the file is missing, stale, cancelled, failed or unreadable. Only a fresh
	 * read sets FRESH; the caller notifies AudioService unless the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		// A new loader for each load, kept in the field so that CANCEL or onDestroy can mark it
		// cancelled during the read.
		loader = new Playlist.PlaylistFile();
		if (loader == null) {
			return result;
		}
		try {
			// Taken before the read, so the age is measured from when the load began, not from
			// when it ended.
			long timeStamp = System.currentTimeMillis();
			loader.read(this, filename);
			if ( ! loader.isCancelled() && ! loader.isFailed()) {
				long age = timeStamp - loader.timestamp;
				// With the one-day default of 86400000, an age of 90000000 is STALE, and so is a
				// negative age, where the stored timestamp is later than now; with maxAgeMillis 0
				// this test is skipped.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		}
		catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		// UNKNOWN means no exception was caught, so the status set inside the try block is not
		// overwritten.
		if (errorStatus != PlaylistStatus.UNKNOWN) {
			setStatus(errorStatus);
		}
		return result;
	}

	/**
	 * The field feeds the status extra in broadcasts; the preference feeds readStatus in other
	 * components. commit writes at once on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction("com.sampleartist.mkiapp.music.Audioplayer_1591387815_0143e5acbf.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is replaced before sending, so receivers that call
		// getCurrentPlaylist get the new one.
		currentPlaylist = playlist;
		intent.putExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.sampleartist.mkiapp.music.Audioplayer_1591387815_0143e5acbf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.sampleartist.mkiapp.music.Audioplayer_1591387815_0143e5acbf.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction("com.sampleartist.mkiapp.music.Audioplayer_1591387815_0143e5acbf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.sampleartist.mkiapp.music.Audioplayer_1591387815_0143e5acbf.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the failure status first, so this extra names the error; filename and
		// playlist id are added only when they are not null.
		intent.putExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.sampleartist.mkiapp.music.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
