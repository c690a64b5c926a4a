/*
 * Encodes passwords with a Jasypt digester set to SHA-256 with a 16-byte random salt, so encoding
 * the same password twice gives different strings; checking recomputes the digest with the salt
 * kept in the stored value.
 */
package it.geosolutions.geostore.core.security.password;

import org.jasypt.digest.StandardStringDigester;

/** One-way, salted SHA-256 digest of the password. */
public class GeoStoreDigestPasswordEncoder implements GeoStorePasswordEncoder {

    private final StandardStringDigester digester = new StandardStringDigester();

    public GeoStoreDigestPasswordEncoder() {
        digester.setAlgorithm("SHA-256");
        digester.setSaltSizeBytes(16);
    }

    @Override
    public String encodePassword(String rawPass) {
        return digester.digest(rawPass);
    }

    @Override
    public boolean isPasswordValid(String encPass, String rawPass) {
        // matches takes the raw password first, the reverse of this method's parameter order.
        return digester.matches(rawPass, encPass);
    }
}
