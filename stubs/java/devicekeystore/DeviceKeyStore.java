// Stand-in for the Android device's key store providers ("AndroidKeyStore",
// "AndroidKeyStoreBCWorkaround" and "AndroidOpenSSL"), which a JVM and Robolectric lack. Backed by
// the JDK's SunRsaSign and SunJCE providers; keys live in this process's memory.
package devicekeystore;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

public final class DeviceKeyStore {

    static final String KEY_STORE = "AndroidKeyStore";
    static final String KEY_STORE_BC_WORKAROUND = "AndroidKeyStoreBCWorkaround";
    static final String OPENSSL = "AndroidOpenSSL";

    private DeviceKeyStore() {
    }

    /**
     * Registers the three providers: AndroidOpenSSL first in the list, as on a device, so an
     * unnamed "AES/ECB/PKCS7Padding" lookup finds it; the key store ones at the end. Calling it
     * again does nothing, unless the providers were registered by another class loader (another
     * Robolectric sandbox), whose ones it replaces.
     */
    public static synchronized void install() {
        Provider existing = Security.getProvider(KEY_STORE);
        if (existing != null && existing.getClass() == StandInProvider.class) {
            return;
        }
        Security.removeProvider(OPENSSL);
        Security.removeProvider(KEY_STORE);
        Security.removeProvider(KEY_STORE_BC_WORKAROUND);

        StandInProvider openSsl = new StandInProvider(OPENSSL);
        openSsl.addCipher("RSA/ECB/PKCS1Padding", "RSA/ECB/PKCS1Padding");
        // The JDK names PKCS#7 padding of 16-byte AES blocks PKCS5Padding.
        openSsl.addCipher("AES/ECB/PKCS7Padding", "AES/ECB/PKCS5Padding");

        StandInProvider keyStore = new StandInProvider(KEY_STORE);
        keyStore.add(new Provider.Service(keyStore, "KeyStore", KEY_STORE,
                DeviceKeyStoreSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new DeviceKeyStoreSpi();
            }
        });
        keyStore.add(new Provider.Service(keyStore, "KeyPairGenerator", "RSA",
                DeviceKeyPairGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new DeviceKeyPairGenerator();
            }
        });

        StandInProvider bcWorkaround = new StandInProvider(KEY_STORE_BC_WORKAROUND);
        bcWorkaround.addCipher("RSA/ECB/PKCS1Padding", "RSA/ECB/PKCS1Padding");

        Security.insertProviderAt(openSsl, 1);
        Security.addProvider(keyStore);
        Security.addProvider(bcWorkaround);
    }

    private static final class StandInProvider extends Provider {

        @SuppressWarnings("deprecation")
        StandInProvider(String name) {
            super(name, 1.0, "Stand-in for the Android provider " + name);
        }

        void add(Service service) {
            putService(service);
        }

        /** Registers a cipher under the device's transformation name, done by the JDK's SunJCE. */
        void addCipher(String transformation, final String jdkTransformation) {
            add(new Service(this, "Cipher", transformation,
                    DelegatingCipherSpi.class.getName(), null, null) {
                @Override
                public Object newInstance(Object constructorParameter)
                        throws NoSuchAlgorithmException {
                    return new DelegatingCipherSpi(jdkTransformation);
                }
            });
        }
    }
}
