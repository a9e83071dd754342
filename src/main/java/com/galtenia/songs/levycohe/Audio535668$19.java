package com.galtenia.songs.levycohe;

import android.widget.Toast;

final class Audio535668$19 implements Runnable {
	final Audio535668 owner;

	Audio535668$19(Audio535668 a) {
		owner = a;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
