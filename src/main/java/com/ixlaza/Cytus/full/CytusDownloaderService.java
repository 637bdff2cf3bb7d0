/*
 * Supplies the downloader library's DownloaderService with what it asks for: the license public
 * key, the salt array and the AlarmReceiver class name, which the library uses to restart the
 * service. The key is read from CytusStarter's activity meta-data through a static method, so
 * UnityHelper can read the same key without a service instance.
 */
package com.ixlaza.Cytus.full;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * This class demonstrates the minimal client implementation of the
 * DownloaderService from the Google Play Downloader Library.
 */
public class CytusDownloaderService extends DownloaderService {

    // You should also modify this salt
    public static final byte[] SALT = { 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Reads CytusStarter's meta-data whichever context is passed in, because the key is declared
     * on that activity.
     */
    public static String readPublicKeyFromMeta(Context context) {
        String public_key = null;
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName com = new ComponentName(context, CytusStarter.class);
            ActivityInfo activity_info = pm.getActivityInfo(com, PackageManager.GET_META_DATA);
            Bundle data = activity_info.metaData;
            // Without a meta-data bundle the key stays null and null is returned; a missing
            // activity also returns null after the stack trace.
            if (data == null) {
                Log.e("CytusDownloaderService", "No public key found in meta-data");
            } else {
                // Bundle.getString returns null when there is no "publicKey" entry, so callers
                // must handle a null key.
                public_key = data.getString("publicKey");
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return public_key;
    }

    @Override
    public String getPublicKey() {
        return readPublicKeyFromMeta(this);
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return AlarmReceiver.class.getName();
    }
}
