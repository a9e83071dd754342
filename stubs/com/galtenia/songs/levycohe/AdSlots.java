// Stand-in for the ad service's slot table (no ad network is reached here): no screen has a slot.
package com.galtenia.songs.levycohe;

import android.app.Activity;

public final class AdSlots {
    private AdSlots() {
    }

    public static int getSlotId(Activity activity) {
        return -1;
    }
}
