/*
 * Serves files from the app's assets by URI. It opens them as asset descriptors and guesses their
 * MIME type from the file name. Query, insert, update and delete do nothing.
 */
package com.dorlazo.mkiapp.music;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Serves the app's assets read-only: content://com.dorlazo.mkiapp.music.provider.FileAssetProvider/
 * followed by the asset's path.
 */
public class FileAssetProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	private static String path(Uri uri) {
		return uri.getPath().substring(1);
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		try {
			// The mode is ignored. openFd works only for assets stored uncompressed, and any
			// IOException is rethrown as FileNotFoundException carrying the URI.
			return getContext().getAssets().openFd(path(uri));
		} catch (IOException e) {
			throw new FileNotFoundException(uri.toString());
		}
	}

	@Override
	public String getType(Uri uri) {
		// The guess is taken from the file extension and is null when the extension is unknown.
		return URLConnection.guessContentTypeFromName(path(uri));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
