package it.geosolutions.geostore.services;

import it.geosolutions.geostore.core.model.UserGroup;

import java.util.List;

/** Implemented by the host application, which hands it to GeoStoreInit. */
public interface UserGroupService {

    /**
     * Only the size of the result is used, for the startup log.
     */
    List<UserGroup> getAll();
}
