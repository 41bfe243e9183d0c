package com.zenrano.airshow.autov2.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public class TvHelper {
    private static final String TAG = LogHelper.makeLogTag(TvHelper.class);

    /**
     * Check to see whether the uiMode reflects a running device in TV UI mode.
     *
     * @param context The App's context.
     * @return true if the uiMode represents TV.
     */
    public static boolean isTvUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        final int currentModeType = uiModeManager.getCurrentModeType();
        if (currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            LogHelper.d(TAG, "Running in TV mode");
            return true;
        }
        LogHelper.d(TAG, "Running on a non-TV mode");
        return false;
    }
}
