package com.google.android.vending.licensing;

import android.content.SharedPreferences;

import java.security.GeneralSecurityException;

/**
 * Stand-in for the preference wrapper of Google's licensing library, which no registry here
 * serves: strings are stored sealed by an AESObfuscator.
 */
public class PreferenceObfuscator {

    private final SharedPreferences mPreferences;
    private final AESObfuscator mObfuscator;
    private SharedPreferences.Editor mEditor;

    public PreferenceObfuscator(SharedPreferences sp, AESObfuscator o) {
        mPreferences = sp;
        mObfuscator = o;
    }

    /** Kept until commit. */
    public void putString(String key, String value) {
        if (mEditor == null) mEditor = mPreferences.edit();
        mEditor.putString(key, mObfuscator.obfuscate(value, key));
    }

    /** defValue when the value is missing or does not open. */
    public String getString(String key, String defValue) {
        String value = mPreferences.getString(key, null);
        if (value == null) return defValue;
        try {
            return mObfuscator.unobfuscate(value, key);
        }
        catch (GeneralSecurityException | IllegalArgumentException e) {
            return defValue;
        }
    }

    public void commit() {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }
}
