package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * Stand-in for the interface of Google's expansion downloader library, which no registry here
 * serves: a client's connection to the download service.
 */
public interface IStub {

    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
