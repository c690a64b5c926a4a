/*
 * The two roles an account can hold; the init code gives the account it creates ADMIN.
 */
package it.geosolutions.geostore.core.model.enums;

public enum Role {
    ADMIN,
    USER
}
