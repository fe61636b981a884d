package com.EvreTra.TimeSheet.sync;

import android.content.Context;
import android.util.Base64;

import com.EvreTra.TimeSheet.ConstantValues.AppConstants;
import com.EvreTra.TimeSheet.c.KeyStoreCipher;
import com.EvreTra.TimeSheet.f.TokenRequester;
import com.EvreTra.utils.DialogUtils;

import java.security.NoSuchProviderException;
import java.util.Arrays;

/**
 * Prepares what requests need: the key store's RSA pair and the AES key that encrypts the stored
 * preferences, and, once a PIN is registered, access tokens when they are missing or stale.
 */
public class AppInitializer {

    private final KeyStoreCipher keyStoreCipher;

    public AppInitializer(Context context) {
        keyStoreCipher = new KeyStoreCipher(context);
        keyStoreCipher.initKeyStore();
        keyStoreCipher.storeAesKey();
    }

    /** True when stored values encrypt and decrypt, so requests can carry them. */
    public static boolean initialize(Context context) {
        AppInitializer initializer = new AppInitializer(context);
        if (AppConstants.isPinSet(context) && !hasValidTokens(context))
            new TokenRequester(context).requestTokens();
        return initializer.cipherWorks(context);
    }

    private static boolean hasValidTokens(Context context) {
        return !AppConstants.getReadToken(context).contains(" ")
                && !AppConstants.getWriteToken(context).contains(" ")
                && AppConstants.getValidity(context).equals(DialogUtils.getValidityValue());
    }

    private boolean cipherWorks(Context context) {
        byte[] probe = "probe".getBytes();
        try {
            String sealed = keyStoreCipher.encryptData(context, probe);
            return sealed != null && Arrays.equals(keyStoreCipher.decryptData(context, Base64.decode(sealed, Base64.DEFAULT)), probe);
        } catch (NoSuchProviderException | IllegalArgumentException e) {
            return false;
        }
    }
}
