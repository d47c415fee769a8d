package com.lorvedex.musikdjremix;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad helper: ads are not rebuilt in this app, so no ad network is called and the
 * ad area (R.id.contentAdLayout) is left empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Leaves adLayout empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        adLayout.removeAllViews();
    }

    /** Nothing to refresh without ads. */
    public static void refreshAd() {
    }
}
