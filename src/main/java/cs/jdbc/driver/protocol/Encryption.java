/*
 * Handles the cryptography of sign-on with the standard JCA classes. A server certificate arrives
 * as bytes, is parsed by getCertificate, and can be checked for its host name and against a trust
 * store. Its public key then encrypts a fresh session key, and that session key encrypts the
 * password with AES or DESede. Every method is static and parses the certificate bytes again, so
 * nothing is kept between calls.
 */
package cs.jdbc.driver.protocol;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * The cryptography of the sign-on: the server certificate of the handshake, the session key that
 * the driver makes and sends encrypted with the certificate's RSA key, and the password encrypted
 * with the session key (AES from protocol 2.3, DESede before).
 */
public class Encryption {

    /**
     * PKCS#1 v1.5 padding takes 11 bytes of the RSA block, so a 2048-bit key encrypts at most 245
     * bytes; the session keys are far below that.
     */
    public static final String ASYMM_CIPHER = "RSA/ECB/PKCS1Padding";
    public static final String SYMM_ALGORITHM = "DESede";
    public static final String SYMM_CIPHER = "DESede/ECB/PKCS5Padding";
    public static final String AES_ALGORITHM = "AES";
    public static final String AES_CIPHER = "AES/ECB/PKCS5Padding";

    public static X509Certificate getCertificate(byte[] certBytes) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes));
    }

    /**
     * Checks that the certificate names the host, in a DNS or IP subject alternative name or, when it
     * has none of those, in its common name; a leading "*." matches one label.
     */
    public static void validateHostname(String host, byte[] certBytes) throws CertificateException {
        X509Certificate cert = getCertificate(certBytes);
        List<String> names = new ArrayList<String>();
        Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
        if (altNames != null) {
            for (List<?> altName : altNames) {
                // Each entry is a list of the Integer name type followed by its value, and for the
                // two types kept the value is a String.
                int kind = (Integer) altName.get(0);
                if (kind == 2 || kind == 7) { // dNSName, iPAddress
                    names.add((String) altName.get(1));
                }
            }
        }
        // The common name is a fallback only: a certificate with any DNS or IP name is judged by
        // those names alone.
        if (names.isEmpty()) {
            // RFC 2253 text puts the most specific part first, as in "CN=host,O=...", so each
            // comma-separated part is tried for the CN prefix.
            for (String rdn : cert.getSubjectX500Principal().getName(X500Principal.RFC2253).split(",")) {
                if (rdn.startsWith("CN=")) {
                    names.add(rdn.substring(3));
                }
            }
        }
        // Locale.ROOT keeps the lower-casing the same whatever the default locale is.
        String h = host.toLowerCase(Locale.ROOT);
        for (String name : names) {
            String n = name.toLowerCase(Locale.ROOT);
            // A wildcard matches when the host, from its first dot on, equals the name without its
            // star. Host "db.example.com" gives ".example.com" and matches "*.example.com", while
            // "a.db.example.com" gives ".db.example.com" and "example.com" gives ".com", so
            // neither of those matches. A host with no dot, or one that starts with a dot, never
            // matches a wildcard.
            if (n.equals(h) || (n.startsWith("*.") && h.indexOf('.') > 0 && h.substring(h.indexOf('.')).equals(n.substring(1)))) {
                return;
            }
        }
        throw new CertificateException("The server certificate does not name the host " + host + "; it names " + names + ".");
    }

    /**
     * Checks the certificate against the trust store of javax.net.ssl.trustStore, or the platform's
     * default trust store when that is not set.
     */
    public static void validateCertificate(byte[] certBytes) throws GeneralSecurityException, IOException {
        X509Certificate cert = getCertificate(certBytes);
        KeyStore trustStore = null;
        String file = System.getProperty("javax.net.ssl.trustStore");
        // With no trustStore property the store stays null, and init(null) below makes the factory
        // use the platform default.
        if (file != null && file.length() > 0) {
            trustStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
            String pass = System.getProperty("javax.net.ssl.trustStorePassword");
            InputStream in = new FileInputStream(file);
            try {
                // A null password loads the store without checking its integrity; the finally
                // closes the file even when loading fails.
                trustStore.load(in, pass != null ? pass.toCharArray() : null);
            } finally {
                in.close();
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trustStore);
        // Only the first X509 trust manager is asked. Its checkServerTrusted throws a
        // CertificateException when the certificate does not chain to a trusted one, and the key
        // algorithm, such as "RSA", is passed as the auth type.
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                ((X509TrustManager) tm).checkServerTrusted(new X509Certificate[] {cert}, cert.getPublicKey().getAlgorithm());
                return;
            }
        }
        throw new CertificateException("No trust manager to check the server certificate.");
    }

    public static byte[] generateSecurityKeyAES() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(AES_ALGORITHM);
        // 128 bits gives a 16-byte key.
        generator.init(128);
        return generator.generateKey().getEncoded();
    }

    public static byte[] generateSecurityKey() throws GeneralSecurityException {
        return KeyGenerator.getInstance(SYMM_ALGORITHM).generateKey().getEncoded();
    }

    /**
     * Encrypts with the public key of the certificate.
     */
    public static byte[] asymmEncrypt(byte[] data, byte[] certBytes) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ASYMM_CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, getCertificate(certBytes).getPublicKey());
        return cipher.doFinal(data);
    }

    public static byte[] symmEncrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(SYMM_CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, SYMM_ALGORITHM));
        // PKCS5 padding adds 1 to 8 bytes to fill whole 8-byte blocks, so a 10-byte password
        // becomes 16 bytes and a 16-byte one becomes 24.
        return cipher.doFinal(data);
    }

    public static byte[] symmEncryptAES(byte[] data, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AES_CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, AES_ALGORITHM));
        // With 16-byte AES blocks, a 10-byte password becomes 16 bytes and a 16-byte one becomes
        // 32.
        return cipher.doFinal(data);
    }
}
