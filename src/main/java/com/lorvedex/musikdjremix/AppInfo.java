/*
 * Resolves the app's display name. It prefers the label's string resource and falls back to the
 * label text loaded through the package manager.
 */
package com.lorvedex.musikdjremix;

import android.content.Context;

public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the app's label, 0 when the label is plain text.
     */
    public static int getAppLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelResId) {
        // A non-zero id is read with getString, so the name follows the current locale's
        // resources.
        if (labelResId != 0) {
            return context.getString(labelResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
