package com.galtenia.songs.levycohe;

/**
 * Told when a photo of the gallery grid is tapped.
 */
interface PhotoClickListener {
	/**
	 * index is the tapped photo's position in the grid.
	 */
	void openPhotoDetail(int index);
}
