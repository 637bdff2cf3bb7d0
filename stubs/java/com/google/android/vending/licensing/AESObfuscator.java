package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the obfuscator of Google's licensing library, which no registry here serves. A
 * value is sealed with AES-GCM under a key made from the salt, the application id and the device
 * id, with the preference key bound in, so it opens only for the same four.
 */
public class AESObfuscator {

    private static final int IV_LENGTH = 12;

    private final SecretKeySpec mKey;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            mKey = new SecretKeySpec(digest.digest((applicationId + "\n" + deviceId).getBytes(StandardCharsets.UTF_8)), "AES");
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Cipher cipher(int mode, byte[] iv, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, mKey, new GCMParameterSpec(128, iv, 0, IV_LENGTH));
        cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }

    /** Base64 of a fresh IV followed by the sealed value. */
    public String obfuscate(String original, String key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] body = cipher(Cipher.ENCRYPT_MODE, iv, key).doFinal(original.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + body.length);
            System.arraycopy(body, 0, out, IV_LENGTH, body.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws GeneralSecurityException, or IllegalArgumentException for text that is not Base64,
     * when the value was not sealed under the same key.
     */
    public String unobfuscate(String obfuscated, String key) throws GeneralSecurityException {
        byte[] in = Base64.decode(obfuscated, Base64.NO_WRAP);
        if (in.length < IV_LENGTH) throw new GeneralSecurityException("Too short to be sealed");
        return new String(cipher(Cipher.DECRYPT_MODE, in, key).doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
