package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the class of Google's expansion downloader library, which no registry here serves:
 * sends a client's requests to the download service as messages.
 */
public class DownloaderServiceMarshaller {

    public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    /** The flags in arg1. */
    public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    /** The client's messenger in replyTo. */
    public static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    public static IDownloaderService CreateProxy(final Messenger msg) {
        return new IDownloaderService() {
            private void send(int what, int arg1, Messenger reply_to) {
                Message message = Message.obtain(null, what, arg1, 0);
                message.replyTo = reply_to;
                try {
                    msg.send(message);
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
            }

            @Override
            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            @Override
            public void setDownloadFlags(int flags) {
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
            }
        };
    }
}
