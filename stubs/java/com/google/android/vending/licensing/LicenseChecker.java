package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the licence checker of Google's licensing library, which no registry here serves.
 * Google Play's licence server is not here either: this stand-in of it refuses every check.
 */
public class LicenseChecker {

    /**
     * Both arguments are ignored.
     */
    public LicenseChecker(Context context, String encodedPublicKey) {
    }

    /** Whether the server grants this install its files: it never does. */
    public boolean checkAccess() {
        return false;
    }

    public void onDestroy() {
    }
}
