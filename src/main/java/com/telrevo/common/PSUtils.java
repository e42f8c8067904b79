/*
 * Reads string entries from the application's manifest meta-data. getMetaData supplies the bundle,
 * and both public getters fall back to an empty string when a key is absent.
 */
package com.telrevo.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class PSUtils {

    private static final String TAG = "PSUtils";

    public static String getGameName(Context context) {
        return getMetaData(context).getString("app_name", "");
    }

    public static String getGoogleProjectConsoleId(Context context) {
        // Drops the first character of the stored value, so "x123" yields "123"; an empty or
        // missing value makes substring(1) throw.
        return getMetaData(context).getString("google_project_id", "").substring(1);
    }

    private static Bundle getMetaData(Context context) {
        Bundle metaData;
        try {
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (Exception error) {
            Log.e(TAG, "Error getting game name:", error);
            metaData = new Bundle();
        }

        return metaData;
    }
}
