/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome inside the app through local broadcasts. Callers build intents, for example with
 * createLoadIntent, and start the service. onHandleIntent dispatches on the action, works on the
 * static currentPlaylist, and replaces it after a successful load or expand. Every state change
 * goes through setStatus, which keeps the status in a volatile field and also commits it to
 * private shared preferences, so the static isLoading, isExpanding and isSaving checks can read it
 * without a service instance. A CANCEL intent is acted on in onStartCommand on the main thread
 * rather than waiting its turn in the queue.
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

/**
 * IntentService subclass: intents queue up and onHandleIntent handles them in order on one worker
 * thread, while lifecycle callbacks run on the main thread.
 */
public class Audioplayer_1591387394_dcbb6b79bc_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX
			= "com.sampledev.mkiapp.music.Audioplayer_1591387394_dcbb6b79bc.PlaylistManager" + ".";

	// name of the preferences file holding the stored status
	private static final String PREFERENCES_NAME
			= "com.sampledev.mkiapp.music.Audioplayer_1591387394_dcbb6b79bc.PlaylistManager";

	private static final String EXTRA_PREFIX = "com.sampledev.mkiapp.music.PlaylistManager.";

	// ----- actions

	// load playlist from file named in intent extra, notifies result via LOCAL broadcast
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	// expand current playlist using expansion info from intent extras, notifies expanded playlist
	// via LOCAL broadcast; if filename is not empty and saving after expanding was requested,
	// saves expanded playlist to file named in intent extra
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	// save current playlist to file named in intent extra, notifies result via LOCAL
	// broadcast
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// extra: file name

	// cancel all running tasks
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


	// ---- broadcasts

	// current playlist was loaded from file named in extra
	// SERVICE -> ACTIVITY
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	// current playlist was not loaded from file named in extra, e.g. because it was too old
	// SERVICE -> ACTIVITY
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// current playlist was expanded
	// SERVICE -> ACTIVITY
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// error loading, expanding or saving current playlist
	// SERVICE -> ACTIVITY
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// current playlist was written to file
	// SERVICE -> ACTIVITY
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * FILENAME, MAX_AGE_MILLISECS and STATUS travel with load requests and results; the four
	 * *_RES_ID extras name string-array resources read during EXPAND; PLAYLIST_ID goes with
	 * loaded, expanded and error broadcasts.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key under which setStatus stores the status name; readStatus reads the same key.
	 */
	private static final String STATUS = "STATUS";

	// the playlist currently held by the service
	private static Playlist currentPlaylist;

	/**
	 * Set in onCreate; every result goes out through it, so only receivers registered in this
	 * app's process get them.
	 */
	private LocalBroadcastManager broadcastManager;

	// state information
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever PlaylistFile last read or wrote, so a cancel can reach a save as well as a
	 * load.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1591387394_dcbb6b79bc_PlaylistManager() {
		super("Audioplayer_1591387394_dcbb6b79bc_PlaylistManager");
	}

	/**
	 * Returns null on cancel, failure, stale data or a missing file, with the reason left in
	 * status; a loader that fails without throwing leaves status at LOADING.
	 */
	private Playlist loadPlaylist(
			final String inFileName, final long maxAgeInMilliSeconds) {

		Playlist value = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.read(this, inFileName);

				if (!loader.isCancelled() && !loader.isFailed()) {
					long diff = currentTime - loader.timestamp;

					// A limit of zero or less accepts any age. With the 24h default of 86400000, a
					// file stamped 90000000 ms earlier gives a diff of 90000000 and is STALE; a
					// timestamp later than now gives a negative diff and is also STALE.
					if (maxAgeInMilliSeconds <= 0L || (diff >= 0L && diff <= maxAgeInMilliSeconds)) {
						value = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}

			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException catch, because
				// FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return value;
	}

	/**
	 * Max age 0 turns the staleness check off; a LOAD intent without that extra gets the 24-hour
	 * default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String inFileName) {
		Intent value = new Intent(ACTION_LOAD, null, context, Audioplayer_1591387394_dcbb6b79bc_PlaylistManager.class);
		value.putExtra(EXTRA_FILENAME, inFileName);
		value.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return value;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; the stored text must be a PlaylistStatus
	 * constant name, since valueOf throws for any other string.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				value = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return value;
	}

	/**
	 * Static, so the playlist that the next EXPAND or SAVE works on outlives any single service
	 * instance while the process lives.
	 */
	static void setCurrentPlaylist(final Playlist inPlaylist) {
		currentPlaylist = inPlaylist;
	}

	/**
	 * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast that carries the file name.
	 */
	private void savePlaylist(
			final Playlist inPlaylist,
			final String inFileName) {

		if (inPlaylist != null &&
				inFileName != null && !"".equals(inFileName)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistFile(inPlaylist);

			if (loader == null) {
				return;
			}
			try {
				loader.write(this, inFileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(inFileName);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(inFileName, null);
	}

	/**
	 * commit writes synchronously on the worker, so a readStatus call made afterwards sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus inValue) {
		status = inValue;
		saveStatus(STATUS, inValue);
	}

	private void saveStatus(final String inKey, final PlaylistStatus inValue) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(inKey, inValue.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String inFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, inFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Receivers learn the failing stage from the status name, e.g. ERROR_SAVING versus
	 * CANCELLED_LOADING; file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String inFileName, final String inPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (inFileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, inFileName);
		}
		if (inPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, inPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(
			final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving; an expand can also write
	 * the file when asked to.
	 */
	static boolean isLoading(
			final ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = readStatus(contextWrapper);
		return ((storedStatus == PlaylistStatus.LOADING) ||
				(storedStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(
			final ContextWrapper inContextWrapper) {
		PlaylistStatus storedStatus = readStatus(inContextWrapper);
		return ((storedStatus == PlaylistStatus.SAVING) ||
				(storedStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is flagged CANCELLED unless status is SAVING, so a write under way is not marked
	 * cancelled; a pending or running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {

		// unless we are currently saving, cancel the loader
		if (status != PlaylistStatus.SAVING) {

			if (loader != null) {
				if ((loader.isPending() || loader.isRunning())) {
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		// a running expansion is always cancelled
		if (expander != null) {
			if ((expander.isPending() || expander.isRunning())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent inIntent) {

		if (inIntent != null) {

			final String action = inIntent.getAction();

			// LOAD
			if (ACTION_LOAD.equals(action)) {

				// Status is set before the name is checked, so an empty or null name replaces it
				// with ERROR_LOADING right after.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = inIntent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = inIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L); // 24h

				if (fileName != null && !("".equals(fileName))) {

					Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);

					// cancelled is never cleared in this instance, so once a CANCEL arrives every
					// later LOAD it handles ends here, even if the file was read. A cancelled
					// expander left over from an earlier EXPAND also counts.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}

					// playlist was loaded?
					if (loadedPlaylist != null) {

						if (loadedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The broadcast goes out only after currentPlaylist is replaced, so a
							// receiver calling getCurrentPlaylist gets the new list.
							AudioService.onPlaylistLoaded(loadedPlaylist);
							currentPlaylist = loadedPlaylist;

							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// EXTRA_STATUS carries the reason loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}

			// EXPAND
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistID = playlist.id;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] types = null;
					// Each ID must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for the default 0.
					int filesResID = inIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = inIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = inIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResID = inIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = inIntent.getStringExtra(EXTRA_FILENAME);
					// A missing name is not equal to "", so when the save flag is set savePlaylist
					// receives null and reports ERROR_SAVING.
					boolean writeToFile = (!("".equals(fileName)) &&
							inIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Resources resources = null;

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						resources = getResources();
					}

					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					}

					if (resources != null && expander != null) {
						files = resources.getStringArray(filesResID);
						titles = resources.getStringArray(titlesResID);
						descriptions = resources.getStringArray(descriptionsResID);
						types = resources.getStringArray(typesResID);
						expander.category = playlist.category;
						expander.author = playlist.author;
						expander.subtitle = playlist.subtitle;
						expander.artwork = playlist.artwork;
						expandedPlaylist = expander.addTracks(
								files, titles, descriptions, types).build();
					}

					// A CANCEL that arrives while the playlist is built discards the result and
					// leaves currentPlaylist unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {

							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The list is swapped before the broadcast and before any save, so
							// both receivers and the written file see the expanded list.
							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker; status moves on to SAVED or
						// ERROR_SAVING and a second broadcast follows.
						if (writeToFile) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// SAVE
			else if (ACTION_SAVE.equals(action)) {
				// Writes whatever currentPlaylist holds at this moment.
				setStatus(PlaylistStatus.SAVING);

				String fileName = inIntent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, fileName);
			}

			// CANCEL
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect while a long load or
	 * expand is still running on the worker. The CANCEL intent is still passed to super and
	 * queued, and onHandleIntent ignores it there.
	 */
	@Override
	public int onStartCommand(
			final Intent inIntent, final int flags, final int startId) {

		if (inIntent != null && ACTION_CANCEL.equals(inIntent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(inIntent, flags, startId);
	}
}
