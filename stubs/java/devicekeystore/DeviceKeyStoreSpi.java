// Stand-in for the Android device's "AndroidKeyStore" key store: private keys with their
// certificates, kept in this process's memory for as long as it runs.
package devicekeystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DeviceKeyStoreSpi extends KeyStoreSpi {

    private static final class StoredEntry {
        final KeyStore.PrivateKeyEntry entry;
        final Date created;

        StoredEntry(KeyStore.PrivateKeyEntry entry) {
            this.entry = entry;
            this.created = new Date();
        }
    }

    private static final Map<String, StoredEntry> ENTRIES = new LinkedHashMap<>();

    /** Where DeviceKeyPairGenerator puts a pair it generated, under the spec's alias. */
    static void put(String alias, KeyStore.PrivateKeyEntry entry) {
        synchronized (ENTRIES) {
            ENTRIES.put(alias, new StoredEntry(entry));
        }
    }

    private static StoredEntry get(String alias) {
        synchronized (ENTRIES) {
            return ENTRIES.get(alias);
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        if (stream != null) {
            throw new IllegalArgumentException("InputStream not supported");
        }
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
        StoredEntry stored = get(alias);
        return stored == null ? null : stored.entry;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        StoredEntry stored = get(alias);
        return stored == null ? null : stored.entry.getPrivateKey();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        StoredEntry stored = get(alias);
        return stored == null ? null : stored.entry.getCertificateChain();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        StoredEntry stored = get(alias);
        return stored == null ? null : stored.entry.getCertificate();
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        StoredEntry stored = get(alias);
        return stored == null ? null : new Date(stored.created.getTime());
    }

    /**
     * Every key import is refused here, unlike the device key store, which takes imported private
     * keys with their chains through setKeyEntry and setEntry.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("Keys enter this key store through its KeyPairGenerator");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
        throw new KeyStoreException("Keys enter this key store through its KeyPairGenerator");
    }

    /**
     * The device key store also holds trusted certificate entries; here there are none, so
     * engineIsCertificateEntry is always false and every stored alias counts as a key entry.
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
            throws KeyStoreException {
        throw new KeyStoreException("Certificate entries are not supported");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        synchronized (ENTRIES) {
            ENTRIES.remove(alias);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        synchronized (ENTRIES) {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return get(alias) != null;
    }

    @Override
    public int engineSize() {
        synchronized (ENTRIES) {
            return ENTRIES.size();
        }
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return get(alias) != null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        synchronized (ENTRIES) {
            for (Map.Entry<String, StoredEntry> e : ENTRIES.entrySet()) {
                if (e.getValue().entry.getCertificate().equals(cert)) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("Can not serialize the device key store");
    }
}
