/*
 * Shows the gallery's bundled photos as a scrolling grid of thumbnails, opens a detail screen on
 * tap, and offers a long-press menu to set a photo as wallpaper or share it. Each menu item's id
 * carries the adapter position, so the same index picks the asset in getPhotoAssetPath. Setting a
 * wallpaper may first wait for the storage write permission, keeping the position in
 * pendingPosition until onRequestPermissionsResult resumes it. It then either streams the asset
 * straight to WallpaperManager or copies it into the public Pictures folder and offers it to a
 * "Set as" chooser. The wallpaperPending flag links these paths to WallpaperReceiver, which
 * confirms success with a toast.
 */
package com.galtenia.songs.levycohe;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Gallery203028 extends AndromoActivity implements PhotoClickListener {
	// Related to the gallery layout of the photos themselves.
	protected RecyclerView.LayoutManager layoutManager;
	protected RecyclerView recyclerView;
	Gallery203028.PhotoAdapter adapter;
	// -- End Gallery Layout / Adapter members.

	int adSlotId = -1;

	// Context menu related members.
	private static boolean shareEnabled = true;
	/**
	 * Static so the nested static view holder can read it when deciding which context menu entries
	 * to build.
	 */
	private static boolean wallpaperEnabled = !WallpaperSupport.isDisabled();

	int requestCode;
	/**
	 * Position of the photo whose wallpaper request is waiting on the permission dialog; read
	 * again in onRequestPermissionsResult.
	 */
	private int pendingPosition;
	private int unusedIndex = -1;
	/**
	 * Set just before this activity changes the wallpaper so that WallpaperReceiver only reports
	 * changes it caused; cleared on failure or once the toast is shown.
	 */
	private boolean wallpaperPending = false;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only listens while this activity
	 * exists.
	 */
	private final BroadcastReceiver wallpaperReceiver = new Gallery203028.WallpaperReceiver();

	// Layout related members (visual appearance depends upon these)
	private int columnWidth = 0;
	private int columnCount = 0;

	private int layoutType = 1;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Creates a copy of the image in the pictures directory
	 * and returns its URI
	 */
	private Uri saveToPictures(int position, boolean asWallpaper) {
		// Get the path of the asset to save
		final String photoPath = getPhotoAssetPath(position);
		if(photoPath != "") {
			final Uri inputFileUri = Uri.parse(photoPath);
			if(inputFileUri != null) {
				String fileName = inputFileUri.getLastPathSegment();
				// Keeps the dot, so "sunset.jpg" gives ".jpg", which uniqueFilePath appends
				// unchanged.
				String fileExt = fileName.substring(fileName.lastIndexOf("."));

				// Called from setAsWallpaper only while wallpaperEnabled is true, so there the
				// copy is always named "wallpaper" with the source extension.
				if(asWallpaper) {
					if(fileName != null && !"".equals(fileName)) {
						fileExt = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					} else {
						fileName = "wallpaper";
						fileExt = ".jpg";
					}
				} else {
					if(fileName == null || "".equals(fileName)) {
						fileName = "image";
						fileExt = ".jpg";
					}
				}

				// Find the SD Card path
				File filepath = null;
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
					filepath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 
							File.separator + "flavour songs");
				} else {
					filepath = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" 
							+ File.separator + "flavour songs");
				}

				// Create the folder.
				if(!filepath.exists())	filepath.mkdirs();

				String absolutePath = filepath.getAbsolutePath();

				// Get a non-conflicting filename
				if(absolutePath != null) {
					absolutePath = Gallery203028.uniqueFilePath(absolutePath, fileName, fileExt);
				}

				// Convert it back into a URI so that we can work with it
				Uri outputFileUri = null;
				if(absolutePath != null) {
					outputFileUri = Uri.parse(absolutePath);
				}

				// Create a file at the location specified.
				File file = null;
				if(outputFileUri != null) {
					file = new File(outputFileUri.getPath());
				}

				// Copy the asset to the location specified.
				if(file != null) {
					try {
						AssetFileDescriptor descriptor = getResources().getAssets().openFd(photoPath);
						Gallery203028.copyAsset(descriptor, file);
						// Asks the media scanner to index the new copy so gallery apps and the
						// MediaStore lookup in setAsWallpaper can find it.
						Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputFileUri);
						sendBroadcast(scanFileIntent);

						// Return the path to the saved asset.
						return outputFileUri;
					} catch (IOException e) {
						// Failed to copy the file; the target URI is still returned.
						e.printStackTrace();
					}
				}

				return outputFileUri;
			}
		}
		return null;
	}

	/**
	 * Returns an unused filename with the prefix and extension specified.
	 * 
	 * @param directory the directory the file will be placed in
	 * @param prefix the file name without its extension
	 * @param extension Expected to begin with a period.
	 * @return
	 * 		Unique filename with that prefix and extension.
	 */
	private static String uniqueFilePath(String directory, String prefix, String extension) {
		// Tries the bare name first, then counts up: if wallpaper.jpg and wallpaper1.jpg exist,
		// the loop stops at wallpaper2.jpg.
		int suffix = 0;
		String fileName = prefix + extension;
		File prospectiveFile = new File(directory, fileName);

		while(prospectiveFile.exists()) {
			fileName = prefix + String.valueOf(++suffix) + extension;
			prospectiveFile = new File(directory, fileName);
		}

		return "file://" + directory + File.separator + fileName;
	}

	/**
	 * Copies the AssetFileDescriptor to the file specified.
	 * 
	 * @param descriptor a descriptor for an asset
	 * @param file the output location for the asset
	 * 
	 * @throws IOException
	 * 		Thrown if there is a problem copying the file to the output path.
	 */
	private static void copyAsset(AssetFileDescriptor descriptor, File file) throws IOException {
		InputStream inputStream = null;
		BufferedOutputStream outputStream = null;
		try {
			// Copies in 8 KB chunks until read returns -1 at the end of the asset.
			byte[] buffer = new byte[8192];
			inputStream = new BufferedInputStream(descriptor.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(file));
			int length = 0;

			while(true) {
				length = inputStream.read(buffer);
				if(length == -1) break;
				outputStream.write(buffer, 0, length);
			}
		} catch(IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Both streams are closed even when the copy fails; an IOException from either the
			// copy or a close is printed and passed on to the caller.
			try {
				if(inputStream != null) inputStream.close();
				if(outputStream != null) outputStream.close();
			} catch(IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Helper that returns the full ASSET path to the photo at the specified index.
	 * This path can be handled by FileAssetProvider or by the AssetManager.
	 */
	private String getPhotoAssetPath(int position) {
		// Uses the full-size photo_files array, not the index array the adapter reads, so position
		// must be a valid index in this array.
		String[] photoFiles = getResources().getStringArray(R.array.Gallery203028_photo_files);
		String photoPath = "";
		if(photoFiles[position] != "") {
			photoPath = "Gallery203028/gallery_976567_833090_203028/" + photoFiles[position];
		}
		return photoPath;
	}

	private void setAsWallpaper(int position) {
		if(wallpaperEnabled) {
			// On old platforms without the chooser option the asset stream goes straight to
			// WallpaperManager with no file copy or permission need.
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD
					&& !WallpaperCompat.useSetAsChooser()) {
				String photoPath = getPhotoAssetPath(position);
				if(photoPath != "") {
					try { 
						// Set before setStream so the wallpaper-changed broadcast that follows is
						// reported as a success.
						wallpaperPending = true;

						InputStream stream = getResources().getAssets().open(photoPath);
						WallpaperManager.getInstance(this).setStream(stream);
						stream.close();

						getActivityTitleForAnalytics();

					} catch(IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else { // Otherwise hand a saved copy of the image to a "Set as" chooser.
				String photoPath = getPhotoAssetPath(position);
				if(photoPath != "") {
					// The copy in Pictures gives other apps a file they can open, which an asset
					// inside the package is not.
					final Uri inputFileUri = saveToPictures(position, wallpaperEnabled);
					final File file = new File(inputFileUri.getPath());
					String absolutePath = file.getAbsolutePath();

					Uri outputFileUri = null;
					String[] projection = { MediaStore.Images.Media._ID };

					Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + "=? ", new String[] { absolutePath }, null);
					if(cur != null && cur.moveToFirst()) {
						int imageId = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media._ID));
						outputFileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
					} else if(file.exists()) {
						ContentValues contentValue = new ContentValues();
						contentValue.put(MediaStore.Images.Media.DATA, absolutePath);
						outputFileUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValue);
					}
					if(cur != null) cur.close();


					if(outputFileUri != null) {
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(outputFileUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						// Lets the receiving app read and write the image behind the content URI.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent sendIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));


						sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();
						try {
							startActivity(sendIntent);
						} catch(ActivityNotFoundException e) {
							// When no app answers ACTION_ATTACH_DATA, a custom handler is used if
							// one exists, otherwise the asset is streamed to WallpaperManager as
							// on old platforms.
							if(WallpaperCompat.hasCustomHandler()) {
								WallpaperCompat.openCustomHandler(this);
							} else {

								try {
									if(photoPath != "") {

										try { 
											wallpaperPending = true;

											InputStream stream = getResources().getAssets().open(photoPath);
											WallpaperManager.getInstance(this).setStream(stream);
											stream.close();

											getActivityTitleForAnalytics();

										} catch(IOException ee) {
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException e1) {
								}


							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the success toast only when wallpaperPending is set, so wallpaper changes made
	 * elsewhere pass silently.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Binds thumbnails from the index_files array; positions it reports are later used to index
	 * photo_files, so both arrays are read by the same position.
	 */
	public final static class PhotoAdapter extends RecyclerView.Adapter {

		private ThumbnailCache thumbnailLoader = null;

		private final LayoutInflater inflater;

		int photoFilesArrayId = R.array.Gallery203028_photo_index_files;
		String[] photoFiles;
		Resources resources;
		private PhotoClickListener clickListener;
		private int thumbSize;

		public PhotoAdapter(Context context, int _thumbSize, PhotoClickListener _clickListener) {
			inflater = LayoutInflater.from(context);

			// Shared thumbnail cache; it either returns a ready drawable or takes the load task to
			// fill the view later.
			thumbnailLoader = ThumbnailCache.getInstance(context);
			resources = context.getResources(); 

			photoFiles = resources.getStringArray(photoFilesArrayId);
			thumbSize = _thumbSize;
			clickListener = _clickListener;
		}

		@Override
		public int getItemCount() {
			return photoFiles.length;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
			PhotoViewHolder itemHolder = (PhotoViewHolder) holder;

			// Skips rows whose layout has no thumbnail view.
			if(itemHolder == null || itemHolder.thumbnail == null) return;

			String photoFileName = "Gallery203028/gallery_976567_833090_203028/" + photoFiles[pos];

			PhotoLoadTask photoLoader = new PhotoLoadTask(itemHolder.thumbnail, photoFileName);
			// The view's tag holds the path while a load may be pending and is cleared below once
			// a cached thumbnail is shown at once.
			itemHolder.thumbnail.setTag(photoFileName);

			BitmapDrawable smallThumb = thumbnailLoader.getThumbnail(photoFileName, photoLoader);

			if(smallThumb != null) {
				itemHolder.thumbnail.setImageDrawable(smallThumb);
				itemHolder.thumbnail.setTag(null);
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.index_grid_entry, parent, false);
			return new PhotoViewHolder(v, thumbSize, clickListener);
		}

		/**
		 * Each row's holder forwards taps to the activity and builds the long-press menu for its
		 * own position.
		 */
		public final static class PhotoViewHolder extends RecyclerView.ViewHolder 
		implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;
			private PhotoClickListener clickListener;
			public PhotoViewHolder(View itemView, int thumbSize, PhotoClickListener clickListener) {
				super(itemView);
				this.clickListener = clickListener;
				itemView.setOnClickListener(this);

				// The long-press menu is attached only when at least one of its entries would be
				// shown.
				if(Gallery203028.wallpaperEnabled || Gallery203028.shareEnabled) {
					itemView.setOnCreateContextMenuListener(this);
				}
				thumbnail = itemView.findViewById(R.id.thumbnail);
				if(thumbnail != null) {
					// Sets the thumbnail to a square of the column width computed in onCreate.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
				}
			}

			@Override
			public void onClick(View v) {
				// Open the detail view of the clicked photo.
				if(clickListener != null) {
					final int position = getAdapterPosition();
					clickListener.openPhotoDetail(position);
				}
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				final int position = getAdapterPosition();

				menu.setHeaderTitle(R.string.photo_context_menu_title);

				// Group 1 means wallpaper and group 3 means share; the item id carries the adapter
				// position so onContextItemSelected knows which photo was chosen.
				if(Gallery203028.wallpaperEnabled) menu.add(1, position, 0, R.string.photo_context_menu_wallpaper); // groupId, itemId, order, title
				if(Gallery203028.shareEnabled) menu.add(3, position, 0, R.string.photo_context_menu_share); // groupId, itemId, order, title

			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		// An item id of NO_POSITION means the view was no longer bound when the menu was built.
		if(id == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}

		// Group ids match those set in onCreateContextMenu: 1 for wallpaper, 3 for share.
		switch (item.getGroupId()) {
		case 1:
			if(wallpaperEnabled) {
				// This code is passed to requestPermissions from the dialog and is the case
				// onRequestPermissionsResult handles.
				requestCode = 2;
				pendingPosition = id;

				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					// Permission hasn't been granted.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						// Explain why the permission is needed before requesting it.
						String message = getString(R.string.file_save_permission_request);
						// The same listener serves both buttons, but only the positive one
						// triggers the permission request; cancel just closes the dialog.
						DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Gallery203028.this,
								            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								            requestCode);
									break;
								}
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(message).
						setPositiveButton(android.R.string.ok, okClickListener).
						setNegativeButton(android.R.string.cancel, okClickListener).
						create().show();

						// Exit out of the method and return. The request will be asynchronous.
						return true;
					} else {
						// Request the permission directly.
						ActivityCompat.requestPermissions(this,
					            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					            2);
						return true;
					}
				}

				// Reached only when the storage permission is already granted.
				setAsWallpaper(pendingPosition);
			}
			return true;
		case 3:
			if(shareEnabled) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				String photoPath = getPhotoAssetPath(id);
				if(photoPath != "") {
					// Points the share target at the app's asset provider, with the asset path
					// appended after the authority.
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.galtenia.songs.levycohe.provider.FileAssetProvider/" + photoPath));
					shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
				} else {
					// A null intent means nothing is started for an empty path.
					shareIntent = null;
				}

				if(shareIntent != null) {
					startActivity(shareIntent);
				}
				return true;
			}
			return true;
		case 2:
			// Group 2 is consumed with no action.
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	    // Resumes the wallpaper request saved in pendingPosition; a denial leaves it undone with
	    // no message.
	    case 2:
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            // Permission was granted, so set the pending wallpaper.
	        	setAsWallpaper(pendingPosition);
	        }
	        return;
	    }
		    // Codes other than 2 are left to the base class.
		    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	// Photo View Methods
	// ////////////////////////////////////////////////////////////////////////////////
	/**
	 * openPhotoDetail
	 * Callback method called from the RecyclerView.Item to respond to clicks on elements.
	 * @param index The index the user has selected.
	 */
	@Override
	public void openPhotoDetail(int index) {
		// Use reflection to obtain the class of the content sub-activity.
		Class<?> subActivityClass = null;
		try {
			// The detail activity is loaded by name; if the class can't be found the catch below
			// drops the tap and nothing opens.
			subActivityClass = Class.forName("com.galtenia.songs.levycohe.Gallery203028_Content");

			Intent launchIntent = new Intent(this, subActivityClass);
			// CLEAR_TOP reuses an existing detail screen in the back stack instead of stacking
			// another one.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The detail screen reads the chosen photo from this extra.
			launchIntent.putExtra("index_position", index);
			ActivityStarter.start(this, launchIntent);
		} catch (ClassNotFoundException e) { }
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// End Photo View Methods

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the grid is built so wallpaper changes from this screen's menu are
		// always heard.
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);

		// The ad slot is fetched only once per instance, while it still holds its -1 default.
		if(adSlotId == -1) {
			adSlotId = AdSlots.getSlotId(this);
		}

		setToolbarTitle(R.string.Gallery203028_activity_title);

		recyclerView = findViewById(R.id.recycler);
		if(recyclerView != null) {
			Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			// A column is a third of the shorter screen side; the count is rounded up and the
			// width then shrunk to fill the row. For 1000 x 1600: min(333, 533) = 333, 1000 / 333
			// = 3, 3 < 3.003 so 4 columns, width 1000 / 4 = 250.
			columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			columnCount = display.getWidth() / columnWidth;

			if(columnCount < ((double) display.getWidth() / (double) columnWidth)) {
				columnCount++;
			}

			columnWidth = display.getWidth() / columnCount;

			// The grid's size doesn't depend on its contents, so RecyclerView can skip relayout
			// when items change.
			recyclerView.setHasFixedSize(true);

			// layoutType is 1, so a grid is used; 0 or any other value gives a single-column list.
			switch (layoutType) {
			case 0:
				layoutManager = new LinearLayoutManager(this);
				break;
			case 1:
				layoutManager = new GridLayoutManager(this, columnCount);
				break;
			default:
				layoutManager = new LinearLayoutManager(this);
				break;
			}

			recyclerView.setLayoutManager(layoutManager);

			// The final column width is also the thumbnail size, so each row shows columnCount
			// square thumbnails.
			adapter = new Gallery203028.PhotoAdapter(this, columnWidth, this);

			// Spacing is added only in grid mode, matching the layout manager chosen above.
			if(layoutType == 1) {
				recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0F));
			}

			recyclerView.setAdapter(adapter);
		}

		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery203028_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index"; 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver in onCreate; leaving it registered would leak the receiver
		// after this activity is destroyed.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
