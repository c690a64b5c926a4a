/*
 * Turns a raw password into its stored form and checks a raw password against a stored one.
 */
package it.geosolutions.geostore.core.security.password;

public interface GeoStorePasswordEncoder {

    String encodePassword(String rawPass);

    boolean isPasswordValid(String encPass, String rawPass);
}
