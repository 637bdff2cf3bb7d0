/*
 * Receives an alarm broadcast and asks the Play expansion downloader library to restart
 * CytusDownloaderService if a download is still needed. A missing package only prints a stack
 * trace.
 */
package com.ixlaza.Cytus.full;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, CytusDownloaderService.class);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
