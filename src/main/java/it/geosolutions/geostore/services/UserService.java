package it.geosolutions.geostore.services;

import it.geosolutions.geostore.core.model.User;
import it.geosolutions.geostore.services.exception.NotFoundServiceEx;

/** Implemented by the host application, which hands it to GeoStoreInit. */
public interface UserService {

    /**
     * Throws NotFoundServiceEx for an unknown name, which GeoStoreInit reads as an absent account.
     */
    User get(String name) throws NotFoundServiceEx;

    long getCount();

    long insert(User user);

    long update(User user);

    /**
     * Called only when getCount is zero.
     */
    boolean insertSpecialUsers();
}
