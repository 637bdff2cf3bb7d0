package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Stand-in for the helpers of Google's expansion downloader library, which no registry here
 * serves: the expansion files' names and places, and the texts that the download screen shows.
 */
public class Helpers {

    /** main.VERSION.PACKAGE.obb, or patch.VERSION.PACKAGE.obb. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The file's path in Android/obb/PACKAGE on external storage. */
    public static String generateSaveFileName(Context c, String fileName) {
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
        return new File(folder, fileName).getPath();
    }

    /** Bytes per millisecond, as kilobytes per second. */
    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format("%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    /** Milliseconds as h:mm, or as m:ss under an hour. */
    public static String getTimeRemaining(long durationInMilliseconds) {
        long seconds = durationInMilliseconds / 1000;
        if (seconds >= 60 * 60) return String.format("%d:%02d", seconds / (60 * 60), seconds / 60 % 60);
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /** Bytes done and in all, in megabytes. */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        float megabyte = 1024 * 1024;
        return String.format("%.2fMB / %.2fMB", overallProgress / megabyte, overallTotal / megabyte);
    }

    /** The texts of IDownloaderClient's states, in the order of their values from 1. */
    private static final int[] STATE_TEXTS = {R.string.state_idle, R.string.state_fetching_url,
            R.string.state_connecting, R.string.state_downloading, R.string.state_completed,
            R.string.state_paused_by_request, R.string.state_paused_roaming,
            R.string.state_paused_sdcard_unavailable, R.string.state_paused_wifi_disabled,
            R.string.state_paused_need_cellular, R.string.state_failed_unlicensed,
            R.string.state_failed_fetching_url, R.string.state_failed_canceled, R.string.state_failed};

    public static int getDownloaderStringResourceIDFromState(int state) {
        return state >= 1 && state <= STATE_TEXTS.length ? STATE_TEXTS[state - 1] : R.string.state_unknown;
    }
}
