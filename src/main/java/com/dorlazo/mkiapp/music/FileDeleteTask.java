package com.dorlazo.mkiapp.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and tells its listener whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Listener {
		void onDeleted(boolean success);
	}

	private final Listener listener;

	public FileDeleteTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onDeleted(success);
	}
}
