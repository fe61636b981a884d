// Stand-in for the ciphers of the Android device's "AndroidOpenSSL" and
// "AndroidKeyStoreBCWorkaround" providers: each hands its work to a JDK (SunJCE) cipher.
package devicekeystore;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

final class DelegatingCipherSpi extends CipherSpi {

    private final Cipher cipher;

    DelegatingCipherSpi(String jdkTransformation) throws NoSuchAlgorithmException {
        try {
            cipher = Cipher.getInstance(jdkTransformation, "SunJCE");
        } catch (NoSuchProviderException | NoSuchPaddingException e) {
            throw new NoSuchAlgorithmException(jdkTransformation, e);
        }
    }

    // Registered under full transformation names only, so the mode and padding are fixed.
    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("Mode is fixed: " + cipher.getAlgorithm());
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("Padding is fixed: " + cipher.getAlgorithm());
    }

    @Override
    protected int engineGetBlockSize() {
        return cipher.getBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return cipher.getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        return cipher.getIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return cipher.getParameters();
    }

    /**
     * The key reaches SunJCE unchanged, so only keys SunJCE accepts work here, such as JDK RSA
     * keys or a raw AES key; on a device the AndroidKeyStoreBCWorkaround RSA cipher also takes
     * private keys held by the device's key store.
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        cipher.init(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
            SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(opmode, key, params, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(opmode, key, params, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return cipher.update(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
            int outputOffset) throws ShortBufferException {
        return cipher.update(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        // Cipher.doFinal() with no input arrives here with a null input.
        return input == null ? cipher.doFinal() : cipher.doFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
            int outputOffset) throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {
        return input == null ? cipher.doFinal(output, outputOffset)
                : cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
    }
}
