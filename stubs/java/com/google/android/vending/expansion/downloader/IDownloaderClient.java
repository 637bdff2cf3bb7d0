package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the interface of Google's expansion downloader library, which no registry here
 * serves: what the download service reports to the activity that shows the download.
 */
public interface IDownloaderClient {

    int STATE_IDLE = 1;
    int STATE_FETCHING_URL = 2;
    int STATE_CONNECTING = 3;
    int STATE_DOWNLOADING = 4;
    int STATE_COMPLETED = 5;
    int STATE_PAUSED_BY_REQUEST = 6;
    int STATE_PAUSED_ROAMING = 7;
    int STATE_PAUSED_SDCARD_UNAVAILABLE = 8;
    int STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION = 9;
    int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 10;
    int STATE_FAILED_UNLICENSED = 11;
    int STATE_FAILED_FETCHING_URL = 12;
    int STATE_FAILED_CANCELED = 13;
    int STATE_FAILED = 14;

    /** The service is bound; m reaches it. */
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
