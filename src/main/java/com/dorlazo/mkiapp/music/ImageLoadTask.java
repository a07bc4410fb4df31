package com.dorlazo.mkiapp.music;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads one asset image off the UI thread and shows it in its view, unless the view has since
 * been bound to another path (its tag).
 */
public class ImageLoadTask extends AsyncTask<ImageLoader, Void, BitmapDrawable> {
	private final ImageView imageView;
	private final String path;
	private ImageLoader loader;

	public ImageLoadTask(ImageView imageView, String path) {
		this.imageView = imageView;
		this.path = path;
	}

	@Override
	protected BitmapDrawable doInBackground(ImageLoader... loaders) {
		loader = loaders[0];
		try (InputStream in = loader.context.getAssets().open(path)) {
			return new BitmapDrawable(loader.context.getResources(), BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(BitmapDrawable drawable) {
		if (drawable == null) {
			return;
		}
		loader.put(path, drawable);
		if (path.equals(imageView.getTag())) {
			imageView.setImageDrawable(drawable);
			imageView.setTag(null);
		}
	}
}
