// Stand-in for the Android device's "AndroidKeyStore" RSA key pair generator: makes the pair with
// the JDK, self-signs a certificate from the KeyPairGeneratorSpec, and stores both in the device
// key store under the spec's alias.
package devicekeystore;

import android.security.KeyPairGeneratorSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;

/**
 * The private key returned and stored is an ordinary JDK RSA key whose encoding can be read, where
 * a device key store key gives none; only a KeyPairGeneratorSpec for RSA is accepted, where the
 * device generator also takes a KeyGenParameterSpec and makes EC pairs.
 */
public final class DeviceKeyPairGenerator extends KeyPairGeneratorSpi {

    private static final int DEFAULT_RSA_KEY_SIZE = 2048;

    private KeyPairGeneratorSpec spec;
    private SecureRandom random;

    @Override
    public void initialize(int keysize, SecureRandom random) {
        throw new IllegalArgumentException("Initialize with a KeyPairGeneratorSpec");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyPairGeneratorSpec)) {
            throw new InvalidAlgorithmParameterException("Expected a KeyPairGeneratorSpec");
        }
        KeyPairGeneratorSpec keySpec = (KeyPairGeneratorSpec) params;
        if (keySpec.getKeyType() != null && !"RSA".equalsIgnoreCase(keySpec.getKeyType())) {
            throw new InvalidAlgorithmParameterException("Only RSA keys: " + keySpec.getKeyType());
        }
        this.spec = keySpec;
        this.random = random;
    }

    @Override
    public KeyPair generateKeyPair() {
        if (spec == null) {
            throw new IllegalStateException("Not initialized");
        }
        try {
            KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
            int keySize = spec.getKeySize() > 0 ? spec.getKeySize() : DEFAULT_RSA_KEY_SIZE;
            if (random != null) {
                rsa.initialize(keySize, random);
            } else {
                rsa.initialize(keySize);
            }
            KeyPair pair = rsa.generateKeyPair();
            Certificate certificate = SelfSignedCertificate.create(pair, spec.getSubjectDN(),
                    spec.getSerialNumber(), spec.getStartDate(), spec.getEndDate());
            DeviceKeyStoreSpi.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(
                    pair.getPrivate(), new Certificate[] {certificate}));
            return pair;
        } catch (GeneralSecurityException e) {
            throw new ProviderException("Failed to generate the key pair", e);
        }
    }
}
