package com.galtenia.songs.levycohe;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a photo asset scaled down to its view's size in the background and caches it. The view gets
 * it only if its tag still names this path, since a recycled view may wait for another photo by then.
 */
final class PhotoLoadTask extends AsyncTask<ThumbnailCache, Void, BitmapDrawable> {
	private static final int DEFAULT_SIZE = 256;

	private final ImageView view;
	private final String path;
	private final Resources resources;
	private final int size;

	PhotoLoadTask(ImageView view, String path) {
		this.view = view;
		this.path = path;
		this.resources = view.getResources();
		// The target edge in pixels: the layout width, or 256 when there are no layout params or
		// the width is MATCH_PARENT or WRAP_CONTENT, which are not positive.
		this.size = view.getLayoutParams() != null && view.getLayoutParams().width > 0 ? view.getLayoutParams().width : DEFAULT_SIZE;
	}

	@Override
	protected BitmapDrawable doInBackground(ThumbnailCache... caches) {
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size, so the full image is never decoded.
			options.inJustDecodeBounds = true;
			try (InputStream in = resources.getAssets().open(path)) {
				BitmapFactory.decodeStream(in, null, options);
			}
			options.inSampleSize = 1;
			// Doubles while both sides would still be at least size after another halving; e.g.
			// 1200x900 to 256 gives 2, since 900/4 = 225 is below 256, and decodes 600x450.
			while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			final Bitmap bitmap;
			// Opened again because the first decode used up the stream.
			try (InputStream in = resources.getAssets().open(path)) {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			}
			if (bitmap == null) {
				return null;
			}
			final BitmapDrawable thumbnail = new BitmapDrawable(resources, bitmap);
			// Cached before the tag check, so a view recycled in the meantime still leaves the
			// photo for later.
			caches[0].put(path, thumbnail);
			return thumbnail;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(BitmapDrawable thumbnail) {
		// The tag no longer naming this path means the view now waits for another photo.
		if (thumbnail != null && path.equals(view.getTag())) {
			view.setImageDrawable(thumbnail);
			view.setTag(null);
		}
	}
}
