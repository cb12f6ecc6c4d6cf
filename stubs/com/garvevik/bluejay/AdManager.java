package com.garvevik.bluejay;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it shows no ad and leaves the
 * ad slot empty.
 */
final class AdManager {

    private AdManager() {
    }

    static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    static void onActivityRestart() {
    }
}
