// Stand-in for the ad service (no ad network is reached here): loads no ad and leaves the ad
// container empty.
package com.galtenia.songs.levycohe;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadInto(Activity activity, LinearLayout container) {
        loadAd(activity, container);
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    public static void resume() {
    }
}
