/*
 * Runs once per start intent on the IntentService worker. It reads the track, asset folder and
 * sound type from the extras, then copies the audio into the public folder for that type. Next it
 * inserts a MediaStore row flagged for the type and makes that row the system default. The outcome
 * starts as ERROR and becomes RINGTONE_SET only after the insert returns a row and the default is
 * set. Exactly one local broadcast follows, carrying the sound type so receivers know which sound
 * it concerns.
 */
package com.galtenia.songs.levycohe;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the public folder for
 * that sound, adds it to MediaStore's audio table marked as that sound, and sets it as the default with
 * RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.galtenia.songs.levycohe.SetRingtoneService.";
	static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	/**
	 * RINGTONE_SET and ERROR serve as broadcast actions rather than extra keys, so receivers
	 * register filters on them.
	 */
	static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		final String folder = intent.getStringExtra(AUDIO_FOLDER);
		// An intent without the type extra is treated as a ringtone request.
		final int soundType = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless every step below succeeds. A null item makes item.url throw a
		// NullPointerException, which the catch turns into an ERROR broadcast.
		String result = ERROR;
		try {
			// Only the alarm and notification types get their own folders. Any other value,
			// TYPE_RINGTONE included, goes to the ringtones folder.
			final File directory = Environment.getExternalStoragePublicDirectory(soundType == RingtoneManager.TYPE_ALARM
					? Environment.DIRECTORY_ALARMS : soundType == RingtoneManager.TYPE_NOTIFICATION
					? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
			// The result of mkdirs is ignored. If the folder cannot be made, opening the
			// FileOutputStream fails with IOException and ERROR is sent.
			directory.mkdirs();
			// The file name is whatever follows the last '/' of the url, so "tones/bell.mp3" gives
			// "bell.mp3". A url with no '/' gives index -1 + 1 = 0, which keeps the whole string.
			// An existing file of that name is overwritten.
			final File file = new File(directory, item.url.substring(item.url.lastIndexOf('/') + 1));
			// Asset tracks are opened from the packaged assets, under folder when it is non-empty
			// ("tones" and "bell.mp3" give "tones/bell.mp3"). Other tracks are read over the
			// network from their url. Both streams are closed even when the copy fails.
			try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
					: new URL(item.url).openStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				int length;
				while ((length = in.read(buffer)) != -1) {
					out.write(buffer, 0, length);
				}
			}

			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The extension is lowercased before lookup, so "BELL.MP3" is looked up as "mp3". An
			// unknown extension gives null, and the next line falls back to audio/mpeg.
			final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.url).toLowerCase());
			values.put(MediaStore.MediaColumns.MIME_TYPE, type != null ? type : "audio/mpeg");
			// For the three known types exactly one of these flags is true.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, soundType == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, soundType == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, soundType == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			// A null row means the insert failed. No default is set then, and ERROR is broadcast.
			final Uri row = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (row != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, soundType, row);
				result = RINGTONE_SET;
			}
		} catch (IOException | RuntimeException e) {
			// Failures are only logged; the caller learns of them through the ERROR broadcast.
			e.printStackTrace();
		}
		final Intent broadcast = new Intent(result);
		// IntentFilter matching needs every category of the intent, so a receiver's filter must
		// list CATEGORY_DEFAULT as well.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(RINGTONE_TYPE, soundType);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
