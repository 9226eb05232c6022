package com.evdedex.infra.controller;

import android.util.Base64;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.utils.EncryptionVersion;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts what the app stored encrypted: Base64 of a 12-byte IV followed by AES-GCM cipher text,
 * under a key that is made once and kept in the app's preferences.
 */
public class DBEncryptionHelper {

    private static final String KEY_PREFERENCE = "db_encryption_key";
    private static final int IV_LENGTH = 12;

    public static String decrypt(EncryptionVersion version, String encrypted) {
        try {
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getKey(), "AES"), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LPMobileLog.e("Failed to decrypt (" + version + ")", e);
            return null;
        }
    }

    private static synchronized byte[] getKey() throws GeneralSecurityException {
        PreferenceManager preferences = PreferenceManager.getInstance();
        String key = preferences.getStringValue(KEY_PREFERENCE, "", null);
        if (key == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            key = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            preferences.setStringValue(KEY_PREFERENCE, "", key);
        }
        return Base64.decode(key, Base64.NO_WRAP);
    }
}
