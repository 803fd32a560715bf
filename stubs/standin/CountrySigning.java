/*
 * Lazily loads the properties resource once, under the class lock. certificate() and privateKey()
 * decode Base64 DER entries from it as X.509 and PKCS#8 EC, afresh on each call.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

/**
 * STAND-IN country signing authority (CSCA) of the stand-in test country, from
 * country-signing.properties beside this class: the certificate the stand-in Ozone service trusts,
 * and the key with which the stand-in chip's document signer certificate is issued.
 */
final class CountrySigning {
    private static Properties settings;

    private CountrySigning() {
    }

    private static synchronized String setting(String key) throws IOException {
        if (settings == null) {
            Properties loaded = new Properties();
            try (InputStream in = CountrySigning.class.getResourceAsStream("country-signing.properties")) {
                loaded.load(in);
            }
            settings = loaded;
        }
        return settings.getProperty(key);
    }

    /** The three-letter code of the country whose certificate this is. */
    static String country() throws IOException {
        return setting("country");
    }

    static X509Certificate certificate() throws IOException, GeneralSecurityException {
        byte[] der = Base64.getDecoder().decode(setting("certificate"));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    static PrivateKey privateKey() throws IOException, GeneralSecurityException {
        byte[] der = Base64.getDecoder().decode(setting("private_key"));
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
    }
}
