package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the interface of Google's expansion downloader library, which no registry here
 * serves: the requests that a client sends to the download service.
 */
public interface IDownloaderService {

    /** Lets the download go on over mobile data. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Registers the client's messenger, to which the service sends its state. */
    void onClientUpdated(Messenger clientMessenger);
}
