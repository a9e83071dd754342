package com.galtenia.songs.levycohe;

/**
 * The attribute arrays that the app's own views read.
 */
final class ViewAttrs {
	private ViewAttrs() {
	}

	static final class Styleable {
		/** adjust, heightRatio, parentId, widthRatio: indexes 0 to 3. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
