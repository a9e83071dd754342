package com.galtenia.songs.levycohe;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The photo detail screen: the gallery's photo at the index_position extra, sized to the screen by its
 * AspectRatioImageView.
 */
public class Gallery203028_Content extends AndromoActivity {
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery203028_activity_title);

		final String[] photoFiles = getResources().getStringArray(R.array.Gallery203028_photo_files);
		// A missing extra opens the first photo; an index outside the array leaves the view empty.
		final int index = getIntent().getIntExtra("index_position", 0);
		final ImageView photo = findViewById(R.id.photo);
		if (index >= 0 && index < photoFiles.length) {
			// Photo names in the array are relative to this gallery's asset folder.
			try (InputStream in = getAssets().open("Gallery203028/gallery_976567_833090_203028/" + photoFiles[index])) {
				photo.setImageBitmap(BitmapFactory.decodeStream(in));
			} catch (IOException e) {
				// A photo that cannot be read leaves the view empty and the screen open.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_content_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
}
