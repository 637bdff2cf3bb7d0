package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Stand-in for the class of Google's expansion downloader library, which no registry here serves:
 * starts the download service and connects a client to it.
 */
public class DownloaderClientMarshaller {

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    private static final int LICENSE_CHECK_REQUIRED = 1;

    /** Sent by the service to each client, with the new state in arg1. */
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    /**
     * Starts the service with notificationClient as the target of its notification. Files are
     * delivered only after a licence check, and the licence server's stand-in refuses every check,
     * so no file is ever recorded as delivered and the service is always started.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        return LICENSE_CHECK_REQUIRED;
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        PendingIntent pending_intent = PendingIntent.getActivity(context, 0, notificationClient, PendingIntent.FLAG_UPDATE_CURRENT);
        return startDownloadServiceIfRequired(context, pending_intent, serviceClass);
    }

    /**
     * connect binds to the service and, once bound, hands the service's messenger to the client;
     * the service's state changes reach the client through getMessenger.
     */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // This stub passes only state changes to the client, while the library's
                    // handler also forwards progress and service-connected messages.
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) client.onDownloadStateChanged(msg.arg1);
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            private boolean mBound;

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }

            @Override
            public void connect(Context c) {
                mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) c.unbindService(mConnection);
                mBound = false;
            }
        };
    }
}
