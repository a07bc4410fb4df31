package com.dorlazo.mkiapp.music;

/**
 * Told which position of a list was tapped.
 */
public interface ItemClickListener {
	void onItemClick(int position);
}
