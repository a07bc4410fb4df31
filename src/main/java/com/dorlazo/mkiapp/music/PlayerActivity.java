package com.dorlazo.mkiapp.music;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * What the player screens share: the start (list the tracks of the screen's playlist, loaded or
 * expanded by its own playlist service), the long press "Track info" with its two steps, and
 * dialogs 2 (the info) and 3 (progress). Each screen gives its service's names, its step
 * callbacks and its info fields.
 */
abstract class PlayerActivity extends AppCompatActivity {
	private final Class<?> service;
	/** The service's action and broadcast prefix, and its extras prefix. */
	private final String prefix;
	private final String extras;
	/** The message that the lookup kept; set null before a lookup. */
	String trackInfoError;
	private TrackInfoFetcher trackInfoFetcher;
	private TrackMetadata.Loader metadataLoader;
	private ArrayAdapter<AudioItem> tracks;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				startService(new Intent(prefix + "action.EXPAND", null, PlayerActivity.this, service)
						.putExtra(extras + "FILES_RES_ID", array("files"))
						.putExtra(extras + "TITLES_RES_ID", array("titles"))
						.putExtra(extras + "DESCRIPTIONS_RES_ID", array("descriptions"))
						.putExtra(extras + "TRACK_TYPES_RES_ID", array("track_types"))
						.putExtra(extras + "FILENAME", filename())
						.putExtra(extras + "SAVE_AFTER_EXPANDING", true));
			} else {
				showTracks();
			}
		}
	};

	PlayerActivity(Class<?> service, String prefix, String extras) {
		this.service = service;
		this.prefix = prefix;
		this.extras = extras;
	}

	/** The service's current playlist, and setting it. */
	abstract Playlist getPlaylist();

	abstract void setPlaylist(Playlist playlist);

	abstract Intent createLoadIntent(String filename);

	/** The screen's callbacks: track info lookup, metadata read, no metadata, error. */
	abstract TrackInfoFetcher.TrackInfoCallback trackInfoCallback(AudioItem item);

	abstract MetadataCallback metadataCallback(AudioItem item);

	abstract Runnable noMetadataRunnable(AudioItem item);

	abstract Runnable errorRunnable();

	/** Dialog 2's text, from the screen's info fields. */
	abstract CharSequence trackInfoText();

	private int array(String kind) {
		return getResources().getIdentifier(getClass().getSimpleName() + "_" + kind, "array", getPackageName());
	}

	private String filename() {
		return getClass().getSimpleName() + ".playlist";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		tracks = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(tracks);
		registerForContextMenu(list);
		setContentView(list);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		if (getPlaylist() == null) {
			setPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
			startService(createLoadIntent(filename()));
		} else {
			showTracks();
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		cancelTrackInfoFetcher();
		cancelMetadataLoader();
		super.onDestroy();
	}

	private void showTracks() {
		tracks.clear();
		Playlist playlist = getPlaylist();
		if (playlist != null) {
			tracks.addAll(playlist.tracks);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 1, 0, R.string.track_info);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() != 1) {
			return super.onContextItemSelected(menuItem);
		}
		AudioItem item = tracks.getItem(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
		showDialog(3);
		cancelTrackInfoFetcher();
		cancelMetadataLoader();
		trackInfoError = null;
		trackInfoFetcher = new TrackInfoFetcher(this, item, trackInfoCallback(item));
		trackInfoFetcher.start();
		return true;
	}

	/**
	 * The lookup's result: the metadata is read when there is a source, else the error or the plain
	 * info is shown.
	 */
	void handleTrackInfo(AudioItem item, TrackInfo trackInfo) {
		if (trackInfo != null) {
			metadataLoader = TrackMetadata.load(trackInfo, metadataCallback(item));
		} else {
			runOnUiThread(trackInfoError != null ? errorRunnable() : noMetadataRunnable(item));
		}
	}

	/** Removes dialog 2, so that showDialog(2) builds it anew from the fields just set. */
	void removeTrackInfoDialog() {
		removeDialog(2);
	}

	/** Stops and drops the track info lookup. */
	void cancelTrackInfoFetcher() {
		if (trackInfoFetcher != null) {
			trackInfoFetcher.cancel();
			trackInfoFetcher = null;
		}
	}

	/** Stops and drops the metadata read. */
	void cancelMetadataLoader() {
		if (metadataLoader != null) {
			metadataLoader.cancel();
			metadataLoader = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(R.string.track_info)
					.setMessage(trackInfoText()).setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/** Label and value pairs, one line each. */
	final CharSequence lines(Object... labelsAndValues) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < labelsAndValues.length; i += 2) {
			text.append(getString((Integer) labelsAndValues[i])).append(": ")
					.append(labelsAndValues[i + 1] == null ? "" : labelsAndValues[i + 1]).append('\n');
		}
		return text;
	}
}
