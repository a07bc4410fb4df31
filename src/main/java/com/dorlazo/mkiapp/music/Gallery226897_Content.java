/*
 * Shows one gallery photo full screen, using the intent's index_position to pick a file name from
 * the Gallery226897_photo_files array. The name becomes the title and the view's tag, and the
 * image is decoded from the Gallery226897/gallery_9 asset folder.
 */
package com.dorlazo.mkiapp.music;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The gallery's detail screen: the photo at index_position.
 */
public class Gallery226897_Content extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no extra the index is 0. Any value given must be a valid index into the array.
		int position = getIntent().getIntExtra("index_position", 0);
		String name = getResources().getStringArray(R.array.Gallery226897_photo_files)[position];
		setTitle(name);
		ImageView photo = new ImageView(this);
		photo.setTag(name);
		try (InputStream in = getAssets().open("Gallery226897/gallery_9/" + name)) {
			// If the bytes can't be decoded, decodeStream returns null and the view stays blank.
			photo.setImageBitmap(BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			// the photo is missing: the screen stays empty
		}
		setContentView(photo);
	}
}
