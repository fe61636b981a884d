// Stand-in for the certificate the Android device's key store makes for a generated key pair: a
// self-signed X.509 (v1) certificate built here in DER, since the JDK has no public API for it.
package devicekeystore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

final class SelfSignedCertificate {

    // DER of the object identifier 1.2.840.113549.1.1.11 (sha256WithRSAEncryption).
    private static final byte[] SHA256_WITH_RSA = {
            0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B};
    private static final byte[] NULL = {0x05, 0x00};

    private static final int INTEGER = 0x02;
    private static final int BIT_STRING = 0x03;
    private static final int UTC_TIME = 0x17;
    private static final int GENERALIZED_TIME = 0x18;
    private static final int SEQUENCE = 0x30;

    private SelfSignedCertificate() {
    }

    static X509Certificate create(KeyPair pair, X500Principal subject, BigInteger serial,
            Date start, Date end) throws GeneralSecurityException {
        byte[] algorithm = der(SEQUENCE, concat(SHA256_WITH_RSA, NULL));
        byte[] name = subject.getEncoded();
        byte[] toBeSigned = der(SEQUENCE, concat(
                der(INTEGER, serial.toByteArray()),
                algorithm,
                name,
                der(SEQUENCE, concat(time(start), time(end))),
                name,
                pair.getPublic().getEncoded()));

        // Signing goes through SunRsaSign with SHA256withRSA, so this stub only makes certificates
        // for RSA key pairs, and an EC pair makes initSign throw InvalidKeyException; the Android
        // key store also makes certificates for EC key pairs.
        Signature signer = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        signer.initSign(pair.getPrivate());
        signer.update(toBeSigned);
        byte[] signature = signer.sign();
        // A bit string starts with its count of unused bits, here 0.
        byte[] signatureBits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, signatureBits, 1, signature.length);

        byte[] certificate = der(SEQUENCE, concat(toBeSigned, algorithm,
                der(BIT_STRING, signatureBits)));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
    }

    /** X.509 writes years 1950 to 2049 as UTCTime and all others as GeneralizedTime. */
    private static byte[] time(Date date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        boolean utcTime = year >= 1950 && year < 2050;
        SimpleDateFormat format = new SimpleDateFormat(
                utcTime ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(utcTime ? UTC_TIME : GENERALIZED_TIME,
                format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] der(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int lengthBytes = 0;
            for (int rest = length; rest > 0; rest >>>= 8) {
                lengthBytes++;
            }
            out.write(0x80 | lengthBytes);
            for (int i = lengthBytes - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
