/*
 * Checked exception that UserService.get throws for an unknown name; the init code treats it as an
 * absent account.
 */
package it.geosolutions.geostore.services.exception;

public class NotFoundServiceEx extends Exception {

    public NotFoundServiceEx(String message) {
        super(message);
    }
}
