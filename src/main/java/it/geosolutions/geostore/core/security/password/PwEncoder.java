/*
 * Static holder of one shared password encoder, the digest encoder until setEncoder replaces it;
 * encode delegates to whichever encoder is set at call time.
 */
package it.geosolutions.geostore.core.security.password;

/** Holds the password encoder in use. */
public class PwEncoder {

    private static GeoStorePasswordEncoder encoder = new GeoStoreDigestPasswordEncoder();

    public static GeoStorePasswordEncoder getEncoder() {
        return encoder;
    }

    /**
     * Replaces the encoder for every later static call in the same class loader.
     */
    public static void setEncoder(GeoStorePasswordEncoder encoder) {
        PwEncoder.encoder = encoder;
    }

    public static String encode(String rawPass) {
        return encoder.encodePassword(rawPass);
    }
}
