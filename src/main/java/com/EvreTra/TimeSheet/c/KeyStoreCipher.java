/*
 * Keeps a random AES key wrapped by an RSA key pair in the Android key store and uses it to
 * encrypt and decrypt app data. initKeyStore loads the store into the keyStore field and creates
 * the pair under keyAlias if absent; storeAesKey then creates the AES key once, wraps it with the
 * RSA public key and saves it as Base64 in shared preferences. encryptData and decryptData unwrap
 * that key through getAesKey and rsaDecrypt on each call. initKeyStore has to run before the
 * others because they read keyStore; encryptString is static and takes its key from the caller.
 */
package com.EvreTra.TimeSheet.c;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.EvreTra.R;
import com.EvreTra.TimeSheet.ConstantValues.AppConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeyStoreCipher {
    private Context context;
    /**
     * Set only by initKeyStore; the RSA helpers dereference it and throw if it was never set.
     */
    private KeyStore keyStore;

    public KeyStoreCipher(Context context) {
        this.context = context;
    }
    // Alias of the RSA key pair in the Android key store
    private String keyAlias = "cryptoTimesheet";
    /**
     * Shared-preferences entry holding the RSA-wrapped AES key as Base64 text.
     */
    private String prefKeyName = "AES-Encryptor-Key";


    /**
     * Uses the UTF-8 bytes of key directly as the AES key, so key must be 16, 24 or 32 bytes or
     * init fails and null is returned.
     */
    public static String encryptString(String key, String plainText){

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            String encryptedBase64 = Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.DEFAULT);
            // The Base64 ciphertext is Base64-encoded a second time, so a reader must decode twice
            // before decrypting.
            return Base64.encodeToString(encryptedBase64.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /* get decrypted AES key from Keystore (RSA private) key and use AES key */
    private Key getAesKey(Context context) throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, NoSuchPaddingException {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        // getString returns null when storeAesKey has not saved a key, so this line then throws
        // NullPointerException.
        byte[] wrappedKeyBytes64 = sharedPreferences.getString(prefKeyName, null).getBytes();
        byte[] wrappedKeyBytes = Base64.decode(wrappedKeyBytes64, Base64.DEFAULT);
        // Unwrapping with the private key yields the 16 raw bytes generated in storeAesKey.
        byte[] keyBytes = rsaDecrypt(wrappedKeyBytes);
        return new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
    }
    /* Encrypt and Decrypt with RSA */
    private byte[] rsaEncrypt(byte[] secret) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, NoSuchPaddingException {
        // Only the certificate's public key is used for wrapping.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(keyAlias, null);
        Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        inputCipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(
                outputStream, inputCipher);
        cipherOutputStream.write(secret);
        // Closing the stream runs the cipher's final step; without it no RSA output reaches
        // outputStream.
        cipherOutputStream.close();

        return outputStream.toByteArray();
    }
    private byte[] rsaDecrypt(byte[] encrypted) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, NoSuchPaddingException {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(keyAlias, null);
        Cipher output;
        // Chooses the provider by platform version: AndroidKeyStoreBCWorkaround above API 22,
        // AndroidOpenSSL otherwise.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidKeyStoreBCWorkaround");
        } else {
            output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        }
        output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(encrypted), output);
        ArrayList<Byte> values = new ArrayList<Byte>();
        int nextByte;
        // Reading to end of stream makes the cipher finish, so the list ends up with the whole
        // plaintext.
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte)nextByte);
        }

        // Copies the boxed bytes into a primitive array of the same length.
        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i).byteValue();
        }
        return bytes;
    }
    /* encrypt given plainData with AES key that came from Keystore */
    public String encryptData(Context context, byte[] plainData){
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "AndroidOpenSSL");
            cipher.init(Cipher.ENCRYPT_MODE, getAesKey(context));
            // Returns single Base64 text, unlike encryptString; any failure, such as no stored
            // key, gives null.
            return Base64.encodeToString(cipher.doFinal(plainData), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    public void initKeyStore(){
// Create new key if needed
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android key store is loaded without an input stream or password.
            keyStore.load(null);
            // The pair is generated only the first time; later calls just load the store.
            if (!keyStore.containsAlias(keyAlias)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The self-signed certificate is valid for 30 years from now.
                end.add(Calendar.YEAR, 30);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(keyAlias)
                        .setSubject(new X500Principal("CN=" + keyAlias))
                        .setSerialNumber(BigInteger.TEN)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();

                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(spec);
                generator.generateKeyPair();
            }
        }catch (IOException | CertificateException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchProviderException | KeyStoreException e) {
            e.printStackTrace();
        }
    }
    public void storeAesKey() {
// Generate AES key for encrypting data
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.SHARED_PREFERENCES), Context.MODE_PRIVATE);
        String existingKey = sharedPreferences.getString(prefKeyName, null);
        // An existing key is kept so data encrypted earlier can still be decrypted; a new key is
        // made only when none is stored.
        if(existingKey==null) {
            // 16 random bytes give a 128-bit AES key.
            byte[] keyBytes = new byte[16];
            SecureRandom mRandom = new SecureRandom();
            mRandom.nextBytes(keyBytes);
            try {
                String wrappedKey = Base64.encodeToString(rsaEncrypt(keyBytes), Base64.DEFAULT);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(prefKeyName, wrappedKey);
                editor.apply();
                // apply writes in the background and commit writes synchronously; both persist the
                // same edit.
                editor.commit();
            } catch (Exception e) {
                // If wrapping fails nothing is stored, so getAesKey later finds no entry.
                e.printStackTrace();
            }
        }
    }
    /**
     * Takes raw ciphertext, so text from encryptData must be Base64-decoded first; any failure
     * returns an empty array instead of throwing.
     */
    public byte[] decryptData(Context context, byte[] encryptedData) throws NoSuchProviderException {
        try {
        /* decrypt given encryptedData with AES key that came from Keystore */
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding", "AndroidOpenSSL");
            cipher.init(Cipher.DECRYPT_MODE, getAesKey(context));
            return cipher.doFinal(encryptedData);
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }
}
