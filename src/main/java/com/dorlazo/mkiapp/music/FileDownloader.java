/*
 * Runs one download at a time on the IntentService worker thread. A cancel is recorded on the main
 * thread as soon as it arrives. onStartCommand adds the URL to the shared cancelled set before
 * queueing. onHandleIntent later either clears that mark or runs download, which returns a status
 * name for the final broadcast. Its finally block removes the mark after every download, however
 * it ended.
 */
package com.dorlazo.mkiapp.music;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH (through TO_PATH + ".part"), sending ACCEPT_HEADER and
 * refusing answers of UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR (with ERROR_MESSAGE), each with the request's extras. Its CANCEL action,
 * handled at once on the main thread, stops the download of FROM_URI.
 */
public class FileDownloader extends IntentService {
	/**
	 * Every extra key is this prefix plus a name such as FROM_URI or TO_PATH.
	 */
	private static final String EXTRA = AudioCacheSaver.EXTRA;
	private static final String BROADCAST = "com.example.mkiapp.music.FileDownloader.broadcast.";
	static final String ACTION_CANCEL = "com.example.mkiapp.music.FileDownloader.action.CANCEL";
	/** URLs whose download was cancelled and has not ended yet. */
	private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * This runs before the intent is queued, so a cancel reaches a download that is already
	 * running. The set is synchronized because the worker thread reads it at the same time.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String from = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Every download queued before this CANCEL has ended: a mark left by a late CANCEL goes.
			cancelled.remove(from);
			return;
		}
		// Data is written to the .part file, and target appears only by rename once all bytes are
		// in. For example, TO_PATH /cache/a.mp3 is written as /cache/a.mp3.part.
		File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		File partial = new File(target.getPath() + ".part");
		try {
			String result = download(intent, from, target, partial);
			AudioCacheSaver.reply(this, BROADCAST, result, intent);
		} catch (IOException e) {
			// Any IOException ends here: a malformed URL, a non-200 reply, a refused type, a read
			// error or a failed rename. Each one deletes the partial file and broadcasts ERROR.
			partial.delete();
			intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_failed, from, e.getMessage()));
			AudioCacheSaver.reply(this, BROADCAST, "ERROR", intent);
		} finally {
			// Clearing the mark here means a later request for the same URL starts unmarked.
			cancelled.remove(from);
		}
	}

	private String download(Intent intent, String from, File target, File partial) throws IOException {
		// A cancel that arrived while this request waited ends it before any connection is made or
		// DOWNLOADING is sent.
		if (cancelled.contains(from)) {
			return "CANCELLED";
		}
		AudioCacheSaver.reply(this, BROADCAST, "DOWNLOADING", intent);
		HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
		try {
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any other code, such as 206 or 304, is treated as a failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null) {
				for (String mime : refused) {
					// Only the server's type is lowercased, so refused entries match only if
					// written in lower case. The test is a prefix test, so text/html refuses
					// text/html; charset=utf-8.
					if (type.toLowerCase().startsWith(mime)) {
						throw new IOException("unacceptable type " + type);
					}
				}
			}
			// getContentLength gives -1 when the server sends no length, and that -1 is passed on
			// as TOTAL_BYTES.
			long total = connection.getContentLength();
			long done = 0;
			partial.getParentFile().mkdirs();
			// Both streams are closed before the rename below runs.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					// The check runs before each write, so a cancel stops the download within one
					// buffer of 8192 bytes.
					if (cancelled.contains(from)) {
						partial.delete();
						return "CANCELLED";
					}
					out.write(buffer, 0, n);
					done += n;
					// The copy keeps the progress extras off the original request. For example,
					// 20000 bytes read in full buffers report 8192, 16384 and then 20000.
					AudioCacheSaver.reply(this, BROADCAST, "PROGRESS", new Intent(intent)
							.putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			}
			// A failed rename becomes an IOException, so the caller deletes the .part file and
			// reports ERROR.
			if (!partial.renameTo(target)) {
				throw new IOException("can't write " + target);
			}
			return "DOWNLOADED";
		} finally {
			connection.disconnect();
		}
	}
}
