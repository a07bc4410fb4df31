package com.dorlazo.mkiapp.music;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to that file in the app's private files,
 * and answers SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA = "com.example.mkiapp.music.extra.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** A service started with startForegroundService shows its notification at once. */
	static void showForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, AudioCacheService.PRIMARY_CHANNEL)
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
						.build());
	}

	/** Sends a reply, with the request's extras, as the local broadcast prefix + name. */
	static void reply(Service service, String prefix, String name, Intent request) {
		Intent reply = new Intent(prefix + name).addCategory(Intent.CATEGORY_DEFAULT);
		if (request.getExtras() != null) {
			reply.putExtras(request.getExtras());
		}
		LocalBroadcastManager.getInstance(service).sendBroadcast(reply);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		showForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (cache != null) {
			try {
				cache.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		reply(this, "com.example.mkiapp.music.AudioCacheSaver.broadcast.", result, intent);
	}
}
