package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the download service of Google's expansion downloader library, which no registry
 * here serves. It asks the licence server for the files, shows its state in a notification and
 * sends it to each registered client. The licence server's stand-in refuses every request, so
 * nothing is ever downloaded.
 */
public abstract class DownloaderService extends Service {

    /** The PendingIntent that the notification opens. */
    public static final String EXTRA_PENDING_INTENT = "EPI";
    private static final int NOTIFICATION_ID = 1;

    /** None until the service is first started. */
    private int mState;
    private int mFlags;
    private PendingIntent mNotificationTarget;
    private final List<Messenger> mClients = new ArrayList<Messenger>();

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    requestFiles();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    mFlags = msg.arg1;
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    mClients.add(msg.replyTo);
                    if (mState != 0) sendState(msg.replyTo);
                    break;
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    /** The flags last set by a client, such as IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR. */
    public int getDownloadFlags() {
        return mFlags;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_PENDING_INTENT)) {
            mNotificationTarget = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        }
        requestFiles();
        return START_NOT_STICKY;
    }

    /**
     * Google Play hands the files' addresses only to a licensed install; the licence server's
     * stand-in grants none, so there is never anything to download.
     */
    private void requestFiles() {
        LicenseChecker checker = new LicenseChecker(this, getPublicKey());
        if (!checker.checkAccess()) setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        checker.onDestroy();
    }

    private void setState(int state) {
        mState = state;
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(getString(Helpers.getDownloaderStringResourceIDFromState(state)))
                .setContentIntent(mNotificationTarget)
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        for (Messenger client : mClients) sendState(client);
    }

    private void sendState(Messenger client) {
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
