package com.galtenia.songs.levycohe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.IOException;

/**
 * Serves the app's assets to other apps read-only:
 * content://com.galtenia.songs.levycohe.provider.FileAssetProvider/&lt;asset path&gt;.
 */
public class FileAssetProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws java.io.FileNotFoundException {
		try {
			// The URI path starts with "/", which asset paths do not; e.g. /music/a.mp3 opens
			// music/a.mp3. openFd only opens assets stored uncompressed.
			return getContext().getAssets().openFd(uri.getPath().substring(1));
		} catch (IOException e) {
			// openAssetFile may only throw FileNotFoundException, so any other read failure is
			// reported as one, with the URI.
			throw new java.io.FileNotFoundException(uri + ": " + e.getMessage());
		}
	}

	@Override
	public String getType(Uri uri) {
		// An extension with no known type, or no extension at all, falls back to
		// application/octet-stream.
		final String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase();
		final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No rows are offered; only files are served.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Assets are read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Assets are read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Assets are read-only");
	}
}
